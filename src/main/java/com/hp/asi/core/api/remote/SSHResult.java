/*
 * Holds a remote command's standard and error output, as text or lines, and return code.
 */
package com.hp.asi.core.api.remote;

import java.util.List;

public interface SSHResult {

    public String getOutputAsString();

    public String getErrorOutputAsString();

    public List<String> getOutput();

    public List<String> getErrorOutput();

    public Integer getReturnCode();
}
