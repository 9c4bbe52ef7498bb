/*
 * Builds a SMIL DOM from a slideshow and writes it out as XML text. getDocument fills the fixed
 * head and body of a SmilDocumentImpl. The head gets one layout with a root-layout and a region
 * per layout region. The body gets one par per slide, in order, with each medium as an element
 * named by its tag. toXml then walks from the smil root, writing elements recursively.
 * SlideshowModel.toPduBody stores that text as the SMIL part, and fromSmil reads it back.
 */
package com.android.mms.model;

import com.android.mms.dom.smil.SmilDocumentImpl;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;

/**
 * The SMIL document of a slideshow: its layout's regions in the head and a par of media per
 * slide in the body; and its XML text, which goes with the message as its application/smil part.
 */
public class SmilHelper {

    private SmilHelper() {
    }

    public static SMILDocument getDocument(SlideshowModel slideshow) {
        SmilDocumentImpl document = new SmilDocumentImpl();
        LayoutModel layoutModel = slideshow.getLayout();
        SMILElement layout = document.createElement("layout");
        document.getHead().appendChild(layout);
        SMILElement root = document.createElement("root-layout");
        // Sizes are written as plain pixel numbers, which fromSmil parses back unchanged.
        root.setAttribute("width", String.valueOf(layoutModel.getLayoutWidth()));
        root.setAttribute("height", String.valueOf(layoutModel.getLayoutHeight()));
        layout.appendChild(root);
        for (RegionModel regionModel : layoutModel.getRegions()) {
            SMILElement region = document.createElement("region");
            region.setAttribute("id", regionModel.getRegionId());
            region.setAttribute("left", String.valueOf(regionModel.getLeft()));
            region.setAttribute("top", String.valueOf(regionModel.getTop()));
            region.setAttribute("width", String.valueOf(regionModel.getWidth()));
            region.setAttribute("height", String.valueOf(regionModel.getHeight()));
            region.setAttribute("fit", regionModel.getFit());
            layout.appendChild(region);
        }
        for (int i = 0; i < slideshow.size(); i++) {
            SMILElement par = document.createElement("par");
            for (MediaModel medium : slideshow.get(i)) {
                SMILElement element = document.createElement(medium.getTag());
                element.setAttribute("src", medium.getSrc());
                // A medium without a region, or one that is not a RegionMediaModel, gets no region
                // attribute and so loads back with no region.
                if (medium instanceof RegionMediaModel && ((RegionMediaModel) medium).getRegion() != null) {
                    element.setAttribute("region", ((RegionMediaModel) medium).getRegion().getRegionId());
                }
                par.appendChild(element);
            }
            document.getBody().appendChild(par);
        }
        return document;
    }

    public static String toXml(SMILDocument document) {
        StringBuilder xml = new StringBuilder();
        write(document.getDocumentElement(), xml);
        return xml.toString();
    }

    private static void write(Node node, StringBuilder xml) {
        // No XML declaration or namespace is written; the output starts at the smil element.
        xml.append('<').append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Node attr = attributes.item(i);
            xml.append(' ').append(attr.getNodeName()).append("=\"").append(escape(attr.getNodeValue())).append('"');
        }
        NodeList children = node.getChildNodes();
        // An element without children is self-closed, e.g. a region element ends in "/>".
        if (children.getLength() == 0) {
            xml.append("/>");
            return;
        }
        xml.append('>');
        for (int i = 0; i < children.getLength(); i++) {
            write(children.item(i), xml);
        }
        xml.append("</").append(node.getNodeName()).append('>');
    }

    private static String escape(String value) {
        // & is replaced first so that the entities made after it are not escaped again: "a<b"
        // gives "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
