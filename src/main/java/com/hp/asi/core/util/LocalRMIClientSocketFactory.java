package com.hp.asi.core.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class LocalRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {

	private static final long serialVersionUID = 1L;
	private static RMIClientSocketFactory singleton = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RMIClientSocketFactory getInstance() {
        if (singleton == null) {
            singleton = new LocalRMIClientSocketFactory();
        }
        return singleton;
    }

    // The constructor is private to prevent anyone else from using it.
    private LocalRMIClientSocketFactory() {
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The host is ignored: the socket always connects from the loopback address to the loopback address
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127,0,0,1});
        // Local port 0 lets the OS choose any free port for the client end of the connection.
        return new Socket(loopback, port,loopback,0);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with the identity equals above, because equal objects
        // are always the same instance.
        return 1;
    }

}
