/*
 * Replacement for the Calendar v3 service class of the 1.6.0-beta generation, which no registry
 * serves: the events calls the app makes, done for real over HTTP and JSON by the served
 * google-api-client. The root URL comes from system property "calendar.rootUrl" and defaults to
 * Google's.
 */
package com.google.api.services.calendar;

import com.google.api.client.googleapis.services.GoogleClient;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpRequestInitializer;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.calendar.model.Event;

import java.io.IOException;

public class Calendar extends GoogleClient {
    public static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/calendar/v3/";

    Calendar(HttpTransport transport, JsonHttpRequestInitializer jsonHttpRequestInitializer,
            HttpRequestInitializer httpRequestInitializer, JsonFactory jsonFactory, String baseUrl, String applicationName) {
        super(transport, jsonHttpRequestInitializer, httpRequestInitializer, jsonFactory, baseUrl, applicationName);
    }

    public static Builder builder(HttpTransport transport, JsonFactory jsonFactory) {
        // Reads the root URL from system property calendar.rootUrl and falls back to the default
        // only when that property is unset; the published class always uses its fixed root.
        return new Builder(transport, jsonFactory, new GenericUrl(System.getProperty("calendar.rootUrl", DEFAULT_ROOT_URL)));
    }

    public Events events() {
        return new Events();
    }

    public static class Builder extends GoogleClient.Builder {
        Builder(HttpTransport transport, JsonFactory jsonFactory, GenericUrl baseUrl) {
            super(transport, jsonFactory, baseUrl);
        }

        @Override
        public Calendar build() {
            return new Calendar(getTransport(), getJsonHttpRequestInitializer(), getHttpRequestInitializer(),
                    getJsonFactory(), getBaseUrl().build(), getApplicationName());
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            super.setApplicationName(applicationName);
            return this;
        }

        @Override
        public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
            super.setHttpRequestInitializer(httpRequestInitializer);
            return this;
        }

        @Override
        public Builder setJsonHttpRequestInitializer(JsonHttpRequestInitializer jsonHttpRequestInitializer) {
            super.setJsonHttpRequestInitializer(jsonHttpRequestInitializer);
            return this;
        }
    }

    /** One call on a calendar's events; the URI template's fields fill its path. */
    public class EventRequest<T> extends CalendarRequest {
        @Key
        private String calendarId;
        @Key
        private String eventId;
        private final Class<T> resultClass;

        EventRequest(HttpMethod method, String uriTemplate, Object content, String calendarId, String eventId, Class<T> resultClass) {
            super(Calendar.this, method, uriTemplate, content);
            this.calendarId = calendarId;
            this.eventId = eventId;
            this.resultClass = resultClass;
        }

        public T execute() throws IOException {
            Calendar.this.initialize(this);
            if (resultClass == null) {
                executeUnparsed().ignore();
                return null;
            }
            return executeUnparsed().parseAs(resultClass);
        }
    }

    /**
     * Offers only insert, get, update, delete and list, where the published class also has calls
     * such as patch, quickAdd and instances.
     */
    public class Events {
        public EventRequest<Event> insert(String calendarId, Event content) {
            return new EventRequest<Event>(HttpMethod.POST, "calendars/{calendarId}/events", content, calendarId, null, Event.class);
        }

        public EventRequest<Event> get(String calendarId, String eventId) {
            return new EventRequest<Event>(HttpMethod.GET, "calendars/{calendarId}/events/{eventId}", null, calendarId, eventId, Event.class);
        }

        public EventRequest<Event> update(String calendarId, String eventId, Event content) {
            return new EventRequest<Event>(HttpMethod.PUT, "calendars/{calendarId}/events/{eventId}", content, calendarId, eventId, Event.class);
        }

        public EventRequest<Void> delete(String calendarId, String eventId) {
            return new EventRequest<Void>(HttpMethod.DELETE, "calendars/{calendarId}/events/{eventId}", null, calendarId, eventId, null);
        }

        public List list(String calendarId) {
            return new List(calendarId);
        }

        /**
         * Only updatedMin can be set; the published list request also takes options such as
         * timeMin, maxResults and pageToken.
         */
        public class List extends EventRequest<com.google.api.services.calendar.model.Events> {
            @Key
            private String updatedMin;

            List(String calendarId) {
                super(HttpMethod.GET, "calendars/{calendarId}/events", null, calendarId, null,
                        com.google.api.services.calendar.model.Events.class);
            }

            public List setUpdatedMin(String updatedMin) {
                this.updatedMin = updatedMin;
                return this;
            }
        }
    }
}
