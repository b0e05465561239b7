// Stand-in for FTM's com.ibm.paydir.appbridge.messages.AppBridgeServiceRequest: a request to an FTM
// service. toExternalXML() writes its message type, source, destination, response flag, unit of work
// and every value set on its payload bean, each value as an element named after its field.
package com.ibm.paydir.appbridge.messages;

import com.ibm.icpcs.utilities.dataobj.UOW;
import com.ibm.paydir.appbridge.AppBridgeException;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppBridgeServiceRequest<T> {

	private String msgType;
	private String sourceId;
	private String destinationId;
	private Boolean responseRequired;
	private UOW uow;
	private T payloadBean;

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public void setUow(UOW uow) {
		this.uow = uow;
	}

	public void setPayloadBean(T payloadBean) {
		this.payloadBean = payloadBean;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public void setResponseRequired(boolean responseRequired) {
		this.responseRequired = responseRequired;
	}

	public String toExternalXML() throws AppBridgeException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, "AppBridgeServiceRequest", this));
			Transformer out = TransformerFactory.newInstance().newTransformer();
			out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter xml = new StringWriter();
			out.transform(new DOMSource(doc), new StreamResult(xml));
			return xml.toString();
		} catch (Exception e) {
			throw new AppBridgeException("cannot serialise the request: " + e.getMessage(), e);
		}
	}

	private static Element toElement(Document doc, String name, Object value) throws IllegalAccessException {
		Element element = doc.createElement(name);
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				element.appendChild(toElement(doc, item.getClass().getSimpleName(), item));
			}
		} else if (value instanceof Date) {
			element.setTextContent(((Date) value).toInstant().toString());
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum) {
			element.setTextContent(value.toString());
		} else {
			element.setAttribute("class", value.getClass().getSimpleName());
			for (Map.Entry<String, Object> field : values(value).entrySet()) {
				element.appendChild(toElement(doc, field.getKey(), field.getValue()));
			}
		}
		return element;
	}

	/** The values set on a bean (its fields that are not null), by field name, superclass fields first. */
	public static Map<String, Object> values(Object bean) throws IllegalAccessException {
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
			classes.add(c);
		}
		Collections.reverse(classes);
		Map<String, Object> values = new LinkedHashMap<>();
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					field.setAccessible(true);
					if (field.get(bean) != null) {
						values.put(field.getName(), field.get(bean));
					}
				}
			}
		}
		return values;
	}
}
