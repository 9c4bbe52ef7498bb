/*
 * Parses a location XML file into a list of InternalEvent objects with a SAX parser whose content
 * handler, ReadXMLHandler, appends to that list, and holds the string constants for the element
 * names, prefixes and namespace URIs of that geolocation XML.
 */
package com.obvalin.rongtalk.message;

import com.obvalin.ngcc.utils.InternalEvent;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.ReadXMLHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LocationUtil
{   
    /**
     * Never throws for parse or I/O failures. A missing file, malformed XML or a parser setup
     * error is logged, and the list is returned with whatever events the handler added before the
     * failure, possibly none.
     */
    public static List<InternalEvent> readLocationFromXml(String path)
    {        
        List<InternalEvent> events = new LinkedList<InternalEvent>();
        
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = null;
        XMLReader xmlReader = null;
        Reader reader = null;
        try
        {
            // FileReader decodes the file with the platform default charset, so the parser
            // receives characters rather than raw bytes.
            reader = new FileReader(new File(path));
            parser = factory.newSAXParser();
            xmlReader = parser.getXMLReader();
            // External entities are never loaded; they resolve to empty content.
            xmlReader.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            // The handler fills events directly; the method keeps no other result to return.
            xmlReader.setContentHandler(new ReadXMLHandler(events));
            InputSource source = new InputSource(reader);
            source.setEncoding("UTF-8");
            xmlReader.parse(source);
        }
        catch (ParserConfigurationException e)
        {
            NLog.e("LocationUtil", e);
        }
        catch (SAXException e)
        {
            NLog.e("LocationUtil", e);
        }
        catch (IOException e)
        {
            NLog.e("LocationUtil", e);
        }
        finally
        {
            // The reader is closed whether parsing succeeded or failed, and a failing close is
            // only logged.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    NLog.e("LocationUtil", e);
                }
            }
        }
        return events;
    }
    
    /**
     * Serves only as a namespace for constants. Its compile-time constant strings can be
     * referenced as LocationUtil.Constant.NAME without creating an instance of either class.
     */
    public class Constant
    {
        public static final String SCHEMA = "urn:gsma:params:xml:ns:rcs:rcs:geolocation";
        public static final String RCSPUSHLOCATION = "rcspushlocation";
        public static final String ID = "id";
        public static final String LABEL = "label";
        public static final String RCSENVELOPE = "rcsenvelope";
        public static final String GP_LOCATION_INFO = "gp:location-info";
        public static final String SCHEMA_GML = "http://www.opengis.net/gml";
        public static final String SCHEMA_RPID = "urn:ietf:params:xml:ns:pidf:rpid";
        public static final String SCHEMA_SRS_NAME = "urn:ogc:def:crs:EPSG::4326";
        public static final String SCHEMA_UOM = "urn:ogc:def:uom:EPSG::9001";
        public static final String SCHEMA_RPID_UNTIL = "urn:ogc:def:crs:EPSG::4326";
        public static final String SCHEMA_GS = "http://www.opengis.net/pidflo/1.0";
        public static final String SCHEMA_GP = "urn:ietf:params:xml:ns:pidf:geopriv10";
        public static final String NAME_SPACE_GP = "xmlns:gp";
        public static final String NAME_SPACE_GS = "xmlns:gs";
        public static final String NAME_SPACE_RPID = "xmlns:rpid";
        public static final String NAME_SPACE_GML = "xmlns:gml";
        public static final String NAME_SPACE_UOM = "uom";
        public static final String NAME_SPACE_SRS_NAME = "srsName";
        public static final String NAME_SPACE = "xmlns";
        public static final String GML_POS = "gml:pos";
        public static final String POINT = "point";
        public static final String GS_CIRCLE = "gs:Circle";
        public static final String GP_GEOPRIV = "gp:geopriv";
        public static final String GS_RADIUS = "gs:radius";
        public static final String GP_USAGE_RULES = "gp:usage-rules";
        public static final String GP_RETENTION_EXPIRY = "gp:retention-expiry";
        public static final String ENTITY = "entity";
        public static final String NAME_SPACE_RPID_UNTIL = "rpid:until";
        public static final String TIME_OFFSET = "time-offset";
        public static final String TIMESTAMP = "timestamp";
        public static final String RPID_TIME_OFFSET = "rpid:time-offset";
    }
}
