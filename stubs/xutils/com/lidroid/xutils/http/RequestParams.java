// Stand-in for xUtils 2's RequestParams, written for this project from the app's calls:
// addBodyParameter(name, String) and addBodyParameter(name, File), kept in insertion order.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestParams {

    private final List<Map.Entry<String, Object>> bodyParams = new ArrayList<>();

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new AbstractMap.SimpleImmutableEntry<String, Object>(name, value));
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new AbstractMap.SimpleImmutableEntry<String, Object>(name, file));
    }

    /** For HttpUtils: the parameters in insertion order; each value is a String (maybe null) or a File. */
    public List<Map.Entry<String, Object>> getBodyParams() {
        return Collections.unmodifiableList(bodyParams);
    }
}
