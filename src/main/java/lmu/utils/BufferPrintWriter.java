/*
 * Collects printf-style output in memory as a string. While skip is set, the print methods discard
 * their input.
 */
package lmu.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BufferPrintWriter
    {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
	boolean skip = false;

	public void setSkip(boolean skip)
		{
		this.skip = skip;
		}
    public void print(String s)
    	{
		if (skip) return;
    	pw.print(s);
    	}
    public void println(String s)
    	{
		if (skip) return;
    	pw.println(s);
    	}


    public void printf(String format,Object...args)
    	{
		if (skip) return;
    	pw.printf(format, args);
    	}


	/**
	 * Writing through the returned writer bypasses the skip flag.
	 */
	public PrintWriter getWriter()
		{
		return pw;
		}
    public String getBuffer()
            {
            pw.flush();
            sw.flush();
            return sw.getBuffer().toString();            
            }
    /**
     * StringWriter.getBuffer returns the live backing buffer, so later prints show up in it and
     * edits to it change the collected text.
     */
    public StringBuffer getStringBuffer()
        {
        pw.flush();
        sw.flush();
        return sw.getBuffer();            
        }
public int length()
    {

    return sw.getBuffer().length();
    }
    }
