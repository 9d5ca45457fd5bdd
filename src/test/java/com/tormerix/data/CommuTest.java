package com.tormerix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tormerix.commu.Commu;
import com.tormerix.commu.SSLSocketConnection;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.exception.ConnectException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommuTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A self-signed key made by the JDK's keytool, its certificate naming 127.0.0.1 as the host name (ipName) or not. */
	private KeyStore newKey(boolean ipName) throws Exception {
		// One file per ipName value, so both keys of a test can live in the same temporary folder.
		File ks = new File(tmp.getRoot(), "server" + ipName + ".p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=server",
				"-ext", ipName ? "SAN=ip:127.0.0.1" : "SAN=dns:server",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "testpass", "-keypass", "testpass").redirectErrorStream(true).start();
		// A non-zero keytool exit fails the test here rather than at load.
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), "testpass".toCharArray());
		return store;
	}

	/** Makes the key's certificate the platform's trust, as a terminal's trust store would hold the host's. */
	private static void trustPlatformWide(KeyStore key) throws Exception {
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty store holding only the server certificate added next.
		trust.load(null, null);
		trust.setCertificateEntry("server", key.getCertificate("server"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// Every SSLContext.getDefault() user in the process now trusts only this certificate.
		SSLContext.setDefault(ctx);
	}

	/** A TLS server on 127.0.0.1:8888 (commu.xml) with the key. */
	private SSLServerSocket startServer(KeyStore store) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "testpass".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
		// Set before bind so the port can be rebound right after an earlier test closed its
		// server.
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8888));
		return server;
	}

	/** The echo of body, made up to 20000 bytes. */
	private static String longReply(String body) {
		StringBuilder b = new StringBuilder("ECHO:" + body);
		while (b.length() < 20000) {
			// Appends the last digit of the current length: "ECHO:hello" is 10 long, so '0', '1',
			// '2' follow; both sides compute the same text.
			b.append(b.length() % 10);
		}
		return b.toString();
	}

	@Test
	public void tlsSendAndReceiveWithCommuXml() throws Exception {
		KeyStore key = newKey(true);
		final SSLServerSocket server = startServer(key);
		SSLContext platform = SSLContext.getDefault();
		trustPlatformWide(key);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// first exchange: 2-byte binary length, a reply longer than one TLS record; second: a 4-digit ASCII length set by a listener, the body sent in two writes
		Future<String> served = pool.submit(new Callable<String>() {
			public String call() throws Exception {
				Socket s = server.accept();
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				// Reads a 2-byte big-endian length, then that many body bytes.
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				byte[] reply = longReply(new String(body)).getBytes();
				// The reply is 20000 bytes, 0x4E20, so the header is 0x4E then 0x20.
				out.write(new byte[] { (byte) (reply.length >> 8), (byte) reply.length });
				out.write(reply);
				out.flush();
				byte[] head = new byte[4];
				in.readFully(head);
				body = new byte[Integer.parseInt(new String(head))];
				in.readFully(body);
				reply = ("ECHO:" + new String(body)).getBytes();
				// For "again" the reply is 10 bytes, so the header is "0010"; the body follows in
				// a second write, and the client must join both.
				out.write((String.format("%04d", reply.length) + "ECHO:").getBytes());
				out.flush();
				out.write(body);
				out.flush();
				s.close();
				return new String(body);
			}
		});
		SSLSocketConnection conn = new SSLSocketConnection();
		try {
			// Null params: host, port and the rest come from commu.xml.
			conn.init(RuntimeEnvironment.getApplication(), null);
			conn.connect();
			conn.send("hello".getBytes());
			// With no listener set the connection must frame with the server's 2-byte length and
			// read all 20000 bytes across TLS records.
			assertEquals(longReply("hello"), new String(conn.receive()));

			Commu.getInstence().setDataProcessListener(new Commu.DataProcessListener() {
				public byte[] DoSendLength(byte[] data) {
					// "again" is sent as "0005again".
					return (String.format("%04d", data.length) + new String(data)).getBytes();
				}

				public int getRecvDataLength() {
					return 4;
				}

				// Parses the 4 ASCII digits, "0010" giving 10.
				public int getRecvDataRealLength(byte[] head) {
					return Integer.parseInt(new String(head));
				}

				public byte[] doPreRecvData(byte[] data) {
					// The brackets in the expected "[ECHO:again]" prove receive passes the body
					// through this hook.
					return ("[" + new String(data) + "]").getBytes();
				}
			});
			conn.send("again".getBytes());
			assertEquals("[ECHO:again]", new String(conn.receive()));
			assertEquals("again", served.get(10, TimeUnit.SECONDS));
			conn.disconnect();
		} finally {
			// The listener lives on the Commu singleton and would reach later tests if not
			// cleared.
			Commu.getInstence().setDataProcessListener(null);
			SSLContext.setDefault(platform);
			pool.shutdownNow();
			server.close();
		}
	}

	@Test
	public void untrustedOrMisnamedServerIsRefused() throws Exception {
		// commu.xml names no certificate: the platform's trust decides, then the host name
		SSLContext platform = SSLContext.getDefault();
		try {
			// Default trust does not hold this self-signed certificate, so the handshake must
			// fail.
			assertRefused(newKey(true));
			KeyStore misnamed = newKey(false);
			trustPlatformWide(misnamed);
			assertRefused(misnamed);
		} finally {
			SSLContext.setDefault(platform);
		}
	}

	private void assertRefused(KeyStore serverKey) throws Exception {
		final SSLServerSocket server = startServer(serverKey);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.submit(new Callable<Void>() {
			public Void call() throws Exception {
				Socket s = server.accept();
				try {
					// Reading drives the server's side of the handshake until the client aborts
					// it.
					s.getInputStream().read();
				} catch (IOException e) {
					// the client ended the handshake
				}
				s.close();
				return null;
			}
		});
		SSLSocketConnection conn = new SSLSocketConnection();
		conn.init(RuntimeEnvironment.getApplication(), null);
		try {
			conn.connect();
			// fail throws AssertionError, which the ConnectException catch does not take, so a
			// connection fails the test.
			fail("connected to a server the platform does not vouch for");
		} catch (ConnectException e) {
			// Code 1 is expected for a refused handshake, as for a closed port below.
			assertEquals(1, e.getErrorCode());
		} finally {
			conn.disconnect();
			pool.shutdownNow();
			server.close();
		}
	}

	@Test
	public void refusedConnectionGivesConnectError() throws Exception {
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = probe.getLocalPort();
		// Binding port 0 gets a free port; closing it leaves a port nothing listens on.
		probe.close();
		CommuParams params = new CommuParams();
		params.setIp("127.0.0.1");
		params.setPort(closedPort);
		params.setTimeout(5);
		SSLSocketConnection conn = new SSLSocketConnection();
		conn.init(RuntimeEnvironment.getApplication(), params);
		try {
			conn.connect();
			fail("connected to a closed port");
		} catch (ConnectException e) {
			assertEquals(1, e.getErrorCode());
		}
	}

	@Test
	public void httpParamsAreSortedByKey() {
		CommuParams params = new CommuParams();
		params.addHttpParams("termId", "T1");
		params.addHttpParams("amount", "100");
		params.addHttpParams("merId", "M1");
		params.sortParams();
		params.initHttpParams();
		// Sorting orders by key, and each entry prints as key=value.
		assertEquals("[amount=100, merId=M1, termId=T1]", params.getHttpCommuParams().toString());
	}
}
