package com.c.a;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JavaType;

/**
 * Stand-in for the Volley-Jackson helper library, which is not served here: the listener of a
 * request of c, which names the type to parse into and gets the result.
 */
public interface d<T> {

    JavaType a();

    /**
     * data is null and error set when the request or parsing failed.
     */
    void a(T data, int statusCode, VolleyError error);
}
