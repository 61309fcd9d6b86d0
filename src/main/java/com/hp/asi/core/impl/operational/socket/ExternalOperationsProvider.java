/*
 * Runs mount and dismount requests that arrive over a TCP socket, one thread per connection. The
 * first getInstance call starts a listener thread, which accepts connections and hands each socket
 * to an ExternalOperationThread. That thread reads three lines (command, srID, technology), calls
 * attach or detach on the Operations registered in FactoryAccess, and writes back SUCCESS or
 * FAILURE. All threads share srIDThreads, which maps each srID to the thread that last claimed it.
 * A request must pass isOperationReady, then schedule, and ends with operationCompleted.
 */
package com.hp.asi.core.impl.operational.socket;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.operational.Operations;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExternalOperationsProvider {

	private static final String ADDRESS_PROPERTY = "ExternalOperationsProvider.address";
	private static final String PORT_PROPERTY = "ExternalOperationsProvider.port";
	private static final String BACKLOG_PROPERTY = "ExternalOperationsProvider.backlog";
	/**
	 * Used only when the port property is absent; a non-numeric configured value makes
	 * Integer.parseInt throw NumberFormatException from the constructor.
	 */
	private static final String DEFAULT_PORT_VALUE = "3333";
	private static ExternalOperationsProvider singleton;

	/**
	 * If binding the server socket throws, singleton is never assigned, so a later call tries to
	 * construct and bind again.
	 */
	public static synchronized ExternalOperationsProvider getInstance() throws IOException {
		if (singleton == null) {
			singleton = new ExternalOperationsProvider();
		}
		return singleton;
	}

	/**
	 * Wrapped as a synchronized map for single calls; isOperationReady also locks it explicitly so
	 * its get-then-put runs as one step.
	 */
	private final Map<String, Thread> srIDThreads = Collections.synchronizedMap(new HashMap<String, Thread>());
	/**
	 * The last thread that passed schedule while single-operation mode was on; the next such
	 * thread joins it.
	 */
	private Thread singleThreadInProgress;
	private ExternalOperationsListenerThread listenerThread = null;

	private ExternalOperationsProvider() throws IOException {
		listenerThread = new ExternalOperationsListenerThread();
		listenerThread.start();
	}

	/**
	 * Synchronized on the provider, so only one thread is inside at a time. In single-operation
	 * mode it blocks until the previous thread's run has ended, which serialises all requests. An
	 * interrupt during the wait is swallowed and the thread proceeds anyway.
	 */
	private synchronized void schedule(final String srID) {
		if (forceSingleOperation()) {
			System.out.println(new Date().getTime() + " Forcing single operation for " + Thread.currentThread().getName());
			try {
				if ((singleThreadInProgress != null) && (singleThreadInProgress.isAlive())) {
					singleThreadInProgress.join();
				}
			} catch (final InterruptedException e) {
			}
			singleThreadInProgress = Thread.currentThread();
		}
		srIDThreads.put(srID, Thread.currentThread());
	}

	/**
	 * On unless the system property equals "false" in any case: unset or "no" gives true, "False"
	 * gives false.
	 */
	private boolean forceSingleOperation() {
		if ("FALSE".equalsIgnoreCase(System.getProperty("ForceSingleOperation"))) {
			return false;
		}
		return true;
	}

	private class ExternalOperationsListenerThread extends Thread {
		private boolean listening = true;
		private ServerSocket serverSocket;

		public ExternalOperationsListenerThread() throws IOException {
			final String address = ApplicationConfiguration.getProperty(ADDRESS_PROPERTY);
			final String portValue = ApplicationConfiguration.getProperty(PORT_PROPERTY, DEFAULT_PORT_VALUE);
			final String backlogValue = ApplicationConfiguration.getProperty(BACKLOG_PROPERTY);
			final int port = Integer.parseInt(portValue);
			// Without an address the socket listens on all local addresses; with one, the
			// three-argument constructor binds to that address.
			if (address == null) {
				if (backlogValue == null) {
					serverSocket = new ServerSocket(port);
				} else {
					final int backlog = Integer.parseInt(backlogValue);
					serverSocket = new ServerSocket(port, backlog);
				}
			} else {
				final InetAddress inetAddress = InetAddress.getByName(address);
				int backlog;
				if (backlogValue == null) {
					// ServerSocket treats a backlog of zero or less as a request for its default
					// queue length.
					backlog = -1;
				} else {
					backlog = Integer.parseInt(backlogValue);
				}
				serverSocket = new ServerSocket(port, backlog, inetAddress);
			}

			final String title = "Listening for operation requests";
			final String description = "Listening for operation requests using port " + port;
			LoggingHelper.log(Severity.INFORMATION, title, description, null);
		}

        @Override
		public void run() {
			// Each accepted socket is served on its own thread. A failure is logged and the loop
			// goes back to accept, so one bad connection does not stop listening.
			while (listening) {
				try {
					new ExternalOperationThread(serverSocket.accept()).start();
					System.out.println("Accepted request, waiting for another");
				} catch (final IOException e) {
					LoggingHelper.logException(
							Severity.ERROR,
							"Failed to handle operation request",
							"The External Operations Provider failed to start a new thread to receive an external request.", e);
				} catch (final Exception e) { // if something goes wrong and an
											  // unknown exception occurs
					LoggingHelper
							.logException(Severity.ERROR, "Failed to handle operation request", "Received an unknown exception!", e);
				}
			}
		}
	}

	private int uniqueThreadNumber = 0;

	/**
	 * Synchronized so two threads never share a number; numbering starts at 1 and only appears in
	 * thread names.
	 */
	private synchronized int getNewThreadNumber() {
		return ++uniqueThreadNumber;
	}

	private class ExternalOperationThread extends Thread {
		private Socket socket;

		public ExternalOperationThread(final Socket socket) {
			this.socket = socket;
		}


        @Override
		public void run() {
			String command = null;
			String srID = null;
			String technology = null;

			// Looked up per request, so the factory registered at that moment is used. If none is
			// registered, the attach or detach call throws, and the catch reports FAILURE.
			final Operations operationsFactory = FactoryAccess.getInstance().getOperationsFactory();
			try {
				final PrintWriter out = new PrintWriter(socket.getOutputStream());
				final InputStreamReader isr = new InputStreamReader(socket.getInputStream());
				final BufferedReader in = new BufferedReader(isr);

				// readLine returns null at end of stream, so a client that sends fewer than three
				// lines leaves nulls. A null command falls to the unknown-operation branch.
				command = in.readLine();
				srID = in.readLine();
				technology = in.readLine();
				socket.setKeepAlive(true);
				// Claims srID for this thread before the name is set or schedule is called. On
				// rejection nothing is scheduled and operationCompleted is not called.
				if (isOperationReady(srID)) {
					Thread.currentThread().setName(
						command + " request for " + srID + " on " + technology + ": " + getNewThreadNumber());
					ExternalOperationsProvider.this.schedule(srID);
					// Prefix match: "MOUNT" and "MOUNTX" both mount. "DISMOUNT" does not start
					// with "MOUNT", so the two branches cannot both match.
					if (command != null && command.startsWith("MOUNT")) {
						logStartOperation("mount", srID, technology);
						try {
							if (operationsFactory.attach(technology, srID)) {
								out.println("SUCCESS");
								logCompletedOperation("mount", srID, technology, true);
							} else {
								out.println("FAILURE");
								logCompletedOperation("mount", srID, technology, false);
							}
						} catch (Exception e) {
							String msg = "Caught exception not handled during mount process";
							String details = "Command was MOUNT " + srID + " on " + technology;
							LoggingHelper.logException(Severity.DEBUG, msg, details, e);
							logCompletedOperation("mount", srID, technology, false);
							out.println("FAILURE");
						} catch (Error e) {
							String msg = "Caught error not handled during mount of " + srID + " on " + technology;
							LoggingHelper.logError(msg, e);
							logCompletedOperation("mount", srID, technology, false);
							out.println("FAILURE");
						}
					} else if (command != null && command.startsWith("DISMOUNT")) {
						logStartOperation("dismount", srID, technology);
						try {
							if (operationsFactory.detach(technology, srID)) {
								out.println("SUCCESS");
								logCompletedOperation("dismount", srID, technology, true);
							} else {
								out.println("FAILURE");
								logCompletedOperation("dismount", srID, technology, false);
							}
						} catch (Exception e) {
							String msg = "Caught exception not handled during dismount process";
							String details = "Command was DISMOUNT " + srID + " from " + technology;
							LoggingHelper.logException(Severity.DEBUG, msg, details, e);
							logCompletedOperation("dismount", srID, technology, false);
							out.println("FAILURE");
						} catch (Error e) {
							String msg = "Caught error not handled during dismount of " + srID + " from " + technology;
							LoggingHelper.logError(msg, e);
							logCompletedOperation("dismount", srID, technology, false);
							out.println("FAILURE");
						}
					} else { // Invalid operation
						out.println("FAILURE");
						String title = "Unknown operation requested";
						String description = "Unable to perform " + command + " of " + srID + " on " + technology
								+ " because operation is unknown.";
						String info = "Invalid operation requested by thread " + srIDThreads.get(srID) + ".";
						LoggingHelper.log(Severity.ERROR, srID, technology, title, description, info);
					}
					// Runs before the buffered reply is flushed, so srID is released slightly
					// before the client reads the answer.
					operationCompleted(srID);
				} else {
					String title = "Operation already in progress";
					String description = "Unable to perform " + command + " of " + srID + " on " + technology
							+ " because another operation is already in"
							+ " progress.  Please wait and try again later.";
					String info = "Operation in progress by thread " + srIDThreads.get(srID) + ".";
					LoggingHelper.log(Severity.WARNING, srID, technology, title, description, info);
					out.println("FAILURE");
				}
				out.flush();
				out.close();
				socket.close();
			} catch (IOException ioe) {
				LoggingHelper.logException(Severity.DEBUG, "ExternalOperationsProvider encountered failure",
						"ExternalOperationsProvider.ExternalOperationThread", ioe);
			} finally {
				// Also runs after the normal close above; a second close on a socket has no
				// effect.
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			System.out.println(new Date().getTime() + ": Command: " + command + " " + srID + " on " + technology + ": Done!");
		}

		/**
		 * The synchronized modifier locks this thread object, which no other request shares; the
		 * block on srIDThreads is what excludes other threads. A request is refused only when
		 * another live thread holds srID and single-operation mode is off. Example: the property
		 * is "false", thread A is still mounting "sr1", and B asks for "sr1", so B gets FAILURE.
		 * In single-operation mode this always returns true and overwrites the entry, leaving the
		 * waiting to schedule.
		 */
		private synchronized boolean isOperationReady(final String srID) {
			synchronized (srIDThreads) {
				final Thread t = srIDThreads.get(srID);
				if ((t != null) && t.isAlive() && !forceSingleOperation()) { // operation is already in progress
					return false;
				}
				srIDThreads.put(srID, Thread.currentThread());
			}
			return true;
		}

		private void logStartOperation(String operation, String srID, String technology) {
			String title = "Starting " + operation;
			String description = "Starting " + operation + " of " + srID + " on " + technology + ".";
			String info="Operation in progress by thread " + Thread.currentThread() + ".";
			LoggingHelper.log(Severity.INFORMATION, srID, technology, title, description, info);
		}

		/**
		 * A failure is logged at ERROR with a retry hint, and a success at INFORMATION.
		 */
		private void logCompletedOperation(String operation, String srID, String technology, boolean succeeded) {
			String outcome = succeeded ? " successfully" : " unsuccessfully";
			String title = "Completed " + operation + outcome;

			StringBuffer buf = new StringBuffer();
			buf.append("The ");
			buf.append(operation);
			buf.append(" of ");
			buf.append(srID);
			buf.append(" on ");
			buf.append(technology);
			if (succeeded) {
				buf.append(" succeeded.");
			} else {
				buf.append(" failed.  For disks located on XP arrays, verify that the SVP is not locked and retry the ");
				buf.append(operation);
				buf.append(" operation.");
			}

			String info = "Operation completed by thread " + Thread.currentThread() + ".";
			Severity severity = succeeded ? Severity.INFORMATION : Severity.ERROR;
			LoggingHelper.log(severity, srID, technology, title, buf.toString(), info);
		}

		/**
		 * Removes the entry only if this thread still owns it. A newer thread may have overwritten
		 * it, and that newer claim must survive until its own completion.
		 */
		private synchronized void operationCompleted(final String srID) {
			final Thread t = srIDThreads.get(srID);
			if (t != null && t.equals(Thread.currentThread())) { // my thread will be removed
				srIDThreads.remove(srID);
			} // else, cool...we have a new thread in the thread map
		}
	}
}
