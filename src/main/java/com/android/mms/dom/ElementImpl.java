/*
 * Adds attributes and subtree search to NodeImpl. Attributes live in their own list rather than
 * among the children; every lookup, the NamedNodeMap view included, walks that list by name, and
 * setAttributeNode and removeAttributeNode are the only places that change it and the attribute's
 * owner. Namespace methods throw NOT_SUPPORTED_ERR.
 */
package com.android.mms.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of the MMS DOM, with its attributes in the order they were set.
 */
public class ElementImpl extends NodeImpl implements Element {
    /**
     * Only AttrImpl instances enter, since setAttributeNode rejects any other Attr; the casts
     * elsewhere rely on this.
     */
    private final List<AttrImpl> attributes = new ArrayList<AttrImpl>();

    public ElementImpl(String tagName) {
        super(tagName);
    }

    public short getNodeType() { return ELEMENT_NODE; }
    public String getTagName() { return getNodeName(); }
    public boolean hasAttributes() { return !attributes.isEmpty(); }
    public boolean hasAttribute(String name) { return getAttributeNode(name) != null; }

    /**
     * A new view on each call, backed by the live list, so later attribute changes show through
     * it.
     */
    public NamedNodeMap getAttributes() {
        return new NamedNodeMap() {
            public Node getNamedItem(String name) { return getAttributeNode(name); }
            public Node setNamedItem(Node arg) { return setAttributeNode((Attr) arg); }
            // A missing name passes null to removeAttributeNode, which finds nothing and throws
            // NOT_FOUND_ERR.
            public Node removeNamedItem(String name) { return removeAttributeNode(getAttributeNode(name)); }
            public Node item(int index) { return index >= 0 && index < attributes.size() ? attributes.get(index) : null; }
            public int getLength() { return attributes.size(); }
            public Node getNamedItemNS(String namespaceURI, String localName) { throw unsupported(); }
            public Node setNamedItemNS(Node arg) { throw unsupported(); }
            public Node removeNamedItemNS(String namespaceURI, String localName) { throw unsupported(); }
        };
    }

    /** The value, or "" when the attribute isn't set. */
    public String getAttribute(String name) {
        Attr attr = getAttributeNode(name);
        // An empty value and an absent attribute both give ""; hasAttribute tells them apart.
        return attr == null ? "" : attr.getValue();
    }

    public void setAttribute(String name, String value) throws DOMException {
        AttrImpl attr = (AttrImpl) getAttributeNode(name);
        if (attr == null) {
            setAttributeNode(new AttrImpl(name, value));
        } else {
            // Changing an existing attribute keeps its node and its place in the list.
            attr.setValue(value);
        }
    }

    public void removeAttribute(String name) throws DOMException {
        Attr attr = getAttributeNode(name);
        if (attr != null) {
            removeAttributeNode(attr);
        }
    }

    public Attr getAttributeNode(String name) {
        for (AttrImpl attr : attributes) {
            // Names match case-sensitively; the first match wins, and setAttributeNode keeps names
            // unique.
            if (attr.getName().equals(name)) {
                return attr;
            }
        }
        return null;
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        if (!(newAttr instanceof AttrImpl)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Not an MMS DOM attribute");
        }
        // Replacing moves the name to the end: with [a, b, c], setting a new b gives [a, c, b],
        // and the old b is returned without an owner.
        Attr old = getAttributeNode(newAttr.getName());
        if (old != null) {
            removeAttributeNode(old);
        }
        attributes.add((AttrImpl) newAttr);
        ((AttrImpl) newAttr).owner = this;
        return old;
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        // remove matches by equals, which NodeImpl leaves as identity, so only the very object
        // held here is found.
        if (!attributes.remove(oldAttr)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Not an attribute of this element");
        }
        ((AttrImpl) oldAttr).owner = null;
        return oldAttr;
    }

    /** The descendants with the given tag name ("*" for all), in document order. */
    public NodeList getElementsByTagName(String name) {
        List<Node> found = new ArrayList<Node>();
        collect(this, name, found);
        return listOf(found);
    }

    private static void collect(NodeImpl node, String name, List<Node> found) {
        for (Node child : node.children) {
            // Each child is tested before its own subtree, which gives document order; the element
            // itself is never included.
            if (child instanceof Element && ("*".equals(name) || name.equals(child.getNodeName()))) {
                found.add(child);
            }
            // The cast holds because insertBefore admits only NodeImpl children.
            collect((NodeImpl) child, name, found);
        }
    }

    public String getAttributeNS(String namespaceURI, String localName) { throw unsupported(); }
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) { throw unsupported(); }
    public void removeAttributeNS(String namespaceURI, String localName) { throw unsupported(); }
    public Attr getAttributeNodeNS(String namespaceURI, String localName) { throw unsupported(); }
    public Attr setAttributeNodeNS(Attr newAttr) { throw unsupported(); }
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) { throw unsupported(); }
    public boolean hasAttributeNS(String namespaceURI, String localName) { throw unsupported(); }
    public TypeInfo getSchemaTypeInfo() { return null; }
    public void setIdAttribute(String name, boolean isId) { throw unsupported(); }
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) { throw unsupported(); }
    public void setIdAttributeNode(Attr idAttr, boolean isId) { throw unsupported(); }
}
