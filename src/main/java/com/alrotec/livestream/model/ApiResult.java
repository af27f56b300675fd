/*
 * Builds the response envelopes that Gson can turn into JSON. Every envelope carries a numeric
 * status, and the static factories choose its shape. Single wraps one value and Some wraps a list
 * with its total, and both always set status 200. Error carries a status and message chosen by the
 * caller.
 */
package com.alrotec.livestream.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiResult {

    public static <T> Single<T> single(T result) {
        return new Single<>(result);
    }

    public static Error error(int status, String error) {
        return new Error(status, error);
    }

    public static <T> Some<T> some(int total, List<T> results) {
        return new Some<>(total, results);
    }

    public static <T> Some<T> some(int took, int total, List<T> results) {
        return new Some<>(took, total, results);
    }

    // JSON structural view

    public static class ResultBase {
        @Expose
        @SerializedName("status")
        public int status;

        public ResultBase(int status) {
            this.status = status;
        }
    }


    public static class Error extends ResultBase {

        @Expose
        @SerializedName("error")
        public String error;

        public Error(int status, String error) {
            super(status);
            this.error = error;
        }

    }

    public static class Single<T> extends ResultBase {

        @Expose
        @SerializedName("result")
        public T result;

        /**
         * The status is fixed at 200, so failures have to go through Error instead.
         */
        public Single(T result) {
            super(200);
            this.result = result;
        }

    }

    public static class Some<T> extends ResultBase {
        /**
         * This is boxed so that it stays null when the two-argument constructor is used, unlike
         * the primitive total, which always holds a number.
         */
        @Expose
        @SerializedName("took")
        public Integer took;

        @Expose
        @SerializedName("total")
        public int total;

        /**
         * This shares the "result" JSON key with Single.result, but here the key holds a list.
         */
        @Expose
        @SerializedName("result")
        public List<T> results;

        public Some(int total, List<T> results) {
            super(200);
            this.total = total;
            this.results = results;
        }

        public Some(int took, int total, List<T> results) {
            super(200);
            this.took = took;
            this.total = total;
            this.results = results;
        }
    }

}
