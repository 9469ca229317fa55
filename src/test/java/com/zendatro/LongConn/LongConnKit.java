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

/** Test helpers: the long-connection stand-in, a callback that records, waiting. */
class LongConnKit {

	/** stubs/server/LongConnServer on free ports (it is in the unnamed package, so reached by reflection). */
	static class StandIn {
		final Object server;

		StandIn() throws Exception {
			server = Class.forName("LongConnServer").getConstructor(int.class, int.class).newInstance(0, 0);
			call("start");
		}

		Object call(String method) throws Exception {
			return server.getClass().getMethod(method).invoke(server);
		}

		@SuppressWarnings("unchecked")
		Map<String, byte[]> files() throws Exception {
			return (Map<String, byte[]>) call("getFiles");
		}

		void stop() throws Exception {
			call("stop");
		}

		/** Points the long-connection setting at this stand-in. */
		void use() throws Exception {
			setting((Integer) call("getPort"), (Integer) call("getFilePort"));
		}

		/** The sequence numbers of the logged packets of a type on the cmd or file port. */
		@SuppressWarnings("unchecked")
		List<Integer> seqs(String kind, String type) throws Exception {
			List<Integer> seqs = new ArrayList<>();
			Pattern p = Pattern.compile(kind + "#\\d+ " + type + " seq=(\\d+).*");
			for (String line : (List<String>) call("getLog")) {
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
		try (ServerSocket s = new ServerSocket(0)) {
			setting(s.getLocalPort(), s.getLocalPort());
		}
	}

	static class Recorder implements FileSocketReadyCallback {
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
		long end = System.currentTimeMillis() + 8000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
