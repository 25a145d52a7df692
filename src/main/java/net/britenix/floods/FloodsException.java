/*
 * Checked exception for FlooDS load and save failures, built on SAXException, optionally wrapping
 * a cause.
 */
package net.britenix.floods;

import org.xml.sax.SAXException;

public class FloodsException extends SAXException
{
	private static final long serialVersionUID = 1L;

	public FloodsException(String msg)
	{
		super(msg);
	}
	
	public FloodsException(String msg,Exception e)
	{
		super(msg,e);
	}

}
