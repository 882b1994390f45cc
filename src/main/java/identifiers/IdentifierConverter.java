/*
 * Converts between collections of character sequences, ComparableText identifiers, MutableText
 * values and plain strings. Each list or set helper makes a target sized to the source and fills
 * it through the matching add-into method. Parsing goes through TextFactory.from, and the
 * exceptions list given to parseInto decides whether a failure is collected or raised.
 */
package identifiers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import factory.TextFactory;
import text.model.ComparableText;
import text.model.MutableText;

import xmpp.XmppException;

public class IdentifierConverter {

	public static void collectDescriptors(Collection<? extends ComparableText> source, Collection<? super MutableText> target) {
		for (ComparableText t : source) {
			// Items whose getTrimmed returns null are left out, so the result can be shorter than
			// the source.
			MutableText s = t.getTrimmed();
			if (s != null) {
				target.add(s);
			}
		}
	}

	public static List<MutableText> toDescriptorList(Collection<? extends ComparableText> source) {
		List<MutableText> target = new ArrayList<>(source.size());
		collectDescriptors(source, target);
		return target;
	}

	public static Set<ComparableText> toIdentifierSet(Collection<? extends CharSequence> source) {
		// The set drops duplicate identifiers, and the null exceptions list turns any parse
		// failure into an AssertionError.
		Set<ComparableText> target = new HashSet<>(source.size());
		parseInto(source, target, null);
		return target;
	}

	public static void parseInto(Collection<? extends CharSequence> source, Collection<? super ComparableText> target, List<XmppException> exceptions) {
		for (CharSequence s : source) {
			try {
				target.add(TextFactory.from(s));
			} catch (XmppException e) {
				// Without a list, a failure stops the loop; with one, the exception is recorded
				// and the remaining items are still parsed.
				if (exceptions == null) {
					throw new AssertionError(e);
				} else {
					exceptions.add(e);
				}
			}
		}
	}

	public static List<String> toStringList(Collection<? extends ComparableText> source) {
		List<String> target = new ArrayList<>(source.size());
		addStrings(source, target);
		return target;
	}

	public static void addStrings(Collection<? extends ComparableText> source, Collection<? super String> target) {
		for (ComparableText t : source) {
			target.add(t.toString());
		}
	}
}
