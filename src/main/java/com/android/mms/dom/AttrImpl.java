/*
 * Stores an attribute as a name and a mutable string value; owner is set and cleared only by
 * ElementImpl when the attribute is attached or removed, and the value is returned alike as node
 * value, text content and value.
 */
package com.android.mms.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * An attribute of an MMS DOM element.
 */
public class AttrImpl extends NodeImpl implements Attr {
    private String value;
    Element owner;

    public AttrImpl(String name, String value) {
        super(name);
        this.value = value;
    }

    public short getNodeType() { return ATTRIBUTE_NODE; }
    public String getNodeValue() { return value; }
    public void setNodeValue(String nodeValue) { value = nodeValue; }
    public String getTextContent() { return value; }
    public String getName() { return getNodeName(); }
    public boolean getSpecified() { return true; }
    public String getValue() { return value; }
    public void setValue(String value) throws DOMException { this.value = value; }
    public Element getOwnerElement() { return owner; }
    public TypeInfo getSchemaTypeInfo() { return null; }
    /**
     * Only the literal name "id" counts as an id attribute.
     */
    public boolean isId() { return "id".equals(getNodeName()); }
}
