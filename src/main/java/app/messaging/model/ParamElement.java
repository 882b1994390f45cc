/*
 * Smack extension element that carries one text value inside a param element, stored Base64
 * encoded. The constructor encodes plain text, or keeps already-encoded text when binary is true.
 * ParamProvider reads the content child back with binary true, so the encoded string from the wire
 * is stored unchanged and getContent returns it still encoded.
 */
package app.messaging.model;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * using Base64 encode content
 */
public class ParamElement implements ExtensionElement {
    private String content;

    /**
     * Null or empty content becomes an empty string in both modes. For example, ("hi", false)
     * stores "aGk=", and ("aGk=", true) stores the same value.
     */
    public ParamElement(String content, boolean binary) {
        super();
        if (content != null && content.length() > 0) {
            if (binary) {
                this.content = content;
            } else {
                // getBytes uses the platform default charset, so the encoded bytes depend on it
                // for non-ASCII text.
                this.content = Base64.encodeToString(content.getBytes());
            }
        } else {
            this.content = "";
        }
    }

    /**
     * The content as carried, Base64 encoded.
     */
    public String getContent() {
        return content;
    }

    @Override
    public String getElementName() {
        return "param";
    }

    @Override
    public String getNamespace() {
        return "http://daltavex.com/command";
    }

    @Override
    public CharSequence toXML(String arg0) {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName())
                .append(" xmlns=\"").append(getNamespace()).append("\">");
        buf.append("<content>").append(content).append("</content>");
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public static class ParamProvider<E extends ExtensionElement> extends
            ExtensionElementProvider<E> {

        @SuppressWarnings("unchecked")
        @Override
        public E parse(XmlPullParser parser, int arg1)
                throws XmlPullParserException, IOException {

            String content = "";

            while (true) {
                // The loop starts from the current event, normally the param start tag, and calls
                // next only at the bottom, so each event is checked before the parser advances.
                int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("content".equals(parser.getName())) {
                        // nextText leaves the parser on the content end tag; the next call at the
                        // bottom moves past it.
                        content = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if ("param".equals(parser.getName())) {
                        break;
                    }
                }
                parser.next();
            }

            // binary true keeps the parsed text as is instead of encoding it a second time.
            return (E) new ParamElement(content, true);
        }
    }

}
