/*
 * Builds and reads file names of the form name[-index]@@timestamp.face for stored faces. parse
 * splits such a name back into its parts and returns null when it does not fit, while toString
 * writes the same form again. An index of 0 is left out of both the file name and the indexed
 * name.
 */
package face.image;

import android.annotation.SuppressLint;

public class FaceName {

    private String name;
    private int index;
    private long timestamp;

    public FaceName(String name, int index, long timestamp) {
        this.name = name;
        this.index = index < 0 ? 0 : index;
        this.timestamp = timestamp;
    }

    public static boolean isValidName(String name) {
        String nm = name.trim();
        // "@@" is rejected because it separates the name from the timestamp in the file name.
        return nm.length() > 0 && !nm.contains("@@");
    }

    public static FaceName parse(String fileName) {
        if (!fileName.endsWith(".face")) {
            return null;
        }
        // Strips the five characters of ".face".
        fileName = fileName.substring(0, fileName.length() - 5);
        // Splits at the first "@@" only, so any later "@@" stays in the timestamp text and makes
        // it fail to parse.
        String[] parts = fileName.split("@@", 2);
        if (parts.length != 2) {
            return null;
        }
        long timestamp = 0;
        try {
            timestamp = Long.parseLong(parts[1]);
        } catch (Exception e) {
        }
        // A timestamp that is missing, unparsable, zero or negative rejects the whole file name.
        if (timestamp <= 0) {
            return null;
        }
        // Splits at the last hyphen only; "face-a-2" gives "face-a" and "2".
        String[] ss = parts[0].split("-(?=[^-]*$)", 2);
        if (ss.length > 2) {
            return null;
        } else if (ss.length == 1) {
            return new FaceName(ss[0], 0, timestamp);
        } else if (ss[1].trim().length() == 0) {
            // A trailing hyphen, as in "face-", keeps the hyphen in the name with index 0.
            return new FaceName(parts[0], 0, timestamp);
        } else {
            int idx = 0;
            try {
                // A non-numeric suffix after the last hyphen is part of the name.
                idx = Integer.parseInt(ss[1]);
            } catch (Exception e) {
                return new FaceName(parts[0], 0, timestamp);
            }
            // A suffix of 0 yields index 0, so "face-0" becomes name "face" and is written back
            // without "-0".
            return new FaceName(ss[0], idx, timestamp);
        }
    }

    @SuppressLint("DefaultLocale")
    public String getIndexedName() {
        return index <= 0 ? name : String.format("%s-%d", name, index);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        if (index <= 0) {
            return String.format("%s@@%d.face", name, timestamp);
        } else {
            return String.format("%s-%d@@%d.face", name, index, timestamp);
        }
    }
}
