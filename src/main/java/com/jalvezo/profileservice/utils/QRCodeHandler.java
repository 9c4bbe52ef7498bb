/*
 * A SAX handler that fills one QRCode from an XML reply. Character data is collected into a buffer
 * that is emptied at every element start and read when an element ends, keyed by its qName.
 * getQRCode is meaningful only after parsing, because startDocument creates the object.
 */
package com.jalvezo.profileservice.utils;

import android.util.Base64;

import com.jalvezo.profileservice.model.QRCode;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class QRCodeHandler extends DefaultHandler {

	private StringBuilder buffer;
	private QRCode qrCode;

	public QRCodeHandler() {
		buffer = new StringBuilder();
	}

	@Override
	public void startDocument() {
		qrCode = new QRCode();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Emptying the buffer here means a parent element only sees the text that follows its last
		// child.
		buffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("mime-type")) {
			qrCode.setMimeType(buffer.toString());
		} else if (qName.equals("encoding")) {
			qrCode.setEncoding(buffer.toString());
		} else if (qName.equals("data")) {
			String encodeData = buffer.toString();
			// The Base64 text is decoded into the raw image bytes stored in the model.
			byte[] qrCodeByte = Base64.decode(encodeData.getBytes(), Base64.DEFAULT);		
			qrCode.setData(qrCodeByte);
		} else if (qName.equals("description")) {
			qrCode.setDescription(buffer.toString());
		} else if (qName.equals("flag")) {
			// Any value other than "0" or "1" leaves the flag unchanged.
			if (buffer.toString().equals("0")) {
				qrCode.setFlag(false);
			} else if (buffer.toString().equals("1")) {
				qrCode.setFlag(true);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	public QRCode getQRCode() {
		return qrCode;
	}

}
