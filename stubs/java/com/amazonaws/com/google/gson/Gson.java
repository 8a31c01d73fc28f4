/*
 * Stand-in: the Gson copy that the AWS Android SDK bundles under com.amazonaws.com.google.gson, which
 * no registry serves. It hands every call on to the served com.google.code.gson:gson.
 */
package com.amazonaws.com.google.gson;

import java.lang.reflect.Type;

public class Gson {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public String toJson(Object src, Type typeOfSrc) {
        return gson.toJson(src, typeOfSrc);
    }
}
