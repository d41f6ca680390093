/*
 * Parses each body with a shared Jackson mapper into the listener's type and reports data or
 * error, with status code, to that listener.
 */
package com.c.a;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Stand-in for the Volley-Jackson helper library, which is not served here: a Volley request that
 * parses the response body with Jackson into the listener's type.
 */
public class c<T> extends Request<T> {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final d<T> listener;
    private int statusCode;

    public c(int method, String url, final d<T> listener) {
        super(method, url, null);
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        statusCode = response.statusCode;
        try {
            T data = mapper.readValue(response.data, listener.a());
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T data) {
        listener.a(data, statusCode, null);
    }

    @Override
    public void deliverError(VolleyError error) {
        listener.a(null, error.networkResponse != null ? error.networkResponse.statusCode : statusCode, error);
    }
}
