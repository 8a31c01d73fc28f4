package com.example.noman.doctorsides.Files;

/** Work for {@link DoBackground}: done off the main thread, then finished on it. */
public interface Mydelegate {

    Object inBackground();

    void onFinish(Object result);
}
