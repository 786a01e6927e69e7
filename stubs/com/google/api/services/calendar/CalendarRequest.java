/*
 * Replacement for the Calendar v3 request base class of the 1.6.0-beta generation: a JSON request
 * that carries the API key as the "key" query parameter.
 */
package com.google.api.services.calendar;

import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.json.JsonHttpClient;
import com.google.api.client.http.json.JsonHttpRequest;
import com.google.api.client.util.Key;

public class CalendarRequest extends JsonHttpRequest {
    @Key
    private String key;

    public CalendarRequest(JsonHttpClient client, HttpMethod method, String uriTemplate, Object content) {
        super(client, method, uriTemplate, content);
    }

    public CalendarRequest setKey(String key) {
        this.key = key;
        return this;
    }
}
