/*
 * Builds an option line headed by a grey letter, so 0 gives "a. ".
 */
package view;

public abstract class Options {
    public static String formatOption(int no, String option) {
        String s = "<font color=#CCCCCC>" + ((char) (no + 97)) + ". </font>" + option;
        return s;
    }
}
