/*
 * Holds the build and service identity strings for Gson. The static factory fills all five fields
 * in one step by copying its arguments in order.
 */
package com.alrotec.livestream.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppVersion {

    @Expose
    @SerializedName("api")
    public String api;

    @Expose
    @SerializedName("service")
    public String service;

    @Expose
    @SerializedName("version")
    public String version;

    /**
     * The JSON keys use hyphens, so these Java field names differ from the keys they map to.
     */
    @Expose
    @SerializedName("build-by")
    public String buildBy;

    @Expose
    @SerializedName("build-date")
    public String buildDate;

    public static AppVersion create(String api, String service, String version, String buildBy, String buildDate) {
        AppVersion appVersion = new AppVersion();
        appVersion.api = api;
        appVersion.service = service;
        appVersion.version = version;
        appVersion.buildBy = buildBy;
        appVersion.buildDate = buildDate;
        return appVersion;
    }
}
