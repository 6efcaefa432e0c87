/*
 * A runtime exception whose message appends the cause's message, or the message "nothing" from a
 * placeholder exception when the cause is null.
 */
package com.pelnerio.norlevan.util;

public class CrashException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    Exception e = new Exception("nothing");
    
    
    public CrashException(String detailMessage, Exception e) {
        super(detailMessage,e);
        if(e != null)
            this.e = e;
            
    }
    
    @Override
    public String getMessage() {        
        return super.getMessage() + " with " + e.getMessage();
    }
    
}
