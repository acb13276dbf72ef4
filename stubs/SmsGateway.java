/*
 * A stand-in for the SMS gateway (the operator's server), for trying the library on this machine.
 * Run: java stubs/SmsGateway.java PORT [PHONE...]
 *
 * It serves one client at a time on localhost:PORT and prints every line it gets. It acks login_op
 * and sms_to_op (ack_code 200, or 400 for an empty msg), then reports delivery: ok=True for a PHONE
 * number given at start, else ok=False. Each line typed as "NUMBER some text" is sent to the client
 * as a message from that phone.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SmsGateway {

	private static final int DELIVERY_FAILED_ERROR_CODE = 1;

	private static List<String> phones;
	private static PrintWriter client;
	private static final AtomicLong refno = new AtomicLong();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java stubs/SmsGateway.java PORT [PHONE...]");
			System.exit(2);
		}
		phones = Arrays.asList(args).subList(1, args.length);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Gateway stand-in on localhost:" + server.getLocalPort() + ", phones " + phones);

		Thread console = new Thread(SmsGateway::readConsole);
		console.setDaemon(true);
		console.start();

		while (true) {
			try (Socket socket = server.accept()) {
				System.out.println("Client connected from " + socket.getRemoteSocketAddress());
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				synchronized (SmsGateway.class) {
					client = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				}
				for (String line; (line = in.readLine()) != null; ) {
					if (!line.isBlank()) {
						System.out.println(" In> " + line);
						handle(line);
					}
				}
			} catch (Exception e) {
				System.out.println("Connection failed: " + e);
			}
			synchronized (SmsGateway.class) {
				client = null;
			}
			System.out.println("Client disconnected");
		}
	}

	private static void handle(String line) {
		String command = line.split(":")[0].trim();
		Map<String, String> params = new HashMap<>();
		for (String word : line.substring(command.length() + 1).trim().split("\\s+")) {
			int eq = word.indexOf('=');
			if (eq > 0) {
				params.put(word.substring(0, eq).toLowerCase(), word.substring(eq + 1));
			}
		}
		String ref = params.get("refno");
		if (command.equalsIgnoreCase("login_op")) {
			send("login_op_ack: refno=" + ref + " ack_code=200");
		} else if (command.equalsIgnoreCase("sms_to_op")) {
			String msg = params.getOrDefault("msg", "");
			if (msg.isEmpty()) {
				send("sms_to_op_ack: refno=" + ref + " ack_code=400");
				return;
			}
			send("sms_to_op_ack: refno=" + ref + " ack_code=200");
			String number = params.get("msn");
			String text = number + ": " + decode(msg);
			if (params.containsKey("mms")) {
				text += " (MMS content: " + Base64.getMimeDecoder().decode(decode(params.get("mms"))).length + " bytes)";
			}
			System.out.println(text);
			String report = phones.contains(number) ? "ok=True errorcode=0" : "ok=False errorcode=" + DELIVERY_FAILED_ERROR_CODE;
			send("delivery_from_op: refno=" + refno.incrementAndGet() + " msgid=" + ref + " " + report);
		}
	}

	/** Sends each line typed as "NUMBER some text" to the client as a message from that phone. */
	private static void readConsole() {
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			for (String line; (line = console.readLine()) != null; ) {
				String[] parts = line.trim().split("\\s+", 2);
				if (parts.length < 2) {
					System.out.println("Type: NUMBER some text");
				} else {
					String encoded = URLEncoder.encode(parts[1], StandardCharsets.UTF_8).replace("+", "%20");
					send("sms_from_op: refno=" + refno.incrementAndGet() + " msn=" + parts[0] + " msg=" + encoded + " srcoperator=1");
				}
			}
		} catch (Exception e) {
			System.out.println("Console closed: " + e);
		}
	}

	private static synchronized void send(String line) {
		if (client == null) {
			System.out.println("No client for: " + line);
			return;
		}
		client.println(line);
		System.out.println("Out> " + line);
	}

	private static String decode(String value) {
		return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
