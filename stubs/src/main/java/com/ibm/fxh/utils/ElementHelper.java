// Stand-in for FTM's com.ibm.fxh.utils.ElementHelper: reads and writes the values of message tree
// elements by path ("A/B/C"); index picks among elements of the path's last name.
package com.ibm.fxh.utils;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;

public class ElementHelper {

	public static MbElement getElement(MbElement parent, String path, int index) {
		MbElement element = parent.getFirstElementByPath(path);
		for (int i = 0; i < index && element != null; i++) {
			String name = element.getName();
			do {
				element = element.getNextSibling();
			} while (element != null && !name.equals(element.getName()));
		}
		return element;
	}

	public static MbElement getOrCreateElement(MbElement parent, String path, int index) throws MbException {
		MbElement element = getElement(parent, path, index);
		if (element == null) {
			element = parent;
			for (String name : path.split("/")) {
				MbElement child = element.getFirstElementByPath(name);
				element = (child != null) ? child : element.createElementAsLastChild(MbElement.TYPE_NAME, name, null);
			}
		}
		return element;
	}

	public static void setValue(MbElement parent, String name, Object value) throws MbException {
		getOrCreateElement(parent, name, 0).setValue(value);
	}

	public static String getElementValueAsString(MbElement parent, String path, int index) {
		MbElement element = getElement(parent, path, index);
		return element == null ? null : element.getValueAsString();
	}

	public static Long getElementValueAsLong(MbElement parent, String path, int index) {
		String value = getElementValueAsString(parent, path, index);
		return value == null ? null : Long.valueOf(value.trim());
	}

	public static Double getElementValueAsDouble(MbElement parent, String path, int index) {
		String value = getElementValueAsString(parent, path, index);
		return value == null ? null : Double.valueOf(value.trim());
	}

	public static Boolean getElementValueAsBoolean(MbElement parent, String path, int index) {
		return Boolean.valueOf(getElementValueAsString(parent, path, index));
	}
}
