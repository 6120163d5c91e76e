package com.welnelin.securetun;

/** Told when a session has logged in and its TUN interface is up. */
public interface CompletionListener {
    /**
     * Takes no arguments: success is the only thing reported here.
     */
    void onComplete();
}
