package com.ralvelor.id.jsbl.uai.util;

import com.ralvelor.id.jsbl.util.JSBLException;

/** 
* @details This class represents a common exception thrown from UAI.
*/
public class UAIException extends JSBLException
{
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Standard empty constructor
	 */
	public UAIException(){}

	/**
	 * Constructor with exception message.
	 * @param message The exception message.
	 */
    public UAIException(String message)
    {
        // As a subclass of JSBLException, this is also caught by handlers for JSBLException.
        super(message);
    }
    
	/**
	 * Constructor with exception message and exception that caused the current exception.
	 * @param message The exception message.
	 * @param cause The exception that caused this exception.
	 */
    public UAIException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
	/**
	 * Constructor with the exception that caused the current exception.
	 * @param cause The exception that caused this exception.
	 */
    public UAIException(Throwable cause)
    {
        super(cause);
    }

}
