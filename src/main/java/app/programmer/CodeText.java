package app.programmer;

/**
 * One memory image to write: its type ("flash" or "eeprom"), the bytes and the geometry of the
 * target memory.
 */
public class CodeText {
    public final String type;
    public final byte[] data;
    public final int size;
    public final int pageSize;

    public CodeText(String type, byte[] data, int size, int pageSize) {
        this.type = type;
        this.data = data;
        this.size = size;
        this.pageSize = pageSize;
    }
}
