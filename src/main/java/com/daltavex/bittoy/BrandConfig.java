/*
 * Gson-mapped pair of a brand and its products, passed as JSON into AllProjectsFragment;
 * fromJsonString returns null on failure, and toJsonString returns "{}".
 */
package com.daltavex.bittoy;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BrandConfig {
    public Brand brand;

    /**
     * AllProjectsFragment picks one entry by its productIndex argument.
     */
    public ArrayList<Product> products;



    public static BrandConfig fromJsonString(String jsonStr) {
        Gson gson = new Gson();
        try {
            Type type = new TypeToken<BrandConfig>() {
            }.getType();
            return gson.fromJson(jsonStr, type);
        } catch (Exception e) {
        }
        return null;
    }


    public String toJsonString() {
        Gson gson = new Gson();
        try {
            Type type = new TypeToken<BrandConfig>() {
            }.getType();
            return gson.toJson(this, type);
        } catch (Exception e) {
        }
        return "{}";
    }
}
