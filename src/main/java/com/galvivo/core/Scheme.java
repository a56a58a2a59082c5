/*
 * Holds a URL's text, scheme, host, path and query parameters, taken either from an android Uri or
 * from parts the caller already split out. Parameters keep the order they were added in, and
 * getParameter hands out the live map.
 */
package com.galvivo.core;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL split into its scheme, host and query parameters.
 */
public class Scheme {
    private final String url;
    private final String scheme;
    private final String host;
    private final String path;
    private final Map<String, String> parameter = new LinkedHashMap<>();

    public Scheme(Uri uri) {
        url = uri.toString();
        scheme = uri.getScheme();
        host = uri.getHost();
        path = uri.getPath();
        // Query parameters are read only from a hierarchical URI, because getQueryParameterNames
        // throws UnsupportedOperationException on an opaque one such as mailto:x; an opaque URI
        // keeps an empty map.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // For a name repeated in the query, getQueryParameter gives its first value, so
                // ?a=1&a=2 stores a=1.
                parameter.put(name, uri.getQueryParameter(name));
            }
        }
    }

    /**
     * A scheme from its parts, as taken apart from a URL by the caller; null parameter values are
     * left out.
     */
    public Scheme(String scheme, String host, String path, Map<String, String> parameter, String url) {
        this.url = url;
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        for (Map.Entry<String, String> entry : parameter.entrySet()) {
            if (entry.getValue() != null) this.parameter.put(entry.getKey(), entry.getValue());
        }
    }

    public String getUrl() { return url; }

    public String getScheme() { return scheme; }

    public String getHost() { return host; }

    public String getPath() { return path; }

    /**
     * Returns the map itself, not a copy, so changes the caller makes show in this object and in
     * toString.
     */
    public Map<String, String> getParameter() { return parameter; }

    @Override
    public String toString() {
        return "Scheme{url=" + url + ", scheme=" + scheme + ", host=" + host + ", path=" + path + ", parameter=" + parameter + "}";
    }
}
