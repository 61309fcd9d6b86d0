package com.hp.asi.core.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class LocalRMIServerSocketFactory implements RMIServerSocketFactory, Serializable {

	private static final long serialVersionUID = 1L;
	private static RMIServerSocketFactory singleton = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RMIServerSocketFactory getInstance() {
        if (singleton == null) {
            singleton = new LocalRMIServerSocketFactory();
        }
        return singleton;
    }

    // The constructor is private to prevent anyone else from using it.
    private LocalRMIServerSocketFactory() {
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
      // Bind to the loopback address so that only connections from the same machine are accepted
      InetAddress loopback = InetAddress.getByAddress(new byte[]{127,0,0,1});
      // A non-positive backlog makes ServerSocket use its default queue length. Port 0 asks the OS
      // for any free port.
      return new ServerSocket(port, -1, loopback);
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
