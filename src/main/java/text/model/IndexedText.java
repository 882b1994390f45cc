/*
 * Text view that also supplies a builder and a mutable copy.
 */
package text.model;

import codec.TextBuilder;

public interface IndexedText extends ComparableText {

    TextBuilder getBuilder();

    MutableText getCopy();
}
