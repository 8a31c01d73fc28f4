package com.example.noman.doctorsides.Files;

import com.android.volley.VolleyError;

/** What a {@link CallService} request hands its reply to. */
public interface VolleyMethods {

    void onResponse(Object response);

    void onErrorResponse(VolleyError error);
}
