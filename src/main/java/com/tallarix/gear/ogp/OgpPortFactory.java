package com.tallarix.gear.ogp;

import java.io.IOException;

/**
 * This factory provides access to OGP socket ports.
 */
public class OgpPortFactory {
    /*
     * Create a TCP socket port for the given host, or return null if no host is given.
     */
    public static OgpSocketPort getOgpSocketPort(String host, int port, boolean ssl, OgpPortListener listener) throws IOException {
        // A null host yields null rather than a port; callers must check.
        if (host == null) {
            return null;
        }
        else {
            return new OgpTcpPort(host, port, ssl, listener);
        }
    }
}
