/*
 * Reads location events from an XML file and writes one location as an XML file. Reading runs a
 * SAX parser with external entities turned off and a ReadXMLHandler that appends InternalEvent
 * objects to a list. Writing streams SAX events through an identity transformer into a new file
 * from FtUtil: the root envelope with its namespace declarations, one push-location element
 * holding either a point or a circle, usage rules with a retention time, and a timestamp. Writing
 * returns the absolute file path on success and null on failure.
 */
package com.obvalin.ngcc.utils;

import com.obvalin.sdk.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class LocationXmlUtils {

    private static final String TAG = LocationXmlUtils.class.getSimpleName();

    /**
     * Element and attribute names here already include their prefixes, because every element and
     * attribute is written with empty namespace URI and local name and only this qualified name.
     * The SCHEMA values are the URIs and URNs written as attribute values; the until and srsName
     * URNs are the same string.
     */
    public class Constant {
        public static final String SCHEMA = "urn:gsma:params:xml:ns:rcs:rcs:geolocation";
        public static final String SCHEMA_RPID_UNTIL = "urn:ogc:def:crs:EPSG::4326";
        public static final String SCHEMA_SRS_NAME = "urn:ogc:def:crs:EPSG::4326";
        public static final String SCHEMA_RPID = "urn:ietf:params:xml:ns:pidf:rpid";
        public static final String SCHEMA_GP = "urn:ietf:params:xml:ns:pidf:geopriv10";
        public static final String SCHEMA_GML = "http://www.opengis.net/gml";
        public static final String SCHEMA_GS = "http://www.opengis.net/pidflo/1.0";
        public static final String ID = "id";
        public static final String LABEL = "label";
        public static final String ENTITY = "entity";
        public static final String SCHEMA_UOM = "urn:ogc:def:uom:EPSG::9001";
        public static final String RCSENVELOPE = "rcsenvelope";
        public static final String RCSPUSHLOCATION = "rcspushlocation";
        public static final String RPID_TIME_OFFSET = "rpid:time-offset";
        public static final String GP_GEOPRIV = "gp:geopriv";
        public static final String GP_USAGE_RULES = "gp:usage-rules";
        public static final String GP_RETENTION_EXPIRY = "gp:retention-expiry";
        public static final String TIMESTAMP = "timestamp";
        public static final String TIME_OFFSET = "time-offset";
        public static final String GP_LOCATION_INFO = "gp:location-info";
        public static final String GS_CIRCLE = "gs:Circle";
        public static final String GML_POS = "gml:pos";
        public static final String GML_POINT = "gml:Point";
        public static final String NAME_SPACE_RPID = "xmlns:rpid";
        public static final String NAME_SPACE = "xmlns";
        public static final String NAME_SPACE_GML = "xmlns:gml";
        public static final String NAME_SPACE_GP = "xmlns:gp";
        public static final String NAME_SPACE_GS = "xmlns:gs";
        public static final String NAME_SPACE_RPID_UNTIL = "rpid:until";
        public static final String NAME_SPACE_SRS_NAME = "srsName";
        public static final String NAME_SPACE_UOM = "uom";
        public static final String GS_RADIUS = "gs:radius";
    }

    /**
     * Read the xml file
     */
    public static List<InternalEvent> readLocationFromXml(String xmlFilePath) {
        // The handler adds to this list while parsing, so after an error the caller gets whatever
        // events were read before the failure, or an empty list, never null.
        List<InternalEvent> internalEventList = new LinkedList<>();
        FileReader fileReader = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            fileReader = new FileReader(new File(xmlFilePath)) ;
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            // Must run before parse, since the features only affect parsing that starts after they
            // are set.
            disableExternalEntities(xmlReader);
            ReadXMLHandler rxmlHandler = new ReadXMLHandler(internalEventList);
            xmlReader.setContentHandler(rxmlHandler);
            InputSource is = new InputSource(fileReader);
            is.setEncoding("UTF-8");
            xmlReader.parse(is);
        } catch (ParserConfigurationException e) {
            NLog.e(TAG, e);
        } catch (SAXException e) {
            NLog.e(TAG, e);
        } catch (IOException e) {
            NLog.e(TAG, e);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    NLog.e(TAG, e);
                }
            }
        }
        return internalEventList;
    }

    // Location files may come from other parties, so external entities are not resolved
    private static void disableExternalEntities(XMLReader xmlReader) {
        // Each feature is set in its own try block, so a parser that rejects one feature still
        // gets the other one set; a rejection is only logged and parsing goes ahead.
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException e) {
            NLog.e(TAG, e);
        }
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            NLog.e(TAG, e);
        }
    }


    /**
     * Generate the location to xml file
     */
    public static String writeLocationToXml(String contactName, Double latitude, Double longitude, String label) {
        // Radius -1 selects the point form instead of a circle.
        return writeLocationToXml(contactName, latitude, longitude, label, -1);
    }

    public static String writeLocationToXml(String contactName, Double latitude, Double longitude, String label, int radius) {
        // Retention -1 means the current time is used as the retention expiry.
        return writeLocationToXml(contactName, latitude, longitude, label, radius, -1L);
    }

    public static String writeLocationToXml(String contactName, Double latitude, Double longitude, String label, int radius, long retentionExpiry) {
        SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        try {
            String ftName = FtUtil.getFileName(ContentType.LOCATION);
            File file = FtUtil.getOutputFile(ftName, ContentType.LOCATION);
            FileOutputStream outputStream = new FileOutputStream(file);
            TransformerHandler handler = tf.newTransformerHandler();
            Transformer transformer = handler.getTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
            handler.setResult(new StreamResult(outputStream));
            AttributesImpl attributes = new AttributesImpl();
            // Emits startDocument and opens the root envelope, which must come before any other
            // element; the attributes it leaves behind are cleared on the next line.
            writeStartDocument(handler, attributes, "sip:" + contactName);
            attributes.clear();
            // The id is the current time in milliseconds, so two locations written within the same
            // millisecond get the same id.
            attributes.addAttribute("", "", Constant.ID, String.class.getName(), String.valueOf(System.currentTimeMillis()));
            attributes.addAttribute("", "", Constant.LABEL, String.class.getName(), label);
            handler.startElement("", "", Constant.RCSPUSHLOCATION, attributes);
            attributes.clear();
            attributes.addAttribute("", "", Constant.NAME_SPACE_RPID_UNTIL, String.class.getName(), Constant.SCHEMA_RPID_UNTIL);
            // Written as an empty element that carries only the until attribute.
            handler.startElement("", "", Constant.RPID_TIME_OFFSET, attributes);
            handler.endElement("", "", Constant.RPID_TIME_OFFSET);
            attributes.clear();
            handler.startElement("", "", Constant.GP_GEOPRIV, attributes);
            attributes.clear();
            handler.startElement("", "", Constant.GP_LOCATION_INFO, attributes);
            // Only a negative radius gives a point; a radius of 0 still produces a circle with
            // radius 0.
            if (radius < 0) {
                attributes.clear();
                attributes.addAttribute("", "", Constant.NAME_SPACE_SRS_NAME, String.class.getName(), Constant.SCHEMA_SRS_NAME);
                handler.startElement("", "", Constant.GML_POINT, attributes);
                attributes.clear();
                handler.startElement("", "", Constant.GML_POS, attributes);
                // Concatenating the Double values gives, for example, latitude 48.85 and longitude
                // 2.35 as "48.85 2.35"; a null value is written as the text "null".
                String str = latitude + " " + longitude;
                handler.characters(str.toCharArray(), 0, str.length());
                handler.endElement("", "", Constant.GML_POS);
                handler.endElement("", "", Constant.GML_POINT);
            } else {
                attributes.clear();
                attributes.addAttribute("", "", Constant.NAME_SPACE_SRS_NAME, String.class.getName(), Constant.SCHEMA_SRS_NAME);
                handler.startElement("", "", Constant.GS_CIRCLE, attributes);
                attributes.clear();
                handler.startElement("", "", Constant.GML_POS, attributes);
                String str = latitude + " " + longitude;
                handler.characters(str.toCharArray(), 0, str.length());
                handler.endElement("", "", Constant.GML_POS);
                attributes.clear();
                // The uom attribute gives the unit for the radius value written below.
                attributes.addAttribute("", "", Constant.NAME_SPACE_UOM, String.class.getName(), Constant.SCHEMA_UOM);
                handler.startElement("", "", Constant.GS_RADIUS, attributes);
                String radiusstr = String.valueOf(radius);
                handler.characters(radiusstr.toCharArray(), 0, radiusstr.length());
                handler.endElement("", "", Constant.GS_RADIUS);
                handler.endElement("", "", Constant.GS_CIRCLE);
            }
            handler.endElement("", "", Constant.GP_LOCATION_INFO);
            attributes.clear();
            handler.startElement("", "", Constant.GP_USAGE_RULES, attributes);
            attributes.clear();
            handler.startElement("", "", Constant.GP_RETENTION_EXPIRY, attributes);
            // Any negative value, not only -1, is replaced with the current time.
            if (retentionExpiry < 0) {
                retentionExpiry = System.currentTimeMillis();
            }
            TimeZone defaultTimeZone = TimeZone.getDefault();
            // Formats the time in the device's default time zone, with the zone offset appended
            // after the seconds.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            formatter.setTimeZone(defaultTimeZone);
            String timeNow = formatter.format(new Date(retentionExpiry));
            handler.characters(timeNow.toCharArray(), 0, timeNow.length());
            handler.endElement("", "", Constant.GP_RETENTION_EXPIRY);
            handler.endElement("", "", Constant.GP_USAGE_RULES);
            handler.endElement("", "", Constant.GP_GEOPRIV);
            attributes.clear();
            handler.startElement("", "", Constant.TIMESTAMP, attributes);
            // Reuses the retention expiry text, so the timestamp and the retention expiry always
            // hold the same value.
            handler.characters(timeNow.toCharArray(), 0, timeNow.length());
            handler.endElement("", "", Constant.TIMESTAMP);
            handler.endElement("", "", Constant.RCSPUSHLOCATION);
            // Closes the root opened in writeStartDocument; the end calls mirror the start calls
            // in reverse order.
            handler.endElement("", "", Constant.RCSENVELOPE);
            handler.endDocument();
            // The stream is closed only after endDocument has flushed the transformer output.
            outputStream.close();
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            NLog.e(TAG, e.toString());
        } catch (TransformerConfigurationException e) {
            NLog.e(TAG, e.toString());
        } catch (SAXException e) {
            NLog.e(TAG, e.toString());
        } catch (IOException e) {
            NLog.e(TAG, e.toString());
        }
        // Reached only after one of the exceptions above has been logged.
        return null;
    }

    /**
     * Puts the namespace declarations and the sip entity on the root element as plain attributes.
     * Any exception is logged and swallowed, so the caller goes on writing child elements even if
     * the root could not be opened.
     */
    private static void writeStartDocument(TransformerHandler handler, AttributesImpl attr, String contact) {
        try {
            handler.startDocument();
            attr.addAttribute("", "", Constant.NAME_SPACE, String.class.getName(), Constant.SCHEMA);
            attr.addAttribute("", "", Constant.NAME_SPACE_RPID, String.class.getName(), Constant.SCHEMA_RPID);
            attr.addAttribute("", "", Constant.NAME_SPACE_GP, String.class.getName(), Constant.SCHEMA_GP);
            attr.addAttribute("", "", Constant.NAME_SPACE_GML, String.class.getName(), Constant.SCHEMA_GML);
            attr.addAttribute("", "", Constant.NAME_SPACE_GS, String.class.getName(), Constant.SCHEMA_GS);
            attr.addAttribute("", "", Constant.ENTITY, String.class.getName(), contact);
            handler.startElement("", "", Constant.RCSENVELOPE, attr);
        } catch (Exception e) {
            NLog.e(TAG, e.toString());
        }
    }
}
