/*
 * Wraps a single URL, which the constructor sets once and nothing reassigns.
 */
package com.alrotec.livestream.model;

import com.google.gson.annotations.Expose;

public class RtmpUrlConfig {

    @Expose
    public final String url;

    public RtmpUrlConfig(String url) {
        this.url = url;
    }
}
