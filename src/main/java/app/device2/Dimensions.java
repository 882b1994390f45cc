/*
 * Extends DeviceInfo's name and address with a width and a height. The constructor routes both
 * through the setters, so a zero or negative input is replaced by a value from AppConfig. The
 * object can be serialized to JSON with Gson, copied, or summarized as one colon-separated string.
 */
package app.device2;

import com.daltavex.bitcore.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Dimensions extends DeviceInfo{
    private int width;
    private int height;

    //构造方法
    public Dimensions(
            String name,
            String address,
            int width,
            int height
    ){
        super(name, address);

        // Uses the setters rather than direct assignment so the constructor gets the same fallback
        // for non-positive input.
        this.setWidth(width);
        this.setHeight(height);
    }

    //转换为JSON字符串数据
    @Override
    public String toJson(){
        String value = "{}";
        Gson gson = new Gson();
        try{
            Type type = new TypeToken<Dimensions>(){}.getType();
            // If Gson throws, the exception is swallowed and the caller gets "{}".
            value = gson.toJson(this, type);
        }catch(Exception e){ }
        return value;
    }

    //克隆对象
    @Override
    public Dimensions clone(){
        return new Dimensions(
                getName(),
                getAddress(),
                width,
                height
        );
    }

    //列呈现
    public int getWidth(){ return width; }

    //行呈现
    public int getHeight(){ return height; }

    //获取描述信息
    public String describe(){
        // For address A, width 640 and height 480 this yields "A:640:480".
        return getAddress() + ":" + getWidth() + ":" + getHeight();
    }

    //列呈现设置
    public void setWidth(int width) {
        if (width <= 0){
            this.width = AppConfig.discoveryPort;
        }else{
            this.width = width;
        }
    }

    //行呈现设置
    public void setHeight(int height) {
        if (height <= 0){
            this.height = AppConfig.bitPort;
        }else{
            this.height = height;
        }
    }
}
