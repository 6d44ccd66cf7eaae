package com.beldario.appid903.map_module;

import android.os.AsyncTask;

/**
 * Extends AsyncTask with automatic exception handling. Exception will be stored until requested via hasError and getErrorMessage.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
    private Throwable error;

    /**
     * Any Throwable from the work is kept rather than thrown, and the result is then null; callers
     * should check hasError before using it.
     */
    @Override
    protected C doInBackground(A... params) {
        C res = null;
        try {
            res = saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
        }

        return res;
    }

    protected abstract C saveDoInBackground(A... params) throws Exception;

    public boolean hasError() {
        return error != null;
    }

    /**
     * Returns the stored message, which may itself be null, or "No Error" when nothing failed.
     */
    public String getErrorMessage() {
        if (hasError())
            return error.getMessage();
        return "No Error";
    }
}
