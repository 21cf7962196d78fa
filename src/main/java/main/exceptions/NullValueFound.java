package main.exceptions;

import java.sql.Connection;

/**
 * Exception raised when a required value is null.
 */
public class NullValueFound extends Exception {

    private String message = null;
    
    public NullValueFound() {
        super();
    }
    
    public NullValueFound(String message) {
        super(message);
        this.message = message;
    }
    
    public NullValueFound(Throwable cause) {
        super(cause);
    }
    
    @Override
    public String toString() {
        // Without a stored message (no-argument and Throwable constructors) the superclass
        // describes the exception and its cause.
        return message != null ? message : super.toString();
    }
    
    @Override
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }
    
    // Test null or not   
    public void myTest(String str) throws NullValueFound 
    { 
        if (str == null)
           throw new NullValueFound("String val is null"); 
    }
    
 // Test null or not   
    public void myConnTest(Connection conn) throws NullValueFound 
    { 
        // Uses the same message text as myTest.
        if (conn == null)
           throw new NullValueFound("String val is null"); 
    }
    
}
