/*
 * Sends files through FileTransmitService to a fresh LongConnServer per test and checks what the
 * server stored and which callbacks the Recorder saw. One test uploads a 20000-byte file whole;
 * the other shows that a declared size that differs from the bytes, and an empty token, each make
 * sendFile return false.
 */
package com.zendatro.LongConn;

import static com.zendatro.LongConn.LongConnKit.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.zendatro.LongConn.LongConnKit.Recorder;
import com.zendatro.LongConn.LongConnKit.StandIn;
import com.zendatro.requestParam.UploadParam;

public class FileTransmitServiceTest {

	@Test
	public void aFileSentInFileModeArrivesWhole() throws Exception {
		StandIn server = new StandIn();
		server.use();
		Recorder calls = new Recorder();
		byte[] file = new byte[20000];
		// A fixed seed gives the same file contents on every run.
		new Random(1).nextBytes(file);
		try {
			FileTransmitService files = new FileTransmitService("test-token", Executors.newFixedThreadPool(2), calls);
			// The upload is only attempted after the file socket reports ready.
			await("file socket ready", () -> calls.count("fileReady") == 1);
			assertTrue(files.sendFile(new UploadParam("voice.amr", file.length, "amr", "watch-1"), file));
			assertArrayEquals(file, server.files().get("voice.amr"));
			// Exactly three plain file_ul packets for 20000 bytes; the pattern in seqs does not
			// count file_ul_begin or file_ul_end, because the type must be followed directly by "
			// seq=".
			assertEquals(3, server.seqs("file", "file_ul").size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRefusedEndOrTokenEndsTheUploadWithFalse() throws Exception {
		StandIn server = new StandIn();
		server.use();
		Recorder calls = new Recorder();
		byte[] file = new byte[100];
		try {
			FileTransmitService files = new FileTransmitService("test-token", Executors.newFixedThreadPool(2), calls);
			// The declared 99 differs from the 100 bytes sent, and the server must store nothing.
			assertFalse(files.sendFile(new UploadParam("a.amr", 99, "amr", "watch-1"), file)); // size differs
			assertTrue(server.files().isEmpty());
			// With an empty token, the upload fails through the oauth callback. The count of
			// exactly 1 also shows that the first service, with its valid token, never reported
			// oauthFailed into the shared Recorder.
			files = new FileTransmitService("", Executors.newFixedThreadPool(2), calls);
			assertFalse(files.sendFile(new UploadParam("b.amr", 100, "amr", "watch-1"), file));
			assertEquals(1, calls.count("oauthFailed"));
		} finally {
			server.stop();
		}
	}
}
