package org.w3c.dom.smil;

import org.w3c.dom.Element;

/**
 * An element of a SMIL document (W3C SMIL Boston DOM), which Android doesn't ship.
 */
public interface SMILElement extends Element {
}
