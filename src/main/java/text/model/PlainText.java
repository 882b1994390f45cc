/*
 * Subtype of ComparableText that declares no further methods.
 */
package text.model;

public interface PlainText extends ComparableText {
}
