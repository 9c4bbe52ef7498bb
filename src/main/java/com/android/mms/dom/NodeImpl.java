/*
 * Keeps the tree as a parent link plus a child list on each node; insertBefore and removeChild are
 * the only methods that change them, and appendChild and replaceChild are built on those two, so
 * both links stay in step. Children must be NodeImpl instances, which lets sibling lookups and
 * ElementImpl cast freely. Read-only views come from listOf, and most optional DOM calls either
 * return null or throw the NOT_SUPPORTED_ERR built by unsupported.
 */
package com.android.mms.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the MMS DOM: a name, a parent and ordered children. Namespaces, user data and the
 * other optional parts of the DOM aren't supported.
 */
public abstract class NodeImpl implements Node {
    private final String name;
    private Node parent;
    /**
     * Package-private so ElementImpl can walk the tree; changing it directly would leave the
     * children's parent links stale.
     */
    final List<Node> children = new ArrayList<Node>();

    protected NodeImpl(String name) {
        this.name = name;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw unsupported() and the
     * compiler sees the method end.
     */
    static DOMException unsupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported by the MMS DOM");
    }

    /**
     * The view wraps the list itself, not a copy, so it follows later inserts and removals;
     * out-of-range indexes give null.
     */
    static NodeList listOf(final List<? extends Node> nodes) {
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
            }

            public int getLength() {
                return nodes.size();
            }
        };
    }

    public String getNodeName() { return name; }
    public String getNodeValue() throws DOMException { return null; }
    public void setNodeValue(String nodeValue) throws DOMException { throw unsupported(); }
    public Node getParentNode() { return parent; }
    public NodeList getChildNodes() { return listOf(children); }
    public Node getFirstChild() { return children.isEmpty() ? null : children.get(0); }
    public Node getLastChild() { return children.isEmpty() ? null : children.get(children.size() - 1); }
    public NamedNodeMap getAttributes() { return null; }
    public Document getOwnerDocument() { return null; }
    public boolean hasChildNodes() { return !children.isEmpty(); }
    public boolean hasAttributes() { return false; }

    public Node getPreviousSibling() {
        // A detached node, or the first child, has no previous sibling; indexOf makes this linear
        // in the number of siblings.
        int index = parent == null ? -1 : ((NodeImpl) parent).children.indexOf(this);
        return index > 0 ? ((NodeImpl) parent).children.get(index - 1) : null;
    }

    public Node getNextSibling() {
        List<Node> siblings = parent == null ? null : ((NodeImpl) parent).children;
        int index = siblings == null ? -1 : siblings.indexOf(this);
        return index >= 0 && index + 1 < siblings.size() ? siblings.get(index + 1) : null;
    }

    public Node appendChild(Node newChild) throws DOMException {
        return insertBefore(newChild, null);
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        if (!(newChild instanceof NodeImpl)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Not an MMS DOM node");
        }
        NodeImpl child = (NodeImpl) newChild;
        // Detaching first lets a node move, even within this parent: with [a, b, c],
        // insertBefore(a, c) removes a, then inserts before c to give [b, a, c].
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        int index = refChild == null ? children.size() : children.indexOf(refChild);
        if (index < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "refChild is not a child of this node");
        }
        children.add(index, child);
        child.parent = this;
        return child;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        insertBefore(newChild, oldChild);
        // The new child goes in before the old one is taken out, so the old one's index is still
        // there to insert at.
        return removeChild(oldChild);
    }

    public Node removeChild(Node oldChild) throws DOMException {
        // Removal matches by equals, which is identity here.
        if (!children.remove(oldChild)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild is not a child of this node");
        }
        ((NodeImpl) oldChild).parent = null;
        return oldChild;
    }

    /**
     * Element text is the concatenation of its descendants' text; AttrImpl overrides this to
     * return its value, and a node with no children gives "".
     */
    public String getTextContent() throws DOMException {
        StringBuilder text = new StringBuilder();
        for (Node child : children) {
            text.append(child.getTextContent());
        }
        return text.toString();
    }

    public boolean isSameNode(Node other) { return this == other; }
    public Node cloneNode(boolean deep) { throw unsupported(); }
    public void normalize() { }
    public boolean isSupported(String feature, String version) { return false; }
    public String getNamespaceURI() { return null; }
    public String getPrefix() { return null; }
    public void setPrefix(String prefix) throws DOMException { throw unsupported(); }
    public String getLocalName() { return null; }
    public String getBaseURI() { return null; }
    public short compareDocumentPosition(Node other) throws DOMException { throw unsupported(); }
    public void setTextContent(String textContent) throws DOMException { throw unsupported(); }
    public String lookupPrefix(String namespaceURI) { return null; }
    /**
     * Only a null namespace counts as default, since no node carries one.
     */
    public boolean isDefaultNamespace(String namespaceURI) { return namespaceURI == null; }
    public String lookupNamespaceURI(String prefix) { return null; }
    /**
     * Equality is identity, the same test as isSameNode.
     */
    public boolean isEqualNode(Node arg) { return this == arg; }
    public Object getFeature(String feature, String version) { return null; }
    public Object setUserData(String key, Object data, UserDataHandler handler) { throw unsupported(); }
    public Object getUserData(String key) { return null; }
}
