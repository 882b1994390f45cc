/*
 * Holds one brand as read from JSON by Gson, and builds its local folder paths under
 * AppConfig.userDir and its remote URLs. Two brands are equal, and hash alike, when their idName
 * matches. fromJsonString returns null on a parse failure, and toJsonString returns "{}".
 */
package com.daltavex.bittoy;

import com.daltavex.bitcore.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Objects;

public class Brand {
    /**
     * Root for downloaded brand files; getBackgroundUrl, getImgUrl and the Product URL builders
     * append the brand idName to it.
     */
    public static final String URL_BRAND_ROOT = "https://www.toyshop.example/2/download/brand/";
    public static final String URL_GET_ALL_BRAND_PREFIX = "https://www.toyshop.example/2/?m=Brand&a=brands&user=";
    public static final String URL_GET_BRAND_CONFIG_PREFIX = "https://www.toyshop.example/2/?m=Brand&a=config&idn=";
    public static final String URL_GET_BRAND_INFO_PREFIX = "https://www.toyshop.example/2/?m=Brand&a=info&idn=";
    /**
     * The two %s slots take the brand idName first and the user second.
     */
    public static final String URL_FORMAT_ADD_BRAND = "https://www.toyshop.example/2/?m=Brand&a=addUser&idn=%s&user=%s";
    public static final String URL_FORMAT_REMOVE_BRAND = "https://www.toyshop.example/2/?m=Brand&a=removeUser&idn=%s&user=%s";
    /**
     * Regular expression for scanned codes that add a brand; the final ".+" requires a non-empty
     * brand value.
     */
    public static final String QRCODE_ADD_BRAND_URL_PATTERN = "http(s)?://m\\.toyshop\\.example/\\?app=1&brand=.+";

    public String brandName;
    public String idName;
    public String uiName;
    public String helpUrl;
    public String homeUrl;
    public int version;

    public boolean needToUpdate = false;


    public static Brand fromJsonString(String jsonStr) {
        Gson gson = new Gson();
        try {
            Type type = new TypeToken<Brand>() {
            }.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
        }
        return null;
    }

    public static String getAllBrandsConfigPath() {
        return AppConfig.userDir + "/config.json";
    }

    /**
     * Each brand has its own folder under userDir holding its config.json, while
     * getAllBrandsConfigPath points to the shared file at the top level.
     */
    public static String getBrandConfigPath(String brandIdName) {
        return AppConfig.userDir + "/" + brandIdName + "/config.json";
    }

    public static String getBrandPath(String brandIdName) {
        return AppConfig.userDir + "/" + brandIdName;
    }


    @Override
    public boolean equals(Object o) {
        // Only idName is compared, so brands that differ in version or names still count as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Brand brand = (Brand) o;
        return this.idName.equals(brand.idName);
    }


    public String getBackgroundUrl() {
        return URL_BRAND_ROOT + idName + "/background.jpg";
    }


    public String getBrandNameByLang() {
        // A name like "A|B" splits at the first bar: English gets "B" and other languages get "A".
        // "A|B|C" gives "B|C" for English, and a name without a bar is returned whole.
        String[] parts = brandName.split("\\|", 2);
        if (parts.length <= 1)
            return brandName;
        if(AppConfig.isEnglish())
            return parts[1];
        return parts[0];
    }

    public String getImgUrl() {
        return URL_BRAND_ROOT + idName + "/img.png";
    }


    @Override
    public int hashCode() {
        return Objects.hash(idName);
    }


    public String toJsonString() {
        Gson gson = new Gson();
        try {
            Type type = new TypeToken<Brand>() {
            }.getType();
            return gson.toJson(this, type);
        } catch (Exception e) {
        }
        return "{}";
    }
}
