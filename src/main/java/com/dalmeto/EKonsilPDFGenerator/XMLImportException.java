/*
 * Unchecked exception that wraps a cause or a message, so parse failures need no throws clause.
 */
package com.dalmeto.EKonsilPDFGenerator;



public class XMLImportException extends RuntimeException
{
	private static final long serialVersionUID = 763748127175379727L;
	
	public XMLImportException(Throwable throwable)
	{
		super(throwable);
	}
	
	public XMLImportException(String msg)
	{
		super(msg);
	}
}
