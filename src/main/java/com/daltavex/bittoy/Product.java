/*
 * Holds one product of a brand as read by Gson, and builds the local folder for its projects and
 * its remote image and demo URLs. Equality and hash use idName only. fromJsonString returns null
 * on a parse failure, and toJsonString returns "{}".
 */
package com.daltavex.bittoy;

import com.daltavex.bitcore.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Objects;

public class Product {
    /**
     * Used as the product folder name for the control demo, whose project is "demo.bitapp" inside
     * that folder.
     */
    public static final String PRODUCT_ID_NAME_CTRL_DEMO = "_ctrlDemo_";

    public String productName;
    public String idName;
    public String boardIdName;
    public String demo;
    public String helpUrl;


    public boolean needToUpdate = false;


    public static Product fromJsonString(String jsonStr) {
        Gson gson = new Gson();
        try {
            Type type = new TypeToken<Product>() {
            }.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
        }
        return null;
    }


    public static String getCtrlDemoProjectPath(String brandIdName) {
        return getProductPath(brandIdName, PRODUCT_ID_NAME_CTRL_DEMO) + "/demo.bitapp";
    }

    public static String getDemoUrl(String brandIdName, String productIdName, String demoFileName) {
        return Brand.URL_BRAND_ROOT + brandIdName + "/" + productIdName + "/" + demoFileName;
    }


    /**
     * The default "BitMake/BitMake" folder applies only when both ids are empty; a single empty id
     * is kept as is, so ("", "car") gives userDir + "//car".
     */
    public static String getProductPath(String brandIdName, String productIdName) {
        if (brandIdName.length() == 0 && productIdName.length() == 0) {
            // 品牌和机型 id 名称都为空时，使用默认的 BitMake 目录
            brandIdName = "BitMake";
            productIdName = "BitMake";
        }

        return AppConfig.userDir + "/" + brandIdName + "/" + productIdName;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Product product = (Product) o;
        return this.idName.equals(product.idName);
    }


    /**
     * Built from the download root, then the brand idName, then this product's idName.
     */
    public String getImgUrl(Brand brand) {
        return Brand.URL_BRAND_ROOT + brand.idName + "/" + idName + "/img.png";
    }


    /**
     * Splits at the first bar like Brand.getBrandNameByLang. A name without a bar gets an English
     * name from the table below only in English mode, and only for the six listed names; any other
     * name is returned unchanged.
     */
    public String getProductNameByLang() {
        String[] parts = productName.split("\\|", 2);
        if (parts.length > 1) {
            if(AppConfig.isEnglish())
                return parts[1];
            return parts[0];
        }
        if(AppConfig.isEnglish()) {
            switch (productName) {
                case "自由创造":
                    return "Free Creation";
                case "机甲蜘蛛王":
                    return "Mecha Spider";
                case "机甲蛇":
                    return "Mecha Snake";
                case "机甲螃蟹":
                    return "Mecha Crab";
                case "机甲跳蛙":
                    return "Mecha Frog";
                case "机甲毛毛虫":
                    return "Mecha Caterpillar";
            }
        }
        return productName;
    }


    @Override
    public int hashCode() {
        return Objects.hash(idName);
    }


    public String toJsonString() {
        Gson gson = new Gson();
        try {
            Type type = new TypeToken<Product>() {
            }.getType();
            return gson.toJson(this, type);
        } catch (Exception e) {
        }
        return "{}";
    }
}
