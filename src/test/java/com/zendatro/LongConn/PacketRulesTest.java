/*
 * Checks SocketWrite's text packets, one per line, over in-memory streams. Writers that share one
 * CommonParam take numbers from its single counter. Failed probe writes are retried and the
 * retries are counted in the packet. A file upload's end packet carries the begin packet's number.
 * In the last test a separate thread runs the writer while the test acts as the reader, waking it
 * through the shared locker.
 */
package com.zendatro.LongConn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

import com.zendatro.requestParam.UploadParam;

/** The packet rules, on writers over in-memory streams. */
public class PacketRulesTest {

	static String[] packets(ByteArrayOutputStream out) {
		// An empty stream gives no packets, since splitting "" would give one empty string.
		return out.size() == 0 ? new String[0] : out.toString().split("\n");
	}

	@Test
	public void writersSharingALockerNumberFromOneSequence() throws IOException {
		CommonParam locker = new CommonParam();
		ByteArrayOutputStream out1 = new ByteArrayOutputStream(), out2 = new ByteArrayOutputStream();
		SocketWrite w1 = new SocketWrite(out1, "t", ReqType.cmd), w2 = new SocketWrite(out2, "t", ReqType.file);
		w1.setLocker(locker);
		w2.setLocker(locker);
		w1.writeAuthorizePack();
		w2.writeAuthorizePack();
		w1.writeFile(new byte[] { 1 });
		// Traced: w1's auth takes 1, w2's auth takes 2 and w1's file packet takes 3, so each
		// stream shows only its own packets, and the numbers on each stream have gaps.
		assertArrayEquals(new String[] { "auth 1 dA==", "file_ul 3 AQ==" }, packets(out1));
		assertArrayEquals(new String[] { "auth 2 dA==" }, packets(out2));
	}

	@Test
	public void probeRetriesRaiseReduceCount() throws Exception {
		CommonParam locker = new CommonParam();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Only the array form of write fails, and only on its first two calls; single-byte writes
		// always go through.
		OutputStream twiceFailing = new OutputStream() {
			int failures = 2;

			public void write(int b) {
				sent.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (failures-- > 0)
					throw new IOException("test: write failed");
				sent.write(b, off, len);
			}
		};
		SocketWrite w = new SocketWrite(twiceFailing, "t", ReqType.cmd);
		w.setLocker(locker);
		w.writeProbeMss();
		// After two failed writes, the one packet that gets through is expected with sequence 3
		// and the retry count 2 as its last field.
		assertEquals("mss 3 2\n", sent.toString());
	}

	@Test
	public void theEndPacketNamesTheBeginPacket() throws Exception {
		CommonParam locker = new CommonParam();
		// Starting the counter at 10 makes the begin packet 11, the part 12 and the end 13.
		locker.seqNo = 10;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SocketWrite w = new SocketWrite(out, "t", ReqType.file);
		w.setLocker(locker);
		w.setUploadParam(new UploadParam("a.txt", 1, "txt", "watch-1"));
		Thread writer = new Thread(w);
		writer.start();
		// Plays the reader: once a packet is written and the writer waits, set the next and wake it.
		answer(writer, out, 1);
		w.setFileParts(new byte[] { 7 });
		wake(locker);
		answer(writer, out, 2);
		w.setFileEnd();
		wake(locker);
		answer(writer, out, 3);
		// Clearing the run flag and waking the writer lets its thread finish, so the join returns
		// before its 2-second limit.
		w.setExcute(false);
		wake(locker);
		writer.join(2000);
		String[] begin = packets(out)[0].split(" "), end = packets(out)[2].split(" ");
		assertEquals("file_ul_begin 11", begin[0] + " " + begin[1]);
		// The end packet has its own number, 13, followed by the begin packet's 11.
		assertEquals("file_ul_end 13 11", String.join(" ", end));
	}

	static void answer(Thread writer, ByteArrayOutputStream out, int packets) throws Exception {
		// Both conditions are needed: a packet can be written while the writer is still running,
		// and a notify sent then would be lost.
		LongConnKit.await("packet " + packets, () -> packets(out).length == packets && writer.getState() == Thread.State.WAITING);
	}

	static void wake(Object lock) {
		synchronized (lock) {
			lock.notify();
		}
	}
}
