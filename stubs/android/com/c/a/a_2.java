package com.c.a;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Stand-in for the Volley-Jackson helper library, which is not served here: one Volley request
 * queue for the process.
 */
public class a_2 {

    private static RequestQueue queue;

    public static synchronized RequestQueue a(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
