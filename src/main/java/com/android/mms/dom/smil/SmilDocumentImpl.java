/*
 * Builds a fixed SMIL tree when constructed: a smil root whose children are head and then body, in
 * that order, so XML written from the root always lists head first. createElement returns a
 * detached element, and the caller must append it somewhere itself.
 */
package com.android.mms.dom.smil;

import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;

/**
 * A SMIL document: a smil element holding a head and a body.
 */
public class SmilDocumentImpl implements SMILDocument {
    private final SMILElement smil = new SmilElementImpl("smil");
    private final SMILElement head = new SmilElementImpl("head");
    private final SMILElement body = new SmilElementImpl("body");

    public SmilDocumentImpl() {
        smil.appendChild(head);
        smil.appendChild(body);
    }

    public SMILElement createElement(String tagName) {
        return new SmilElementImpl(tagName);
    }

    public SMILElement getDocumentElement() {
        return smil;
    }

    public SMILElement getHead() {
        return head;
    }

    public SMILElement getBody() {
        return body;
    }
}
