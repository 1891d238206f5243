// Stand-in for Play services' Task: a task that is already complete when it is handed out.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // The listener runs at once on the caller's thread, while Play services posts it to the
        // main thread.
        listener.onComplete(this);
        return this;
    }

    public TResult getResult() {
        return result;
    }
}
