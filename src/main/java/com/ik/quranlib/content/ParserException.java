/*
 * Checked exception that wraps any failure while reading a chapter plist, or carries a message.
 */
package com.ik.quranlib.content;

/**
 * Exception from plist parsing operations
 */
public class ParserException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public ParserException(Exception exception)
    {
        super(exception);
    }
    
    public ParserException(String message)
    {
        super(message);
    }
}
