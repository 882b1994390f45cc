/*
 * Joins the comparable and segmented text contracts, adding no members.
 */
package text.model;

public interface ReversibleText extends ComparableText, SegmentedText {
}
