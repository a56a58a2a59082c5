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
    private final Map<String, String> parameter = new LinkedHashMap<>();

    public Scheme(Uri uri) {
        url = uri.toString();
        scheme = uri.getScheme();
        host = uri.getHost();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                parameter.put(name, uri.getQueryParameter(name));
            }
        }
    }

    public String getUrl() { return url; }

    public String getScheme() { return scheme; }

    public String getHost() { return host; }

    public Map<String, String> getParameter() { return parameter; }

    @Override
    public String toString() {
        return "Scheme{url=" + url + ", scheme=" + scheme + ", host=" + host + ", parameter=" + parameter + "}";
    }
}
