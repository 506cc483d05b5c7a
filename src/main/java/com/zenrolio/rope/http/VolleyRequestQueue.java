package com.zenrolio.rope.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley RequestQueue, made on the application context the first time it is asked
 * for, so an activity or service passed in is not kept.
 */
public class VolleyRequestQueue {

    private static VolleyRequestQueue instance;

    private final RequestQueue requestQueue;

    private VolleyRequestQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
