package mediadb;

/**
 * Row of the audio table; listAudio leaves data null, exportAudio writes it.
 */
public class AudioItem {
    /**数据库中自增加的序号*/
    public int id;
    /**名称*/
    public String name;
    /**类型*/
    public String type;
    /**最后修改时间*/
    public String modifyTime;
    /**大小*/
    public int size;
    /**数据*/
    public byte[] data;
}
