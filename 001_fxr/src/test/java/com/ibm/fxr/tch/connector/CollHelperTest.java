/*
 * Tests CollHelper's routing-code admission check. init loads a routing file written to a
 * temporary directory, the set methods change participant, connection and global states, and
 * isAllowed returns a refusal reason through an out-array. That state is static and outlives each
 * test, so every test uses fresh codes and takes event times from next(), which only moves
 * forward. Without this, a later time left by an earlier test could make a state change lose. The
 * last test runs CollTest in its own JVM and checks its filtered output and the dump files it
 * adds.
 */
package com.ibm.fxr.tch.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.broker.plugin.MbElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * CollHelper keeps its routing collection and states in static fields: each test uses routing codes,
 * connections and participants of its own, and event times later than any before.
 */
class CollHelperTest {

	/**
	 * The own-participant test gives this id a routing key with code 200000004.
	 */
	private static final String OUR_ID = "200000004A4";
	/**
	 * The clock is set once when the class loads. Every event time after it is strictly later than
	 * the ones before.
	 */
	private static LocalDateTime clock = LocalDateTime.now();

	@TempDir
	Path dir;

	/**
	 * Two-second steps put successive events in different seconds. LocalDateTime.toString gives
	 * the ISO text the set methods take.
	 */
	private static String next() {
		clock = clock.plusSeconds(2);
		return clock.toString();
	}

	/**
	 * services is a comma-separated list such as CRDT,RFP. activation is a month/day/year date,
	 * though one test passes another form.
	 */
	private static String key(String id, String participant, String services, String connection, String activation) {
		return "<RoutingKey><Id>" + id + "</Id><ParticipantId>" + participant + "</ParticipantId><ReceiveServices>"
				+ services + "</ReceiveServices><ReceivingConnection>" + connection
				+ "</ReceivingConnection><ParticipantActivationDate>" + activation
				+ "</ParticipantActivationDate></RoutingKey>";
	}

	/**
	 * The file is always rtf.xml and is overwritten. A later call therefore replaces the file init
	 * loaded, which the reload test relies on.
	 */
	private Path writeRoutingFile(String... keys) throws Exception {
		Path file = dir.resolve("rtf.xml");
		Files.write(file, ("<RoutingFile><ExtractDate>03/01/2022</ExtractDate>" + String.join("", keys)
				+ "</RoutingFile>").getBytes("UTF-8"));
		return file;
	}

	/**
	 * log is a one-element out-array for init's message; the assertion prints it if init fails.
	 */
	private String[] init(String... keys) throws Exception {
		String[] log = new String[1];
		assertTrue(CollHelper.init(OUR_ID, writeRoutingFile(keys).toString(), log), log[0]);
		return log;
	}

	/**
	 * Returns null when the message is allowed, otherwise the text isAllowed placed in error[0].
	 */
	private static String refusal(String code, String msgType) {
		String[] error = new String[1];
		return CollHelper.isAllowed(code, msgType, error) ? null : error[0];
	}

	@Test
	void initLoadsTheRoutingFileAndAllowsAnActiveCode() throws Exception {
		String[] log = init(key("100000001", "100000001P1", "CRDT", "CONN1", "01/01/2020"));

		assertEquals("Message Blocking activated using " + dir.resolve("rtf.xml") + " - ExtractDate:03/01/2022", log[0]);
		assertEquals(null, refusal("100000001", "pacs.008"));
	}

	@Test
	void isAllowedRefusesEachReason() throws Exception {
		// There is one code per refusal reason. 11 offers CRDT and RFP. 12 activates in the far
		// future. 13 to 15 are signed off, made unavailable and suspended below. 16 activates
		// today in RTPCollHelper's time zone. 17 gives its date in year-first form.
		init(key("100000011", "100000011P1", "CRDT,RFP", "CONN11", "01/01/2020"),
				key("100000012", "100000012P1", "CRDT", "CONN12", "12/31/2099"),
				key("100000013", "100000013P1", "CRDT", "CONN13", "01/01/2020"),
				key("100000014", "100000014P1", "CRDT", "CONN14", "01/01/2020"),
				key("100000015", "100000015P1", "CRDT", "CONN15", "01/01/2020"),
				key("100000016", "100000016P1", "CRDT", "CONN16",
						ZonedDateTime.now(RTPCollHelper.tz).toLocalDate().format(RTPCollElement.formatter)),
				key("100000017", "100000017P1", "CRDT", "CONN17", "2020-01-01"));
		CollHelper.setSignedOff("100000013P1", next());
		CollHelper.setUnavailable("CONN14", next());
		CollHelper.setSuspended("100000015P1", next());

		// A code that is eight characters long, or that contains a letter, is refused with a text
		// naming that fault.
		assertEquals("Length of target TCH Routing Code not 9 but 8 characters", refusal("10000001", "pacs.008"));
		assertEquals("Destination Routing Number '10000001X' is not numeric", refusal("10000001X", "pacs.008"));
		assertEquals("Routing Code: '999999998' not in Routing File", refusal("999999998", "pacs.008"));
		// The RFP service allows pain.013 for this code but not camt.056.
		assertEquals("Receive Service for camt.056 not allowed", refusal("100000011", "camt.056"));
		assertEquals(null, refusal("100000011", "pain.013"));
		assertEquals("Routing Code not activated yet", refusal("100000012", "pacs.008"));
		// Activation today counts as activated. 17's year-first date is treated as not activated.
		assertEquals(null, refusal("100000016", "pacs.008"));
		assertEquals("Routing Code not activated yet", refusal("100000017", "pacs.008"));
		assertEquals("Target Participant not Signed On", refusal("100000013", "pacs.008"));
		assertEquals("Target Participant not Available", refusal("100000014", "pacs.008"));
		assertEquals("Target Participant suspended", refusal("100000015", "pacs.008"));
		// A null code returns the technical-exception text rather than throwing.
		assertEquals("Technical Exception in MsgBlocking", refusal(null, "pacs.008"));
	}

	@Test
	void onlyALaterTimestampChangesAState() throws Exception {
		init(key("100000021", "100000021P1", "CRDT", "CONN21", "01/01/2020"));
		String first = next();
		String later = next();

		assertTrue(CollHelper.setUnavailable("CONN21", later));
		// An earlier time cannot undo a later change, so the connection stays unavailable.
		assertFalse(CollHelper.setAvailable("CONN21", first));
		assertEquals("Target Participant not Available", refusal("100000021", "pacs.008"));
		// becoming available again wins within the same second
		assertTrue(CollHelper.setAvailable("CONN21", later));
		// Once the connection is available, setting it available again returns false even with a
		// newer time.
		assertFalse(CollHelper.setAvailable("CONN21", next()));

		String signOff = next();
		assertTrue(CollHelper.setSignedOff("100000021P1", signOff));
		// An equal time does not change the state; signing on needs a strictly later time.
		assertFalse(CollHelper.setSignedOn("100000021P1", signOff));
		assertTrue(CollHelper.setSignedOn("100000021P1", next()));

		String suspend = next();
		assertTrue(CollHelper.setSuspended("100000021P1", suspend));
		// The same rule holds for suspension: normal at the suspend time is refused.
		assertFalse(CollHelper.setNormal("100000021P1", suspend));
		assertEquals("Target Participant suspended", refusal("100000021", "pacs.008"));
		assertTrue(CollHelper.setNormal("100000021P1", next()));
		assertEquals(null, refusal("100000021", "pacs.008"));
	}

	@Test
	void ourParticipantSignedOffOrSuspendedBlocksEverything() throws Exception {
		// Our own id also gets a routing key, and its states then block messages to other codes.
		init(key("100000031", "100000031P1", "CRDT", "CONN31", "01/01/2020"),
				key("200000004", OUR_ID, "CRDT", "CONN32", "01/01/2020"));

		assertTrue(CollHelper.setSignedOff(OUR_ID, next()));
		assertEquals("Our participant is in SignedOff-State", refusal("100000031", "pacs.008"));
		assertTrue(CollHelper.setSignedOn(OUR_ID, next()));
		assertTrue(CollHelper.setSuspended(OUR_ID, next()));
		// Our suspension is reported even for a code absent from the routing file, so it is
		// checked before the lookup.
		assertEquals("Our participant is suspended by TCH", refusal("999999997", "pacs.008"));
		assertTrue(CollHelper.setNormal(OUR_ID, next()));
		assertEquals(null, refusal("100000031", "pacs.008"));
	}

	@Test
	void tchSuspensionBlocksEverythingUntilALaterNormal() throws Exception {
		init(key("100000041", "100000041P1", "CRDT", "CONN41", "01/01/2020"));
		String suspended = next();

		CollHelper.setTCHSuspended(suspended);
		// Suspended and normal arrive with the same time, so the normal does not win. The
		// suspension holds until a strictly later normal.
		CollHelper.setTCHNormal(suspended);
		assertEquals("TCH/RTPS in suspend state", refusal("100000041", "pacs.008"));
		CollHelper.setTCHNormal(next());
		assertEquals(null, refusal("100000041", "pacs.008"));
	}

	@Test
	void updateParticipantCacheAppendsTheIdsWhoseStateChanged() throws Exception {
		init(key("100000051", "100000051P1", "CRDT", "CONN51", "01/01/2020"),
				key("100000052", "100000052P1", "CRDT", "CONN52", "01/01/2020"),
				key("100000053", "100000053P1", "CRDT", "CONN53", "01/01/2020"));
		// The report lists CONN51 under Cnnctn, 052 as signed off and 053 as suspended. Each
		// change is expected to be named in an appended updated child.
		MbElement report = MbElement.parse("<Report><Cnnctn><CnnctnId>CONN51</CnnctnId></Cnnctn><AvlbtyPtcpt>"
				+ "<PtcptSgnOff><PtcptId>100000052P1</PtcptId></PtcptSgnOff>"
				+ "<PtcptSspd><PtcptId>100000053P1</PtcptId></PtcptSspd></AvlbtyPtcpt></Report>");

		assertTrue(CollHelper.updateParticipantCache(report, next()));

		String updated = report.getFirstElementByPath("updated").toXML();
		assertTrue(updated.contains("<Unavailable>CONN51</Unavailable>"), updated);
		assertTrue(updated.contains("<SignedOff>100000052P1</SignedOff>"), updated);
		assertTrue(updated.contains("<Suspended>100000053P1</Suspended>"), updated);
		assertEquals("Target Participant not Available", refusal("100000051", "pacs.008"));
		assertEquals("Target Participant not Signed On", refusal("100000052", "pacs.008"));
		assertEquals("Target Participant suspended", refusal("100000053", "pacs.008"));

		// An empty report at a later time is expected to reverse all three, so being absent from a
		// report means available, signed on and normal.
		MbElement empty = MbElement.parse("<Report/>");
		assertTrue(CollHelper.updateParticipantCache(empty, next()));
		updated = empty.getFirstElementByPath("updated").toXML();
		assertTrue(updated.contains("<Available>CONN51</Available>"), updated);
		assertTrue(updated.contains("<SignedOn>100000052P1</SignedOn>"), updated);
		assertTrue(updated.contains("<Normal>100000053P1</Normal>"), updated);
		assertEquals(null, refusal("100000052", "pacs.008"));
	}

	@Test
	void reloadDropsCodesGoneFromTheFileAndNewRoutingFileSeesAChange() throws Exception {
		init(key("100000061", "100000061P1", "CRDT", "CONN61", "01/01/2020"),
				key("100000062", "100000062P1", "CRDT", "CONN62", "01/01/2020"));
		// Right after init, the file is not newer than the one loaded.
		assertFalse(CollHelper.newRoutingFile());

		Path file = writeRoutingFile(key("100000061", "100000061P1", "CRDT", "CONN61", "01/01/2020"));
		// The rewritten file drops 062, and its modification time is set a minute ahead, which
		// newRoutingFile is expected to detect.
		Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60000));
		assertTrue(CollHelper.newRoutingFile());

		String[] log = new String[1];
		assertTrue(CollHelper.reloadRTF(log));
		// The reload message holds only the extract-date part, without the prefix init writes.
		assertEquals(" - ExtractDate:03/01/2022", log[0]);
		assertFalse(CollHelper.newRoutingFile());
		assertEquals(null, refusal("100000061", "pacs.008"));
		assertEquals("Routing Code: '100000062' not in Routing File", refusal("100000062", "pacs.008"));
	}

	@Test
	void dumpRoutingCollectionWritesTheCacheToAFile() throws Exception {
		init(key("100000071", "100000071P1", "CRDT", "CONN71", "01/01/2020"));
		CollHelper.setUnavailable("CONN71", next());

		CollHelper.dumpRoutingCollection(dir.toString(), "dump");

		List<Path> dumps;
		try (Stream<Path> files = Files.list(dir)) {
			dumps = files.filter(p -> p.getFileName().toString().startsWith("dump")).collect(Collectors.toList());
		}
		assertEquals(1, dumps.size());
		String dump = new String(Files.readAllBytes(dumps.get(0)), "UTF-8");
		assertTrue(dump.contains("weAreSignedOff: false"), dump);
		// (?s) lets .* span lines. The pattern fixes the per-key line format, including the two
		// spaces before the connection id, and the unavailable state with its update time.
		assertTrue(dump.matches("(?s).*-->ID:100000071 -->ParticipantId:100000071P1 -->ConnectionId:  CONN71"
				+ " -->isActivated: true -->isAvailable:false, updated: 20.*"), dump);
	}

	@Test
	void collTestRunsEndToEnd() throws Exception {
		// The expected output shows CollTest reading rtfTemp.xml from this fixed directory, so the
		// working-directory copy is placed there first.
		Path logDir = Paths.get("/Temp/TchCo");
		Files.createDirectories(logDir);
		Files.copy(Paths.get("rtfTemp.xml"), logDir.resolve("rtfTemp.xml"), StandardCopyOption.REPLACE_EXISTING);
		// The directory persists between runs, so the dumps already there are counted first.
		long dumpsBefore;
		try (Stream<Path> files = Files.list(logDir)) {
			dumpsBefore = files.filter(p -> p.getFileName().toString().startsWith("fxr_TCHConnCacheDump")).count();
		}

		// A separate JVM with the same class path and argument 2 gives CollTest static CollHelper
		// state of its own, apart from this class's.
		Process run = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), CollTest.class.getName(), "2")
						.redirectErrorStream(true).start();
		// One newline is written, then standard input is closed, so any further read by the child
		// ends at end of input.
		run.getOutputStream().write('\n');
		run.getOutputStream().close();
		List<String> lines = new ArrayList<>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream(), "UTF-8"))) {
			for (String line = out.readLine(); line != null; line = out.readLine()) {
				// Only result lines are kept, and everything after took: is cut off because
				// timings vary between runs.
				if (line.startsWith("--> ") || line.startsWith("Message") || line.startsWith("Routing File")
						|| line.equals("Done!")) {
					lines.add(line.replaceFirst("took: .*", "took:"));
				}
			}
		}
		// Waiting only after all output is read keeps the child from stalling on a full output
		// pipe.
		assertEquals(0, run.waitFor());
		assertEquals("Message Blocking activated using /Temp/TchCo/rtfTemp.xml - ExtractDate:02/22/2022\n"
				+ "--> isAllowed: 111222333 -- Passed!\n"
				+ "--> isAllowed: 111222333 -- Blocked: Target Participant not Available\n"
				+ "--> isAllowed: 111222333 -- Blocked: Receive Service for camt.029 not allowed\n"
				+ "--> isAllowed: 111222333 -- Blocked: TCH/RTPS in suspend state\n"
				+ "Routing File Reloads took:\n"
				+ "--> isAllowed: 111222333 -- Blocked: TCH/RTPS in suspend state\n"
				+ "--> isAllowed: 111222333 -- Passed!\n"
				+ "--> isAllowed: 111222333 -- Blocked: Receive Service for camt.029 not allowed\n"
				+ "Done!", String.join("\n", lines));
		try (Stream<Path> files = Files.list(logDir)) {
			// The run is expected to add exactly two cache dump files.
			assertEquals(dumpsBefore + 2,
					files.filter(p -> p.getFileName().toString().startsWith("fxr_TCHConnCacheDump")).count());
		}
	}
}
