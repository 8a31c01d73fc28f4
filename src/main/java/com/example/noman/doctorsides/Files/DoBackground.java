/*
 * Runs a delegate's inBackground off the main thread and hands its result to onFinish on the main
 * thread, showing a "Please wait" dialog meanwhile when asked and when the context is a live
 * activity.
 */
package com.example.noman.doctorsides.Files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/** Runs a {@link Mydelegate}'s work in the background, with a progress dialog when asked. */
public class DoBackground extends AsyncTask<Void, Void, Object> {

    private final Mydelegate delegate;
    private final Context context;
    private final boolean showProgress;
    private ProgressDialog progress;

    public DoBackground(Mydelegate delegate, Context context, boolean showProgress) {
        this.delegate = delegate;
        this.context = context;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // Skipped for a non-activity context or a finishing activity, which leaves progress null.
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progress = ProgressDialog.show(context, null, "Please wait...");
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        // The result, null included, reaches onFinish unchanged.
        return delegate.inBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The dialog is closed before onFinish runs.
        if (progress != null && progress.isShowing()) progress.dismiss();
        delegate.onFinish(result);
    }
}
