package com.hp.asi.core.api.remote;

/**
 * This interface provides meta data properties that are used to control how an executed command is to be handled by the Shell
 *
 */


public interface ExecInfo {
	
	/**
	 * This returns the time that the shell should wait before the sending of the command to the stream.
	 */

	public int getCmdWait();
	
	/**
	 * This returns the time that the shell should wait between reading attempts.
	 */
	
	public int getReadWait();
	
	/**
	 * This specifies the number of read attempts that should be made to read standard out after a command has been executed.
	 */

	public int getReadAttempts();
	
	/**
	 * This must return a String denoting the prompt that should be associated with the shell and this command.
	 */

	public String getControlString();
	
}
