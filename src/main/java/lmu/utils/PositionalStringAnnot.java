/*
 * Lays out annotations vertically under a line of fixed width: each value is written down one
 * column, one character per row, and print emits the rows.
 */
package lmu.utils;

import java.io.PrintWriter;
import java.util.Vector;

public class PositionalStringAnnot {

	int length = 0;
	Vector<StringBuffer> rows = new Vector<>();
	String double_fmt = "%2.3f";
	
	public void setDoubleFmt(String double_fmt) {
		this.double_fmt = double_fmt;
	}
	
	/**
	 * Rows already created keep their old width.
	 */
	public void setLength(int length) {
		this.length = length;
	}
	
	public void setAnnot(int pos, double value) {
		this.setAnnot(pos, String.format(double_fmt, value));
	}
	
	public void setAnnot(int pos, int value) {
		this.setAnnot(pos, "" + value);
	}

	/**
	 * pos must be below length. Rows are added as needed, each filled with length spaces, so row k
	 * holds the k-th character of every value. For example, length 5 and setAnnot(3,"12") give
	 * rows "   1 " and "   2 ". A later value overwrites an earlier one at the same position.
	 */
	public void setAnnot(int pos, String value) {		
		if (pos >= length) {
			throw new RuntimeException("invalid annot, length is: " + length + " pos: " + pos);
		}
		
		while (value.length() > rows.size()) {			
			
			StringBuffer sb = new StringBuffer();
			for (int i=0; i < length; i++)
				sb.append(' ');
			
			rows.add(sb);
		}
		
		for (int i=0; i < value.length(); i++) {
			rows.get(i).setCharAt(pos, value.charAt(i));
		}
		
		
	}

	/**
	 * print all rows to the given writer, each preceded by the prefix unless it is null.
	 */
	public void print(PrintWriter out, String prefix) {
		for (StringBuffer sb : rows) {
			if (prefix != null)
				out.print(prefix);
			out.println(sb.toString());
		}
	}

	public void concat(PositionalStringAnnot annot, String prefix) {
		throw new RuntimeException("not yet implemented");
	}
	
}
