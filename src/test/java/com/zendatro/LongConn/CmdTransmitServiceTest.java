/*
 * Checks the command connection's callbacks and the packet order the LongConnServer logs: failure
 * reports with no listener, then auth, mss probe and heartbeats numbered in rising order, then a
 * reconnect to a second server. The tests share one instance and one Recorder, so counts and
 * logged sequence numbers carry over from one test to the next.
 */
package com.zendatro.LongConn;

import static com.zendatro.LongConn.LongConnKit.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zendatro.LongConn.LongConnKit.Recorder;
import com.zendatro.LongConn.LongConnKit.StandIn;

/**
 * CmdTest's connection against the stand-in. CmdTransmitService is a singleton, so these run in
 * name order on one instance: no server, then stand-in a, then stand-in b taking over when a stops.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CmdTransmitServiceTest {
	/**
	 * Shared by all three tests, so c_ waits for a second cmdReady that counts the one from b_.
	 */
	static final Recorder calls = new Recorder();
	static CmdTransmitService con;
	static StandIn a, b;

	@BeforeClass
	public static void create() throws Exception {
		// Points the setting at a port with no listener before the instance is built, so the first
		// initialisation in a_ has nothing to reach.
		LongConnKit.noServer();
		con = CmdTransmitService.newInstance("test-token", calls);
	}

	@AfterClass
	public static void stopAll() throws Exception {
		LongConnKit.noServer();
		if (a != null) a.stop();
		if (b != null) b.stop();
	}

	@Test
	public void a_noServerReportsTheFailure() {
		assertFalse(con.initializeCmdLongConn());
		// At least one rather than exactly one, so repeated failure reports still pass.
		assertTrue(calls.count("initializeFailed") >= 1);
		assertTrue(calls.count("fileFailed") >= 1);
	}

	@Test
	public void b_readyThenHeartbeatsWithRisingNumbers() throws Exception {
		a = new StandIn();
		a.use();
		assertTrue(con.initializeCmdLongConn());
		await("ready", () -> calls.count("cmdReady") == 1);
		await("two heartbeats", () -> a.seqs("cmd", "hb").size() >= 2);
		List<Integer> hb = a.seqs("cmd", "hb");
		// Auth must come before the mss probe, which must come before the first heartbeat.
		assertTrue(a.seqs("cmd", "auth").get(0) < a.seqs("cmd", "mss").get(0));
		assertTrue(a.seqs("cmd", "mss").get(0) < hb.get(0));
		assertTrue(hb.get(0) < hb.get(1));
	}

	@Test
	public void c_stoppingTheServerMakesItReconnect() throws Exception {
		b = new StandIn();
		b.use();
		// b is made the setting before a stops, so the reconnect that a's stop triggers finds b.
		a.stop();
		await("ready again", () -> calls.count("cmdReady") == 2);
		await("probe on the new server", () -> b.seqs("cmd", "mss").size() == 1);
		// Sequence numbers continue across the reconnect: b's first auth is numbered above a's
		// second heartbeat.
		assertTrue(b.seqs("cmd", "auth").get(0) > a.seqs("cmd", "hb").get(1));
	}
}
