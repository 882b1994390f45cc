package mediadb;

/**
 * Row of the image table; listImages leaves data null, exportImage writes it.
 */
public class ImageItem {
    /**数据库中自增加的序号*/
    public int id;
    /**名称*/
    public String name;
    /**类型*/
    public String type;
    /**图像最后修改时间*/
    public String modifyTime;
    /**大小*/
    public int size;
    /**数据*/
    public byte[] data;
}
