package com.welnelin.securetun;

/** The screen that AppVpnService tells when it has stopped or was revoked. */
public interface Notifier {
    /**
     * Takes no arguments, so a stop and a revoke look the same here.
     */
    void notifyChanged();
}
