/*
 * Abstract rule for relating audio formats. Subclasses supply the expansion and image adjustment,
 * and overlaps combines them to test formats.
 */
package app.stream;

import media.AudioFormat;
import media.Image2;

public abstract class RelationChecker {

    /** a 与 b 展开后的任一项匹配时返回 true */
    public boolean overlaps(AudioFormat a, AudioFormat b) {
        // The expansion is driven by a's own region part. An empty result makes overlaps false.
        AudioFormat[] fs = expand(a.getRegionPart(), b);
        for (int i=0; i < fs.length; i++) {
            if (a.matches(fs[i])) {
                return true;
            }
        }
        return false;
    }

    public abstract AudioFormat[] expand(AudioFormat.RegionPart p, AudioFormat d);

    public abstract Image2 adjust(AudioFormat d, Image2 i);

}
