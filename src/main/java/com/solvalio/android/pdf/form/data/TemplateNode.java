/*
 * Builds a tree that mirrors a form template and attaches data nodes to it. Each node indexes its
 * children twice, by element name and by name attribute, and each key holds its instances in
 * creation order. populate expands container elements recursively and adds fields as leaves.
 * findChild and findByName return the nth instance; when asked to match, they create a missing one
 * through expandInstance, within the occur max limits. bindData walks fields and containers and
 * attaches the data nodes reached through dataref bind paths.
 */
package com.solvalio.android.pdf.form.data;

import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.util.XmlNode;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A node in a tree that mirrors the form template. Children are indexed by element name and, when
 * they have one, by their name attribute, with every instance kept in order.
 */
public class TemplateNode {
	private static final String SUBFORM_TAG = "subform"; //$NON-NLS-1$
	private static final String SUBFORMSET_TAG = "subformset"; //$NON-NLS-1$
	private static final String AREA_TAG = "area"; //$NON-NLS-1$
	private static final String FIELD_TAG = "field"; //$NON-NLS-1$
	private static final String EXCLGROUP_TAG = "exclgroup"; //$NON-NLS-1$
	private static final String PAGEAREA_TAG = "pagearea"; //$NON-NLS-1$
	private static final String PAGESET_TAG = "pageset"; //$NON-NLS-1$
	/**
	 * Lowercase element names whose template nodes populate expands recursively. The tag is
	 * lowercased before the lookup.
	 */
	private static HashSet CONTAINER_TAGS = new HashSet();
	
	static {
		CONTAINER_TAGS.add(SUBFORM_TAG);
		CONTAINER_TAGS.add(SUBFORMSET_TAG);
		CONTAINER_TAGS.add(AREA_TAG);
		CONTAINER_TAGS.add(EXCLGROUP_TAG);
		CONTAINER_TAGS.add(PAGESET_TAG);
		CONTAINER_TAGS.add(PAGEAREA_TAG);
	}

	/**
	 * Both tables are created lazily by putNode, so they stay null until the first child is added.
	 */
	private Hashtable childrenByElement, childrenByName;
	private XmlNode templateNode, dataNode;
	private TemplateNode parent;

	public TemplateNode(TemplateNode parent, XmlNode template, boolean expand) {
		this.templateNode = template;
		this.parent = parent;

		if (expand)
			populate();
	}

	/**
	 * Defaults to 1 when there is no occur child. expandInstance treats a max of -1 as unbounded.
	 */
	private int maxOccurrences(XmlNode node) {
		int max;

		XmlNode occur = node.getChild("occur"); //$NON-NLS-1$

		if (occur != null) {
			max = occur.getIntAttribute("max", 1); //$NON-NLS-1$
		} else {
			max = 1;
		}

		return max;
	}
	
	/**
	 * Walks dot-separated child names down from the data node, skipping $record segments. For
	 * example, $record.address.city yields the city child of address. A missing step yields null,
	 * and a path of only $record returns the starting node.
	 */
	private XmlNode resolvePath(String path, XmlNode currentDataNode) {
		
		XmlNode fieldNode = currentDataNode;
		StringTokenizer tok = new StringTokenizer(path, "."); //$NON-NLS-1$
		String part;
		
		while (tok.hasMoreTokens()) {
			part = tok.nextToken();

			if (part.equalsIgnoreCase("$record")) //$NON-NLS-1$
				continue;

			fieldNode = fieldNode.getChild(part);

			if (fieldNode == null)
				break;
		}
		return fieldNode;
	}
	
	/**
	 * Returns the table so that callers assign it back, which is how a null table gets created on
	 * first use.
	 */
	private Hashtable putNode(Hashtable h, String key, TemplateNode template) {
		if (h == null)
			h = new Hashtable();

		Vector v = (Vector) h.get(key);
		if (v == null) {
			v = new Vector();
			h.put(key, v);
		}
		
		v.add(template);
		
		return h;
	}
	
	private int countInstances(XmlNode node) {
		int count = 0;
		Vector v;
		// A node without a name is counted by element.
		String name = PdfNumbers.toText(node.get("name")); //$NON-NLS-1$
		if (name != null)
			v = (Vector) childrenByName.get(name);
		else
			v = (Vector) childrenByElement.get(node.getName());
		if (v != null) count = v.size();
		return count;
	}
	
	/**
	 * Adds another instance of node here while its count is below max, or when max is -1. When
	 * this node is full, it asks the parent for a new copy of this node, within the parent's own
	 * limit, and returns the matching first child of that copy. At the root, or when the parent is
	 * full too, it returns null. For example, with max 2 and two instances present, a third
	 * request spills into a fresh copy of this node.
	 */
	private TemplateNode expandInstance(String elem, XmlNode node) {
		TemplateNode t;

		int max = maxOccurrences(node);
		int count = countInstances(node);
		
		if (max == -1 || count < max) {
			// Passing true populates the new instance's own containers and fields.
			t = addChild(node, true);
		} else if (parent == null) {
			t = null;
		} else {
			max = maxOccurrences(templateNode);
			count = parent.countInstances(templateNode);
			
			if (max != -1 && count >= max)
				t = null;
			else {
				t = parent.addChild(templateNode, true);
				// elem is an element type when it names the child's element, else a name.
				t = elem.equals(node.getName()) ? t.findChild(elem, 0, true) : t.findByName(elem, 0, true);
			}
		}

		return t;
	}
	
	private void bindChildren(String elem, XmlNode data) {
		Vector vTmp = (Vector) childrenByElement.get(elem);
		if (vTmp != null) {
			for (int j = 0; j < vTmp.size(); ++j) {
				((TemplateNode) vTmp.get(j)).bindData(data);
			}
		}
	}

	public XmlNode getDataNode() {
		return dataNode;
	}
	
	/**
	 * A data name starting with # is matched by element, so #field finds the index-th field child.
	 * Other names are matched by name attribute. Because match is true, a missing instance may be
	 * created, and the node found is bound to this data node.
	 */
	public TemplateNode resolve(XmlNode dataNode, int index) {
		TemplateNode t;
		
		if (dataNode.getName().charAt(0) == '#')
			t = findChild(dataNode.getName().substring(1), index, true);
		else {
			t = findByName(dataNode.getName(), index, true);
		}
		
		if (t != null)
			t.dataNode = dataNode;
		
		return t;
	}
	
	/**
	 * Registering under both keys lets findChild and findByName each reach the new node. Nodes
	 * without a name attribute are found only by element.
	 */
	public TemplateNode addChild(XmlNode child, boolean expand) {
		TemplateNode t = new TemplateNode(this, child, expand);

		String name = PdfNumbers.toText(child.get("name")); //$NON-NLS-1$
		if (name != null)
			childrenByName = putNode(childrenByName, name, t);
		childrenByElement = putNode(childrenByElement, child.getName(), t);

		return t;
	}

	/**
	 * Past the existing instances, match creates a new one. Otherwise the last instance is
	 * returned only when index exceeds this node's own occur max, and null is returned in all
	 * other cases. For example, two instances, max 1 and index 3 return the second instance.
	 */
	public TemplateNode findChild(String elem, int index, boolean match) {
		TemplateNode t;

		if (childrenByElement == null) {
			t = null;
		} else {
			Vector v = (Vector) childrenByElement.get(elem);
			
			if (v != null) {
				if (v.size() > index)
					t = (TemplateNode) v.get(index);
				else if (match)
					t = expandInstance(elem, ((TemplateNode) v.get(0)).templateNode);
				else if (maxOccurrences(templateNode) < index)
					t = (TemplateNode) v.get(v.size() - 1);
				else
					t = null;
			} else {
				t = null;
			}
		}

		return t;
	}
	
	public Vector getChildrenNamed(String elem) {
	  return (Vector)childrenByElement.get(elem);
	}

	public XmlNode getTemplate() {
		return templateNode;
	}

	/**
	 * Direct children are searched first. A hit on the name returns at once, even when the result
	 * is null. Otherwise the search descends depth-first through every child in Hashtable order
	 * and returns the first non-null result.
	 */
	public TemplateNode findByName(String name, int occurrence, boolean match) {
		TemplateNode t = null;

		if (childrenByName != null) {
			Vector v = (Vector) childrenByName.get(name);
			if (v != null) {
				if (v.size() > occurrence)
					t = (TemplateNode) v.get(occurrence);
				else if (match)
					t = expandInstance(name, ((TemplateNode) v.get(0)).templateNode);
				else if (maxOccurrences(templateNode) < occurrence)
					t = (TemplateNode) v.get(v.size() - 1);
				else
					t = null;
				return t;
			}
		}

		Vector v;
		Enumeration e;
		if (t == null && childrenByElement != null) {
			for (e = childrenByElement.elements(); t == null && e.hasMoreElements();) {
				v = (Vector) e.nextElement();
				for (int i = 0; t == null && i < v.size(); ++i) {
					t = ((TemplateNode) v.get(i)).findByName(name, occurrence, match);
				}
			}
		}

		return t;
	}
	
	public void populate() {
		XmlNode xTmp;
		
		// Children with no element name, and elements other than containers and field, are
		// skipped. Fields are added without expanding their own children.
		for (int i = 0; i < templateNode.getChildCount(); ++i) {
			xTmp = templateNode.getChildAt(i);
			if (xTmp.getName() == null)
				continue;
			
			if (CONTAINER_TAGS.contains(xTmp.getName().toLowerCase())) {
				addChild(xTmp, true);
			} else if (FIELD_TAG.equalsIgnoreCase(xTmp.getName())) {
				addChild(xTmp, false);
			}
		}
	}

	/**
	 * Only fields that have no data node yet are bound. Subform, subformset, area and exclgroup
	 * children then receive the same curDataNode, not a child of it.
	 */
	public void bindData(XmlNode curDataNode) {
		// Sanity checks
		if ((childrenByElement == null) || (childrenByElement.size() == 0))
			return;

		// Pull out the field nodes
		Vector v = (Vector) childrenByElement.get(FIELD_TAG);

		if (v != null) {
			for (int i = 0; i < v.size(); ++i) {
				TemplateNode t = (TemplateNode) v.get(i);

				// Check if the data node has already been set
				if (t.dataNode == null) {
					XmlNode bind = t.templateNode.getChild("bind"); //$NON-NLS-1$

					if (bind != null && "dataref".equalsIgnoreCase(PdfNumbers.toText(bind.get("match")))) { //$NON-NLS-1$ //$NON-NLS-2$
						String dataRef = PdfNumbers.toText(bind.get("ref")); //$NON-NLS-1$
						if (dataRef != null) {
							t.dataNode = resolvePath(dataRef, curDataNode);
						}
					}
				}
			}
		}

		// subform
		bindChildren(SUBFORM_TAG, curDataNode);

		// subformset
		bindChildren(SUBFORMSET_TAG, curDataNode);

		// areas
		bindChildren(AREA_TAG, curDataNode);
		
		// exclgroup
		bindChildren(EXCLGROUP_TAG, curDataNode);
	}
	
	public void setDataNode(XmlNode dataNode) {
		this.dataNode = dataNode;
	}

	@Override
	public String toString() {
		// Shows the name attribute, or else the element name, next to the bound data node's name.
		// For example: [Template - total, Data - null].
		StringBuffer buff = new StringBuffer("["); //$NON-NLS-1$
		buff.append("Template - "); //$NON-NLS-1$
		String name = PdfNumbers.toText(templateNode.get("name")); //$NON-NLS-1$
		if (name != null)
			buff.append(name);
		else
			buff.append(templateNode.getName());
		
		buff.append(", Data - "); //$NON-NLS-1$
		if (dataNode == null)
			buff.append("null"); //$NON-NLS-1$
		else
			buff.append(dataNode.getName());
		buff.append("]"); //$NON-NLS-1$
		
		return buff.toString();
	}
}
