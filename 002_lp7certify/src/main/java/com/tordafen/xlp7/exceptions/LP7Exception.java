package com.tordafen.xlp7.exceptions;

/**
 * Thrown when an XML LP7 document cannot be read, signed or verified.
 */
public class LP7Exception extends Exception
{
	/**
	 * LP7Exception constructor.
	 * @param message What failed
	 */
	public LP7Exception(String message)
	{
		super(message);
	}

	/**
	 * LP7Exception constructor.
	 * @param message What failed
	 * @param cause The exception that made it fail
	 */
	public LP7Exception(String message, Throwable cause)
	{
		super(message, cause);
	}
}
