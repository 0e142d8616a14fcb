package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Box SDK's task: holds one response and hands it to each listener, at once when
 * the task has already completed.
 */
public class BoxFutureTask<E> {

    public interface OnCompletedListener<E> {
        void onCompleted(BoxResponse<E> response);
    }

    private final List<OnCompletedListener<E>> listeners = new ArrayList<>();
    private BoxResponse<E> response;

    public synchronized void complete(BoxResponse<E> response) {
        this.response = response;
        for (OnCompletedListener<E> listener : listeners) {
            listener.onCompleted(response);
        }
    }

    public synchronized BoxFutureTask<E> addOnCompletedListener(OnCompletedListener<E> listener) {
        listeners.add(listener);
        if (response != null) {
            listener.onCompleted(response);
        }
        return this;
    }
}
