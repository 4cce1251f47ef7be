package de.evlabex.accept.sdk;

import android.content.ContentValues;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a WD gateway XML reply: the trimmed text of every element is kept under the
 * element's local name (e.g. FunctionResult, Number, Message, StatusCode). A later element of the
 * same name replaces an earlier one.
 */
class XmlWDResponseHandler extends DefaultHandler {

    private final ContentValues values = new ContentValues();
    private final StringBuilder text = new StringBuilder();

    /**
     * @return the element texts, or null when the reply is empty or not well-formed XML
     */
    static ContentValues doParse(String xml, XmlWDResponseHandler handler) {
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), handler);
            return handler.values;
        } catch (Exception e) {
            L.e("XmlWDResponseHandler", "Can't parse WD reply", e);
            return null;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        String value = text.toString().trim();
        if (value.length() > 0) {
            values.put(name, value);
        }
        text.setLength(0);
    }
}
