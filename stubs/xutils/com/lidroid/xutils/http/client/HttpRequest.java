// Stand-in for xUtils 2's HttpRequest, written for this project from the app's calls:
// only the nested HttpMethod enum (GET, POST) that HttpUtils.send takes.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

    private HttpRequest() {
    }

    public enum HttpMethod {
        GET, POST
    }
}
