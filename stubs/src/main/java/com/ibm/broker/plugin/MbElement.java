// Stand-in for IIB's com.ibm.broker.plugin.MbElement: one element of a message tree, here a W3C DOM
// element. The host builds a tree from XML text with parse() and prints one with toXML().
package com.ibm.broker.plugin;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MbElement {

	public static final int TYPE_NAME = 0x01000000;
	public static final int TYPE_VALUE = 0x02000000;
	public static final int TYPE_NAME_VALUE = TYPE_NAME | TYPE_VALUE;

	private final Element element;

	private MbElement(Element element) {
		this.element = element;
	}

	private static MbElement wrap(Node node) {
		// Only element nodes can be wrapped in this stub, so an attribute or text node, such as an
		// XPath result for an attribute, fails the cast. IIB's MbElement also represents
		// attributes.
		return node == null ? null : new MbElement((Element) node);
	}

	public static MbElement parse(String xml) throws MbException {
		try {
			return wrap(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		} catch (Exception e) {
			throw new MbException("cannot parse message tree: " + e.getMessage());
		}
	}

	public String toXML() throws MbException {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
			return out.toString().replaceFirst("^<\\?xml[^>]*>", "");
		} catch (Exception e) {
			throw new MbException("cannot print message tree: " + e.getMessage());
		}
	}

	public String getName() {
		return element.getNodeName();
	}

	public String getValueAsString() {
		StringBuilder value = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				value = (value == null ? new StringBuilder() : value).append(n.getNodeValue());
			}
		}
		return value == null ? null : value.toString();
	}

	public void setValue(Object value) {
		for (Node n = element.getFirstChild(); n != null;) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				element.removeChild(n);
			}
			n = next;
		}
		if (value != null) {
			element.insertBefore(element.getOwnerDocument().createTextNode(value.toString()), element.getFirstChild());
		}
	}

	private static Node elementFrom(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return n;
	}

	public MbElement getFirstChild() {
		return wrap(elementFrom(element.getFirstChild()));
	}

	public MbElement getNextSibling() {
		return wrap(elementFrom(element.getNextSibling()));
	}

	public MbElement getFirstElementByPath(String path) {
		Node current = element;
		for (String name : path.split("/")) {
			Node child = elementFrom(current.getFirstChild());
			while (child != null && !child.getNodeName().equals(name)) {
				child = elementFrom(child.getNextSibling());
			}
			if (child == null) {
				return null;
			}
			current = child;
		}
		return wrap(current);
	}

	public MbElement createElementAsLastChild(int type, String name, Object value) throws MbException {
		Element child = element.getOwnerDocument().createElement(name);
		element.appendChild(child);
		MbElement result = wrap(child);
		if ((type & TYPE_VALUE) != 0) {
			result.setValue(value);
		}
		return result;
	}

	public Object evaluateXPath(String xpath) throws MbException {
		try {
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, element,
					XPathConstants.NODESET);
			List<MbElement> result = new ArrayList<>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add(wrap(nodes.item(i)));
			}
			return result;
		} catch (Exception e) {
			throw new MbException("cannot evaluate " + xpath + ": " + e.getMessage());
		}
	}
}
