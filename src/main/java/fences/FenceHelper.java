/*
 * Turns a blocking wait on a Play services Task into a FenceResult, so worker-thread callers test
 * a flag instead of catching three checked exceptions. Each outcome, success or failure, becomes
 * exactly one FenceResult.
 */
package fences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for Play services tasks on a worker thread.
 */
public final class FenceHelper {

    private FenceHelper() {
    }

    /**
     * Blocks until the task ends or the timeout passes; must not run on the main thread. A failure,
     * a timeout or an interruption gives an unsuccessful result.
     */
    public static FenceResult await(Task<?> task, long timeout, TimeUnit unit) {
        try {
            // The result stays untyped, and a task that succeeds with null still counts as
            // successful.
            return new FenceResult(true, Tasks.await(task, timeout, unit), null);
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            // Unwraps the task's own failure so its message reaches getErrorMessage; a cause that
            // is an Error is not an Exception, so the wrapper is kept instead.
            return new FenceResult(false, null, cause instanceof Exception ? (Exception) cause : e);
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag, so it is set again for code
            // further up the worker thread to see.
            Thread.currentThread().interrupt();
            return new FenceResult(false, null, e);
        } catch (TimeoutException e) {
            return new FenceResult(false, null, e);
        }
    }
}
