/*
 * Holds one decoded parameter: its key, a value that is an Integer or a byte array according to
 * type, and a flag that the decoder sets to false whenever it stores a new value.
 */
package app.device2;

public class BitValue {

    private int key;
    private Object value;
    private ValueType type;
    private boolean flag; //值改变时被置为 false

    public BitValue(int key, Object value, ValueType type) {
        this.key = key;
        this.value = value;
        this.type = type;

        // A new value starts with flag false, the same state the decoder gives to a changed value.
        this.flag = false;
    }

    public Object getValue() {
        return value;
    }

    public ValueType getType() {
        return type;
    }

    public int getKey() {
        return key;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public enum ValueType {ONE_BYTE, TWO_BYTES, BYTE_ARRAY}
}
