package com.lenovo.ftp.apache.util;

/**
 * Unchecked subclass of IllegalArgumentException, so callers need not declare it and a handler for
 * that type catches it.
 */
public class  IllegalPortException extends IllegalArgumentException {
	private static final long serialVersionUID = -7771719692741419931L;
 	/**
 	* Constructs a IllegalPortException without specifying a detail message.
 	*/
 	public IllegalPortException() {
     	super();
 	}
 	/**
 	* Constructs an a IllegalPortException with a detail message.
 	<p><br>
 	* The detail message is saved for later retrieval by the {@link #getMessage}
 	* method.
 	<p><br>
 	* @param	portNumber 
 	*		description of the exception.
 	*/	
 	public IllegalPortException(String portNumber) {
     	super(portNumber);
 	}
 }
