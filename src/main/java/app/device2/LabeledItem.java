/*
 * Adds a title, a detail text, an optional prefix and an optional extra string to DeviceInfo. The
 * prefix only affects getName, which shows it on its own line above the stored name. toJson and
 * clone carry all four fields.
 */
package app.device2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class LabeledItem extends DeviceInfo{
    private String prefix = ""; //名称前缀
    private String extra = null; //额外信息
    private String title; //标题
    private String detail; //详细信息

    //构造方法
    public LabeledItem(
            String name,
            String address,
            String title,
            String detail
    ){
        super(name, address);

        this.title = title;
        this.detail = detail;
    }

    //获取名称
    @Override
    public String getName(){
        // An empty prefix returns the stored name unchanged; otherwise prefix "P" and name "N"
        // give "P\nN".
        if(prefix.length() == 0){
            return super.getName();
        }
        return prefix + "\n" + super.getName();
    }

    //转为JSON
    @Override
    public String toJson(){
        String value = "{}";
        Gson gson = new Gson();
        try{
            Type type = new TypeToken<LabeledItem>(){}.getType();
            // Any exception from Gson is swallowed, leaving the "{}" default.
            value = gson.toJson(this, type);
        }catch(Exception e){ }
        return value;
    }

    //克隆对象
    @Override
    public LabeledItem clone(){
        // Passes super.getName() rather than getName(), so the copy's stored name stays free of
        // the prefix; setPrefix below then applies it again.
        LabeledItem value = new LabeledItem(
                super.getName(),
                getAddress(),
                title,
                detail
        );
        value.setPrefix(prefix);
        value.setExtra(extra);
        return value;
    }

    //获取前缀
    public String getPrefix() { return prefix; }

    //获取额外信息
    public String getExtra() { return extra; }

    //获取标题
    public String getTitle() { return title; }

    //获取详情
    public String getDetail() { return detail; }

    //设置前缀
    public void setPrefix(String prefix) {
        // Null becomes empty so getName can call prefix.length() without a null check.
        if(prefix == null){
            prefix = "";
        }
        this.prefix = prefix;
    }

    //设置额外信息
    public void setExtra(String extra) {
        this.extra = extra;
    }

    //设置详情
    public void setDetail(String detail) {
        this.detail = detail;
    }
}
