/*
 * A Field2 with an empty unit that keeps the base toString formatting.
 */
package view;

public class PlainField extends Field2 {


    public PlainField(int spCode, String label) {
        this(spCode, 0, label);
    }

    public PlainField(int spCode, int order, String label) {
        super(spCode, order, label, "");
    }

}
