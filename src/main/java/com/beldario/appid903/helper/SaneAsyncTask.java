package com.beldario.appid903.helper;

import android.os.AsyncTask;

/**
 * AsyncTask that runs performTask off the main thread and then, on the main thread, hands its
 * result to onFinish, or the Throwable it raised to onCatch. Progress is published as Integer.
 */
public abstract class SaneAsyncTask<T> extends AsyncTask<Void, Integer, T> {

    private Throwable thrown;

    public abstract T performTask() throws Throwable;

    public void onFinish(T result) {
    }

    public void onCatch(Throwable caught) {
    }

    @Override
    protected final T doInBackground(Void... params) {
        try {
            return performTask();
        } catch (Throwable throwable) {
            thrown = throwable;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(T result) {
        if (thrown != null) {
            onCatch(thrown);
        } else {
            onFinish(result);
        }
    }
}
