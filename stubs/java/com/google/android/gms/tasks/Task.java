/*
 * Stand-in for Play services' Task (com.google.android.gms.tasks), which no registry serves:
 * a result that arrives later, with listeners called on the main thread once it is set.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    synchronized void finish(T value, Exception error) {
        if (complete)
            throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = error;
        for (Runnable r : pending)
            main.post(r);
        pending.clear();
    }

    private synchronized void whenComplete(Runnable r) {
        if (complete)
            main.post(r);
        else
            pending.add(r);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized T getResult() {
        if (!complete)
            throw new IllegalStateException("Task is not yet complete");
        if (exception != null)
            throw new RuntimeExecutionException(exception);
        return result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null && type.isInstance(exception))
            throw type.cast(exception);
        return getResult();
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        whenComplete(() -> {
            if (isSuccessful())
                listener.onSuccess(result);
        });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (!isSuccessful())
                listener.onFailure(exception);
        });
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        TaskCompletionSource<R> next = new TaskCompletionSource<>();
        whenComplete(() -> {
            try {
                continuation.then(this).addOnCompleteListener(t -> next.getTask().finish(t.result, t.exception));
            } catch (Exception e) {
                next.setException(e);
            }
        });
        return next.getTask();
    }

    /** Thrown by getResult for a task that failed. */
    public static class RuntimeExecutionException extends RuntimeException {
        /**
         * Nested in Task here. In Play services, RuntimeExecutionException is a top-level class of
         * this package.
         */
        RuntimeExecutionException(Throwable cause) {
            super(cause);
        }
    }
}
