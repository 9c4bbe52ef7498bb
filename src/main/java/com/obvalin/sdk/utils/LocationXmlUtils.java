/*
 * Writes one location as an XML envelope file and reads such files back into a LocationArg.
 * getLocationArg picks a mid and an output directory, falling back to a URCS folder on external
 * storage. writeLocationXml then streams SAX events through a TransformerHandler into a uniquely
 * named file, and the path is wrapped in an FTMessageArg. readLocation parses a file with
 * ReadXMLHandler, which fills one InternalEvent per rcsenvelope element, and turns the first event
 * into sender, coordinates, label and radius. The writer emits the same prefixed element names the
 * reader matches, so the two sides must change together.
 */
package com.obvalin.sdk.utils;

import android.annotation.TargetApi;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.args.LocationArg;
import com.obvalin.sdk.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class LocationXmlUtils {
    private static final String logTag = LocationXmlUtils.class.getSimpleName();

    /**
     * 构造位置信息
     * 
     * @param mid 消息ID
     * @param fromUri 发送者ID
     * @param toUri 接收者ID
     * @param label 位置描述
     * @param longitude GPS经度
     * @param latitude GPS纬度
     * @param tempPath XML临时存放路径
     * @param isPublicArg 是否构造临时位置信息 PUBLIC
     */
    protected static FTMessageArg getLocationArg(String mid, String fromUri, ChatUri toUri, Double longitude, Double latitude,
            String label, String tempPath, boolean isPublicArg) {
        // A radius of -1.0 selects the point form in writeLocationXml, where any negative radius
        // writes gml:Point and no gs:radius.
        return getLocationArg(mid, fromUri, toUri, longitude, latitude, label, -1.0, tempPath, isPublicArg);
    }

    protected static FTMessageArg getLocationArg(String mid, String fromUri, ChatUri toUri, Double longitude, Double latitude,
            String label, Double radius, String tempPath, boolean isPublicArg) {
        // An expiredTime of -1 makes formatTimeStamp use the current time, so the until,
        // retention-expiry and timestamp values all carry the moment of writing.
        return getLocationArg(mid, fromUri, toUri, longitude, latitude, label, radius, -1, tempPath, isPublicArg);
    }

    /**
     * 构造位置信息
     * 
     * @param mid 消息ID
     * @param fromUri 发送者ID
     * @param toUri 接收者ID
     * @param label 位置描述
     * @param longitude GPS经度
     * @param latitude GPS纬度
     * @param radius 位置半径(米)
     * @param tempPath XML临时存放路径
     * @param isPublicArg 是否构造临时位置信息 PUBLIC
     */
    public static FTMessageArg getLocationArg(String mid, String fromUri, ChatUri toUri,
            Double longitude, Double latitude, String label,
            Double radius, long expiredTime, String tempPath, boolean isPublicArg) {
        // A blank mid gets a random UUID, so the returned arg always has an id. A null toUri is
        // rejected before any file is created.
        if (TextUtils.isEmpty(mid)) {
            mid = UUID.randomUUID().toString();
        }
        if (toUri == null) {
            throw new IllegalArgumentException("No Receiver");
        }
        
        // A non-empty tempPath is used as given. Otherwise the URCS folder is tried, and a failure
        // there is only logged, so the emptiness check below turns it into an
        // IllegalArgumentException.
        String output = tempPath;
        if (TextUtils.isEmpty(output)) {
            try{
                output = createUrcsDirectory();
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        }

        if (TextUtils.isEmpty(output)) {
            throw new IllegalArgumentException("Output Path No Exist");
        }

        // writeLocationXml takes latitude before longitude, the reverse of this method's parameter
        // order. It returns null on any failure, which becomes an IllegalArgumentException here.
        String strFile = writeLocationXml(fromUri, 
                latitude, longitude, label, 
                radius, expiredTime, output);
        if (strFile == null) {
            throw new IllegalArgumentException("Location Xml Not Written");
        }
        // The message carries the written file, not the coordinates; the receiving side gets them
        // back through readLocation.
        return new FTMessageArg(mid, toUri, ContentType.LOCATION, new File(strFile), 0, isPublicArg);
    }

    /**
     * Streams the document as SAX events into an indented UTF-8 file and returns its absolute
     * path, or logs the exception and returns null. The one AttributesImpl is reused, so it is
     * cleared before each startElement; otherwise the previous element's attributes would be
     * carried onto the next one.
     */
    @TargetApi(8)
    private static String writeLocationXml(String fromUri, Double latitude, Double longitude, String label, Double radius, long expiredTime,
            String output) {

        try {
            SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
            // generateFileName builds the name from a random UUID, so repeated calls on the same
            // directory do not overwrite earlier files.
            File localFile = new File(output, generateFileName());
            OutputStream out = new FileOutputStream(localFile);

            TransformerHandler handler = tf.newTransformerHandler();
            Transformer serializer = handler.getTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            serializer.setOutputProperty(OutputKeys.VERSION, "1.0");
            handler.setResult(new StreamResult(out));
            AttributesImpl attr = new AttributesImpl();

            writeEnvelopeHeader(handler, attr, "tel:" + fromUri);
            attr.clear();
            // id is the current time in milliseconds at write time, not the message mid.
            attr.addAttribute("", "", "id", String.class.getName(), String.valueOf(System.currentTimeMillis()));
            attr.addAttribute("", "", "label", String.class.getName(), label);
            handler.startElement("", "", "rcspushlocation", attr);// rcs元素
            attr.clear();// 时间
            // The same formatted time is written three times, as rpid:until, gp:retention-expiry
            // and timestamp.
            String time = formatTimeStamp(expiredTime);
            attr.addAttribute("", "", "rpid:until", String.class.getName(), time);
            handler.startElement("", "", "rpid:time-offset", attr);
            handler.characters("-300".toCharArray(), 0, "-300".length());
            handler.endElement("", "", "rpid:time-offset");

            attr.clear();
            handler.startElement("", "", "gp:geopriv", attr);// 位置
            attr.clear();
            handler.startElement("", "", "gp:location-info", attr);
            // Any negative radius writes a gml:Point. Zero or a positive radius writes a gs:Circle
            // with a gs:radius child in the unit named by uom. For example, 500.0 becomes the text
            // "500.0" through String.valueOf.
            if (radius < 0.0) {
                attr.clear();
                attr.addAttribute("", "", "srsName", String.class.getName(), "urn:ogc:def:crs:EPSG::4326");
                handler.startElement("", "", "gml:Point", attr);
                attr.clear();
                handler.startElement("", "", "gml:pos", attr);
                // Latitude comes first, separated by one space, so 31.2 and 121.5 give "31.2
                // 121.5". readLocation splits on that space and reads the two parts in the same
                // order.
                String strLoc = new StringBuilder().append(latitude).append(" ").append(longitude).toString();
                handler.characters(strLoc.toCharArray(), 0, strLoc.length());
                handler.endElement("", "", "gml:pos");
                handler.endElement("", "", "gml:Point");
            } else {
                attr.clear();
                attr.addAttribute("", "", "srsName", String.class.getName(), "urn:ogc:def:crs:EPSG::4326");
                handler.startElement("", "", "gs:Circle", attr);
                attr.clear();
                handler.startElement("", "", "gml:pos", attr);
                String strLoc = new StringBuilder().append(latitude).append(" ")
                        .append(longitude).toString();
                handler.characters(strLoc.toCharArray(), 0, strLoc.length());
                handler.endElement("", "", "gml:pos");
                attr.clear();
                attr.addAttribute("", "", "uom", String.class.getName(),
                        "urn:ogc:def:uom:EPSG::9001");
                handler.startElement("", "", "gs:radius", attr);
                String str_radius = String.valueOf(radius);
                handler.characters(str_radius.toCharArray(), 0, str_radius.length());
                handler.endElement("", "", "gs:radius");
                handler.endElement("", "", "gs:Circle");
            }
            handler.endElement("", "", "gp:location-info");
            attr.clear();
            handler.startElement("", "", "gp:usage-rules", attr);
            attr.clear();
            handler.startElement("", "", "gp:retention-expiry", attr);
            handler.characters(time.toCharArray(), 0, time.length());
            handler.endElement("", "", "gp:retention-expiry");
            handler.endElement("", "", "gp:usage-rules");
            handler.endElement("", "", "gp:geopriv");

            attr.clear();// 时间
            handler.startElement("", "", "timestamp", attr);
            handler.characters(time.toCharArray(), 0, time.length());
            handler.endElement("", "", "timestamp");
            handler.endElement("", "", "rcspushlocation");// end-rcs元素
            handler.endElement("", "", "rcsenvelope");// end-rcs元素
            // endDocument flushes the serializer into the stream before it is closed. The path is
            // returned only after both steps succeed.
            handler.endDocument();
            out.close();

            return localFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            LogUtil.e(logTag, e.toString());
        } catch (TransformerConfigurationException e) {
            LogUtil.e(logTag, e.toString());
        } catch (SAXException e) {
            LogUtil.e(logTag, e.toString());
        } catch (IOException e) {
            LogUtil.e(logTag, e.toString());
        } catch (Exception e) {
            LogUtil.e(logTag, e.toString());
        }

        return null;
    }

    /**
     * A negative timestamp means now. The date is formatted in the device default time zone to
     * whole seconds with a numeric zone offset. A new SimpleDateFormat is built per call because
     * that class is not thread-safe.
     */
    private static String formatTimeStamp(long timestamp) {
        Date dt;
        if (timestamp < 0) {
            dt = new Date(System.currentTimeMillis());
        } else {
            dt = new Date(timestamp);
        }
        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(dt);
        return nowAsISO;
    }

    /**
     * Starts the document and opens the root rcsenvelope with the default and prefixed namespace
     * declarations plus the sender entity. The caller must later end rcsenvelope and the document.
     * Exceptions are logged here, not rethrown. attr is left holding these attributes, which is
     * why the caller clears it right after.
     */
    private static void writeEnvelopeHeader(TransformerHandler handler, AttributesImpl attr,
            String sender) {
        try {
            handler.startDocument();
            attr.addAttribute("", "", "xmlns", String.class.getName(),
                    "urn:gsma:params:xml:ns:rcs:rcs:geolocation"); // header
            attr.addAttribute("", "", "xmlns:rpid", String.class.getName(),
                    "urn:ietf:params:xml:ns:pidf:rpid"); // header
            attr.addAttribute("", "", "xmlns:gp", String.class.getName(),
                    "urn:ietf:params:xml:ns:pidf:geopriv10"); // header
            attr.addAttribute("", "", "xmlns:gml", String.class.getName(),
                    "http://www.opengis.net/gml"); // header
            attr.addAttribute("", "", "xmlns:gs", String.class.getName(),
                    "http://www.opengis.net/pidflo/1.0"); // header
            attr.addAttribute("", "", "entity", String.class.getName(), sender); // header
            handler.startElement("", "", "rcsenvelope", attr);// rcs元素
        } catch (Exception e) {
            LogUtil.e(logTag, e.toString());
        }
    }

    /**
     * Returns null for a blank path, an empty parse result, a first event with no gml:pos text, or
     * any exception during conversion. Only the first event in the list is used.
     */
    public static LocationArg readLocation(String locationFilepath) {
        if (!TextUtils.isEmpty(locationFilepath)) {
            List<InternalEvent> locations = readLocationFromXml(locationFilepath);
            if (locations != null && !locations.isEmpty()) {
                InternalEvent internalEvent = locations.get(0);
                if (internalEvent != null && !TextUtils.isEmpty(internalEvent.getPos())) {
                    try {
                        // entity有可能是sip:号码@域名的形式，所以需特殊处理，提取号码
                        String entity = internalEvent.getProp("entity");
                        // For example, "tel:123" gives "123" and "sip:123@host" gives "123". Any
                        // other form is kept whole. A missing entity comes back as "" from
                        // getProp.
                        if (entity.startsWith("tel:")) {
                            entity = entity.substring(4, entity.length());
                        } else if (entity.startsWith("sip:") && entity.contains("@")) {
                            entity = entity.substring(4, entity.indexOf("@"));
                        }
                        // pos is "lat lon". A value without a space makes gpsStrings[1] throw, and
                        // the catch below turns that into a null return. A part that does not
                        // parse becomes 0.
                        String[] gpsStrings = internalEvent.getPos().split(" ");
                        double longtidute = parseDoubleOrDefault(gpsStrings[1], 0);
                        double latitude = parseDoubleOrDefault(gpsStrings[0], 0);
                        String place = internalEvent.getProp("label");
                        // Point-form files have no gs:radius, so radius stays "" and parsing it
                        // fails, which gives the 2000 default. A circle written with 500.0 gives
                        // 500.0.
                        double radius = parseDoubleOrDefault(internalEvent.getRadius(), 2000);
                        LocationArg locationArg = new LocationArg(entity, longtidute, latitude,
                                place, radius);
                        return locationArg;
                    } catch (Exception e) {
                        Log.d(logTag, e.toString());
                    }
                } else {
                    Log.d(logTag, "event is null");
                }
            } else {
                Log.d(logTag, "list is null");
            }
        } else {
            Log.d(logTag, "file path is null");
        }
        return null;
    }

    /**
     * Never returns null. On a parse or I/O failure the list holds whatever events were added
     * before the error, possibly none. The reader is closed in finally on every path.
     */
    protected static List<InternalEvent> readLocationFromXml(String strPath) {
        List<InternalEvent> vEvent = new LinkedList<InternalEvent>();
        XMLReader xmlReader = null;
        SAXParserFactory factory = null;
        Reader r = null;
        try {
            factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            xmlReader = parser.getXMLReader();
            // The external-entity features are switched off before parse is called, so they are in
            // effect for the whole document.
            disableExternalEntities(xmlReader);
            ReadXMLHandler xh = new ReadXMLHandler(vEvent);
            r = new FileReader(new File(strPath));
            xmlReader.setContentHandler(xh);
            InputSource _xml = new InputSource(r);
            _xml.setEncoding("UTF-8");
            xmlReader.parse(_xml);
        } catch (ParserConfigurationException e) {
            Log.e(logTag, e.toString());
        } catch (SAXException e) {
            Log.e(logTag, e.toString());
        } catch (IOException e) {
            Log.e(logTag, e.toString());
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    Log.e(logTag, e.toString());
                }
            }
        }
        return vEvent;
    }

    // 禁止解析外部实体，解析器不支持该特性时忽略
    private static void disableExternalEntities(XMLReader xmlReader) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"
        };
        // Each feature is tried on its own, so if one is unsupported the other is still set.
        for (String feature : features) {
            try {
                xmlReader.setFeature(feature, false);
            } catch (SAXException e) {
                Log.w(logTag, e.toString());
            }
        }
    }

    /**
     * Collects character data per element: sbText is reset on each start tag and read on the
     * matching end tag, so only leaf elements give clean text. Elements are matched by their
     * prefixed qName, so a file using other prefixes is not recognised. Each tracked element other
     * than rcsenvelope writes into the event created by the latest rcsenvelope, so that element
     * has to come first.
     */
    public static class ReadXMLHandler extends DefaultHandler {
        private StringBuilder sbText;
        private InternalEvent internalEvent;
        private List<InternalEvent> eventList;

        public ReadXMLHandler(List<InternalEvent> listEvent) {
            sbText = new StringBuilder();
            this.eventList = listEvent;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            sbText.setLength(0);
            // Each rcsenvelope starts a new event and adds it to the list at once, so later
            // elements fill in an object that is already in the list.
            if (qName.equals("rcsenvelope")) { // 消息头
                internalEvent = new InternalEvent();
                String vv = attributes.getValue("entity");
                internalEvent.putAttribute("entity", vv);
                eventList.add(internalEvent);
            } else if (qName.equals("rcspushlocation")) { // PUSH 位置
                // A missing attribute is stored as null, and getProp later turns that into "".
                String id = attributes.getValue("id");
                internalEvent.putAttribute("id", id);
                String label = attributes.getValue("label");
                internalEvent.putAttribute("label", label);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (qName.equals("rpid:time-offset")) {
                String time = sbText.toString();
                internalEvent.setTimeOffset(time);
            } else if (qName.equals("gml:pos")) {
                String pos = sbText.toString();
                internalEvent.setPos(pos);
            } else if (qName.equals("gs:radius")) {
                String radius = sbText.toString();
                internalEvent.setRadius(radius);
            } else if (qName.equals("gp:retention-expiry")) {
                String retentionExpiry = sbText.toString();
                internalEvent.setRetentionExpiry(retentionExpiry);
            } else if (qName.equals("timestamp")) {
                String timestamp = sbText.toString();
                internalEvent.setTimeStamp(timestamp);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            sbText.append(ch, start, length);
        }
    }

    /**
     * Holds the raw strings from one envelope. All text fields start as "", so readers can test
     * for emptiness without null checks. props holds the entity from rcsenvelope and the id and
     * label from rcspushlocation.
     */
    public static class InternalEvent {
        private String timeOffset, pos, radius, retentionExpiry, timeStamp;
        private Map<String, String> props;

        protected InternalEvent() {
            timeOffset = ("");
            pos = ("");
            radius = ("");
            retentionExpiry = ("");
            timeStamp = ("");
            props = new HashMap<String, String>();
        }

        /**
         * Maps both an absent key and a stored null value to "".
         */
        protected String getProp(String key) {
            String v = props.get(key);
            if (v == null) {
                return "";
            }
            return v;
        }

        protected String getTimeOffset() {
            return timeOffset;
        }

        protected void setTimeOffset(String timeOffset) {
            this.timeOffset = timeOffset;
        }

        protected String getPos() {
            return pos;
        }

        protected void setPos(String pos) {
            this.pos = pos;
        }

        protected String getRadius() {
            return radius;
        }

        protected void setRadius(String radius) {
            this.radius = radius;
        }

        protected String getRetentionExpiry() {
            return retentionExpiry;
        }

        protected void setRetentionExpiry(String retentionExpiry) {
            this.retentionExpiry = retentionExpiry;
        }

        protected String getTimeStamp() {
            return timeStamp;
        }

        protected void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        protected Map<String, String> getProps() {
            return props;
        }

        protected void putAttribute(String key, String value) {
            props.put(key, value);
        }
    }
    
    /**
     * 在SDCard创建文件夹
     */
    private static String createUrcsDirectory() throws Exception {
        // Returns the absolute path of the URCS folder under external storage, ending in a
        // separator, and creates the folder if it is absent. An unmounted or read-only card, a
        // null storage directory or a failed mkdir each throw, and every failure is rewrapped in a
        // new Exception.
        try {
            String sdCardState = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
                throw new Exception("External storage is not mounted READ/WRITE.");
            }
            
            File sdCardDir = Environment.getExternalStorageDirectory();
            if (sdCardDir == null) {
                throw new Exception("There is no external storage in this phone");
            }
            
            String localPath = null;
            File URCSDir = new File(sdCardDir, "URCS");
            
            // exists() is checked first, so an existing folder is reused. mkdir creates only this
            // last level, not missing parents.
            if (URCSDir.exists()
                    || URCSDir.mkdir()) {
                localPath = URCSDir.getAbsolutePath() + File.separator;
            } else {
                throw new Exception("Failed to create directory");
            }
            return localPath;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
    
    private static String generateFileName() {
        return "LOCATION_" + UUID.randomUUID().toString() + ".xml";
    }

    /**
     * Returns defValue for null, empty or non-numeric input and logs the failure. For example,
     * "12.5" gives 12.5 and "abc" gives the default.
     */
    private static Double parseDoubleOrDefault(String str, double defValue) {
        Double dTempResult = defValue;
        try {
            dTempResult = Double.valueOf(str);
        } catch (Exception e) {
            Log.e(logTag, "parse double failed! value:" + str);
        }
        return dTempResult;
    }
}
