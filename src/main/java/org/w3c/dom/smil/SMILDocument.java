/*
 * Interface giving typed access to the root, head and body elements as SMILElement.
 */
package org.w3c.dom.smil;

/**
 * A SMIL document (W3C SMIL Boston DOM), which Android doesn't ship: the smil element, with its
 * head (the layout) and its body (the slides).
 */
public interface SMILDocument {

    SMILElement getDocumentElement();

    SMILElement getHead();

    SMILElement getBody();
}
