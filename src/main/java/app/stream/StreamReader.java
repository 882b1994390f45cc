/*
 * Declares two parsing steps over an input stream for subclasses: the header becomes a frame and
 * the body becomes an image. Either step can fail on format or I/O.
 */
package app.stream;

import media.Frame2;
import media.FormatException2;
import media.Image2;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader {

    /** 解析头 */
    public abstract Frame2 parseHeader(InputStream in) throws FormatException2, IOException;

    /** 读取数据部分 */
    public abstract Image2 parseBody(InputStream in) throws FormatException2, IOException;

}
