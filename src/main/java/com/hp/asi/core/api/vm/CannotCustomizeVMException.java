/*
 * Signals a VM customization failure and carries the guest id involved. Every constructor takes
 * that id first, and getUncustomizedGuestId returns it. The single-String constructor treats its
 * argument as the guest id, not a message, and leaves message and cause null.
 */
package com.hp.asi.core.api.vm;

public class CannotCustomizeVMException extends VException
{
    private static final long serialVersionUID = 1L;
    private String guestId;
    
    public CannotCustomizeVMException(String guestId)
    {
        this.guestId = guestId;
    }
    
    public CannotCustomizeVMException(String guestId, String message)
    {
        super(message);
        
        this.guestId = guestId;
    }
    
    public CannotCustomizeVMException(String guestId, Throwable cause)
    {
        super(cause);
        
        this.guestId = guestId;
    }
    
    public CannotCustomizeVMException(String guestId, String message, Throwable cause)
    {
        super(message, cause);
        
        this.guestId = guestId;
    }
    
    public String getUncustomizedGuestId()
    {
        return guestId;
    }
}
