/*
 * Looks up UI strings by name from XML resources on the class path, preferring a file for the
 * device language over a default file. The static initializer builds an instance that is not kept,
 * only so its constructor fills the two static maps. getString then reads those maps without
 * loading anything further.
 */
package com.solvalio.android.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LocalizedStrings
{
	private static HashMap<String, String> overrideStrings;	
	private static HashMap<String, String> defaultStrings;
	
	static {
		new LocalizedStrings();
	}
	
	private LocalizedStrings()
	{
		defaultStrings = new HashMap<String, String>();
		DocumentBuilder builder;
		
		// The whole path is lower-cased, so the language file must be named in lower case, for
		// example strings-de.xml.
		String stringFile = "/strings/strings-" + Locale.getDefault().getLanguage() + ".xml";
		InputStream stringFileStream = getClass().getResourceAsStream(stringFile.toLowerCase());
		if (stringFileStream != null) {
			overrideStrings = new HashMap<String, String>();
			// If parsing fails, the override map stays empty but non-null, so every lookup falls
			// through to the defaults.
			try {
				builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				loadStrings(builder.parse(stringFileStream), overrideStrings);
			} catch (IOException e) {
				Log.e("error on parse", Log.getStackTraceString(e));
			} catch (SAXException e) {
				Log.e("error on parse", Log.getStackTraceString(e));
			} catch (ParserConfigurationException e) {
				Log.e("error on parse", Log.getStackTraceString(e));
			}
		}
		
		InputStream defaultStringFileStream;
		try {
			defaultStringFileStream = getClass().getResourceAsStream("/strings/strings.xml");
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			loadStrings(builder.parse(defaultStringFileStream), defaultStrings);
		} catch (IOException e) {
			Log.e("error on parse", Log.getStackTraceString(e));
		} catch (SAXException e) {
			Log.e("error on parse", Log.getStackTraceString(e));
		} catch (ParserConfigurationException e) {
			Log.e("error on parse", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Checks the override first, then the default; a name found in neither yields an empty string
	 * and an error log entry, never null.
	 */
	public static String getString(String name) {
		String value = null;
		if (overrideStrings != null) {
			value = overrideStrings.get(name);
		}
		if (value == null) {
			value = defaultStrings.get(name);
		}
		if (value == null) {
			value = "";
			Log.e("error on string provider", "no value found for string: " + name);
		}
		
		return value;
	}	

	/**
	 * Maps each string element's name attribute to the value of its first child node; a repeated
	 * name keeps the later value.
	 */
	private void loadStrings(Document doc, HashMap<String, String> stringMap) {
		NodeList strings = doc.getElementsByTagName("string");
		for (int s = 0; s < strings.getLength(); s++)
		{
			Node string = strings.item(s);
			stringMap.put(string.getAttributes().getNamedItem("name").getNodeValue(), string.getChildNodes().item(0).getNodeValue());
		}
	}	
}
