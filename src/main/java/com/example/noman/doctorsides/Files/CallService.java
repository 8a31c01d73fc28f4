package com.example.noman.doctorsides.Files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Sends the JSON body to {@code baseUrl + method} as soon as it is created, and hands the reply to
 * the callback on the main thread. The reply is a map of its top-level keys whose text is the
 * reply's JSON, so callers may read it either way.
 */
public class CallService {

    private static RequestQueue queue;
    private static Context queueContext;

    public CallService(String baseUrl, String method, boolean showProgress, int httpMethod, JSONObject body,
                       Context context, final VolleyMethods callback) {
        final ProgressDialog progress = showProgress && context instanceof Activity
                && !((Activity) context).isFinishing() ? ProgressDialog.show(context, null, "Please wait...") : null;

        JsonObjectRequest request = new JsonObjectRequest(httpMethod, baseUrl + method, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismiss(progress);
                        callback.onResponse(new Reply(response));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismiss(progress);
                        callback.onErrorResponse(error);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        queue(context).add(request);
    }

    private static synchronized RequestQueue queue(Context context) {
        Context app = context.getApplicationContext();
        if (queue == null || queueContext != app) {
            queue = Volley.newRequestQueue(app);
            queueContext = app;
        }
        return queue;
    }

    private static void dismiss(ProgressDialog progress) {
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A reply: its top-level keys as a map, and its JSON as text. */
    static class Reply extends HashMap<String, Object> {

        private final JSONObject json;

        Reply(JSONObject json) {
            this.json = json;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, json.opt(key));
            }
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
