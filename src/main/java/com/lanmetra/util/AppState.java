package com.lanmetra.util;

/**
 * The apps loaded in this process. A reset (on a session restart) drops every loaded app and the
 * saved stack, so the next launch loads them afresh.
 */
public class AppState {
    private static AppState instance = null;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public void reset() {
        AppStackManager stack = ServiceLocator.INSTANCE.getHolder();
        stack.clearSavedStack();
        while (stack.getInstanceCount() > 0) {
            // getCurrentInstance moves the index back to the top when a pop left it below 0.
            stack.getCurrentInstance();
            stack.popCurrentInstance();
        }
    }
}
