/*
 * Describes one request: the full URL, the content type and the body and header maps that
 * EncodeNetWorkUtils and NetWorkUtils read. Its setters return this so calls can be chained.
 */
package com.brivoto.lxtvaudio.utils.network;

import java.util.HashMap;
import java.util.Map;

public class RequestAction {
    public static final String APPLICATIONJSON = "application/json";
    public static final String APPLICATIONURLENCODED = "application/x-www-form-urlencoded";

    public String netUrl;
    /**
     * Defaults to JSON; both senders treat any other value as a form body.
     */
    public String contentType = APPLICATIONJSON;
    public Map<String, Object> requestMap;
    public Map<String, String> headerMap;

    public RequestAction(String netUrl) {
        this.netUrl = System.getProperty("lxtvaudio.server", "http://203.0.113.10:8080/") + netUrl;
        requestMap = new HashMap<>();
        headerMap = new HashMap<>();
    }

    public RequestAction setContentType(String type) {
        this.contentType = type;
        return this;
    }

    /**
     * A repeated key replaces the earlier value; putBodyAll and putHeaderAll do the same for every
     * key they copy.
     */
    public RequestAction putBody(String key, Object value) {
        requestMap.put(key, value);
        return this;
    }

    public RequestAction putHeader(String key, String value) {
        headerMap.put(key, value);
        return this;
    }

    public RequestAction putBodyAll(Map<String, Object> model) {
        requestMap.putAll(model);
        return this;
    }

    public RequestAction putHeaderAll(Map<String, String> model) {
        headerMap.putAll(model);
        return this;
    }
}
