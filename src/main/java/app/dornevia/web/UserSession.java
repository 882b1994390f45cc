/*
 * Holds the signed-in user's profile, password and cookie, saved as strings in the private
 * SharedPreferences file LoginInUserInfo. Instances come only from load, which reads every key
 * with an empty-string default. Setters change memory only, until save writes all eight keys back.
 * clearSavedLogin and hasCookie work on the stored file directly, with no instance needed.
 */
package app.dornevia.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltavex.bitcore.AppConfig;

public class UserSession {
    private String email;
    private String userName;
    private String password;
    private String userRealName;
    private String phone;
    private String school;
    private String avatarUrl;
    private String cookie;

    /**
     * Private, so a session is always obtained through load.
     */
    private UserSession() {}

    /**
     * Blanks only cookie, userName and password, leaving the real name, contact, school and avatar
     * keys in place. hasCookie reports false afterwards.
     */
    public static void clearSavedLogin(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("LoginInUserInfo", Context.MODE_PRIVATE).edit();
        editor.putString("cookie", "");
        editor.putString("userName", "");
        editor.putString("password","");
        editor.apply();
    }

    /**
     * True when the stored cookie is non-empty, and a missing key counts as empty.
     */
    public static boolean hasCookie(Context context) {
        SharedPreferences info = context.getSharedPreferences("LoginInUserInfo", Context.MODE_PRIVATE);
        String cookie = info.getString("cookie", "");
        return (cookie.length() > 0);
    }

    /**
     * No field is null after load, since each missing key yields an empty string.
     */
    public static UserSession load(Context context) {
        SharedPreferences info = context.getSharedPreferences("LoginInUserInfo", Context.MODE_PRIVATE);
        UserSession session = new UserSession();
        session.password = info.getString("password","");
        session.userName = info.getString("userName","");
        session.userRealName = info.getString("userRealName","");
        session.email = info.getString("email","");
        session.phone = info.getString("phone","");
        session.school = info.getString("school","");
        session.avatarUrl = info.getString("avatarUrl","");
        session.cookie = info.getString("cookie","");
        return session;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getCookie() {
        return cookie;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getSchool() {
        return school;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserRealName() {
        return userRealName;
    }

    /**
     * Uses the host app's context rather than a caller's. apply updates the in-memory preferences
     * at once but writes the file asynchronously.
     */
    public void save() {
        Context context = AppConfig.getHostApp().getContext();

        SharedPreferences info = context.getSharedPreferences("LoginInUserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();

        editor.putString("password", getPassword());
        editor.putString("userRealName", getUserRealName());
        editor.putString("userName", getUserName());

        editor.putString("phone", getPhone());
        editor.putString("email", getEmail());
        editor.putString("school", getSchool());
        editor.putString("avatarUrl", getAvatarUrl());
        editor.putString("cookie", getCookie());
        editor.apply();
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserRealName(String userRealName) {
        this.userRealName = userRealName;
    }
}
