/*
 * Collects events during a SAX parse. Each rcsenvelope element starts a new InternalEvent, which
 * is added to the caller's list at once. Later rcspushlocation attributes and leaf-element texts
 * are then written onto that latest event. Element names are matched by qName, prefixes included.
 */
package com.obvalin.ngcc.utils;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ReadXMLHandler extends DefaultHandler {
    private InternalEvent event;
    private StringBuilder buf = new StringBuilder();
    private List<InternalEvent> eventContainer;

    public ReadXMLHandler(List<InternalEvent> eventContainer) {
        this.eventContainer = eventContainer;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing the buffer on every start keeps only the text of the innermost element, which
        // endElement then reads.
        buf.setLength(0);

        if (qName.equals("rcsenvelope")) {
            event = new InternalEvent();
            String entity = attributes.getValue("entity");
            event.putAttribute("entity", entity);
            eventContainer.add(event);
        } else if (qName.equals("rcspushlocation")) {
            String id = attributes.getValue("id");
            event.putAttribute("id", id);

            String label = attributes.getValue("label");
            event.putAttribute("label", label);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("rpid:time-offset")) {
            event.setTimeOffset(buf.toString());
        } else if (qName.equals("gml:pos")) {
            event.setPos(buf.toString());
        } else if (qName.equals("gs:radius")) {
            event.setRadius(buf.toString());
        } else if (qName.equals("gp:retention-expiry")) {
            event.setRetentionExpiry(buf.toString());
        } else if (qName.equals("timestamp")) {
            event.setTimeStamp(buf.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so the chunks are appended rather
        // than assigned.
        buf.append(ch, start, length);
    }

}
