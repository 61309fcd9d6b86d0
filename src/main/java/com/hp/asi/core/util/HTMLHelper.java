package com.hp.asi.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTMLHelper {
	private static final HashMap<String, String> HTMLreplacements = new HashMap<String, String>();
	static {
		HTMLreplacements.put("<", "&lt;");
		HTMLreplacements.put(">", "&gt;");
		HTMLreplacements.put("\"", "&quot;");
		HTMLreplacements.put("'", "&#39;");
		HTMLreplacements.put(" ", "&nbsp;");
	}

	private static final HashMap<String, String> URLreplacements = new HashMap<String, String>();
	static {
		URLreplacements.put("&", "%26");
		URLreplacements.put("<", "%3C");
		URLreplacements.put(">", "%3E");
		URLreplacements.put("\"", "%22");
		URLreplacements.put("'", "%27");
		URLreplacements.put(" ", "%20");
		URLreplacements.put("#", "%23");
	}

	public static String toHTMLReadyString(final String aStringToEscape) {
		// Takes a generic string that might contain unsafe characters
		// and converts it to a string that is HTML ready by replacing
		// each unsafe character with its safe character entity reference.

		String output = aStringToEscape.replace("&", "&amp;");

		Iterator<Map.Entry<String, String>> entries = HTMLreplacements.entrySet().iterator();

		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			output = output.replace(entry.getKey(), entry.getValue());
		}

		return output;
	}

	public static String toURLReadyString(final String aStringToEscape) {
		// Takes a generic string that might contain unsafe characters
		// and converts it to a string that is URL ready by replacing
		// each unsafe character with its percent-encoded form.

		String output = aStringToEscape;

		Iterator<Map.Entry<String, String>> entries = URLreplacements.entrySet().iterator();

		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			output = output.replace(entry.getKey(), entry.getValue());
		}

		return output;
	}
}
