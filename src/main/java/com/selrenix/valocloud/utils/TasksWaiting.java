/*
 * An eagerly created singleton that keeps RoboSpice request listeners in a list.
 */
package com.selrenix.valocloud.utils;

import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

public class TasksWaiting {

    private static TasksWaiting ourInstance = new TasksWaiting();

    private ArrayList<RequestListener> tasks = new ArrayList<>();

    public static TasksWaiting getInstance() {
        return ourInstance;
    }

    private TasksWaiting() {
    }

    /**
     * Appends the listener, allowing duplicates, and returns the same object so the call can wrap
     * an argument inline. The list is not synchronized.
     */
    public RequestListener addWaiting(RequestListener l) {
        tasks.add(l);
        return l;
    }
}
