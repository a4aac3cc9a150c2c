/*
 * Holds one error string; copy makes a new holder carrying the same string.
 */
package com.lorbetro.comments;

public class ErrorMessage {
	
	private String mError;
	
	public String getError() {
    	return mError;
    }
	
	public void setError(String error) {
		mError = error;
    }
	
	public ErrorMessage copy() {
		ErrorMessage copy = new ErrorMessage();
		copy.mError = this.mError;
		return copy;
	}
}
