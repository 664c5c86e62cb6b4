package com.velvalia.hcicloudsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud speech SDK's parameter base class: collects key/value parameters and
 * writes them as the config text "key=value,key=value" in the order they were first added.
 */
public class ParamProcessor {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public String getStringConfig() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            text.append(text.length() == 0 ? "" : ",").append(param.getKey()).append('=').append(param.getValue());
        }
        return text.toString();
    }
}
