/*
 * Smack extension element carrying three values: part text, index text and an integer image id.
 * toXML writes them as a data element in its own namespace. ImageDataProvider parses that XML back
 * into an instance, so the tag names part, index and imgid must match in both directions.
 */
package app.messaging.model;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImageDataElement implements ExtensionElement {
	private String part;
	private String index="";
	private int imageId = 0;

	public ImageDataElement(int imageId, String part, String index) {
		super();
		this.imageId = imageId;
		this.part = part;
		this.index = index;
	}

	public String getPart() {
		return part;
	}

	public int getImageId() {
		return imageId;
	}

	public String getIndex() {
		return index;
	}

	@Override
	public String getElementName() {
		return "data";
	}

	@Override
	public String getNamespace() {
		return "http://daltavex.com/image";
	}

	@Override
	public String toXML(String arg0) {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName())
				.append(" xmlns=\"").append(getNamespace()).append("\">");
		buf.append("<part>").append(part).append("</part>");
		buf.append("<index>").append(index).append("</index>");
		buf.append("<imgid>").append(imageId).append("</imgid>");
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	public static class ImageDataProvider<E extends ExtensionElement> extends
			ExtensionElementProvider<E> {

		@SuppressWarnings("unchecked")
		@Override
		public E parse(XmlPullParser parser, int arg1)
				throws XmlPullParserException, IOException, SmackException {

			// Defaults when a child is absent: empty strings and id 0.
			String part="";
			String index="";
			int imageId = 0;

			// Advances event by event until the closing data tag, so child order does not matter
			// and unknown tags are skipped.
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if ("part".equals(parser.getName())) {
						part = parser.nextText();
					}else if ("index".equals(parser.getName())) {
						try {
							index = parser.nextText();
						} catch (Exception e) {
							e.printStackTrace();
} 
					}
					else if ("imgid".equals(parser.getName())) {
						try {
							// A non-numeric imgid such as "abc" is logged and leaves the id at 0.
							imageId = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							e.printStackTrace();
}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("data".equals(parser.getName())) {
						break;
					}
				}
			}

			// The cast is unchecked; whatever E is, the object returned is an ImageDataElement.
			return (E) new ImageDataElement(imageId, part, index);
		}
	}

}
