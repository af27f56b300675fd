/*
 * Describes a phone and its push registration for Gson. No field carries @SerializedName, so the
 * JSON keys match the Java field names.
 */
package com.alrotec.livestream.model;

import com.google.gson.annotations.Expose;

public class MobileConfiguration {

    @Expose
    public String phoneNumber;

    @Expose
    public String os;
    
    @Expose
    public String device;
    
    @Expose
    public String lang;

    @Expose
    public PlatformType platform;

    @Expose
    public String devicePushToken;
    
    public enum PlatformType {
        Unknown,
        IOS,
        ANDROID,
        WP
    }
}
