/*
 * Pairs a stream identifier with its URL for Gson serialization.
 */
package com.alrotec.livestream.model;

import com.google.gson.annotations.Expose;

public class PushInfo {

    @Expose
    public String url;

    @Expose
    public String streamId;
}
