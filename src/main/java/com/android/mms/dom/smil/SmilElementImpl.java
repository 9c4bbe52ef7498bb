/*
 * A SMIL element that is a plain ElementImpl with the given tag name.
 */
package com.android.mms.dom.smil;

import com.android.mms.dom.ElementImpl;

import org.w3c.dom.smil.SMILElement;

/**
 * An element of a SMIL document.
 */
public class SmilElementImpl extends ElementImpl implements SMILElement {

    public SmilElementImpl(String tagName) {
        super(tagName);
    }
}
