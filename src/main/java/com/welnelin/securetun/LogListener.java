package com.welnelin.securetun;

/** Told of the messages a session has for the user. */
public interface LogListener {
    /**
     * Called with one text for the user per call.
     */
    void log(String message);
}
