/*
 * Joins the indexed and plain text contracts, adding no members.
 */
package text.model;

public interface MutableText extends ComparableText, IndexedText, PlainText {
}
