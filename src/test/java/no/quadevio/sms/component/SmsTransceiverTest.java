/*
 * Runs SmsTransceiver against a local ServerSocket that the test reads and writes line by line,
 * checking the lines the transceiver writes and the events it hands to a listener. Before each
 * test a fresh instance from getInstance(true) gets the listener, is initialized against the local
 * port, and its first line is kept as loginLine; both sockets are closed afterwards. Events pass
 * through a blocking queue polled with a timeout, so a missing event fails the test instead of
 * hanging it.
 */
package no.quadevio.sms.component;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import no.quadevio.sms.Sms;
import no.quadevio.sms.SmsEvent;
import no.quadevio.sms.SmsEventListener;
import no.quadevio.sms.event.SmsDeliveredEvent;
import no.quadevio.sms.event.SmsDeliveryFailedEvent;
import no.quadevio.sms.event.SmsReceivedEvent;
import no.quadevio.sms.event.SmsSendingFailedEvent;
import no.quadevio.sms.log.SmsSinkLogger;

/**
 * The test plays the gateway on a local port. The transceiver's writer looks at its queue every
 * five seconds, so a line it sends takes up to that long to arrive.
 */
public class SmsTransceiverTest {

	private ServerSocket server;
	private Socket client;
	private BufferedReader in;
	private PrintWriter out;
	private SmsTransceiver transceiver;
	private String loginLine;
	/**
	 * The queue is filled by whichever thread calls the listener and drained by the test thread,
	 * so it must be thread-safe.
	 */
	private final BlockingQueue<SmsEvent> events = new LinkedBlockingQueue<SmsEvent>();
	private final SmsEventListener listener = new SmsEventListener() {
		public void eventHappened(SmsEvent e) {
			events.add(e);
		}
	};

	@Before
	public void connect() throws Exception {
		// Port 0 lets the system choose a free port, which is read back with getLocalPort.
		server = new ServerSocket(0);
		transceiver = SmsTransceiver.getInstance(true);
		transceiver.addSmsEventListener(listener);
		// The false argument turns keep-alive off, so no is_alive lines mix into what the tests
		// read; the five-argument form used in the keep-alive test sends them.
		transceiver.initialize("localhost", server.getLocalPort(), "user name", "secret", false, new SmsSinkLogger());
		loginLine = accept();
	}

	@After
	public void close() throws Exception {
		server.close();
		client.close();
	}

	/** Takes the transceiver's connection and returns its first line. */
	private String accept() throws Exception {
		// The 10-second read timeout is longer than the writer's five-second period, so a queued
		// line arrives before the read gives up.
		server.setSoTimeout(15000);
		client = server.accept();
		client.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
		return nextLine();
	}

	private String nextLine() throws Exception {
		String line;
		do {
			line = in.readLine();
		} while (line != null && line.isEmpty());
		return line;
	}

	private SmsEvent nextEvent() throws InterruptedException {
		SmsEvent e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event", e);
		return e;
	}

	@Test
	public void logsInWithEscapedUsernameAndPrintsNoPassword() {
		// The space in the username is sent as %20. The trailing space shows more fields follow
		// the password, and toString must not reveal it.
		assertTrue(loginLine, loginLine.startsWith("login_op: refno=1 username=user%20name password=secret "));
		assertFalse(transceiver.toString(), transceiver.toString().contains("secret"));
	}

	@Test
	public void sendsSmsToOperator() throws Exception {
		Sms sms = new Sms();
		sms.setId(5);
		sms.setRecipient("4790000000");
		sms.setMessage("Hei på deg+1");
		sms.setReplyPath(1);
		sms.setReplyPathId(3);
		sms.setCampaignId(9);
		sms.setMms("ab+/=\r\n");
		transceiver.send(sms);
		Sms plain = new Sms();
		plain.setId(6);
		plain.setRecipient("4790000001");
		plain.setMessage("Hi");
		transceiver.send(plain);

		// Worked example: "Hei på deg+1" becomes Hei%20p%C3%A5%20deg%2B1, and every character of
		// the MMS value is percent-coded. The second line lacks ActivateReplyPath, ReplyPathID,
		// CampaignID and MMS, so these are written only when set, while unset text fields go out
		// empty and numbers as 0.
		assertEquals("sms_to_op: refno=5 sno= msn=4790000000 pricegroup=0 header= type= fromalpha= "
				+ "msg=Hei%20p%C3%A5%20deg%2B1 srcoperator=0 ActivateReplyPath=1 ReplyPathID=3 CampaignID=9 "
				+ "MMS=ab%2B%2F%3D%0D%0A", nextLine());
		assertEquals("sms_to_op: refno=6 sno= msn=4790000001 pricegroup=0 header= type= fromalpha= "
				+ "msg=Hi srcoperator=0", nextLine());
	}

	@Test
	public void refusesBadInput() {
		final Sms sms = new Sms();
		sms.setRecipient("+4790000000");
		// The leading '+' makes the recipient non-numeric.
		assertThrows("non-numeric recipient", IllegalArgumentException.class, () -> transceiver.send(sms));
		sms.setRecipient("4790000000");
		sms.setFromAlpha("TwelveChars!");
		// Twelve characters, one over the limit of eleven.
		assertThrows("fromAlpha over 11 characters", IllegalArgumentException.class, () -> transceiver.send(sms));
		sms.setFromAlpha("Shop");
		sms.setPriceGroup(1);
		assertThrows("fromAlpha with a price group", IllegalArgumentException.class, () -> transceiver.send(sms));
		// Each getInstance(true) gives an uninitialized instance, so a null password is refused at
		// initialize and send before initialize throws IllegalStateException.
		assertThrows("lacking password", IllegalArgumentException.class, () -> SmsTransceiver.getInstance(true)
				.initialize("localhost", server.getLocalPort(), "user", null, new SmsSinkLogger()));
		assertThrows("not initialized", IllegalStateException.class, () -> SmsTransceiver.getInstance(true).send(sms));
	}

	@Test
	public void receivesSmsFromOperator() throws Exception {
		// ReplyPath=true becomes reply path 1, %2B decodes to '+', and the mms value is
		// percent-decoded but kept as Base64 text; the ack carries the same refno.
		out.println("sms_from_op: refno=42 msn=4790000002 msg=Hello%20there%2B srcoperator=2 CampaignID=7 "
				+ "ReplyPath=true ReplyPathID=8 mms=UEs%3D%0D%0A");

		Sms sms = ((SmsReceivedEvent) nextEvent()).getSms();
		assertEquals(42, sms.getId());
		assertEquals("4790000002", sms.getRecipient());
		assertEquals("Hello there+", sms.getMessage());
		assertEquals(2, sms.getOperator());
		assertEquals(7, sms.getCampaignId());
		assertEquals(1, sms.getReplyPath());
		assertEquals(8, sms.getReplyPathId());
		assertEquals("UEs=\r\n", sms.getMms());
		assertEquals("sms_from_op_ack: refno=42", nextLine());
	}

	@Test
	public void keepsConnectionAfterMalformedLine() throws Exception {
		// The first line lacks srcoperator, so it yields neither an event nor an ack, yet the next
		// line on the same connection is still handled.
		out.println("sms_from_op: refno=43 msn=4790000002 msg=No%20operator");
		out.println("sms_from_op: refno=44 msn=4790000002 msg=Hi srcoperator=2");

		assertEquals(44, ((SmsReceivedEvent) nextEvent()).getSms().getId());
		assertEquals("sms_from_op_ack: refno=44", nextLine());
	}

	@Test
	public void reportsDelivery() throws Exception {
		// The event's reference id is msgid (5), while the ack repeats refno (11).
		out.println("delivery_from_op: refno=11 msgid=5 ok=True errorcode=0");
		SmsEvent delivered = nextEvent();
		out.println("delivery_from_op: refno=12 msgid=6 ok=False errorcode=33");
		SmsEvent failed = nextEvent();

		assertTrue(delivered instanceof SmsDeliveredEvent);
		assertEquals(5, delivered.getReferenceId());
		assertEquals(6, failed.getReferenceId());
		// The error code is kept as the string "33", not parsed.
		assertEquals("33", ((SmsDeliveryFailedEvent) failed).getErrorCode());
		assertEquals("delivery_from_op_ack: refno=11", nextLine());
		assertEquals("delivery_from_op_ack: refno=12", nextLine());
	}

	@Test
	public void reportsSendingFailureOnlyForAckCodeOtherThan200() throws Exception {
		out.println("sms_to_op_ack: refno=5 ack_code=200");
		out.println("sms_to_op_ack: refno=6 ack_code=400");

		// Ack code 200 raises no event, so the first event is the failure for refno 6, with 400 as
		// an int; the short poll confirms nothing else follows.
		SmsSendingFailedEvent e = (SmsSendingFailedEvent) nextEvent();
		assertEquals(6, e.getReferenceId());
		assertEquals(400, e.getReturnCode());
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void notifiesEachListenerOnce() throws Exception {
		final BlockingQueue<SmsEvent> removed = new LinkedBlockingQueue<SmsEvent>();
		SmsEventListener other = new SmsEventListener() {
			public void eventHappened(SmsEvent e) {
				removed.add(e);
			}
		};
		// The listener was already added in connect, so adding it again must not double its
		// events; the removed listener must get none.
		transceiver.addSmsEventListener(listener);
		transceiver.addSmsEventListener(other);
		transceiver.removeSmsEventListener(other);
		out.println("sms_to_op_ack: refno=6 ack_code=400");

		nextEvent();
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		assertTrue(removed.isEmpty());
	}

	@Test
	public void reconnectsWhenGatewayClosesAndClosesTheOldConnection() throws Exception {
		Socket old = client;
		BufferedReader oldIn = in;
		// Ending only the output stream sends the transceiver end-of-stream while the old socket
		// can still be read, so the transceiver reconnects with a new login numbered refno=1.
		old.shutdownOutput();
		assertTrue(accept().startsWith("login_op: refno=1 username=user%20name "));
		in = oldIn;
		// Reading null from the old reader shows the transceiver closed its end of the old
		// connection.
		assertNull("the old connection is still open", nextLine());
		old.close();
	}

	@Test
	public void sendsIsAliveOnlyWhenKeepAliveIsOn() throws Exception {
		ServerSocket aliveServer = new ServerSocket(0);
		// The five-argument initialize leaves keep-alive on; lines are read for up to 45 seconds
		// until the first is_alive, which must carry seqno=1.
		SmsTransceiver.getInstance(true).initialize("localhost", aliveServer.getLocalPort(), "user", "secret", new SmsSinkLogger());
		aliveServer.setSoTimeout(15000);
		Socket alive = aliveServer.accept();
		alive.setSoTimeout(45000);
		BufferedReader aliveIn = new BufferedReader(new InputStreamReader(alive.getInputStream(), StandardCharsets.UTF_8));
		String line;
		do {
			line = aliveIn.readLine();
		} while (line != null && !line.startsWith("is_alive"));
		assertEquals("is_alive: seqno=1", line);
		alive.close();
		aliveServer.close();

		client.setSoTimeout(3000);
		// The first transceiver, with keep-alive off, must send nothing within three seconds.
		assertThrows("keep-alive off, yet the gateway got a line", SocketTimeoutException.class, () -> nextLine());
	}
}
