// Example: plays FTM and IIB, the hosts of FXR, on the stand-ins of stubs/. It opens the stand-in
// database, loads seed.sql, runs each action of sample.xml on its transition (as FTM does), calls each
// ESQL-bound request builder with the Builders values of sample.xml (as a message flow does), plays the
// TCH message flows on CollHelper with the Tch part of sample.xml (routing file path relative to the
// folder), and prints what came back. Its argument is the folder of seed.sql and sample.xml (default: example).
import com.ibm.broker.plugin.MbElement;
import com.ibm.fxh.action.ActionInstance;
import com.ibm.fxh.action.DBHelper;
import com.ibm.fxr.ach.AchIntegrationHelper;
import com.ibm.fxr.dp.DPIntegrationESQLBinding;
import com.ibm.fxr.tch.connector.CollHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class FxrExample {

	/**
	 * These are the tables an action may write. Their row counts are taken before each action so
	 * that only the rows added by that action are printed afterwards.
	 */
	private static final String[] WRITTEN = { "EVENT", "ERROR", "OBJ_VALUE", "RETRY", "VALIDATION_CHECK", "ADJUSTMENT",
			"JMS_MESSAGE" };

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(args.length > 0 ? args[0] : "example");
		Connection db = DBHelper.connection();
		// Loads seed.sql into the database with a RUNSCRIPT statement, with the folder path
		// spliced into the SQL text.
		db.createStatement().execute("RUNSCRIPT FROM '" + dir.resolve("seed.sql") + "'");
		MbElement sample = MbElement.parse(new String(Files.readAllBytes(dir.resolve("sample.xml")), StandardCharsets.UTF_8));

		// Each Run child of the sample root is one action run. Other children, such as Builders
		// and Tch, are skipped by this loop.
		for (MbElement run = sample.getFirstChild(); run != null; run = run.getNextSibling()) {
			if ("Run".equals(run.getName())) {
				MbElement transition = run.getFirstElementByPath("Transition");
				// The ACTION value names a class in com.ibm.fxr.actions. That class is created by
				// reflection through its no-argument constructor and run on the transition tree
				// and the run's REnv tree.
				String action = transition.getFirstElementByPath("ACTION").getValueAsString();
				Map<String, Integer> before = new HashMap<>();
				for (String table : WRITTEN) {
					// With show false, print returns the first column of the last row, which here
					// is the single COUNT(*) value.
					before.put(table, print(db, "SELECT COUNT(*) FROM " + table, false));
				}
				((ActionInstance) Class.forName("com.ibm.fxr.actions." + action).getDeclaredConstructor().newInstance())
						.run(transition, run.getFirstElementByPath("REnv"));
				System.out.println("== " + action + " wrote:");
				for (String table : WRITTEN) {
					// OFFSET skips the rows counted before the action so that only newer rows are
					// shown. This assumes rows come back in insertion order, since no ORDER BY is
					// given.
					print(db, "SELECT '" + table + "', T.* FROM " + table + " T OFFSET " + before.get(table) + " ROWS", true);
				}
			}
		}
		System.out.println("== PAYMENT and PRESENTMENT rows:");
		print(db, "SELECT 'PAYMENT', P.* FROM PAYMENT P", true);
		print(db, "SELECT 'PRESENTMENT', P.* FROM PRESENTMENT P", true);

		MbElement in = sample.getFirstElementByPath("Builders");
		Long payId = Long.valueOf(value(in, "PaymentId"));
		Long preId = Long.valueOf(value(in, "PresentmentId"));
		System.out.println("== Requests built for the message flows:");
		// The same Builders values go to both the DP and ACH builders, with the boolean flag true
		// for DP and false for ACH. The ACH update gets no payment id or error, so it takes the
		// presentment-state form.
		System.out.println(DPIntegrationESQLBinding.createUpdateMessage(payId, in.getFirstElementByPath("Error")));
		System.out.println(DPIntegrationESQLBinding.createPaymentUpdateMessage(payId, value(in, "PayType")));
		System.out.println(DPIntegrationESQLBinding.createPresentmentUpdateMessage(preId, value(in, "PayType")));
		System.out.println(DPIntegrationESQLBinding.createParticipantStatusUpdateMessage(value(in, "ParticipantId"),
				value(in, "Time"), value(in, "StatusType"), true));
		System.out.println(DPIntegrationESQLBinding.createAlertStatusChangeMessage(true, payId, value(in, "AlertId"),
				value(in, "AlertText")));
		System.out.println(AchIntegrationHelper.createUpdateMessage(preId, null, null));
		System.out.println(AchIntegrationHelper.createParticipantStatusUpdateMessage(value(in, "ParticipantId"),
				value(in, "Time"), value(in, "StatusType"), false));
		System.out.println(AchIntegrationHelper.createAlertStatusChangeMessage(false, payId, value(in, "AlertId"),
				value(in, "AlertText")));

		MbElement tch = sample.getFirstElementByPath("Tch");
		if (tch == null) {
			return;
		}
		System.out.println("== TCH message flows on CollHelper:");
		// A one-slot out-parameter that init and isAllowed both reuse for their message text.
		String[] out = new String[1];
		System.out.println("init: " + CollHelper.init(value(tch, "ParticipantId"),
				dir.resolve(value(tch, "RoutingFile")).toString(), out) + " " + out[0]);
		for (MbElement el = tch.getFirstChild(); el != null; el = el.getNextSibling()) {
			if ("Event".equals(el.getName())) {
				// Method must name a public static CollHelper method taking two Strings, because
				// invoke gets a null receiver. It is called by reflection with the event's Id and
				// Time.
				String method = value(el, "Method");
				System.out.println(method + "(" + value(el, "Id") + ", " + value(el, "Time") + "): "
						+ CollHelper.class.getMethod(method, String.class, String.class).invoke(null, value(el, "Id"),
								value(el, "Time")));
			}
		}
		MbElement report = tch.getFirstElementByPath("Report");
		// The report tree is printed after the call, because concatenation runs left to right, so
		// any changes updateParticipantCache makes to it show in the output.
		System.out.println("updateParticipantCache: " + CollHelper.updateParticipantCache(report, value(tch, "ReportTime"))
				+ " " + report.toXML());
		for (MbElement el = tch.getFirstChild(); el != null; el = el.getNextSibling()) {
			if ("Check".equals(el.getName())) {
				// The slot is preset to allowed before each check, so the printed text is whatever
				// isAllowed leaves there.
				out[0] = "allowed";
				System.out.println("isAllowed(" + value(el, "RoutingCode") + ", " + value(el, "MsgType") + "): "
						+ CollHelper.isAllowed(value(el, "RoutingCode"), value(el, "MsgType"), out) + " " + out[0]);
			}
		}
		System.out.println("newRoutingFile: " + CollHelper.newRoutingFile());
	}

	/**
	 * A missing element throws NullPointerException, and an element without text gives null.
	 */
	private static String value(MbElement parent, String name) {
		return parent.getFirstElementByPath(name).getValueAsString();
	}

	/** Prints the rows of a query (when asked) and returns the first column of its last row. */
	private static int print(Connection db, String sql, boolean show) throws Exception {
		// Stays 0 when show is true or when the query returns no rows.
		int last = 0;
		try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					// String.valueOf turns SQL NULL into the text null, and newlines are flattened
					// so each row prints on one line.
					row.append(c > 1 ? " | " : "").append(String.valueOf(rs.getString(c)).replace('\n', ' ').trim());
				}
				if (show) {
					System.out.println("  " + row);
				} else {
					last = rs.getInt(1);
				}
			}
		}
		return last;
	}
}
