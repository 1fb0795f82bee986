/*
 * Stores strings in a DoubleRAFIndex as a 4-byte byte count followed by the text encoded in the
 * platform default charset, optionally gzipped. The compressed flag given to the constructor must
 * match the one used when the records were written, since neither form is marked in the record.
 */
package lmu.utils.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lmu.utils.FRuntimeException;

public class StringBasedDoubleRAFIndex extends DoubleRAFIndex<String> {

    public static String readString(int e, RandomAccessFile raf, boolean compressed)  throws IOException{
	byte[] tmp = new byte[raf.readInt()];
	int len_res = raf.read(tmp);
	// read returns -1 only when the record offset lies at the end of the data file.
	if(len_res == -1 ) throw new FRuntimeException("error at reading string length for entry idx: %d", e );
	StringBuffer sb = new StringBuffer();
	InputStream is = new ByteArrayInputStream(tmp);
	if(compressed) is = new GZIPInputStream(is);
	// Decoding uses the default charset, as the PrintWriter does when writing, so files move
	// between platforms only if both use the same charset.
	InputStreamReader isr = new InputStreamReader(is);
	int c = -1;
	while(-1 != (c= isr.read())){
	    sb.append((char) c);
	}
	String ele= sb.toString();
	return ele;
    }

    public static void writeString(int e, RandomAccessFile raf, String str, boolean compressed)throws IOException{
	ByteArrayOutputStream baos =new ByteArrayOutputStream();
	OutputStreamWriter osw = new OutputStreamWriter(baos);
	OutputStream os = compressed ? new GZIPOutputStream(baos) : baos;
	PrintWriter pw = new PrintWriter(os);
	pw.print(str);
	// Closing flushes the writer and, when compressed, finishes the gzip trailer; baos.size() is
	// complete only after this.
	pw.close();
	raf.writeInt(baos.size());
	raf.write(baos.toByteArray());
    }

    public StringBasedDoubleRAFIndex( File outfile  ){
	this(outfile, false);
    }

    public StringBasedDoubleRAFIndex( File outfile, boolean compressed ){
	super(outfile, (e,raf)  -> readString(e, raf, compressed), (e,raf,str)-> writeString(e,raf,str, compressed));
    }

    /**
     * Writes "testme" at slot 0 of the file named by args[0], which creates the data file and its
     * ".fplookup" file if they are missing.
     */
    public static void main( String args[]){
	File infile = new File(args[0]);
	StringBasedDoubleRAFIndex sdri = new StringBasedDoubleRAFIndex(infile);
	sdri.write("testme", 0);
    }
}
