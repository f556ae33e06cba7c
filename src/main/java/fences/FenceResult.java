/*
 * Holds the success flag, result and failure of a finished task. FenceHelper builds it through the
 * package-private constructor, and callers check isSuccessful before they use the result or show
 * the error text.
 */
package fences;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

/**
 * The outcome of a Play services task: its result, or the failure that ended it.
 */
public class FenceResult {

    private final boolean successful;
    private final Object result;
    private final Exception error;

    FenceResult(boolean successful, Object result, Exception error) {
        this.successful = successful;
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * The task's result; null when it failed.
     */
    public Object getResult() {
        return result;
    }

    /**
     * The failure's message, or the fallback string when there is none.
     */
    public String getErrorMessage(Context context, @StringRes int fallbackRes) {
        // A missing error, or one with a null or empty message, falls back to the string resource,
        // so the user gets text in every case.
        if (error != null && !TextUtils.isEmpty(error.getMessage()))
            return error.getMessage();
        return context.getString(fallbackRes);
    }
}
