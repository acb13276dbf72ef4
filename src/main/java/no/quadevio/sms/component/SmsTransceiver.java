package no.quadevio.sms.component;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import no.quadevio.sms.AbstractSmsComponent;
import no.quadevio.sms.Sms;
import no.quadevio.sms.SmsComponent;
import no.quadevio.sms.SmsEvent;
import no.quadevio.sms.SmsLogger;
import no.quadevio.sms.Utilities;
import no.quadevio.sms.event.SmsDeliveredEvent;
import no.quadevio.sms.event.SmsDeliveryFailedEvent;
import no.quadevio.sms.event.SmsReceivedEvent;
import no.quadevio.sms.event.SmsSendingFailedEvent;

/**
 * <code>SmsTransceiver</code> acts as a interface between the TCP socket and the client, forwarding SMS messages to and
 * from the server. Received SMS objects will be implemented as <code>SmsEvent</code>s and passed on to all
 * subscribers.
 * 
 */
public final class SmsTransceiver extends AbstractSmsComponent implements SmsComponent {
	private static final String CHARSET = "UTF-8";
	private String host, username, password;
	private int port;
	private boolean initialized = false;
	private Socket socket;
	private PrintWriter out;
	private BufferedReader in;
	private SmsLogger logger;
	private List queue = new Vector();
	private boolean keepAlive;

	private static final SmsTransceiver INSTANCE = new SmsTransceiver();

	private long keepAliveCount = 0;

	private SmsTransceiver() {
	}
	
	/**
	 * Returns an instance of the transceiver.
	 */
	public static SmsTransceiver getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns an instance of the transceiver.
	 * @param createNew	Specified if a new instance should be created or a reference
	 * 					to the existing instance should be returned.
	 */
	public static SmsTransceiver getInstance(boolean createNew) {
		if (createNew) {
			return new SmsTransceiver();
		} else {
			return INSTANCE;
		}		
	}

	/**
	 * Starts a thread reading incoming messages from the input stream of the socket.
	 */
	private void startReaderThread() {
		if (!initialized) {
			throw new IllegalStateException("This class has not been initialized.");
		}

		Runnable reader = new Runnable() {
			public void run() {
				while (true) {
					try {
						String line = null;

						if ((line = in.readLine()) == null) {
							logger.log("Socket closed by server. Trying to reconnect.");
							throw new Exception();
						}

						logger.log(" In> " + line);

						String command = (line.split(":"))[0];
						String param;
						SmsEvent event = null;

						if (command.equalsIgnoreCase("sms_from_op")) {
							Sms sms = new Sms();

							sms.setId(Long.parseLong(Utilities.getParameter(line, "refno")));
							sms.setRecipient(Utilities.getParameter(line, "msn"));
							sms.setMessage(Utilities.getParameter(line, "msg"));
							sms.setOperator(Integer.parseInt(Utilities.getParameter(line, "srcoperator")));

							param = Utilities.getParameter(line, "CampaignID");
							if (param != null)
								sms.setCampaignId(Integer.parseInt(param));

							param = Utilities.getParameter(line, "mms");
							if (param != null)
								sms.setMms(Utilities.paramValueDecode(param));

							param = Utilities.getParameter(line, "ReplyPath");
							if (param != null && param.equalsIgnoreCase("true")) {
								sms.setReplyPath(1);

								param = Utilities.getParameter(line, "ReplyPathID");
								if (param != null)
									sms.setReplyPathId(Integer.parseInt(param));
							}

							sms.setMessage(Utilities.paramValueDecode(sms.getMessage()));

							event = new SmsReceivedEvent(SmsTransceiver.this, sms);
							String response = "sms_from_op_ack: refno=" + sms.getId();
							queue.add(response);
						} else if (command.equalsIgnoreCase("delivery_from_op")) {
							long id = Long.parseLong(Utilities.getParameter(line, "msgid"));

							String response = "delivery_from_op_ack: refno=" + Long.parseLong(Utilities.getParameter(line, "refno"));
							queue.add(response);

							if (!Utilities.getParameter(line, "ok").equalsIgnoreCase("True")) {
								event = new SmsDeliveryFailedEvent(SmsTransceiver.this, id, Utilities.getParameter(line, "errorcode"));
							} else {
								event = new SmsDeliveredEvent(SmsTransceiver.this, id, Utilities.getParameter(line,"errorcode"));
							}
						} else if (command.equalsIgnoreCase("sms_to_op_ack")) {
							int return_code = Integer.parseInt(Utilities.getParameter(line, "ack_code"));
							if (return_code != 200) {
								event = new SmsSendingFailedEvent(SmsTransceiver.this, Long.parseLong(Utilities.getParameter(line, "refno")), return_code);
							}
						} else if (command.equalsIgnoreCase("login_op_ack")) {
						}

						if (event != null) {
							notifyListeners(event);
						}
					} catch (Exception e) {
						// A line that cannot be handled keeps the connection; a null reader means none was opened.
						if (e instanceof RuntimeException && in != null) {
							logger.log("Could not handle the last line: " + e);
							continue;
						}
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ie) {
						}
						openConnection();
					}
				}
			}
		};

		new Thread(reader).start();
	}

	/**
	 * This method starts a thread for pulling out messages from the Vector "queue" and send them through the writer.
	 * If a new message is added to the queue, it will be sent.
	 * 
	 */
	private void startWriterThread() {
		if (!initialized) {
			throw new IllegalStateException("This class has not been initialized.");
		}

		Runnable writer = new Runnable() {
			public void run() {				
				while (true) {
					try {
						if (out == null) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException ie) {
							}
							continue;
						}

						synchronized (out) {
							/*
							 * Wait for new messages in the queue
							 */
							int timer = 0;
							while (queue.size() == 0) {
								try {
									Thread.sleep(5000);

									if (timer == 6 && keepAlive) {
										timer = 0;

										String is_alive = "is_alive: seqno=" + (++keepAliveCount);

										logger.log("Out> " + is_alive);
										out.println(is_alive);
									}
								} catch (InterruptedException ie) {
								}
								timer++;
							}

							/* 
							 * Get the first object (message) in the queue; only this thread removes from it.
							 */
							String message = (String) queue.get(0);

							out.println(message);
							if (!out.checkError()) {
								logger.log("Out> " + message);
								queue.remove(message);
							} else {
								logger.log("Error on: Out> " + message);
								try {
									Thread.sleep(5000);
								} catch (InterruptedException ie) {
								}
							}
						}
					} catch (Exception e) {
						logger.log("Writer thread failure (non-critical): " + e.getMessage());
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		};

		new Thread(writer).start();
	}

	/**
	 * Adds a SMS to the send queue.
	 * @param sms		Sms object to be sent.
	 */
	public void send(Sms sms) {
		if (!initialized) {
			throw new IllegalStateException("This class has not been initialized.");
		}

		if (!Utilities.isNumeric(sms.getRecipient()))
			throw new IllegalArgumentException("The recipient field has to be numeric.");

		if (sms.getFromAlpha() != null && sms.getFromAlpha().length() > 11)
			throw new IllegalArgumentException("The fromAlpha field cannot be longer than 11 characters.");

		if (sms.getFromAlpha() != null && sms.getPriceGroup() != 0)
			throw new IllegalArgumentException("The priceGroup field has to be 0 if fromAlpha is to be used.");

		String message = Utilities.paramValueEncode(sms.getMessage());
		String mms = Utilities.paramValueEncode(sms.getMms());

		String fromAlpha = Utilities.paramValueEncode(sms.getFromAlpha());

		StringBuffer sb = new StringBuffer();
		sb.append("sms_to_op:");
		sb.append(" refno=" + sms.getId());
		sb.append(" sno=" + (sms.getSender() != null ? sms.getSender() : ""));
		sb.append(" msn=" + sms.getRecipient());
		sb.append(" pricegroup=" + sms.getPriceGroup());
		sb.append(" header=" + (sms.getHeader() != null ? sms.getHeader() : ""));
		sb.append(" type=" + (sms.getType() != null ? sms.getType() : ""));
		sb.append(" fromalpha=" + (fromAlpha != null ? fromAlpha : ""));
		sb.append(" msg=" + message);
		sb.append(" srcoperator=" + sms.getOperator());

		if (sms.getReplyPath() != 0)
			sb.append(" ActivateReplyPath=" + sms.getReplyPath());
		if (sms.getReplyPathId() != 0)
			sb.append(" ReplyPathID=" + sms.getReplyPathId());
		if (sms.getCampaignId() != 0)
			sb.append(" CampaignID=" + sms.getCampaignId());
		if (mms != null)
			sb.append(" MMS=" + mms);

		queue.add(sb.toString());
	}

	/**
	 * Opens the socket connection to the server and sends the login message.
	 */
	private synchronized void openConnection() {
		try {
			if (socket != null)
				socket.close();
			socket = new Socket(host, port);

			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));

			String msg = "login_op: refno=1 username=" + username.replace(" ", "%20") + " password=" + password.replace(" ", "%20") + " version=Java_API_2_2_7 encoding=UTF-8";
			out.println(msg + "\n");
			logger.log("Out> " + "login_op: refno=1 username=" + username.replace(" ", "%20") + " password=*** version=Java_API_2_2_7 encoding=UTF-8");
		} catch (UnknownHostException e) {
			logger.log("Unknown host: " + host + " (" + e.getMessage() + ")");
		} catch (IOException e) {
			logger.log("Could not get I/O for the connection to: " + host + " (" + e.getMessage() + ")");
		}
	}

	/**
	 * Initializes the transceiver with a socket server host name and port, a username and password. This must be done
	 * before any use of the <code>send</code> method.
	 * 
	 * @param host		The server host name to connect to.
	 * @param port		The server host port.
	 * @param username	The username for authentication.
	 * @param password	The password for authentication.
	 * @param logger	A logger.
	 */
	public synchronized void initialize(String host, int port, String username, String password, SmsLogger logger) {
		initialize(host, port, username, password, true, logger);
	}

	/**
	 * Initializes the transceiver with a socket server host name and port, a username and password. 
	 * This must be done before any use of the <code>send</code> method.
	 * @param host		The server host name to connect to.
	 * @param port		The server host port.
	 * @param username	The username for authentication.
	 * @param password	The password for authentication.
	 * @param keepAlive	Set to 'true' to enable keepAlive (default), 'false' to disable it.
	 * @param logger	A logger.
	 */
	public synchronized void initialize(String host, int port, String username, String password, boolean keepAlive, SmsLogger logger) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.logger = logger;
		this.keepAlive = keepAlive;

		if (host == null || port == 0 || username == null || password == null || logger == null)
			throw new IllegalArgumentException("SMS parameters lacking. Could not initialize.");

		openConnection();
		this.initialized = true;

		startReaderThread();
		startWriterThread();
	}

	/**
	 * Returns true if the resource is initialized.
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Return a string representation of this transceiver.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nHost : " + host);
		sb.append("\nPort : " + port);
		sb.append("\nUsername : " + username);
		sb.append("\nPassword : ***");
		sb.append("\nKeep Alive? : " + (keepAlive == true ? "yes" : "no"));
		sb.append("\nKeep Alive Count : " + keepAliveCount);
		sb.append("\nInitialized? : " + (initialized == true ? "yes" : "no"));
		sb.append("\n->" + super.toString());
		return sb.toString();
	}
}
