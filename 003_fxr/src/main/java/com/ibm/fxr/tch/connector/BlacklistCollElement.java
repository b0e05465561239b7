package com.ibm.fxr.tch.connector;

import java.util.Date;

/**
 * This class contains the reject info and the time of blocking for a
 * blacklisted routing code in the collection helper
 */
public class BlacklistCollElement {
  private static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Holdings " +
          "Copyright Acme Holdings 2017, 2018. All Rights Reserved. " +
          "US Government Users Restricted Rights- Use, duplication or " +
          "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";

  private String rejectInfo;
  private Date updatedDateTime;

  BlacklistCollElement(String rejectInfo) {
    setBlockedInfo(rejectInfo);
  }

  public String getBlockedInfo() {
    return rejectInfo;
  }

  public Date getBlockedTime() {
    return new Date(updatedDateTime.getTime() + CollHelper.blockTimeMilli.intValue());
  }

  public void setBlockedInfo(String rejectInfo) {
    this.rejectInfo = rejectInfo;
    updatedDateTime = new Date(); // get current Time
  }

  public boolean isExpired() {
    return updatedDateTime.before(new Date(System.currentTimeMillis() - CollHelper.blockTimeMilli.intValue()));
  }
}
