/*
 * Runs commands on a remote host over SSH sessions taken from an SSHConnection, and returns their
 * output as a String or an SSHResult. Each public exec method first branches. A secure-login
 * connection goes to its secure twin, which wraps the command in the configured secure command and
 * target user. A Windows host goes to one of two private execWin methods, which open a fresh
 * connection from the shell info and write the command into a started shell. On other hosts, begin
 * and end markers are echoed around the command so that parseResult, parseResults and parseErrors
 * can cut the command's own lines out of the raw stdout and stderr. A class-wide trace flag, read
 * once from configuration, decides whether entry and exit details are logged.
 */
package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.ExecInfo;
import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.api.remote.SSHTimedOutException;
import com.hp.asi.core.api.remote.Shell;
import com.hp.asi.core.api.remote.ShellException;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.util.LoggingHelper;
import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * <p>
 * <code>SSHShell</code> is the class that implements <code>Shell</code> for
 * SSH connections. This class executes commands on the remote host and
 * returns their results.
 * </p>
 */
class SSHShell implements Shell {

    /**
     * Prefix of the begin and end markers built by secureExec, secureSessionExec, shellExec and
     * secureShellExec. Each call appends a random id and a _BEGIN or _END suffix, so markers from
     * different calls differ. sessionExec builds its markers from a different literal prefix.
     */
    private static final String MARKER = "HP_SSH_MARKER_";

    /** The buffer size used for the data read on the input streams. */
    protected static final int BUFFER_SIZE = 1024;
    /**
     * The default timeout length to use if one is not specified by the caller.
     */
    protected static final long DEFAULT_TIMEOUT = 10000;

    /**
     * Set only by the static block below, when the class loads. It is not final, so code in this
     * package or a subclass can still change it. When true, the exec methods and execWin log their
     * command, user and host on entry and their results on exit at DEBUG severity.
     */
    protected static boolean traceEnabled = false;

    /** The property for enabling the trace of the SSH Feature. */
    protected static final String SSH_TRACE_PROPERTY = "Remote.SSH.Trace";

    static {
        // Fallback used when the configuration holds no value for SSH_TRACE_PROPERTY, so an absent
        // property leaves tracing off.
        String DEFAULT_SSH_PROPERTY = "FALSE";

        // Only a case-insensitive match of TRUE turns tracing on; values such as yes or 1 leave it
        // false. The lookup runs once per class load, so a later change to the property is not
        // picked up by this block.
        if ("TRUE".equalsIgnoreCase(ApplicationConfiguration.getProperty(
                SSH_TRACE_PROPERTY, DEFAULT_SSH_PROPERTY))) {
            traceEnabled = true;
        }
    }

    /** The remote session opened by <code>start()</code>. */
    protected Session sess = null;

    /** The remote connection. */
    protected SSHConnection conn = null;

    /** The connection information of the shell. */
    protected ConnectionInfoImpl ci = null;

    /**
     * Constructor.
     *
     * @param conn The <code>SSHConnection</code> object to connect to the host.
     */
    SSHShell(SSHConnection conn) {
        // The connection supplies sessions to start() and to every non-Windows exec path. Its
        // shell info provides host, user, operating system, PTY type and the secure-login settings
        // read by every call.
        this.conn = conn;
        ci = conn.getShellInfo();
    }

    /**
     * Opens a session on the connection, requests a PTY of the configured type
     * and starts a shell on it.
     *
     * @throws ShellException
     *             If an error occurred when starting the remote shell
     */
    void start() throws ShellException {
        try {
            // The session is stored in the field sess, which no exec method reads; each of them
            // declares a local sess and opens its own session. The PTY must be requested before
            // startShell, because the SSH library rejects a PTY request once a shell or command
            // has started on the session.
            sess = conn.getSession();

            sess.requestPTY(ci.getPtyType().getType());
            sess.startShell();

        } catch (IOException ioe) {
            // Only the IOException's message and its cause are passed to the SSHException; the
            // IOException object itself is not attached.
            throw new SSHException(ioe.getMessage(), ioe.getCause());
        }
    }

    /**
     * Executes a command in a new SSH session and returns its output.
     *
     * @param cmd The command to execute.
     * @param execInfo The additional shell exec information.
     * @return The output of the command.
     * @throws ShellException
     *             If an error occurred while executing the command
     */
    @Override
    public String exec(String cmd, ExecInfo execInfo)
            throws ShellException {

        // Secure login is checked before the operating system. secureExec runs its own Windows
        // branch, so a secure-login Windows host still ends up in execWin, without the secure
        // wrapping.
        if (ci.isSecureLoginSet()) {
            return secureExec(cmd, execInfo);
        }

        if (traceEnabled) {
            String messageCmd = "Entered SSH.exec method with command : "
                    + cmd;
            String messageInfo = "Executing as user: "
                    + conn.getShellInfo().getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
         }

        HostOperatingSystem hostOS = ci.getHostOS();
        String result = null;
        // Windows hosts skip the session-based path below. They run the command through execWin,
        // which opens its own connection from ci and returns stdout or, when stderr has data,
        // stderr.
        if (HostOperatingSystem.WINDOWS.equals(hostOS)) {
          // On failure the command is retried once.
          boolean TryExecWinMarkerFlag = false;
          boolean ResultFlag =false;
          // The loop makes at most two execWin calls. A first success ends it at once. After a
          // caught ShellException, the second call sits outside the try, so its result is returned
          // or its exception propagates to the caller.
          while (!ResultFlag) {
            try {
              result = execWin(cmd, execInfo);
              ResultFlag = true;
            } catch (ShellException e) {
              // The first failure is only printed to standard error. The caller never sees it; if
              // the retry also fails, the caller receives the second exception instead.
              e.printStackTrace();
              TryExecWinMarkerFlag = true;
              result = execWin(cmd, execInfo);
              if (TryExecWinMarkerFlag) {
                ResultFlag = true;
              }
            }
          }
          return result;
        }

        // Output is read in chunks of BUFFER_SIZE chars into a builder presized to 8192 chars,
        // which grows if the command prints more.
        char[] stdoutBuffer = new char[BUFFER_SIZE];
        StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);
        String stdoutRetn = null;
        Session sess = null;
        try {
            // A fresh session for every call. The local sess shadows the field of the same name,
            // so the catch block below closes only this call's session.
            sess = conn.getSession();
            int exitVal = -1;
            // Unlike sessionExec, this path requests a PTY before running the command, and only
            // the stdout stream is read below.
            sess.requestPTY(ci.getPtyType().getType());

            InputStream stdout_raw = sess.getStdout();
            InputStreamReader stdout_reader =
                new InputStreamReader(stdout_raw);
            BufferedReader stdoutBr =
                new BufferedReader(stdout_reader);
            sess.execCommand(cmd);
            // A timeout of 0 makes the library wait with no limit, so this call blocks until the
            // command exits or is ended by a signal. exec has no timeout of its own.
            sess.waitForCondition(
                ChannelCondition.EXIT_STATUS
                    | ChannelCondition.EXIT_SIGNAL, 0);
            // Waiting for EOF after exit lets the remaining output arrive. The returned mask is
            // then tested for STDOUT_DATA, so a command that printed nothing skips the read loop
            // and exec returns an empty string.
            int cond = sess.waitForCondition(ChannelCondition.EOF, 0);
            cond &= ChannelCondition.STDOUT_DATA;
            if (cond > 0) {
                // ready() stays true while buffered or unread stream data remains, so the loop
                // drains everything received up to EOF. Each read returns at most BUFFER_SIZE
                // chars; for example, 2500 chars may arrive as reads of 1024, 1024 and 452.
                stdoutLoop: while (stdoutBr.ready()) {
                    if (stdoutBr.ready()) {
                        int count =
                            stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
                        stdout.append(new String(stdoutBuffer, 0, count));
                    }
                }
            }
            // Readers are closed innermost first, then the session. This happens only on the
            // success path; the catch below closes the session when an IOException is thrown.
            stdoutBr.close();
            stdout_reader.close();
            stdout_raw.close();
            sess.close();
            // trim removes leading and trailing whitespace, including the final line ending most
            // commands print. For example, raw output abc followed by CR LF is returned as abc.
            stdoutRetn = stdout.toString().trim();
            if (traceEnabled) {
                String messageOut = "Exiting SSH.exec method with result: "
                        + stdoutRetn;
                String messageCommand = "Command executed was: " + cmd;
                LoggingHelper.log(
                        Severity.DEBUG,
                        messageOut,
                        messageCommand,
                        null);
            }
            return stdoutRetn;
        } catch (IOException ioe) {
            // sess is still null only when getSession itself failed, in which case there is no
            // session to close.
            if (sess != null) {
                sess.close();
            }
            throw new SSHException(ioe.getMessage(), ioe.getCause());
        }
    }

    /**
     * Provides a shell session for executing commands. In the case of secure
     * login, the configured secure command is issued prior to running the
     * command provided. Response is formatted to extract the actual command
     * output by filtering the marker output.
     *
     * @param cmd The command to execute.
     * @param execInfo The additional shell exec information.
     * @return The output of the command.
     * @throws ShellException
     *             If an error occurred while executing the command
     */
    public String secureExec(String cmd, ExecInfo execInfo)
            throws ShellException {

        if (traceEnabled) {
            String messageCmd = "Entered SSH.secureExec method with command : "
                    + cmd;
            String messageInfo = "Executing as user: "
                    + ci.getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
        }

        HostOperatingSystem hostOS = ci.getHostOS();
        String result = null;
        // Windows hosts get the same two-attempt execWin path as exec. The secure command and
        // target user are not applied there.
        if (HostOperatingSystem.WINDOWS.equals(hostOS)) {
            // On failure the command is retried once.
            boolean TryExecWinMarkerFlag = false;
            boolean ResultFlag =false;
            while (!ResultFlag) {
            try {
                    result = execWin(cmd, execInfo);
                    ResultFlag = true;
                } catch (ShellException e) {
                e.printStackTrace();
                TryExecWinMarkerFlag = true;
                result = execWin(cmd, execInfo);
                if (TryExecWinMarkerFlag) {
                    ResultFlag = true;
                }
            }
            }
            return result;
        }

        // Math.random gives a value such as 0.4721938, and dropping the first two characters
        // leaves 4721938. The random id keeps the markers unlikely to appear in the command's own
        // output.
        String generatedId = Double.toString(Math.random()).substring(2);
        String markerBegin = MARKER + generatedId + "_BEGIN";
        String markerEnd = MARKER + generatedId + "_END";

        String output = null;

            char[] stdoutBuffer = new char[BUFFER_SIZE];
            StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);
            try {

                String delimiter = "\"";
                String seperator = ";";
                String args = " - ";
                String subArgs = " -c ";
                String sEcho = "echo";
                String secureCmd = ci.getSecureCmd();
                String suUser = ci.getSUUser();

                // The remote line becomes secureCmd, then " - ", then suUser, then " -c " and a
                // double-quoted script. For example, secureCmd su, suUser app and cmd ls give: su
                // - app -c "echo BEGIN;ls;echo END", with the generated markers in place of BEGIN
                // and END. cmd is placed inside the quotes unchanged, so its own quotes and
                // semicolons become part of that line.
                StringBuilder buf = new StringBuilder();

                buf.append(secureCmd);
                buf.append(args);
                buf.append(suUser);
                buf.append(subArgs);
                buf.append(delimiter);
                buf.append(sEcho);
                buf.append(" ");
                buf.append(markerBegin);
                buf.append(seperator);
                // The semicolon runs the end-marker echo after cmd whatever cmd's exit status, so
                // the end marker is printed even for a failing command.
                buf.append(cmd);
                buf.append(seperator);
                buf.append(sEcho);
                buf.append(" ");
                buf.append(markerEnd);
                buf.append(delimiter);

                if (traceEnabled) {
                    String messageCmd = "Running secure command : "
                            + buf.toString();
                    LoggingHelper.log(
                            Severity.DEBUG,
                            messageCmd,
                            "In SSH.secureExec() method",
                            null);
                }

                // A new session for this call only; the local variable shadows the field sess.
                Session sess = conn.getSession();
                int exitVal = -1;
                sess.requestPTY(ci.getPtyType().getType());

                InputStream stdout_raw = sess.getStdout();
                InputStreamReader stdout_reader =
                    new InputStreamReader(stdout_raw);
                BufferedReader stdoutBr = new BufferedReader(stdout_reader);

                sess.execCommand(buf.toString());
                // Blocks with no time limit until exit; secureExec takes no timeout parameter.
                sess.waitForCondition(
                    ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, 0);

                // If nothing reached stdout, for example because the secure command failed before
                // the first echo ran, the builder stays empty and parseResult returns an empty
                // string.
                int cond = sess.waitForCondition(ChannelCondition.EOF, 0);
                cond &= ChannelCondition.STDOUT_DATA;

                if (cond > 0) {
                    stdoutLoop: while (stdoutBr.ready()) {
                        if (stdoutBr.ready()) {
                            int count =
                                stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
                            stdout.append(new String(stdoutBuffer, 0, count));
                        }
                    }
                }

                stdoutBr.close();
                stdout_reader.close();
                stdout_raw.close();
                sess.close();

                String stdoutRetn = stdout.toString().trim();

                // parseResult keeps only the lines after the first line containing the begin
                // marker and before a line exactly equal to the end marker. Anything printed
                // before the begin marker is dropped, and so is the end marker itself.
                output = parseResult(stdoutRetn, markerBegin, markerEnd);

                if (traceEnabled) {
                    String messageOut =
                            "Exiting SSH.secureExec command with result : " + output;
                    // The trace logs the untrimmed raw stdout next to the filtered output, which
                    // shows exactly what parseResult discarded.
                    String messageCommand = "Original StdOut: " + stdout.toString();
                    LoggingHelper.log(
                            Severity.DEBUG,
                            messageOut,
                            null,
                            messageCommand);
                }
                return output;

            } catch (IOException ioe) {
                throw new SSHException(ioe.getMessage(), ioe.getCause());
            }
    }

    /**
     * Executes a command in a new SSH session and collects its output, error
     * output and return code.
     *
     * @param command The command to execute.
     * @param timeout The number of milliseconds to wait for the command to
     *            complete.
     * @return <code>sshResult</code> The result of the command.
     * @throws ShellException
     *             If an error occurred while executing the command
     * @throws SSHTimedOutException
     *             When the command times out
     */
    @Override
    public SSHResult sessionExec(String command, long timeout)
            throws ShellException, SSHTimedOutException {

        // As in exec, secure login is checked first. secureSessionExec repeats the
        // negative-timeout default and the Windows branch on its own.
        if (ci.isSecureLoginSet()) {
            return secureSessionExec(command, timeout);
        }

        if (traceEnabled) {
            String messageCmd = "Entered SSH.sessionExec method with command : "
                    + command
                    + " and timeout value : " + timeout;
            String messageInfo = "Executing as user: "
                    + ci.getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
        }

        // Only negative values are replaced. A timeout of 0 is passed through to waitForCondition,
        // where it means no limit, so sessionExec(cmd, 0) can block until the command ends, while
        // -1 becomes a 10000 ms wait.
        if (timeout < 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        // Filled below with return code, stdout and stderr. On the Windows path it is replaced by
        // the result execWin builds.
        SSHResultImpl sshResult = new SSHResultImpl();

        InputStream stdout_raw = null;
        InputStreamReader stdout_reader = null;

        InputStream stderr_raw = null;
        InputStreamReader stderr_reader = null;
        BufferedReader stderrBr = null;

        HostOperatingSystem hostOS = ci.getHostOS();
        if (HostOperatingSystem.WINDOWS.equals(hostOS)) {
          // On failure the command is retried once.
          boolean TryExecWinMarkerFlag = false;
          boolean ResultFlag =false;
          // Same two-attempt pattern as exec, except that the first ShellException is dropped
          // without being printed.
          while (!ResultFlag) {
          try {
                sshResult = execWin(command, timeout);
            ResultFlag = true;
            } catch (ShellException e) {
            TryExecWinMarkerFlag = true;
            sshResult = execWin(command, timeout);
            if (TryExecWinMarkerFlag) {
              ResultFlag = true;
            }
          }
          }
            return sshResult;
        }

        // Add BEGIN and END markers to the result so the system knows
        // the exact result.
        String generatedId = Double.toString(Math.random()).substring(2);
        // These markers use a different literal prefix than MARKER. parseResults and parseErrors
        // compare whole marker strings, so only the consistency between these two values and the
        // echoed text matters.
        String markerBegin = "HP_SYSTEMCOPY_" + generatedId + "_BEGIN";
        String markerEnd = "HP_SYSTEMCOPY_" + generatedId + "_END";

        char[] stdoutBuffer = new char[BUFFER_SIZE];
        char[] stderrBuffer = new char[BUFFER_SIZE];

        StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);    // 8k
        StringBuilder stderr = new StringBuilder(BUFFER_SIZE * 8);    // 8k

        String seperator = ";";

        String sEcho = "echo";
        String chevron = " >&2";
        // The remote line is echo BEGIN;echo BEGIN >&2;command;echo END. The begin marker goes to
        // stdout for parseResults and, through >&2, to stderr for parseErrors, so both streams get
        // a start point. No end marker is written to stderr, so parseErrors keeps every stderr
        // line after its begin marker.
        String buf = new StringBuilder().append(sEcho)
                                        .append(" ")
                                        .append(markerBegin)
                                        .append(seperator)
                                        .append(sEcho)
                                        .append(" ")
                                        .append(markerBegin)
                                        .append(chevron)
                                        .append(seperator)
                                        .append(command)
                                        .append(seperator)
                                        .append(sEcho)
                                        .append(" ")
                                        .append(markerEnd)
                                        .toString();

        if (traceEnabled) {
            String messageCmd = "Running session command : " + buf;
            LoggingHelper.log(
                    Severity.DEBUG,
                    messageCmd,
                    "In SSH.sessionExec() method",
                    null);
        }

            int exitVal = -1;
            int cond;
            Session sess;
            try {
                // No PTY is requested here, so the remote side reports stdout and stderr as
                // separate streams, and they can fill separate result fields.
                sess = conn.getSession();
                stderr_raw = sess.getStderr();
                stderr_reader = new InputStreamReader(stderr_raw);
                stderrBr = new BufferedReader(stderr_reader);

                stdout_raw = sess.getStdout();
                stdout_reader = new InputStreamReader(stdout_raw);
                BufferedReader stdoutBr = new BufferedReader(stdout_reader);

                sess.execCommand(buf);
                // Waits at most timeout milliseconds for an exit status or exit signal. The
                // returned mask has the TIMEOUT bit set if the wait ran out first.
                cond = sess.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, timeout);

                // A timeout counts only when neither exit bit is set, so a command whose exit is
                // seen together with the timeout is treated as finished. For example, a mask with
                // only TIMEOUT closes the session and throws, while TIMEOUT plus EXIT_STATUS
                // carries on.
                if (((cond & ChannelCondition.TIMEOUT) > 0)
                        && (((cond & ChannelCondition.EXIT_SIGNAL)
                                | (cond & ChannelCondition.EXIT_STATUS)) == 0)) {
                    sess.close();
                    throw new SSHTimedOutException(
                            InternationalHelper.getInternationalString(
                                    InternationalStringConstants.SSHShell_CommandTimeOutError));
                }

                // The line ends with the end-marker echo, so under a POSIX shell this status is
                // that echo's. parseErrors later raises a 0 to 1 when stderr lines follow the
                // begin marker or the output contains ERROR.
                sshResult.setReturnCode(sess.getExitStatus());

                // Waiting for EOF after exit lets buffered output finish arriving. The single mask
                // supplies both STDERR_DATA and STDOUT_DATA, split into errCond and cond, so each
                // stream is read only when it holds data.
                cond = sess.waitForCondition(ChannelCondition.EOF, 0);

                int errCond = cond & ChannelCondition.STDERR_DATA;
                cond &= ChannelCondition.STDOUT_DATA;
                if (cond > 0) {
                    while (stdoutBr.ready()) {
                        int count = stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
                        stdout.append(new String(stdoutBuffer, 0, count));
                    }
                }
                if (errCond > 0) {
                    while (stderrBr.ready()) {
                        int count = stderrBr.read(stderrBuffer, 0, BUFFER_SIZE);
                        stderr.append(new String(stderrBuffer, 0, count));
                    }
                }

                stdoutBr.close();
                stderrBr.close();
                stdout_reader.close();
                stderr_reader.close();
                stdout_raw.close();
                stderr_raw.close();
                sess.close();

                // Stdout must be parsed before stderr, because parseErrors reads
                // result.getOutput(), which is filled here, when deciding whether to raise a zero
                // return code.
                parseResults(stdout.toString().trim(), markerBegin, markerEnd, sshResult);
                parseErrors(stderr.toString().trim(), sshResult, markerBegin);

            } catch (IOException ioe) {
                // On this path the session is not closed before the exception is thrown.
                throw new SSHException(ioe.getMessage(), ioe.getCause());
            }

            if (traceEnabled) {
                String messageOut = "Exiting SSH.sessionExec method";
                // The logged command is the full marker-wrapped line, not just the caller's
                // command.
                String messageCommand = "Command executed was: " + buf;
                String messageText = "StdOut: " + sshResult.getOutputAsString()
                        + "\nStdErr: "
                        + sshResult.getErrorOutputAsString()
                        + "\nReturn Code: " + sshResult.getReturnCode()
                        + "\nOrignal StdOut: " + stdout.toString();
                LoggingHelper.log(
                        Severity.DEBUG,
                        messageOut,
                        messageCommand,
                        messageText);
            }
            return sshResult;
    }

    /**
     * Executes a command in a new SSH session. In the case of secure login,
     * the configured secure command is issued prior to running the command
     * provided. Response is formatted to extract the actual command output by
     * filtering the marker output.
     *
     * @param command The command to execute.
     * @param timeout The number of milliseconds to wait for the command to
     *            complete.
     * @return <code>sshResult</code> The result of the command.
     * @throws ShellException
     *             If an error occurred while executing the command
     * @throws SSHTimedOutException
     *             When the command times out
     */
    public SSHResult secureSessionExec(String command, long timeout)
            throws ShellException, SSHTimedOutException {

        if (traceEnabled) {
            String messageCmd =
                    "Entered SSH.secureSessionExec method with command : "
                            + command + " and timeout value : "
                            + timeout;
            String messageInfo = "Executing as user: "
                    + ci.getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
        }

        // As in sessionExec, only negative timeouts become DEFAULT_TIMEOUT; 0 keeps meaning no
        // limit.
        if (timeout < 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        SSHResultImpl sshResult = new SSHResultImpl();

        InputStream stdout_raw = null;
        InputStreamReader stdout_reader = null;

        InputStream stderr_raw = null;
        InputStreamReader stderr_reader = null;
        BufferedReader stdoutBr = null;
        BufferedReader stderrBr = null;

        HostOperatingSystem hostOS = ci.getHostOS();
        // Windows hosts bypass the secure wrapping entirely and use the same two-attempt execWin
        // path as sessionExec.
        if (HostOperatingSystem.WINDOWS.equals(hostOS)) {
          // On failure the command is retried once.
          boolean TryExecWinMarkerFlag = false;
          boolean ResultFlag =false;
          while (!ResultFlag) {
          try {
            sshResult = execWin(command, timeout);
            ResultFlag = true;
          } catch (ShellException e) {
            TryExecWinMarkerFlag = true;
            sshResult = execWin(command, timeout);
            if (TryExecWinMarkerFlag) {
              ResultFlag = true;
            }
          }
          }
            return sshResult;
        }

        // Add BEGIN and END markers to the result so the system knows
        // the exact result.

        String generatedId = Double.toString(Math.random()).substring(2);
        // Unlike sessionExec, these markers are built from MARKER.
        String markerBegin = MARKER + generatedId + "_BEGIN";
        String markerEnd = MARKER + generatedId + "_END";
        String secureCmd = ci.getSecureCmd();
        String suUser = ci.getSUUser();

        char[] stdoutBuffer = new char[BUFFER_SIZE];
        char[] stderrBuffer = new char[BUFFER_SIZE];

        StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);    // 8k
        StringBuilder stderr = new StringBuilder(BUFFER_SIZE * 8);    // 8k

        String delimiter = "\"";
        String seperator = ";";
        String args = " - ";
        String subArgs = " -c ";

        String sEcho = "echo";
        String chevron = " >&2";

        int cond;

        // The result is secureCmd - suUser -c "echo BEGIN;echo BEGIN >&2;command;echo END". The
        // quoted part runs under the target user, so the begin markers on both streams and the end
        // marker come from inside the secure command's shell. Output the secure command prints
        // before that shell starts lands ahead of the begin markers, and the parsers drop it.
        String buf = new StringBuilder().append(secureCmd)
                                        .append(args)
                                        .append(suUser)
                                        .append(subArgs)
                                        .append(delimiter)
                                        .append(sEcho)
                                        .append(" ")
                                        .append(markerBegin)
                                        .append(seperator)
                                        .append(sEcho)
                                        .append(" ")
                                        .append(markerBegin)
                                        .append(chevron)
                                        .append(seperator)
                                        .append(command)
                                        .append(seperator)
                                        .append(sEcho)
                                        .append(" ")
                                        .append(markerEnd)
                                        .append(delimiter)
                                        .toString();

        if (traceEnabled) {
            String messageCmd = "Running secure command: " + buf;
            LoggingHelper.log(
                    Severity.DEBUG,
                    messageCmd,
                    "In SSH.secureSessionExec() method",
                    null);
        }

            int exitVal = -1;
            Session sess;
            try {
                sess = conn.getSession();
                stderr_raw = sess.getStderr();
                stderr_reader = new InputStreamReader(stderr_raw);
                stderrBr = new BufferedReader(stderr_reader);

                stdout_raw = sess.getStdout();
                stdout_reader = new InputStreamReader(stdout_raw);
                stdoutBr = new BufferedReader(stdout_reader);

                sess.execCommand(buf);
                // Bounded wait as in sessionExec. The timeout test below throws
                // SSHTimedOutException with a message built from the caller's command.
                cond = sess.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, timeout);

                if (((cond & ChannelCondition.TIMEOUT) > 0)
                        && (((cond & ChannelCondition.EXIT_SIGNAL)
                                | (cond & ChannelCondition.EXIT_STATUS)) == 0)) {
                    sess.close();
                    throw new SSHTimedOutException(
                            "Command " + command + " timed out.");
                }
                // Read straight after the exit wait, before the streams are drained; parseErrors
                // may later raise a 0 to 1.
                sshResult.setReturnCode(sess.getExitStatus());

                cond = sess.waitForCondition(ChannelCondition.EOF, 0);

                int errCond = cond & ChannelCondition.STDERR_DATA;
                cond &= ChannelCondition.STDOUT_DATA;
                if (cond > 0) {
                    while (stdoutBr.ready()) {
                        int count = stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
                        stdout.append(new String(stdoutBuffer, 0, count));
                    }
                }
                if (errCond > 0) {
                    while (stderrBr.ready()) {
                        int count = stderrBr.read(stderrBuffer, 0, BUFFER_SIZE);
                        stderr.append(new String(stderrBuffer, 0, count));
                    }
                }

                stdoutBr.close();
                stderrBr.close();
                stdout_reader.close();
                stderr_reader.close();
                stdout_raw.close();
                stderr_raw.close();
                sess.close();

                // Same order as sessionExec: stdout first, so parseErrors can consult the parsed
                // output.
                parseResults(stdout.toString().trim(), markerBegin, markerEnd, sshResult);
                parseErrors(stderr.toString().trim(), sshResult, markerBegin);

            } catch (IOException ioe) {
                throw new SSHException(ioe.getMessage(), ioe.getCause());
            }

            if (traceEnabled) {
                String messageOut = "Exiting SSH.secureSessionExec method";
                String messageCommand = "Command executed was: " + buf;
                String messageText = "StdOut: " + sshResult.getOutputAsString()
                        + "\nStdErr: "
                        + sshResult.getErrorOutputAsString()
                        + "\nReturn Code: " + sshResult.getReturnCode()
                        + "\nOrignal StdOut: " + stdout.toString();
                LoggingHelper.log(
                        Severity.DEBUG,
                        messageOut,
                        messageCommand,
                        messageText);
            }
            return sshResult;
    }

    /**
     * This method receives the response and for the secure login, extracts the
     * actual command output by filtering the marker output from the raw output
     * result
     *
     * @param stdoutRetn The output result.
     * @param markerBegin The generated begin marker.
     * @param markerEnd The generated end marker.
     * @return <code>output</code> The filtered result.
     *
     */
    private String parseResult(String stdoutRetn, String markerBegin,
            String markerEnd) {

        StringBuilder sb = new StringBuilder();
        boolean read = false;

        String[] lines = stdoutRetn.split("\r|\n");
        for (String lineData : lines) {
            if (markerEnd.equals(lineData)) {
                break;
            }

            if (lineData.contains(markerBegin) && !read) {
                read = true;
                continue;
            } else if (read) {
                sb.append(lineData);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * This method receives the response and for the sessionExec,
     * extracts the actual command output by filtering the marker output from the
     * raw output result
     *
     * @param stdoutRetn The output result.
     * @param markerBegin The generated begin marker.
     * @param markerEnd The generated end marker.
     * @param result The result that receives the filtered output.
     */
    private void parseResults(String stdoutRetn, String markerBegin,
            String markerEnd, SSHResultImpl result) {

        StringBuilder sb = new StringBuilder();
        boolean read = false;
        String[] lines = stdoutRetn.split("\r|\n");
        for (String lineData : lines) {
            if (markerEnd.equals(lineData)) {
                break;
            }
            if (lineData.contains(markerBegin) && !read) {
                read = true;
                continue;
            } else if (read) {
                sb.append(lineData);
                sb.append("\n");
            }
        }
        result.setStdOut(sb.toString());
    }

    /**
     * This method parses the output associated with the error stream, storing
     * the lines after the begin marker as the error output and adjusting the
     * return code.
     *
     * @param stdErrRetn The raw stderr response from the command.
     * @param result The result that receives the error output.
     * @param markerBegin The generated begin marker.
     */
    private void parseErrors(String stdErrRetn,
            SSHResultImpl result, String markerBegin) {

        StringBuilder sb = new StringBuilder();
        boolean read = false;

        if (stdErrRetn.isEmpty()) {
        	result.setStdErr(sb.toString());
        	return;
        }
        String[] lines = stdErrRetn.split("\r|\n");
        for (String lineData : lines) {
            if (read) {
                sb.append(lineData);
                sb.append("\n");
                continue;
            } else if (lineData.contains(markerBegin)) {
                read = true;
                continue;
            }
        }

        // The return code from the exit status is kept, except that a code of 0 is raised to 1 when
        // result.getOutput() contains "ERROR" or a stderr line followed the begin marker. For
        // example, exit status 2 with stderr holding only the marker line yields 2, while exit
        // status 0 with a warning line after the marker yields 1.
        if ((result.getOutput().contains("ERROR") || sb.length() > 0) && result.getReturnCode() == 0) {
            result.setReturnCode(1);
        }

        result.setStdErr(sb.toString());
        return;
    }

    /**
     * Executes a command by writing it to the input of a shell started in a
     * new SSH session.
     *
     * @param command The command to execute.
     * @param timeout The number of milliseconds to wait for the command to
     *            complete.
     * @return <code>sshResult</code> The result of the command.
     * @throws ShellException
     *             If an error occurred while executing the command
     * @throws SSHTimedOutException
     *             When the command times out
     */
    @Override
    public SSHResult shellExec(String command, long timeout)
            throws ShellException, SSHTimedOutException {

        // As with exec and sessionExec, secure login is checked first, before the timeout default
        // and the Windows branch.
        if (ci.isSecureLoginSet()) {
            return secureShellExec(command, timeout);
        }

        if (traceEnabled) {
            String messageCmd = "Entered SSH.shellExec method with command : "
                    + command
                    + " and timeout value : " + timeout;
            String messageInfo = "Executing as user: "
                    + ci.getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
        }

        if (timeout < 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        SSHResultImpl sshResult = new SSHResultImpl();

        InputStream stdout_raw = null;
        InputStreamReader stdout_reader = null;

        InputStream stderr_raw = null;
        InputStreamReader stderr_reader = null;

        HostOperatingSystem hostOS = ci.getHostOS();
        // Windows hosts use execWin here too, so the stdin-driven shell below runs only on other
        // operating systems.
        if (HostOperatingSystem.WINDOWS.equals(hostOS)) {
          // On failure the command is retried once.
          boolean TryExecWinMarkerFlag = false;
          boolean ResultFlag =false;
          while (!ResultFlag) {
          try {
            sshResult = execWin(command, timeout);
            ResultFlag = true;
          } catch (ShellException e) {
            TryExecWinMarkerFlag = true;
            sshResult = execWin(command, timeout);
            if (TryExecWinMarkerFlag) {
              ResultFlag = true;
            }
          }
          }
            return sshResult;
        }

        // The host's line ending is written after the command so the remote shell receives a
        // complete line and runs it. getBytes uses the platform's default charset, and so do the
        // readers below.
        byte[] lineend = ci.getHostOS().getEOL().getBytes();
        StringBuilder buf = new StringBuilder();

        char[] stdoutBuffer = new char[BUFFER_SIZE];
        char[] stderrBuffer = new char[BUFFER_SIZE];

        StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);    // 8k
        StringBuilder stderr = new StringBuilder(BUFFER_SIZE * 8);    // 8k

        // Add BEGIN and END markers to the result so the system knows
        // the exact result.

        String generatedId = Double.toString(Math.random()).substring(2);
        String markerBegin = MARKER + generatedId + "_BEGIN";
        String markerEnd = MARKER + generatedId + "_END";

        String sEcho = "echo";
        String chevron = " >&2";
        String seperator = ";";

        // Same marker layout as sessionExec, built from MARKER: begin marker on stdout, begin
        // marker on stderr, the command, then the end marker on stdout.
        buf.append(sEcho)
                .append(" ")
                .append(markerBegin)
                .append(seperator)
                .append(sEcho)
                .append(" ")
                .append(markerBegin)
                .append(chevron)
                .append(seperator)
                .append(command)
                .append(seperator)
                .append(sEcho)
                .append(" ")
                .append(markerEnd);

        if (traceEnabled) {
            String messageCmd = "Running command: " + buf.toString();
            LoggingHelper.log(
                    Severity.DEBUG,
                    messageCmd,
                    "In SSH.shellExec() method",
                    null);
        }

            int exitVal = -1;
            Session sess;
            try {
                sess = conn.getSession();
                // Here the command is fed to an interactive shell's stdin instead of being passed
                // to execCommand. No PTY is requested, so stdout and stderr stay separate.
                sess.startShell();

                final OutputStream os = sess.getStdin();
                os.write(buf.toString().getBytes());
                os.write(lineend);
                os.flush();

                stdout_raw = sess.getStdout();
                stderr_raw = sess.getStderr();

                stderr_reader = new InputStreamReader(stderr_raw);
                BufferedReader stderrBr = new BufferedReader(stderr_reader);

                stdout_reader = new InputStreamReader(stdout_raw);
                BufferedReader stdoutBr = new BufferedReader(stdout_reader);

                // Closing stdin after the single line gives the shell end of input, so it exits
                // once the line has run. That exit is what the EXIT_STATUS wait below detects;
                // without the close, the wait would run until the timeout.
                os.close();

                int cond = sess.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, timeout);

                // Same rule as sessionExec: the call times out only when the TIMEOUT bit is set
                // and neither exit bit is.
                if (((cond & ChannelCondition.TIMEOUT) > 0)
                        && (((cond & ChannelCondition.EXIT_SIGNAL)
                                | (cond & ChannelCondition.EXIT_STATUS)) == 0)) {
                    sess.close();
                    throw new SSHTimedOutException(
                            "Command " + command + " timed out.");
                }
                // After the exit, EOF marks that no more output will come, so the drain loops
                // below see everything.
                cond = sess.waitForCondition(ChannelCondition.EOF, 0);

                int errCond = cond & ChannelCondition.STDERR_DATA;
                cond &= ChannelCondition.STDOUT_DATA;
                if (cond > 0) {
                    while (stdoutBr.ready()) {
                        int count = stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
                        stdout.append(new String(stdoutBuffer, 0, count));
                    }
                }
                if (errCond > 0) {
                    while (stderrBr.ready()) {
                        int count = stderrBr.read(stderrBuffer, 0, BUFFER_SIZE);
                        stderr.append(new String(stderrBuffer, 0, count));
                    }
                }

                // Unlike sessionExec, the exit status is taken after the streams are drained. It
                // is the shell's status, so under a POSIX shell it is that of the last command on
                // the line, the end-marker echo.
                sshResult.setReturnCode(sess.getExitStatus());

                stdoutBr.close();
                stderrBr.close();
                stdout_reader.close();
                stderr_reader.close();
                stdout_raw.close();
                stderr_raw.close();
                sess.close();

                // parseResults must run first, because parseErrors checks the parsed output for
                // ERROR when the exit status is 0.
                parseResults(stdout.toString().trim(), markerBegin, markerEnd, sshResult);
                parseErrors(stderr.toString().trim(), sshResult, markerBegin);

            } catch (IOException ioe) {
                throw new SSHException(ioe.getMessage(), ioe.getCause());
            }

            if (traceEnabled) {
                String messageOut = "Exiting SSH.shellExec method";
                String messageCommand = "Command executed was: " + buf.toString();
                String messageText = "StdOut: " + sshResult.getOutputAsString()
                        + "\nStdErr: "
                        + sshResult.getErrorOutputAsString()
                        + "\nReturn Code: " + sshResult.getReturnCode()
                        + "\nOrignal StdOut: " + stdout.toString();
                LoggingHelper.log(
                        Severity.DEBUG,
                        messageOut,
                        messageCommand,
                        messageText);
            }
            return sshResult;
    }

    /**
     * Executes a command by writing it to the input of a shell started in a
     * new SSH session. In the case of secure login, the configured secure
     * command is issued prior to running the command provided. Response is
     * formatted to extract the actual command output by filtering the marker
     * output.
     *
     * @param command The command to execute.
     * @param timeout The number of milliseconds to wait for the command to
     *            complete.
     * @return <code>sshResult</code> The result of the command.
     * @throws ShellException
     *             If an error occurred while executing the command
     * @throws SSHTimedOutException
     *             When the command times out
     */
    public SSHResult secureShellExec(String command, long timeout)
            throws ShellException, SSHTimedOutException {

        if (traceEnabled) {
            String messageCmd =
                    "Entered SSH.secureShellExec method with command : "
                            + command + " and timeout value : "
                            + timeout;
            String messageInfo = "Executing as user: "
                    + ci.getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
        }

        // Negative timeouts become DEFAULT_TIMEOUT, and 0 stays an unbounded wait.
        if (timeout < 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        SSHResultImpl sshResult = new SSHResultImpl();

        InputStream stdout_raw = null;
        InputStreamReader stdout_reader = null;

        InputStream stderr_raw = null;
        InputStreamReader stderr_reader = null;

        HostOperatingSystem hostOS = ci.getHostOS();
        // On Windows the secure command and target user are not used; execWin runs the command as
        // the connection's user.
        if (HostOperatingSystem.WINDOWS.equals(hostOS)) {
          // On failure the command is retried once.
          boolean TryExecWinMarkerFlag = false;
          boolean ResultFlag =false;
          while (!ResultFlag) {
          try {
            sshResult = execWin(command, timeout);
            ResultFlag = true;
          } catch (ShellException e) {
            TryExecWinMarkerFlag = true;
            sshResult = execWin(command, timeout);
            if (TryExecWinMarkerFlag) {
              ResultFlag = true;
            }
          }
          }
            return sshResult;
        }

        // Line ending of the host's operating system, appended after the wrapped command so the
        // shell on stdin executes it.
        byte[] lineend = ci.getHostOS().getEOL().getBytes();

        String generatedId = Double.toString(Math.random()).substring(2);
        String markerBegin = MARKER + generatedId + "_BEGIN";
        String markerEnd = MARKER + generatedId + "_END";

        String secureCmd = ci.getSecureCmd();
        String suUser = ci.getSUUser();

        char[] stdoutBuffer = new char[BUFFER_SIZE];
        char[] stderrBuffer = new char[BUFFER_SIZE];

        StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);    // 8k
        StringBuilder stderr = new StringBuilder(BUFFER_SIZE * 8);    // 8k

        String delimiter = "\"";
        String chevron = " >&2";
        String seperator = ";";
        String args = " - ";
        String subArgs = " -c ";
        String sEcho = "echo";

        StringBuilder buf = new StringBuilder();

        // Builds secureCmd - suUser -c "echo BEGIN;echo BEGIN >&2;command;echo END". For example,
        // secureCmd su and suUser app run the quoted script as app inside the interactive shell.
        buf.append(secureCmd);
        buf.append(args);
        buf.append(suUser);
        buf.append(subArgs);
        buf.append(delimiter);
        buf.append(sEcho).append(" ").append(markerBegin);
        buf.append(seperator);
        buf.append(sEcho).append(" ").append(markerBegin);
        buf.append(chevron);
        buf.append(seperator);
        buf.append(command);
        buf.append(seperator);
        buf.append(sEcho).append(" ").append(markerEnd);
        buf.append(delimiter);

        if (traceEnabled) {
            String messageCmd = "Running secure command : " + buf.toString();
            LoggingHelper.log(
                    Severity.DEBUG,
                    messageCmd,
                    "In SSH.secureShellExec() method",
                    null);
        }

            int exitVal = -1;
            Session sess;
            try {
                sess = conn.getSession();
                // The session starts a plain shell without a PTY, and the secure command line is
                // sent to its stdin.
                sess.startShell();

                final OutputStream os = sess.getStdin();
                os.write(buf.toString().getBytes());
                os.write(lineend);
                os.flush();

                stdout_raw = sess.getStdout();
                stderr_raw = sess.getStderr();

                stderr_reader = new InputStreamReader(stderr_raw);
                BufferedReader stderrBr = new BufferedReader(stderr_reader);

                stdout_reader = new InputStreamReader(stdout_raw);
                BufferedReader stdoutBr = new BufferedReader(stdout_reader);

                // Closing stdin lets the outer shell exit once the secure command returns, which
                // raises the exit condition awaited below.
                os.close();

                int cond = sess.waitForCondition(ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, timeout);

                // A timeout counts only when no exit status or signal was seen. In that case the
                // method throws with the caller's command in the message.
                if (((cond & ChannelCondition.TIMEOUT) > 0)
                        && (((cond & ChannelCondition.EXIT_SIGNAL)
                                | (cond & ChannelCondition.EXIT_STATUS)) == 0)) {
                    throw new SSHTimedOutException(
                            "Command " + command + " timed out.");
                }
                cond = sess.waitForCondition(ChannelCondition.EOF, 0);

                int errCond = cond & ChannelCondition.STDERR_DATA;
                cond &= ChannelCondition.STDOUT_DATA;
                if (cond > 0) {
                    while (stdoutBr.ready()) {
                        int count = stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
                        stdout.append(new String(stdoutBuffer, 0, count));
                    }
                }
                if (errCond > 0) {
                    while (stderrBr.ready()) {
                        int count = stderrBr.read(stderrBuffer, 0, BUFFER_SIZE);
                        stderr.append(new String(stderrBuffer, 0, count));
                    }
                }

                // Taken after draining, as in shellExec. parseErrors may still raise a 0 to 1.
                sshResult.setReturnCode(sess.getExitStatus());

                stdoutBr.close();
                stderrBr.close();
                stdout_reader.close();
                stderr_reader.close();
                stdout_raw.close();
                stderr_raw.close();
                sess.close();

                // The parsers drop whatever the outer shell and the secure command print before
                // the begin markers.
                parseResults(stdout.toString().trim(), markerBegin, markerEnd, sshResult);
                parseErrors(stderr.toString().trim(), sshResult, markerBegin);

            } catch (IOException ioe) {
                throw new SSHException(ioe.getMessage(), ioe.getCause());
            }

            if (traceEnabled) {
                String messageOut = "Exiting SSH.secureShellExec method";
                String messageCommand = "Command executed was: " + buf.toString();
                String messageText = "StdOut: " + sshResult.getOutputAsString()
                        + "\nStdErr: "
                        + sshResult.getErrorOutputAsString()
                        + "\nReturn Code: " + sshResult.getReturnCode()
                        + "\nOriginal StdOut: " + stdout.toString();
                LoggingHelper.log(
                        Severity.DEBUG,
                        messageOut,
                        messageCommand,
                        messageText);

            }
            return sshResult;
    }

    /**
     * Runs one command on a Windows host through a connection freshly created from ci rather than
     * the shared conn, and disposes that connection on the success, timeout and IOException paths.
     * startShell first drains the shell's startup output. The command and the host line ending are
     * then written to stdin, and stdin is closed so the shell exits afterwards. The exit wait
     * honours timeout. The output is trimmed, and no markers or exit status are used.
     */
    private SSHResultImpl execWin(String command, long timeout)
            throws ShellException, SSHTimedOutException {

        if (traceEnabled) {
            String messageCmd = "Entered SSH.execWin method with command : "
                    + command
                    + " and timeout value : " + timeout;
            String messageInfo = "Executing as user: "
                    + ci.getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
        }

        SSHConnection conn = SSHConnection.create(ci);
        SSHResultImpl sshResult = new SSHResultImpl();

        InputStream stdout_raw = null;
        InputStreamReader stdout_reader = null;

        InputStream stderr_raw = null;
        InputStreamReader stderr_reader = null;

        byte[] lineend = ci.getHostOS().getEOL().getBytes();

        char[] stdoutBuffer = new char[BUFFER_SIZE];
        char[] stderrBuffer = new char[BUFFER_SIZE];

        StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);    // 8k
        StringBuilder stderr = new StringBuilder(BUFFER_SIZE * 8);    // 8k

            int exitVal = -1;
            Session sess;
            try {
                sess = conn.getSession();
                // Drains the shell's startup output so it does not end up in this command's
                // stdout.
                startShell(sess);

                final OutputStream os = sess.getStdin();
                os.write(command.getBytes());
                os.write(lineend);
                os.flush();

                stdout_raw = sess.getStdout();
                stderr_raw = sess.getStderr();

                stderr_reader = new InputStreamReader(stderr_raw);
                BufferedReader stderrBr = new BufferedReader(stderr_reader);

                stdout_reader = new InputStreamReader(stdout_raw);
                BufferedReader stdoutBr = new BufferedReader(stdout_reader);

                // Closing stdin ends the shell's input, so the shell exits after the single
                // command and the exit wait below can complete.
                os.close();

                int cond = sess.waitForCondition(
                    ChannelCondition.EXIT_STATUS
                        | ChannelCondition.EXIT_SIGNAL, timeout);

                // On timeout the whole fresh connection is disposed, not just the session, before
                // the exception is thrown.
                if (((cond & ChannelCondition.TIMEOUT) > 0)
                        && (((cond & ChannelCondition.EXIT_SIGNAL)
                                | (cond & ChannelCondition.EXIT_STATUS)) == 0)) {
                    conn.dispose();
                    throw new SSHTimedOutException("Command " + command
                            + " timed out.");
                }

                cond = sess.waitForCondition(ChannelCondition.EOF, 0);

                int errCond = cond & ChannelCondition.STDERR_DATA;
                cond &= ChannelCondition.STDOUT_DATA;
                if (cond > 0) {
                    while (stdoutBr.ready()) {
                        int count = stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
                        stdout.append(new String(stdoutBuffer, 0, count));
                    }
                    // The return code reflects only which streams had data, not the exit status.
                    // Stdout data alone gives 0; data on both streams gives -1, because the stderr
                    // check runs second; no output on either stream leaves the code as
                    // SSHResultImpl sets it by default.
                    sshResult.setReturnCode(0);
                }
                if (errCond > 0) {
                    while (stderrBr.ready()) {
                        int count = stderrBr.read(stderrBuffer, 0, BUFFER_SIZE);
                        stderr.append(new String(stderrBuffer, 0, count));
                    }
                    sshResult.setReturnCode(-1);
                }

                stdoutBr.close();
                stderrBr.close();
                stdout_reader.close();
                stderr_reader.close();
                stdout_raw.close();
                stderr_raw.close();
                sess.close();
                conn.dispose();

                // Both streams are trimmed whole. Without markers, any text the shell itself
                // prints after startShell's drain stays in the result.
                sshResult.setStdOut(stdout.toString().trim());
                sshResult.setStdErr(stderr.toString().trim());

            } catch (IOException ioe) {
                conn.dispose();
                throw new SSHException(ioe.getMessage(), ioe.getCause());
            }

            if (traceEnabled) {
                String messageOut =
                        "Exiting SSH.execWin method with timeout";
                String messageCommand = "Command executed was: "
                        + command.toString();
                String messageText = "StdOut: " + sshResult.getOutputAsString()
                        + "\nStdErr: "
                        + sshResult.getErrorOutputAsString()
                        + "\nReturn Code: " + sshResult.getReturnCode()
                        + "\nOriginal StdOut: " + stdout.toString();
                LoggingHelper.log(
                        Severity.DEBUG,
                        messageOut,
                        messageCommand,
                        messageText);
            }
            return sshResult;
    }

    /**
     * Windows counterpart of exec. It uses a fresh connection created from ci, primes the shell
     * with startShell, writes the command and the host line ending to stdin, closes stdin, and
     * waits with no time limit for exit and then EOF. The returned string comes from one stream
     * only and is trimmed. The connection is disposed on both the success and the IOException
     * paths.
     */
    private String execWin(String command, ExecInfo execInfo)
            throws ShellException {

        if (traceEnabled) {
            String messageCmd = "Entered SSH.execWin method with command : "
                    + command;
            String messageInfo = "Executing as user: "
                    + ci.getUser() + " on host "
                    + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, messageCmd, null, messageInfo);
        }

        SSHConnection conn = SSHConnection.create(ci);
        InputStream stdout_raw = null;
        InputStreamReader stdout_reader = null;
        InputStream stderr_raw = null;
        InputStreamReader stderr_reader = null;

        byte[] lineend = ci.getHostOS().getEOL().getBytes();
        char[] buffer = new char[BUFFER_SIZE];

        StringBuilder stdout = new StringBuilder(BUFFER_SIZE * 8);    // 8k

            int exitVal = -1;
            Session sess;
            try {
                sess = conn.getSession();
                startShell(sess);

                final OutputStream os = sess.getStdin();
                os.write(command.getBytes());
                os.write(lineend);
                os.flush();

                stdout_raw = sess.getStdout();
                stderr_raw = sess.getStderr();

                stdout_reader = new InputStreamReader(stdout_raw);
                stderr_reader = new InputStreamReader(stderr_raw);
                BufferedReader stdoutBr = new BufferedReader(stdout_reader);
                BufferedReader stderrBr = new BufferedReader(stderr_reader);
                os.close();

                sess.waitForCondition(ChannelCondition.EXIT_STATUS
                        | ChannelCondition.EXIT_SIGNAL, 0);
                // Exit and EOF waits both use 0, so this method can block until the remote shell
                // ends.
                int cond = sess.waitForCondition(ChannelCondition.EOF, 0);

                int errCond = cond & ChannelCondition.STDERR_DATA;
                cond &= ChannelCondition.STDOUT_DATA;

                // Error output, when present, is returned instead of the
                // standard output.
                if (errCond > 0) {
                    // Stderr is read into the same builder that stdout would use, so the caller
                    // cannot tell from the string which stream it came from. For example, a
                    // command printing ok to stdout and warn to stderr returns warn.
                    while (stderrBr.ready()) {
                        int count = stderrBr.read(buffer, 0, BUFFER_SIZE);
                        stdout.append(new String(buffer, 0, count));
                    }
                } else if (cond > 0) {
                    while (stdoutBr.ready()) {
                        int count = stdoutBr.read(buffer, 0, BUFFER_SIZE);
                        stdout.append(new String(buffer, 0, count));
                    }
                }

                stdoutBr.close();
                stdout_reader.close();
                stdout_raw.close();
                stderrBr.close();
                sess.close();
                // The connection was created only for this call, so it is disposed as soon as the
                // session is closed.
                conn.dispose();

            } catch (IOException ioe) {
                conn.dispose();
                throw new SSHException(ioe.getMessage(), ioe.getCause());
            }

            if (traceEnabled) {
                String messageOut = "Exiting SSH.execWin method";
                String messageCommand = "Command executed was: "
                        + command.toString();
                String messageText = "StdOut: " + stdout.toString();
                LoggingHelper.log(
                        Severity.DEBUG,
                        messageOut,
                        messageCommand,
                        messageText);
            }
            // Leading and trailing whitespace, such as the final line ending, is removed from the
            // returned text.
            return stdout.toString().trim();

    }

    /**
     * Always returns <code>true</code>.
     *
     * @return Returns <code>true</code>
     */
    @Override
    public boolean isActive() {
        // Commands run on sessions opened per call, so this never checks the connection's state.
        return true;
    }

    /**
     * Always returns <code>0</code>. Returning a value is done only to fulfill
     * the <code>Shell</code> interface implementation.
     *
     * @return Returns <code>0</code>.
     */
    @Override
    public int exit() {
        // No session is held open between calls, so there is no shell to end and no exit code to
        // report.
        return 0;
    }

    /**
     * Nothing to clean up in object.
     */
    @Override
    public void dispose() {
        // Each exec method closes its own session on its normal path, and conn is not disposed
        // here.
        return;
    }


    /**
     * Returns the <code>SSHConnection</code> object that was used to create
     * this <code>SSHShell</code>.
     *
     * @return Returns the <code>SSHConnection</code> object that was used to
     *         create this <code>SSHShell</code>
     */
    @Override
    public SSHConnection getConnection() {
        // This is the connection passed to the constructor. The Windows paths do their work on
        // separate connections created from ci, not on this one.
        return conn;
    }

    /**
     * Starts a shell on the session and drains its initial output.
     */
    private void startShell(Session sess) throws IOException {

        // The shell is started without a PTY; the callers then write the command to its stdin.
        sess.startShell();

        InputStream stdout_raw = sess.getStdout();
        InputStream stderr_raw = sess.getStderr();

        InputStreamReader stderr_reader = new InputStreamReader(stderr_raw);
        BufferedReader stderrBr = new BufferedReader(stderr_reader);

        InputStreamReader stdout_reader = new InputStreamReader(stdout_raw);
        BufferedReader stdoutBr = new BufferedReader(stdout_reader);

        // Blocks with no time limit until the shell sends its first stdout data, such as a prompt.
        // The method therefore needs the shell to print something to stdout when it starts.
        int cond = sess.waitForCondition(ChannelCondition.STDOUT_DATA, 0);

        try {
            // The one-second pause lets the rest of the startup output arrive after the first
            // chunk, so the drain below removes it before the caller writes the command. An
            // interrupt only cuts the pause short, and the thread's interrupt flag is not
            // restored.
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
        }

        // The mask was taken before the pause, so stderr is drained only if its data bit was
        // already set at the first wait.
        int errCond = cond & ChannelCondition.STDERR_DATA;

        cond &= ChannelCondition.STDOUT_DATA;

        char[] stdoutBuffer = new char[BUFFER_SIZE];
        char[] stderrBuffer = new char[BUFFER_SIZE];

        if (cond > 0) {
            while (stdoutBr.ready()) {
                // The chars read are discarded; the loop only empties the stream.
                stdoutBr.read(stdoutBuffer, 0, BUFFER_SIZE);
            }
        }
        if (errCond > 0) {
            while (stderrBr.ready()) {
                stderrBr.read(stderrBuffer, 0, BUFFER_SIZE);
            }
        }

        // Readers and streams are closed before the caller asks the session for stdout and stderr
        // again.
        stdoutBr.close();
        stderrBr.close();
        stdout_reader.close();
        stderr_reader.close();
        stdout_raw.close();
        stderr_raw.close();
    }
}
