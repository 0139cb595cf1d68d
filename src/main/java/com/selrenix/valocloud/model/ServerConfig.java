/*
 * Server configuration read from JSON with upper-case keys and saved to the private
 * SharedPreferences file named by INI. storeConfig writes every field under its matching PARAM_
 * key. The static getters take a Context and read selected keys back from that file with defaults,
 * so they see only what an earlier storeConfig saved. The instance getBaseUrl returns the parsed
 * field instead.
 */
package com.selrenix.valocloud.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrenix.valocloud.application.NexeticApplication;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerConfig extends BaseModel {

    /**
     * Preference keys shared by storeConfig and the static readers; renaming one orphans any value
     * already stored under the old name.
     */
    public static final String PARAM_BASE_URL = "baseUrl";
    public static final String PARAM_MESSAGING_URL = "messagingUrl";
    public static final String PARAM_TENANT = "tenant";
    public static final String PARAM_CLOUD = "cloud";
    public static final String PARAM_DEFAULT_LOCALE = "defaultLocale";
    public static final String PARAM_HELP_TITLE = "helpTitle";
    public static final String PARAM_HELP_LINK = "helpLink";
    public static final String PARAM_SUPPORT_EMAIL = "supportEmail";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_DIGEST = "digest";
    public static final String PARAM_WIN_CLIENT_LINK = "winClientLink";
    public static final String PARAM_MAC_CLIENT_LINK = "macClientLink";
    public static final String PARAM_ANDROID_CLIENT_LINK = "androidClientLink";
    public static final String PARAM_IOS_CLIENT_LINK = "iosClientLink";
    public static final String PARAM_MANUAL_LINK = "manualLink";
    /**
     * Name of the SharedPreferences file, which every method in this class opens with
     * MODE_PRIVATE.
     */
    public static final String INI = "CONFIG";

    @JsonProperty("BASE_URL")
    private String baseUrl;
    @JsonProperty("MESSAGING_URL")
    private String messagingUrl;
    @JsonProperty("TENANT")
    private String tenant;
    /**
     * This field is a primitive, so a missing CLOUD key leaves it false, and storeConfig still
     * stores that false; DIGEST likewise defaults to 0.
     */
    @JsonProperty("CLOUD")
    private boolean cloud;
    @JsonProperty("DEFAULT_LOCALE")
    private String defaultLocale;
    @JsonProperty("HELP_TITLE")
    private String helpTitle;
    @JsonProperty("HELP_LINK")
    private String helpLink;
    @JsonProperty("SUPPORT_EMAIL")
    private String supportEmail;
    @JsonProperty("VERSION")
    private String version;
    @JsonProperty("DIGEST")
    private long digest;
    @JsonProperty("WIN_CLIENT_LINK")
    private String winClientLink;
    @JsonProperty("MAC_CLIENT_LINK")
    private String macClientLink;
    @JsonProperty("IOS_CLIENT_LINK")
    private String iosClientLink;
    @JsonProperty("ANDROID_CLIENT_LINK")
    private String androidClientLink;
    @JsonProperty("MANUAL_LINK")
    private String manualLink;

    public static String getManualLink(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INI, Context.MODE_PRIVATE);
        return prefs.getString(PARAM_MANUAL_LINK, "");
    }

    public static String getBaseUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INI, Context.MODE_PRIVATE);
        String url = prefs.getString(PARAM_BASE_URL, "");
        return url;
    }

    public static String getSupportEmail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INI, Context.MODE_PRIVATE);
        return prefs.getString(PARAM_SUPPORT_EMAIL, "");
    }

    public static String getHelpLink(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INI, Context.MODE_PRIVATE);
        return prefs.getString(PARAM_HELP_LINK, "");
    }

    /**
     * Unlike the other readers, falls back to "Knowledge base" rather than "" when no help title
     * is stored. A null HELP_TITLE also ends here, because storeConfig's putString with null
     * removes the key.
     */
    public static String getHelpText(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INI, Context.MODE_PRIVATE);
        return prefs.getString(PARAM_HELP_TITLE, "Knowledge base");
    }

    public ServerConfig() {
    }

    /**
     * Returns the value parsed into this instance, not the stored one that the static
     * getBaseUrl(Context) returns.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static String getTenant(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INI, Context.MODE_PRIVATE);
        String tenant = prefs.getString(PARAM_TENANT, "");
        return tenant;
    }

    public void storeConfig() {
        // Gets its context from NexeticApplication.getInstance(), so, unlike the static readers,
        // it takes no Context argument.
        SharedPreferences prefs = NexeticApplication.getInstance().getApplicationContext().getSharedPreferences(INI, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the static getters in this process see the new values as soon as this returns. A null
        // string field removes its key, so later reads of that key return the default.
        prefs.edit()
                .putString(PARAM_BASE_URL, baseUrl)
                .putString(PARAM_MESSAGING_URL, messagingUrl)
                .putString(PARAM_TENANT, tenant)
                .putBoolean(PARAM_CLOUD, cloud)
                .putString(PARAM_DEFAULT_LOCALE, defaultLocale)
                .putString(PARAM_HELP_TITLE, helpTitle)
                .putString(PARAM_HELP_LINK, helpLink)
                .putString(PARAM_SUPPORT_EMAIL, supportEmail)
                .putString(PARAM_VERSION, version)
                .putLong(PARAM_DIGEST, digest)
                .putString(PARAM_WIN_CLIENT_LINK, winClientLink)
                .putString(PARAM_MAC_CLIENT_LINK, macClientLink)
                .putString(PARAM_ANDROID_CLIENT_LINK, androidClientLink)
                .putString(PARAM_IOS_CLIENT_LINK, iosClientLink)
                .putString(PARAM_MANUAL_LINK, manualLink)
                .apply();
    }
}
