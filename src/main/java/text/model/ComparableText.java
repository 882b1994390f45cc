/*
 * Declares the common contract of the text model: a character sequence that is also comparable and
 * serializable. Its accessors return the other text views, and its boolean queries describe the
 * text's kind. There are no default methods, so implementors supply every member, including
 * toString.
 */
package text.model;

import java.io.Serializable;

import codec.StringCodec;

/**
 * A comparable, serializable character sequence that can be converted
 * into the other text views of this package.
 */
public interface ComparableText extends Comparable<ComparableText>, CharSequence, Serializable {

    StringCodec getFirstSegment();

    boolean isEmptyText();

    OrderedText getReversed();

    StringCodec getLastSegment();

    boolean isBlankText();

    SegmentedText getSegments();

    MutableText getSubSequence();

    boolean containsText(CharSequence text);

    MutableText getTrimmed();

    PlainText asPlainText();

    boolean isNumeric();

    boolean isUpperCase();

    SearchableText getIndexMap();

    SearchableText getMutableCopy();

    IndexedText getIndexed();

    boolean isSearchable();

    SearchableText getSearchIndex();

    boolean isSegmented();

    boolean isOrdered();

    boolean isReversible();

    String toString();
}
