package com.galrevex.sdk;

/**
 * The VPError class encapsulates a error code and message
 *
 */
public class VPError
{
	/**
	 * the integer representing an error message
	 */
	public int code;
	
	/**
     * the string message representing an error
     */
	public String message;

    /**
     * the status value attached to this error
     */
	public int status;

	
	/**
	 * code identifies the outcome and status is kept separately; for example, success 800 uses
	 * status 901.
	 */
	public VPError(int code, String message, int status)
	{
		this.code 		= code;
		this.message 	= message;
		this.status 	= status;
	}
}
