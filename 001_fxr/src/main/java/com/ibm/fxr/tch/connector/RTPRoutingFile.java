/*
 * Loads an XML routing file from a configured path into the shared routing collection and records
 * the file's modification time so callers can tell when it has changed. init must run first to set
 * the path. loadTCHRoutingFile parses the file with external entity and external DTD loading
 * switched off, reads ExtractDate and every RoutingKey node, and hands each node to RTPCollHelper.
 * It then removes entries that this load did not touch. newRoutingFile compares the file's current
 * modification time with the one recorded at the last load.
 */
package com.ibm.fxr.tch.connector;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RTPRoutingFile {

  private static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Widgets "
          + "Copyright Acme Widgets 2017, 2021. All Rights Reserved. "
          + "US Government Users Restricted Rights- "
          + "Use, duplication or disclosure restricted by GSA ADP Schedule "
          + "Contract with Acme Widgets.";

  static String routingFilePath = null;
  static String extractDate = null;
  /**
   * Set before parsing, so a load that fails to parse still counts as loaded when newRoutingFile
   * compares times.
   */
  static Date loadedRoutingFileTimestamp = null;

  public static void init(String rtpRoutingFilePath) {
    routingFilePath = rtpRoutingFilePath;
  }

  /**
   * logString is a one-element in/out array: on a read or parse failure it receives the exception
   * message and false is returned; on success the extract date is appended to whatever it already
   * held.
   */
  public static Boolean loadTCHRoutingFile(String[] logString) {

    File rtpRoutingFile = new File(routingFilePath);
    loadedRoutingFileTimestamp = new Date(rtpRoutingFile.lastModified());
    Document xmlDoc = null;
    NodeList nlist = null;

    DocumentBuilderFactory factory =
        DocumentBuilderFactory.newInstance();

    // do not resolve external entities or DTDs
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    }

    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      try {
        xmlDoc = builder.parse(rtpRoutingFile);

      } catch (SAXException | IOException e) {
        logString[0] = e.getMessage().toString();
        return false;
      }
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    }

    XPath xpath = XPathFactory.newInstance().newXPath();

    try {
      extractDate = (String)
          xpath.evaluate("/RoutingFile/ExtractDate", xmlDoc, XPathConstants.STRING);

      nlist = (NodeList)
          xpath.evaluate("/RoutingFile/RoutingKey", xmlDoc, XPathConstants.NODESET);

    } catch (XPathExpressionException e) {
      e.printStackTrace();
    }

    int mapsize = nlist.getLength();

    // Only the first load creates the map; later loads reuse it, so addOrReplace updates existing
    // codes in place and deleteNotJustUpdated drops codes the new file no longer lists.
    RTPCollHelper.init(mapsize);

    for (int i = 0; i < mapsize; i++)
      RTPCollHelper.addOrReplace(nlist.item(i));

    RTPCollHelper.deleteNotJustUpdated();
    logString[0] = logString[0] + " - ExtractDate:" + extractDate;
    return true;
  }

  public static Boolean newRoutingFile() {

    File rtpRoutingFile = new File(routingFilePath);

    // Any difference, earlier or later, counts as a new file; File.lastModified returns 0 for a
    // missing file, which differs from a recorded real time.
    return !new Date(rtpRoutingFile.lastModified()).
        equals(loadedRoutingFileTimestamp);
  }

}
