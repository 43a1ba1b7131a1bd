/*
 * Wraps a cause together with a short message. The parsers pass keys such as "CLS_FILE_NOT_FOUND"
 * as this message.
 */
package org.torlavex.bubblegum.server.util.exception;

public class BubbleGumException extends Exception {
	
	private static final long serialVersionUID = 3907664738170642278L;
	
	private String localMessage;
	private Exception localException;
	

	//
	// CONSTRUCTORS
	//
	
	public BubbleGumException(Exception e) {
		super(e);
		this.localException = e;
		// The message is empty, never null, when no message is given.
		this.localMessage = "";
	}
	
	public BubbleGumException(Exception e, String message){
		super(e);
		this.localException = e;
		this.localMessage = message;
	}
	
	//
	// GETTERS
	//

	public String getLocalMessage(){
		return this.localMessage;
	}
	
	public Exception getLocalException(){
		return this.localException;
	}
}
