/*
 * Keeps one process-wide, in-memory routing table keyed by integer routing code, whose entries
 * carry a participant's services, connection, activation date and three states (availability,
 * sign-on, suspension) with update times. Entries come from XML nodes through addOrReplace, which
 * also marks them with justUpdated; deleteNotJustUpdated then drops entries left unmarked since
 * the last resetJustUpdated, so a reload must run reset, add, delete in that order. States change
 * one id at a time through the setX methods or in bulk through updateRoutingCollection, and
 * isAllowed reads them to accept or refuse a message. init must run first, because every method
 * except dumpRoutingCollection uses the shared map without a null check.
 */
package com.ibm.fxr.tch.connector;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPCollHelper {
	private final static String COPYRIGHT = "Licensed Materials - Property of Example Vendor "
			+ "Copyright Example Vendor Ltd 2017, 2022. All Rights Reserved. "
			+ "US Government Users Restricted Rights- Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

	private final static String FXR_TCH_TIMEZONE = "com.ibm.fxr.tco.timezone";
	/**
	 * Read once at class initialization; an unknown zone id makes ZoneId.of throw, so the class
	 * fails to load.
	 */
	protected static ZoneId tz = ZoneId.of(System.getProperty(FXR_TCH_TIMEZONE, "America/New_York"));

	private final static String FXR_ROUTING_COLL_PARALLELISM = "com.ibm.fxr.tco.collparallelism";
	/**
	 * Passed to ConcurrentHashMap.forEachValue as its parallelism threshold: with the default 100,
	 * a map with fewer entries than that is walked sequentially in the calling thread. A
	 * non-numeric property value throws NumberFormatException at class load.
	 */
	private static long parallelism = Long.valueOf(System.getProperty(FXR_ROUTING_COLL_PARALLELISM, "100"));

	private static ConcurrentHashMap<Integer, RTPCollElement> RoutingCollection = null;

	enum RTPSystemStatus {
		Normal, Suspended
	}

	static RTPSystemStatus rtpSystemStatus = RTPSystemStatus.Normal;

	/**
	 * Only the first call creates the map; later calls ignore mapsize and keep every existing
	 * entry.
	 */
	public static void init(int mapsize) {
		if (RoutingCollection == null) {
			RoutingCollection = new ConcurrentHashMap<>(mapsize);
		}
	}

	/**
	 * Children are read in document order and the Id child must come before the other fields,
	 * since the setters act on the element it selects; a node without Id ends in a
	 * NullPointerException. An existing element is reused, so its states and timestamps survive a
	 * reload and only the listed fields are overwritten. Leading zeros are lost in parsing: Id
	 * 021000021 becomes key 21000021.
	 */
	protected static void addOrReplace(Node node) {
		RTPCollElement ele = null;
		int routingCode = 0;
		NodeList nlist = node.getChildNodes();

		for (int i = 0; i < nlist.getLength(); i++) {
			Node n = nlist.item(i);
			switch (n.getNodeName()) {
			case "Id":
				routingCode = Integer.parseInt(n.getTextContent());
				if (RoutingCollection.containsKey(routingCode)) {
					ele = RoutingCollection.get(routingCode);
				} else {
					ele = new RTPCollElement();
				}
				break;
			case "ParticipantId":
				ele.set_participantId(n.getTextContent());
				break;
			case "ReceiveServices":
				ele.set_receiveServices(n.getTextContent());
				break;
			case "ReceivingConnection":
				ele.set_receivingConnection(n.getTextContent());
				break;
			case "ParticipantActivationDate":
				ele.set_participantActivationDate(n.getTextContent());
				break;
			}
		}

		// Marks the entry as present in the current load so deleteNotJustUpdated keeps it.
		ele.justUpdated = true;
		RoutingCollection.put(routingCode, ele);
	}

    /**
     * The unavailable, signed-off and suspended sets list every id that is currently in that
     * state; any element not listed is moved to the opposite state. On return each set is trimmed
     * or extended to the ids whose state changed, and the result is true if any set is non-empty.
     */
    public static boolean updateRoutingCollection(Set<String> availableIds, Set<String> unavailableIds,
												  Set<String> signedOnIds, Set<String> signedOffIds,
												  Set<String> normalIds, Set<String> suspendedIds,
												  Instant ts) {
        // Synchronized because forEachValue may run the consumer on several pool threads at once.
        Set<String> unavailableUnchanged = Collections.synchronizedSet(new HashSet<>());
        Set<String> availableChanged = Collections.synchronizedSet(new HashSet<>());
        Set<String> signedOffUnchanged = Collections.synchronizedSet(new HashSet<>());
        Set<String> signedOnChanged = Collections.synchronizedSet(new HashSet<>());
        Set<String> suspendedUnchanged = Collections.synchronizedSet(new HashSet<>());
        Set<String> normalChanged = Collections.synchronizedSet(new HashSet<>());

		// A true return from a setter is taken to mean the state changed. Availability is matched
		// by connection id, sign-on and suspension by participant id.
		Consumer<RTPCollElement> update = ele -> {
			String id = ele.getConnectionId();
			if (unavailableIds.contains(id)) {
				if (!ele.setAvailState(RTPCollElement.RTPState.Unavailable, ts)) {
					// If several elements share an id and any one of them was already in this
					// state, the id is removed even if another element did change.
					unavailableUnchanged.add(id);
				}
			} else {
				if (ele.setAvailState(RTPCollElement.RTPState.Available, ts)) {
					availableChanged.add(id);
				}
			}
			id = ele.getParticipantId();
			if (signedOffIds.contains(id)) {
				if (!ele.setSignedOnState(RTPCollElement.RTPState.SignedOff, ts)) {
					signedOffUnchanged.add(id);
				}
			} else {
				if (ele.setSignedOnState(RTPCollElement.RTPState.SignedOn, ts)) {
					signedOnChanged.add(id);
				}
			}
			if (suspendedIds.contains(id)) {
				if (!ele.setSuspendState(RTPCollElement.RTPState.Suspended, ts)) {
					suspendedUnchanged.add(id);
				}
			} else {
				if (ele.setSuspendState(RTPCollElement.RTPState.Normal, ts)) {
					normalChanged.add(id);
				}
			}
		};

        RoutingCollection.forEachValue(parallelism, update);

        // Afterwards the sets hold only the ids whose state actually changed
        availableIds.addAll(availableChanged);
        // Ids in the input that match no element are never visited, so they stay in the set and
        // still count toward a true result.
        unavailableIds.removeAll(unavailableUnchanged);
        signedOnIds.addAll(signedOnChanged);
        signedOffIds.removeAll(signedOffUnchanged);
        normalIds.addAll(normalChanged);
        suspendedIds.removeAll(suspendedUnchanged);

        return !availableIds.isEmpty() || !unavailableIds.isEmpty() ||
                !signedOnIds.isEmpty() || !signedOffIds.isEmpty() ||
                !normalIds.isEmpty() || !suspendedIds.isEmpty();
    }

	/**
	 * Scans every entry linearly and updates all that match, not just the first; the ORed result
	 * is true if at least one changed, and false when nothing matches.
	 */
	private static Boolean setState(String id, RTPCollElement.RTPState state, Instant ts) {
		boolean updated = false;

		for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet()) {
			RTPCollElement ele = entry.getValue();

			boolean entryFound = true;

			if ((state == RTPCollElement.RTPState.Available) || (state == RTPCollElement.RTPState.Unavailable)) {
				if (!ele.getConnectionId().equals(id)) {
					entryFound = false;
				}
			} else if (!ele.getParticipantId().equals(id)) {
				entryFound = false;
			}

			if (entryFound) {
				switch (state) {
				case Available:
				case Unavailable:
					updated |= ele.setAvailState(state, ts);
					break;
				case SignedOff:
				case SignedOn:
					updated |= ele.setSignedOnState(state, ts);
					break;
				case Suspended:
				case Normal:
					updated |= ele.setSuspendState(state, ts);
					break;
				}
				// Writes the same object back; the setter has already changed it in place.
				entry.setValue(ele);
			}
		}
		return updated;
	}

	/**
	 * The six wrappers pass a connection id for availability and a participant id for the other
	 * states.
	 */
	public static boolean setAvailable(String id, Instant ts) {
		return setState(id, RTPCollElement.RTPState.Available, ts);
	}

	public static boolean setUnavailable(String id, Instant ts) {
		return setState(id, RTPCollElement.RTPState.Unavailable, ts);
	}

	public static boolean setSignedOn(String id, Instant ts) {
		return setState(id, RTPCollElement.RTPState.SignedOn, ts);
	}

	public static boolean setSignedOff(String id, Instant ts) {
		return setState(id, RTPCollElement.RTPState.SignedOff, ts);
	}

	public static boolean setNormal(String id, Instant ts) {
		return setState(id, RTPCollElement.RTPState.Normal, ts);
	}

	public static boolean setSuspended(String id, Instant ts) {
		return setState(id, RTPCollElement.RTPState.Suspended, ts);
	}

	/**
	 * error is a one-element out parameter that is written only when the result is false. Checks
	 * run in a fixed order and only the first failure is reported: an entry that is neither
	 * activated nor signed on yields "Routing Code not activated yet".
	 */
	public static boolean isAllowed(int intRoutingCode, String routingCode, String msgType, String[] error) {
		boolean allowed = true;

		RTPCollElement ele = RoutingCollection.get(intRoutingCode);
		if (ele == null) {
			error[0] = "Routing Code: '" + routingCode + "' not in Routing File";
			return false;
		}

		if (!ele.allowedService(msgType)) {
			error[0] = "Receive Service for " + msgType + " not allowed";
			allowed = false;
		} else if (!ele.isActivated()) {
			error[0] = "Routing Code not activated yet";
			allowed = false;
		} else if (!ele.isSignedOn()) {
			error[0] = "Target Participant not Signed On";
			allowed = false;
		} else if (!ele.isAvailable()) {
			error[0] = "Target Participant not Available";
			allowed = false;
		} else if (ele.isSuspended()) {
			error[0] = "Target Participant suspended";
			allowed = false;
		}

		return allowed;
	}

	/**
	 * Relies on the marks set by addOrReplace since the last resetJustUpdated; an entry not
	 * reloaded in between is removed.
	 */
	protected static void deleteNotJustUpdated() {
		Iterator<Map.Entry<Integer, RTPCollElement>> entryIt = RoutingCollection.entrySet().iterator();
		while (entryIt.hasNext()) {
			Map.Entry<Integer, RTPCollElement> entry = entryIt.next();
			if (!entry.getValue().justUpdated) {
				entryIt.remove();
			}
		}
	}

	protected static void resetJustUpdated() {
		for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet()) {
			// unsetJustUpdated's return value is stored as the entry's new value.
			entry.setValue(entry.getValue().unsetJustUpdated());
		}
	}

	/**
	 * Timestamps are shown in the system default zone, and never-updated states print as the epoch
	 * rather than a dash.
	 */
	public static String cacheToString() {
		StringBuilder result = new StringBuilder(String.format("Routing collection info at %tc%n", ZonedDateTime.now()));
		int count = 0;
		for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet()) {
			RTPCollElement ele = entry.getValue();
			count++;

			result.append(String.format("%5d",count));
			// Pads the key back to nine digits, so 21000021 prints as 021000021.
			result.append(" -->ID:" + String.format("%09d",entry.getKey()));
			result.append(" -->ParticipantId:" + ele.getParticipantId());
			result.append(" -->ConnectionId:" + String.format("%8s", ele.getConnectionId()));
			result.append(" -->isActivated:" + String.format("%5s",ele.isActivated()));
			result.append(" -->isAvailable:" + String.format("%5s", ele.isAvailable()));
			result.append(", updated: " + String.format("%tF %<tT.%<tL",ele.availUpdated().atZone(ZoneId.systemDefault())));
			result.append(" -->isSignedOn:" + String.format("%5s", ele.isSignedOn()));
			result.append(", updated: " + String.format("%tF %<tT.%<tL",ele.signedOnUpdated().atZone(ZoneId.systemDefault())));
			result.append(" -->isSuspended:" + String.format("%5s", ele.isSuspended()));
			result.append(", updated: " + String.format("%tF %<tT.%<tL",ele.suspendUpdated().atZone(ZoneId.systemDefault())));
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * The file name is the prefix plus the current Instant text plus ".txt". CREATE_NEW makes an
	 * existing file an IOException, which is printed and otherwise ignored.
	 */
	protected static void dumpRoutingCollection(String logDir, String cacheDumpFile) {
		String now = Instant.now().toString();
		Path filePath = Paths.get(logDir, cacheDumpFile + now + ".txt");
		try (BufferedWriter out = Files.newBufferedWriter(filePath, StandardOpenOption.CREATE_NEW)) {
			if (RoutingCollection == null || RoutingCollection.size() == 0) {
				out.write("Routing collection info not available\n");
			} else {
				out.write("Routing collection at " + now);
				// Adds the three static flags of CollHelper to the header line.
				out.write(": weAreSignedOff: " + CollHelper.weAreSignedOff +
						", weAreSuspended: " + CollHelper.weAreSuspended +
						", tchSuspended: " + CollHelper.tchSuspended);
				out.write("\n\n");
				int count = 0;
				for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet()) {
					RTPCollElement ele = entry.getValue();
					count++;
					out.write(String.format("%5d", count));
					out.write(" -->ID:" + String.format("%09d", entry.getKey()));
					out.write(" -->ParticipantId:" + ele.getParticipantId());
					out.write(" -->ConnectionId:" + String.format("%8s", ele.getConnectionId()));
					out.write(" -->isActivated:" + String.format("%5s", ele.isActivated()));
					out.write(" -->isAvailable:" + String.format("%5s", ele.isAvailable()));
					out.write(", updated: " + formatUpdated(ele.availUpdated()));
					out.write(" -->isSignedOn:" + String.format("%5s", ele.isSignedOn()));
					out.write(", updated: " + formatUpdated(ele.signedOnUpdated()));
					out.write(" -->isSuspended:" + String.format("%5s", ele.isSuspended()));
					out.write(", updated: " + formatUpdated(ele.suspendUpdated()));
					out.write("\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The epoch marks a state that was never updated
	private static String formatUpdated(Instant instant) {
		// Compares by reference, so only the Instant.EPOCH constant itself prints as a dash; an
		// equal Instant built another way prints as a timestamp.
		if (instant == Instant.EPOCH) {
			return "                  --";
		}
		return instant.toString();
	}
}
