/*
 * Joins the comparable and plain text contracts, adding no members.
 */
package text.model;

public interface OrderedText extends ComparableText, PlainText {
}
