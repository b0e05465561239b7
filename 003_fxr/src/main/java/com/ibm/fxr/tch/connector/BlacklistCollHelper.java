/*
 * Keeps a static map from nine-digit routing codes to block entries: setBlocked adds or updates an
 * entry with a reject reason, and isAllowed checks it, writes a message for blocked codes and
 * drops expired entries. init must run first because the map starts null, and resetEntries empties
 * it.
 */
package com.ibm.fxr.tch.connector;

import java.util.HashMap;

/**
 * This class is some helper class that realizes the blacklisting functionality
 */
public class BlacklistCollHelper {
  private static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Holdings " +
          "Copyright Acme Holdings 2017, 2018. All Rights Reserved. " +
          "US Government Users Restricted Rights- Use, duplication or " +
          "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";

  /**
   * Stays null until init runs, so any other call before init throws a NullPointerException.
   */
  static HashMap<Integer, BlacklistCollElement> blacklistCollection = null;
  static BlacklistCollElement ele;

  public static boolean init() {
    blacklistCollection = new HashMap<Integer, BlacklistCollElement>();
    return true;
  }

  public static void setBlocked(String routingKey, String rejectInfo){
    // For example, "123456789XYZ" gives 123456789. A key shorter than nine characters, or with
    // non-digits in that span, throws instead.
    int blackListedRoutingCode = Integer.parseInt(routingKey.substring(0, 9)); // the first 9 characters are the routing code
    BlacklistCollElement ele = blacklistCollection.get(blackListedRoutingCode);

    if(ele == null) {
      ele = new BlacklistCollElement(rejectInfo);
    }
    else{
      ele.setBlockedInfo(rejectInfo);
    }

    blacklistCollection.put(blackListedRoutingCode, ele);
  }

  public static void resetEntries(){
    blacklistCollection.clear();
  }

  /**
   * intKey should be the nine-digit code as setBlocked parsed it. targetInfo needs at least one
   * slot and is written only when the code is blocked.
   */
  public static Boolean isAllowed(int intKey, String routingCode, String[] targetInfo) {
    Boolean isAllowed = true;

    if (blacklistCollection.containsKey(intKey)) {
      ele = blacklistCollection.get(intKey);

      if (!ele.isExpired()) {
        isAllowed = false;
        targetInfo[0] =
            "Routing Code '" + routingCode + "' blocked until " + ele.getBlockedTime().toString().substring(4, 19) + " " +
                "because reject code '" + ele.getBlockedInfo() + "' received from RTPS";
      }
      else {
        // Once an entry has expired it is removed, so later lookups for this code return true at
        // once.
        blacklistCollection.remove(intKey); // remove this entry
      }
    }
    return isAllowed;
  }
}
