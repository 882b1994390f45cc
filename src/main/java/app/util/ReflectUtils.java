package app.util;

import java.lang.reflect.Field;

/**
 * Reads and writes a field that a class declares (also a private one) by reflection.
 */
public class ReflectUtils {

    /** The field's value on obj, or null when the class or field is missing. */
    public static Object getFieldValue(String className, Object obj, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Sets the field on obj; returns false when the class or field is missing or the type is wrong. */
    public static boolean setFieldValue(String className, Object obj, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
