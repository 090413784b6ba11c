/*
 * Stand-in for the kSOAP2 client, which no registry here serves: only what DBHelper calls.
 * Writes the request as a SOAP 1.1 envelope and reads the answer's body.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The version given to the constructor is ignored here; kSOAP2 picks the envelope namespace from
 * it.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Properties in the method's namespace, as .NET services expect, rather than unqualified */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /** Only SOAP 1.1 (VER11) is written */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The response element's first child: a SoapObject where it has child elements, else its text */
    public Object getResponse() {
        // A text-only value comes back as a String here; kSOAP2 gives a SoapPrimitive.
        return response;
    }

    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        String tag = dotNet ? request.name : "n:" + request.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n=\"").append(request.namespace).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            xml.append('<').append(request.names.get(i)).append('>')
               .append(escape(String.valueOf(request.values.get(i))))
               .append("</").append(request.names.get(i)).append('>');
        }
        return xml.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
    }

    public void read(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        parser.nextTag();                      // Envelope
        while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("No SOAP Body");
        }
        parser.nextTag();                      // the response element
        response = parser.nextTag() == XmlPullParser.START_TAG ? readElement(parser) : null;
    }

    /** Reads the element the parser stands on, up to its end tag */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) object.addProperty(parser.getName(), readElement(parser));
            else if (event == XmlPullParser.TEXT) text.append(parser.getText());
            else if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("Unclosed " + object.name);
        }
        return object.getPropertyCount() > 0 ? object : text.toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
