/*
 * Each execute call starts its own new thread, and nothing limits or cancels calls. An instance
 * executed twice therefore runs doInBackground twice at the same time, and each run posts its own
 * onPostExecute.
 */
package com.editor.core.shared.lib.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A small AsyncTask: execute runs onPreExecute on the calling thread, doInBackground on a new
 * thread and then onPostExecute on the main thread.
 */
public abstract class AsyncTaskBase<P, G, R> {

    public abstract R doInBackground(P... params);

    public void onPreExecute() {
    }

    public void onPostExecute(R result) {
    }

    @SafeVarargs
    public final void execute(final P... params) {
        onPreExecute();
        // The handler is bound to the main looper before the thread starts, so onPostExecute runs
        // on the main thread whichever thread called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception thrown here ends the worker thread, and onPostExecute is then never
                // posted.
                final R result = doInBackground(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
