/*
 * Joins the segmented and indexed contracts, adding no members.
 */
package text.model;

public interface SearchableText extends ComparableText, SegmentedText, IndexedText {
}
