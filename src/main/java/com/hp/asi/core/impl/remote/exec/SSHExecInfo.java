package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.remote.ExecInfo;

/**
 * The <tt>SSHExecInfo</tt> stores execution parameters needed to create interact with a remote host.
 */
public class SSHExecInfo
    implements ExecInfo
{


    /**
     * Command wait interval.
     */
    private int cmdWait            =   200;

    /**
     * Read wait interval.
     */
    private int readWait            =  10;

    /**
     * read wait attemps.
     */
    private int readAttempts        = 300;

    /**
     * Escape/Control character.
     */
    private String ctrlBreak         = null;


   /**
    * Constructor initializing all fields.
    * @param cmdWait        command wait interval
    * @param readWait       read wait interval
    * @param readAttempts   read wait attempts
    * @param ctrlBreak      control code
    */
    SSHExecInfo(int cmdWait,
                int readWait,
                int readAttempts,
                String ctrlBreak)
    {
        this.cmdWait        = cmdWait;
        this.readWait       = readWait;
        this.readAttempts   = readAttempts;
        this.ctrlBreak      = ctrlBreak;
    }

    /**
     * Constructor initializing all but the control code field.
     * @param cmdWait the command wait interval
     * @param readWait the read wait interval
     * @param readAttempts the number of read attempts
     */
    SSHExecInfo(int cmdWait,
                int readWait,
                int readAttempts)
    {
        this.cmdWait        = cmdWait;
        this.readWait       = readWait;
        this.readAttempts   = readAttempts;
    }

    /**
     * Constructor initializing just the control code field.
     * @param ctrlBreak the control code char to send at the end of the command
     */
    SSHExecInfo(String ctrlBreak)
    {
        this.ctrlBreak      = ctrlBreak;
    }

    /**
     * Empty constructor.
     */
    SSHExecInfo()
    {
    }


    /**
     * {@inheritDoc}
     */  
    @Override
    public int getCmdWait()
    {
        return cmdWait;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReadWait()
    {
        return readWait;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReadAttempts()
    {
        return readAttempts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getControlString()
    {
        return ctrlBreak;
    }

    /*
     * The following set methods are currently not part of the exposed
     * interface and are used internally for now.
     */
    /**
     * Sets command wait parameter value.
     * @param cmdWait command wait value
     */
    void setCmdWait(int cmdWait)
    {
        this.cmdWait         = cmdWait;
    }

    /**
     * Sets read wait parameter value.
     * @param readWait read wait value
     */
    void setReadWait(int readWait)
    {
        this.readWait = readWait;
    }

    /**
     * Sets read wait attempts parameter value.
     * @param readAttempts read wait attempts value
     */
    void setReadAttempts(int readAttempts)
    {
        this.readAttempts    = readAttempts;

    }

    /**
     * Sets control string parameter value.
     * @param ctrlBreak the control string value
     */
    void setControlString(String ctrlBreak)
    {
        this.ctrlBreak = ctrlBreak;

    }

}
