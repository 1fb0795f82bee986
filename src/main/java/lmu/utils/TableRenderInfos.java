package lmu.utils;

import java.util.Vector;

// lets objects provide information on how to present themselves
// in a tabular way
public interface TableRenderInfos {
	public Vector<String> getHeaderNames();
	
	/**
	 * column and context are given by the caller; the meaning of the returned object is left to
	 * the implementation.
	 */
	public Object getCellInfo(int column, Object context); 
}
