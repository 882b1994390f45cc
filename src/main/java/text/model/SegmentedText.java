/*
 * Text view adding getSnapshot, which returns a StringCodec.
 */
package text.model;

import codec.StringCodec;

public interface SegmentedText extends ComparableText {

    StringCodec getSnapshot();
}
