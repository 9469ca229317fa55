/*
 * Links the long-connection tests to LongConnServer through three system properties (host, command
 * port and file port) written by setting(). It also gives them a callback that records each call
 * by name and a polling wait with a deadline. StandIn.use() or noServer() must run before the code
 * under test reads those properties.
 */
package com.zendatro.LongConn;

import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.LongConnServer;

/** Test helpers: the long-connection stand-in, a callback that records, waiting. */
class LongConnKit {

	/** stubs/server/LongConnServer on free ports. */
	static class StandIn {
		final LongConnServer server;

		StandIn() throws Exception {
			// Port 0 for both lets the server take free ports, which use() reads back through
			// getPort and getFilePort.
			server = new LongConnServer(0, 0);
			server.start();
		}

		Map<String, byte[]> files() {
			return server.getFiles();
		}

		void stop() throws Exception {
			server.stop();
		}

		/** Points the long-connection setting at this stand-in. */
		void use() {
			setting(server.getPort(), server.getFilePort());
		}

		/** The sequence numbers of the logged packets of a type on the cmd or file port. */
		List<Integer> seqs(String kind, String type) {
			List<Integer> seqs = new ArrayList<>();
			// Example: for kind "cmd" and type "hb", the log line "cmd#2 hb seq=17 ..." gives 17.
			// kind and type go into the regex unescaped, so a '.' in either would match any
			// character.
			Pattern p = Pattern.compile(kind + "#\\d+ " + type + " seq=(\\d+).*");
			for (String line : server.getLog()) {
				Matcher m = p.matcher(line);
				if (m.matches())
					seqs.add(Integer.parseInt(m.group(1)));
			}
			return seqs;
		}
	}

	static void setting(int port, int filePort) {
		System.setProperty("kidproject.longconn.host", "127.0.0.1");
		System.setProperty("kidproject.longconn.port", "" + port);
		System.setProperty("kidproject.longconn.fileport", "" + filePort);
	}

	/** Points the setting at a port nobody listens on. */
	static void noServer() throws Exception {
		// Both ports point at a port that was free and is closed once the try block ends, so
		// connections to it are refused unless something else binds it in between.
		try (ServerSocket s = new ServerSocket(0)) {
			setting(s.getLocalPort(), s.getLocalPort());
		}
	}

	static class Recorder implements FileSocketReadyCallback {
		/**
		 * Callbacks arrive on connection threads while the test thread counts. count() also holds
		 * the list's lock, because frequency iterates and the synchronized wrapper does not lock
		 * iteration.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		int count(String call) {
			synchronized (calls) {
				return Collections.frequency(calls, call);
			}
		}

		public void onInitializeLongConnFailed() { calls.add("initializeFailed"); }
		public void onGetOauthTokenFailed() { calls.add("oauthFailed"); }
		public void onCmdSocketReady() { calls.add("cmdReady"); }
		public void onFileSocketReady() { calls.add("fileReady"); }
		public void onInitFileSocketFailed() { calls.add("fileFailed"); }
	}

	static void await(String what, Callable<Boolean> done) throws Exception {
		// The deadline is 8 seconds and the condition is polled every 20 ms; the condition is
		// checked once more before the time test, so a late success still passes.
		long end = System.currentTimeMillis() + 8000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
