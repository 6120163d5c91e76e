package com.welnelin.securetun;

/** Makes the builder that a session configures and establishes its TUN interface with. */
public interface VpnBuilderProvider {
    /**
     * The caller configures the returned builder and establishes the interface from it.
     */
    android.net.VpnService.Builder createBuilder();
}
