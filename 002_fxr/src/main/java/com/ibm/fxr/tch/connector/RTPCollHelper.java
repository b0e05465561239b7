/*
 * Holds the in-memory routing table, keyed by integer routing code, together with the operations
 * that fill it, change per-entry states, check whether a message may be routed, and print or dump
 * it. All state is static and shared. init creates the map once. addOrReplace marks each entry it
 * writes as justUpdated so deleteNotJustUpdated can prune codes missing from a reload. State
 * changes arrive either in bulk through updateRoutingCollection, which visits every entry possibly
 * in parallel, or one id at a time through the set wrappers around setState.
 */
package com.ibm.fxr.tch.connector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.fxr.tch.connector.RTPCollElement.RTPState;

public class RTPCollHelper {

  private static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Widgets "
      + "Copyright Acme Widgets 2017, 2021. All Rights Reserved. "
      + "US Government Users Restricted Rights- "
      + "Use, duplication or disclosure restricted by GSA ADP Schedule "
      + "Contract with Acme Widgets.";


  private static final String COLL_PARALLELISM =
      "com.ibm.fxr.tco.collparallelism";

  /**
   * Read once at class load, defaulting to 100; a non-numeric property makes Long.valueOf throw
   * during class initialization. forEachValue treats it as the estimated element count needed
   * before work is split across threads, so with 100 a map of 80 entries is processed in the
   * calling thread.
   */
  private static long parallelism =
      Long.valueOf(System.getProperty(COLL_PARALLELISM, "100"));

  private static ConcurrentHashMap<Integer, RTPCollElement>
    RoutingCollection = null;

  enum RTPSystemStatus {
    Normal,
    Suspended
  };

  static RTPSystemStatus rtpSystemStatus = RTPSystemStatus.Normal;

  /**
   * mapsize only sets the initial capacity on the first call; later calls do nothing and keep the
   * existing entries.
   */
  public static void init(int mapsize) {
    if (RoutingCollection == null)
      RoutingCollection = new ConcurrentHashMap<>(mapsize);
  }

  /**
   * Walks one RoutingKey node's children in document order. The Id child has to come before the
   * other fields because it selects the element: the existing one for that code, so its current
   * states survive a reload, or a fresh one. Children with other names, including whitespace text
   * nodes, match no case and are skipped.
   */
  protected static void addOrReplace(Node node) {

    RTPCollElement ele = null;
    int routingCode = 0;
    NodeList nlist = node.getChildNodes();

    for (int i = 0; i < nlist.getLength(); i++) {
      Node n = nlist.item(i);

      switch (n.getNodeName()) {
      case "Id":
        // Leading zeros are accepted, so an Id of 000012345 becomes key 12345; non-numeric text
        // throws NumberFormatException out of the load.
        routingCode = Integer.parseInt(n.getTextContent());
        if(RoutingCollection.containsKey(routingCode))
          ele = RoutingCollection.get(routingCode);
        else
          ele = new RTPCollElement();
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
    // The mark lets deleteNotJustUpdated keep this entry; put is what inserts a new element and
    // simply overwrites an existing one.
    ele.justUpdated = true;
    RoutingCollection.put(routingCode, ele);
  }

  /**
   * The six sets are in/out. On entry they hold reported ids; on return the positive sets gain ids
   * whose setter returned true and the negative sets lose ids whose setter returned false.
   * Connection ids are checked against unavailable, participant ids against signedOff and
   * suspended; an id absent from a negative set is given the positive state. Returns true when at
   * least one set is still non-empty.
   */
  public static boolean updateRoutingCollection(Set<String> available,
      Set<String> unavailable,
      Set<String> signedOn,
      Set<String> signedOff,
      Set<String> normal,
      Set<String> suspended,
      Date timestamp) {

    // Synchronized because forEachValue may run the lambda on several threads at once.
    final Set<String> unavailableUpdated = Collections.synchronizedSet(new HashSet<>());
    final Set<String> availableUpdated = Collections.synchronizedSet(new HashSet<>());

    final Set<String> signedOffUpdated = Collections.synchronizedSet(new HashSet<>());
    final Set<String> signedOnUpdated = Collections.synchronizedSet(new HashSet<>());

    final Set<String> suspendedUpdated = Collections.synchronizedSet(new HashSet<>());
    final Set<String> normalUpdated = Collections.synchronizedSet(new HashSet<>());
    
    Consumer<RTPCollElement> update = (element) -> {
      String id = element.getConnectionId();
      // Worked case: connection C1 is in unavailable and setAvailState returns false, so C1 is
      // later removed from unavailable; connection C2 is not listed and setAvailState(Available)
      // returns true, so C2 is later added to available.
      if (unavailable.contains(id)) {
        if(!element.setAvailState(RTPState.Unavailable, timestamp))
          unavailableUpdated.add(id);
      } else
        if(element.setAvailState(RTPState.Available, timestamp))
          availableUpdated.add(id);
      
      id = element.getParticipantId();
      if (signedOff.contains(id)) {
        if(!element.setSignedOnState(RTPState.SignedOff, timestamp))
          signedOffUpdated.add(id);
      } else
        if(element.setSignedOnState(RTPState.SignedOn, timestamp))
          signedOnUpdated.add(id);
      
      // Reuses the participant id read for the sign-on step, so suspension is matched by
      // participant, not connection.
      if (suspended.contains(id)) {
        if(!element.setSuspendState(RTPState.Suspended, timestamp))
          suspendedUpdated.add(id);
      } else
        if(element.setSuspendState(RTPState.Normal, timestamp))
          normalUpdated.add(id);
      
    };
    // Returns only after every value has been visited, so the caller's sets are changed afterwards
    // in this thread alone.
    RoutingCollection.forEachValue(parallelism, update);
    
    available.addAll(availableUpdated);
    unavailable.removeAll(unavailableUpdated);
    signedOn.addAll(signedOnUpdated);
    signedOff.removeAll(signedOffUpdated);
    normal.addAll(normalUpdated);
    suspended.removeAll(suspendedUpdated);

    return (! (available.isEmpty() && unavailable.isEmpty() &&
        signedOn.isEmpty() && signedOff.isEmpty() &&
        normal.isEmpty() && suspended.isEmpty()));
  }

    /**
     * Scans every entry and applies the state to each one whose connection id (Available or
     * Unavailable) or participant id (the other states) equals id, so one id can change several
     * routing codes. Returns true if any setter returned true, and false when nothing matches.
     */
    private static Boolean setState(String id, RTPState state, Date timestamp) {

      boolean updated = false;

      for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet()) {
        RTPCollElement ele = entry.getValue();
        boolean entryFound;

        entryFound = (state == RTPState.Available || state == RTPState.Unavailable) ?
            ele.getConnectionId().equals(id) : ele.getParticipantId().equals(id);

        if (!entryFound)
          continue;

        switch (state) {
        case Available:
        case Unavailable:
          updated |= ele.setAvailState(state, timestamp);
          break;
        case SignedOn:
        case SignedOff:
          updated |= ele.setSignedOnState(state, timestamp);
          break;
        case Suspended:
        case Normal:
          updated |= ele.setSuspendState(state, timestamp);
          break;
        }
        entry.setValue(ele);
      }
      return updated;
    }

  public static Boolean setAvailable(String id, Date timestamp) {
    return setState(id, RTPState.Available, timestamp);
  }

  public static Boolean setUnavailable(String id, Date timestamp) {
    return setState(id, RTPState.Unavailable, timestamp);
  }

  public static Boolean setSignedOn(String id, Date timestamp) {
    return setState(id, RTPState.SignedOn, timestamp);
  }

  public static Boolean setSignedOff(String id, Date timestamp) {
    return setState(id, RTPState.SignedOff, timestamp);
  }

  public static Boolean setNormal(String id, Date timestamp) {
    return setState(id, RTPState.Normal, timestamp);
  }

  public static Boolean setSuspended(String id, Date timestamp) {
    return setState(id, RTPState.Suspended, timestamp);
  }


  /**
   * Checks run in a fixed order and the first failure fills error[0] and returns false, so a code
   * that is neither activated nor signed on reports only the activation message. routingCode
   * appears only in the message; the lookup uses intRoutingCode.
   */
  public static Boolean isAllowed(int intRoutingCode, String routingCode,
      String msgType, String[] error) {
    RTPCollElement ele = RoutingCollection.get(intRoutingCode);
    // check if routingcode is in routing file
    if (ele == null) {
      error[0]= "Routing Code: '" + routingCode + "' not in Routing File";
      return false;
    }
    // check if receive service is allowed
    if (!ele.allowedService(msgType)) {
      error[0]= "Receive Service for " + msgType + " not allowed";

      return false;
    }
    // check for activation date
    if (!ele.isActivated()) {
      error[0]= "Routing Code not activated yet";

      return false;
    }
    // check for signon
    if (!ele.isSignedOn()) {
      error[0]= "Target Participant not Signed On";

      return false;
    }
    // check for availability
    if (!ele.isAvailable()) {
      error[0]= "Target Participant not Available";

      return false;
    }
    // check for suspension
    if (ele.isSuspended()) {
      error[0]= "Target Participant suspended";

      return false;
    }
    return true;
  }

  /**
   * Meant to run after addOrReplace has seen the whole file; removal goes through the iterator,
   * which ConcurrentHashMap supports during traversal.
   */
  protected static void deleteNotJustUpdated() {
    for (Iterator<Map.Entry<Integer, RTPCollElement>> entryIt = 
        RoutingCollection.entrySet().iterator(); entryIt.hasNext();) {
      Map.Entry<Integer, RTPCollElement> entry = entryIt.next();
      if (!entry.getValue().justUpdated)
        entryIt.remove();
    }
  }

  /**
   * Stores back, for each entry, whatever its unsetJustUpdated returns.
   */
  protected static void resetJustUpdated() {


    for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet())
      entry.setValue(entry.getValue().unsetJustUpdated());

  }

  /**
   * One line per entry, numbered from 1 in map iteration order, which is not sorted by key. The
   * key is zero-padded to nine digits, so 12345 prints as 000012345; each %tF %<tT.%<tL prints one
   * timestamp as date, time and milliseconds, reusing the same argument.
   */
  public static String cacheToString() {
    RTPCollElement ele;
    StringBuilder result = new StringBuilder(String.format("Routing collection info at %tc%n", new Date()));
    int count = 0;
    for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet()) {
      ele = entry.getValue();
      count++;
      result.append(String.format("%5d", count));
      result.append(" -->ID:" + String.format("%09d", entry.getKey()));
      result.append(" -->ParticipantId:" + ele.getParticipantId());
      result.append(" -->ConnectionId:" + String.format("%8s", ele.getConnectionId()));
      result.append(" -->isActivated:" + String.format("%5s", ele.isActivated()));
      result.append(" -->isAvailable:" + String.format("%5s", ele.isAvailable()));
      result.append(", updated: " + String.format("%tF %<tT.%<tL", ele.availUpdated()));
      result.append(" -->isSignedOn:" + String.format("%5s", ele.isSignedOn()));
      result.append(", updated: " + String.format("%tF %<tT.%<tL", ele.signedOnUpdated()));
      result.append(" -->isSuspended:" + String.format("%5s", ele.isSuspended()));
      result.append(", updated: " + String.format("%tF %<tT.%<tL", ele.suspendUpdated()));
      result.append("\n");
    }
    return result.toString();
  }

  /**
   * Writes the same per-entry lines as cacheToString, without the header, to logDir plus
   * cacheDumpFile, replacing any existing file. A separator is added only when logDir lacks a
   * trailing one. If the file cannot be opened nothing is written; a write error on one entry is
   * printed and later entries are still attempted.
   */
  protected static void dumpRoutingCollection(String logDir, String cacheDumpFile) {
    RTPCollElement ele;
    FileWriter fstream = null;
    String filePath;
    filePath =
      logDir.endsWith(File.separator) ?
        logDir :
        logDir + File.separator;

    filePath += cacheDumpFile;
    try {
      fstream = new FileWriter(filePath);
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    // dump file could not be opened
    if (fstream == null)
      return;
    BufferedWriter out = new BufferedWriter(fstream);
    int count = 0;
    // A null or empty map produces a single placeholder line instead.
    if ((RoutingCollection != null) && (RoutingCollection.size() != 0))
      for (Map.Entry<Integer, RTPCollElement> entry : RoutingCollection.entrySet()) {
        ele = entry.getValue();
        count++;
        try {
          out.write(String.format("%5d", count));
          out.write(" -->ID:" + String.format("%09d", entry.getKey()));
          out.write(" -->ParticipantId:" + ele.getParticipantId());
          out.write(" -->ConnectionId:" + String.format("%8s", ele.getConnectionId()));
          out.write(" -->isActivated:" + String.format("%5s", ele.isActivated()));
          out.write(" -->isAvailable:" + String.format("%5s", ele.isAvailable()));
          out.write(", updated: " + String.format("%tF %<tT.%<tL", ele.availUpdated()));
          out.write(" -->isSignedOn:" + String.format("%5s", ele.isSignedOn()));
          out.write(", updated: " + String.format("%tF %<tT.%<tL", ele.signedOnUpdated()));
          out.write(" -->isSuspended:" + String.format("%5s", ele.isSuspended()));
          out.write(", updated: " + String.format("%tF %<tT.%<tL", ele.suspendUpdated()));
          out.write("\n");
        } catch (IOException e) {
          e.printStackTrace();
        }
      } // for
    else {
      try {
        out.write("Routing collection info not available\n");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Closing flushes the buffer; without it buffered lines might never reach the file.
    try {
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
