/*
 * Converts between the profile model objects and the XML documents exchanged with the profile
 * servers. The writers build each document with an XmlSerializer into a string. Through the attr
 * and text helpers, they leave out every attribute or element whose value is null. The pull-parser
 * readers walk the document once, match elements by local name and create model parts as their
 * start tags arrive. The QR card alone is read with SAX and a separate handler.
 */
package com.jalvezo.profileservice.utils;

import android.util.Base64;
import android.util.Xml;

import com.jalvezo.profileservice.model.Address;
import com.jalvezo.profileservice.model.AddressEntry;
import com.jalvezo.profileservice.model.Birth;
import com.jalvezo.profileservice.model.Career;
import com.jalvezo.profileservice.model.CommAddr;
import com.jalvezo.profileservice.model.Name;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;
import com.jalvezo.profileservice.model.Tel;
import com.jalvezo.profileservice.model.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * The documents exchanged with the profile servers: the contact card (OMA CAB PCC XML), the
 * status icon (OMA pres-content XML, image in base64) and the two-dimension-code card.
 */
public class XmlUtils {

	/**
	 * Default namespace of every contact-card element; the three-argument text helper always
	 * writes into it.
	 */
	private static final String PCC_NS = "urn:oma:xml:cab:pcc";
	private static final String PRES_CONTENT_NS = "urn:oma:xml:prs:pres-content";
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/**
	 * Writes the contact card of the values that ProfileWraper.buildValues puts in the map; keys
	 * that are absent leave their part out of the card.
	 */
	public static String wrapPersonValuesToXml(Map<String, Object> map) throws IOException {
		XmlSerializer out = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		out.setOutput(writer);
		out.startDocument("UTF-8", null);
		// Binding the empty prefix before the first startTag makes the pcc namespace the default,
		// so elements are written without a prefix.
		out.setPrefix("", PCC_NS);
		out.startTag(PCC_NS, "pcc");
		text(out, "pcc-type", "individual");
		out.startTag(PCC_NS, "person-details");

		Object obj = map.get("PROFILE_COMPANY_ADDR");
		// The instanceof test skips the part both when the key is absent and when its value has
		// another type.
		if (obj instanceof CommAddr) {
			CommAddr commAddr = (CommAddr) obj;
			out.startTag(PCC_NS, "comm-addr");
			// XmlSerializer requires attributes to be written right after startTag, before any
			// child element or text. That is why every attr call precedes the text calls of the
			// same element.
			attr(out, XML_NS, "lang", commAddr.getLang());
			if (commAddr.getTels() != null) {
				for (Tel tel : commAddr.getTels()) {
					out.startTag(PCC_NS, "tel");
					attr(out, null, "tel-type", tel.getType());
					attr(out, null, "pref", tel.getPref());
					text(out, "label", tel.getLabel());
					out.startTag(PCC_NS, "tel-nb");
					text(out, "tel-str", tel.getData());
					out.endTag(PCC_NS, "tel-nb");
					out.endTag(PCC_NS, "tel");
				}
			}
			if (commAddr.getUris() != null) {
				for (Uri uri : commAddr.getUris()) {
					out.startTag(PCC_NS, "uri-entry");
					attr(out, null, "addr-uri-type", uri.getType());
					attr(out, null, "pref", uri.getPref());
					text(out, "label", uri.getLabel());
					text(out, "addr-uri", uri.getUri());
					out.endTag(PCC_NS, "uri-entry");
				}
			}
			out.endTag(PCC_NS, "comm-addr");
		}

		obj = map.get("PROFILE_NAME");
		if (obj instanceof Name) {
			Name name = (Name) obj;
			out.startTag(PCC_NS, "name");
			attr(out, XML_NS, "lang", name.getLang());
			attr(out, null, "name-type", name.getType());
			attr(out, null, "pref", name.getPref());
			out.startTag(PCC_NS, "name-entry");
			text(out, "given", name.getFirst());
			text(out, "family", name.getFamily());
			out.endTag(PCC_NS, "name-entry");
			out.endTag(PCC_NS, "name");
		}

		obj = map.get("PROFILE_BIRTHDAY");
		if (obj instanceof Birth) {
			Birth birth = (Birth) obj;
			out.startTag(PCC_NS, "birth");
			attr(out, XML_NS, "lang", birth.getLang());
			out.startTag(PCC_NS, "birth-date");
			text(out, "date", birth.getDate());
			out.endTag(PCC_NS, "birth-date");
			out.endTag(PCC_NS, "birth");
		}

		obj = map.get("PROFILE_ADDRESS");
		if (obj instanceof Address && ((Address) obj).getAddressEntries() != null) {
			// Each entry becomes its own address element, whereas all tels and URIs share the
			// single comm-addr element above.
			for (AddressEntry entry : ((Address) obj).getAddressEntries()) {
				out.startTag(PCC_NS, "address");
				attr(out, XML_NS, "lang", entry.getLang());
				attr(out, null, "addr-type", entry.getType());
				attr(out, null, "pref", entry.getPref());
				text(out, "label", entry.getLabel());
				text(out, "addr-string", entry.getData());
				out.endTag(PCC_NS, "address");
			}
		}

		obj = map.get("PROFILE_CAREER");
		if (obj instanceof Career) {
			Career career = (Career) obj;
			out.startTag(PCC_NS, "career-details");
			text(out, "employer", career.getEmployer());
			text(out, "duty", career.getDuty());
			out.endTag(PCC_NS, "career-details");
		}

		out.endTag(PCC_NS, "person-details");
		out.endTag(PCC_NS, "pcc");
		out.endDocument();
		return writer.toString();
	}

	/**
	 * Writes the status icon document; the image goes in base64 whatever encoding names.
	 */
	public static String wrapPersonPhotoToXml(String mimeType, byte[] data, String encoding)
			throws IOException {
		XmlSerializer out = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		out.setOutput(writer);
		out.startDocument("UTF-8", null);
		out.setPrefix("", PRES_CONTENT_NS);
		out.startTag(PRES_CONTENT_NS, "content");
		// The four-argument text overload puts these elements in the pres-content namespace
		// instead of the pcc default.
		text(out, PRES_CONTENT_NS, "mime-type", mimeType);
		text(out, PRES_CONTENT_NS, "encoding", encoding);
		text(out, PRES_CONTENT_NS, "data",
				data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP));
		out.endTag(PRES_CONTENT_NS, "content");
		out.endDocument();
		return writer.toString();
	}

	/**
	 * Reads a contact card; parts it does not hold stay null.
	 */
	public static PersonDetails parsePersonDetailsFromXml(InputStream is)
			throws XmlPullParserException, IOException {
		PersonDetails details = new PersonDetails();
		XmlPullParser parser = newParser(is);
		// tel, uri and entry point at the repeated element currently open, so a label or inner
		// text can be routed to it. Each is reset at its end tag so that a later label is not
		// attached to it.
		Tel tel = null;
		Uri uri = null;
		AddressEntry entry = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String tag = parser.getName();
			// Only the three repeated elements need end-tag handling. Text and all other non-start
			// events are skipped.
			if (event == XmlPullParser.END_TAG) {
				if ("tel".equals(tag)) {
					tel = null;
				} else if ("uri-entry".equals(tag)) {
					uri = null;
				} else if ("address".equals(tag)) {
					entry = null;
				}
				continue;
			} else if (event != XmlPullParser.START_TAG) {
				continue;
			}

			// commAddr is re-read from details on every start tag, so tel and uri-entry are taken
			// only after a comm-addr element has started. A second comm-addr replaces the first
			// one with fresh, empty lists.
			CommAddr commAddr = details.getCommAddr();
			if ("comm-addr".equals(tag)) {
				commAddr = new CommAddr();
				commAddr.setLang(parser.getAttributeValue(null, "lang"));
				commAddr.setTels(new ArrayList<Tel>());
				commAddr.setUris(new ArrayList<Uri>());
				details.setCommAddr(commAddr);
			} else if ("tel".equals(tag) && commAddr != null) {
				tel = new Tel();
				tel.setType(parser.getAttributeValue(null, "tel-type"));
				tel.setPref(parser.getAttributeValue(null, "pref"));
				commAddr.getTels().add(tel);
			} else if ("uri-entry".equals(tag) && commAddr != null) {
				uri = new Uri();
				uri.setType(parser.getAttributeValue(null, "addr-uri-type"));
				uri.setPref(parser.getAttributeValue(null, "pref"));
				commAddr.getUris().add(uri);
			} else if ("tel-str".equals(tag) && tel != null) {
				// nextText reads an element's text and leaves the parser on its end tag, so the
				// loop's next() moves past that tag. It throws if the element holds child
				// elements.
				tel.setData(parser.nextText());
			} else if ("addr-uri".equals(tag) && uri != null) {
				uri.setUri(parser.nextText());
			} else if ("label".equals(tag)) {
				// A label is read even when nothing is open, and is then dropped. If more than one
				// holder is open, tel takes precedence, then uri, then entry.
				String label = parser.nextText();
				if (tel != null) {
					tel.setLabel(label);
				} else if (uri != null) {
					uri.setLabel(label);
				} else if (entry != null) {
					entry.setLabel(label);
				}
			} else if ("name".equals(tag)) {
				// A new name element replaces any earlier Name, as birth and career-details do
				// below. given and family only need some name element to have been seen earlier,
				// not direct nesting.
				Name name = new Name();
				name.setLang(parser.getAttributeValue(null, "lang"));
				name.setType(parser.getAttributeValue(null, "name-type"));
				name.setPref(parser.getAttributeValue(null, "pref"));
				details.setName(name);
			} else if ("given".equals(tag) && details.getName() != null) {
				details.getName().setFirst(parser.nextText());
			} else if ("family".equals(tag) && details.getName() != null) {
				details.getName().setFamily(parser.nextText());
			} else if ("birth".equals(tag)) {
				Birth birth = new Birth();
				birth.setLang(parser.getAttributeValue(null, "lang"));
				details.setBirth(birth);
			} else if ("date".equals(tag) && details.getBirth() != null) {
				// Any date element after a birth element sets the date, wherever it sits; the
				// birth-date wrapper is not checked.
				details.getBirth().setDate(parser.nextText());
			} else if ("address".equals(tag)) {
				// Unlike the other parts, addresses accumulate. The Address and its list are
				// created once, at the first address element, and each later address element
				// appends an entry.
				if (details.getAddress() == null) {
					details.setAddress(new Address());
					details.getAddress().setAddressEntries(new ArrayList<AddressEntry>());
				}
				entry = new AddressEntry();
				entry.setLang(parser.getAttributeValue(null, "lang"));
				entry.setType(parser.getAttributeValue(null, "addr-type"));
				entry.setPref(parser.getAttributeValue(null, "pref"));
				details.getAddress().getAddressEntries().add(entry);
			} else if ("addr-string".equals(tag) && entry != null) {
				entry.setData(parser.nextText());
			} else if ("career-details".equals(tag)) {
				details.setCareer(new Career());
			} else if ("employer".equals(tag) && details.getCareer() != null) {
				details.getCareer().setEmployer(parser.nextText());
			} else if ("duty".equals(tag) && details.getCareer() != null) {
				details.getCareer().setDuty(parser.nextText());
			}
		}
		// The etag is never set from the document, so it stays null.
		return details;
	}

	/**
	 * Reads a status icon document; the data is base64.
	 */
	public static Photo parsePhotoFromXml(InputStream is) throws XmlPullParserException, IOException {
		// Elements are matched by local name only, at any depth. A repeated element overwrites the
		// earlier value, and etag and updatedTime stay unset.
		Photo photo = new Photo();
		XmlPullParser parser = newParser(is);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if ("mime-type".equals(tag)) {
				photo.setMimeType(parser.nextText());
			} else if ("encoding".equals(tag)) {
				photo.setEncoding(parser.nextText());
			} else if ("data".equals(tag)) {
				// DEFAULT decoding accepts the line breaks a wrapped base64 body may hold.
				// Malformed base64 makes Base64.decode throw IllegalArgumentException, which is
				// not caught here.
				photo.setData(Base64.decode(parser.nextText(), Base64.DEFAULT));
			}
		}
		return photo;
	}

	/**
	 * Reads a two-dimension-code card with {@link QRCodeHandler}.
	 */
	public static QRCode parseQrCodeFromXml(InputStream is) throws Exception {
		QRCodeHandler handler = new QRCodeHandler();
		// The factory is left at its defaults, so the SAX parser is not namespace-aware. Any
		// configuration, parse or I/O failure surfaces through the declared Exception.
		SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
		return handler.getQRCode();
	}

	private static XmlPullParser newParser(InputStream is) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespace processing on, getName returns local names, so prefixed and unprefixed
		// elements match the same strings.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// A null encoding lets the parser detect the encoding from the byte order mark or the XML
		// declaration.
		parser.setInput(is, null);
		return parser;
	}

	private static void attr(XmlSerializer out, String ns, String name, String value) throws IOException {
		if (value != null) {
			out.attribute(ns, name, value);
		}
	}

	private static void text(XmlSerializer out, String tag, String value) throws IOException {
		text(out, PCC_NS, tag, value);
	}

	private static void text(XmlSerializer out, String ns, String tag, String value) throws IOException {
		// A null value writes no element at all, while an empty string writes an empty element.
		// attr above likewise skips only null.
		if (value != null) {
			out.startTag(ns, tag);
			out.text(value);
			out.endTag(ns, tag);
		}
	}
}
