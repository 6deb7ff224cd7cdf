package com.solvalio.android.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * An XML element: a name, attributes (held as Strings, Integers or byte arrays), text and child
 * elements in document order.
 */
public class XmlNode {
	private final String name;
	/**
	 * A Hashtable: the write order of attributes is unspecified, and null keys and values are
	 * refused.
	 */
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	private final Vector<XmlNode> children = new Vector<XmlNode>();
	private String text;

	public XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The attribute's value, or null when it is absent. */
	public Object get(String attr) {
		return attributes.get(attr);
	}

	/** Sets the attribute; a null value removes it. */
	public void put(String attr, Object value) {
		// The Hashtable cannot hold null, so a null value means removal.
		if (value == null) {
			attributes.remove(attr);
		} else {
			attributes.put(attr, value);
		}
	}

	/** The attribute as an integer, or dflt when it is absent or not a number. */
	public int getIntAttribute(String attr, int dflt) {
		Object value = attributes.get(attr);
		// Numbers are truncated by intValue. Other values are parsed after trimming: " 12 " gives
		// 12, and "1.5" gives dflt.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return value == null ? dflt : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The first child element of that name, or null. */
	public XmlNode getChild(String childName) {
		for (XmlNode child : children) {
			// A child with a null name never matches.
			if (child.name != null && child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	public XmlNode getChildAt(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	/** A copy of the list of child elements, so the caller may remove children while walking it. */
	public Vector getChildren() {
		return new Vector<XmlNode>(children);
	}

	/** The child elements of that name, in order. */
	public Vector getChildren(String childName) {
		Vector<XmlNode> named = new Vector<XmlNode>();
		for (XmlNode child : children) {
			if (child.name != null && child.name.equals(childName)) {
				named.add(child);
			}
		}
		return named;
	}

	public void addChild(XmlNode child) {
		children.add(child);
	}

	public void removeChild(XmlNode child) {
		children.remove(child);
	}

	/**
	 * Writes the element as XML: its attributes, its text, then its children.
	 */
	public void write(Writer out) throws IOException {
		out.write("<" + name);
		for (Map.Entry<String, Object> attr : attributes.entrySet()) {
			Object v = attr.getValue();
			// Byte arrays become one character per byte through ISO-8859-1.
			String value = v instanceof byte[] ? new String((byte[]) v, "ISO-8859-1") : v.toString();
			out.write(" " + attr.getKey() + "=\"" + escape(value) + "\"");
		}
		// An element with no text and no children is written self-closing, as <name/>.
		if (text == null && children.isEmpty()) {
			out.write("/>");
			return;
		}
		out.write(">");
		// Text is always written before the children, so text between children is not kept in
		// place.
		if (text != null) {
			out.write(escape(text));
		}
		for (XmlNode child : children) {
			child.write(out);
		}
		out.write("</" + name + ">");
	}

	private static String escape(String s) {
		// & is replaced first, so the ampersands of the entities added after it are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
