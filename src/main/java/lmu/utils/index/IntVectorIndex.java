/*
 * Stores integer vectors in a DoubleRAFIndex. Each record is a 4-byte count followed by that many
 * 4-byte big-endian integers, the byte order used by both RandomAccessFile.writeInt and a default
 * ByteBuffer.
 */
package lmu.utils.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Vector;

public class IntVectorIndex extends DoubleRAFIndex<Vector<Integer>> {

    static int INT_BYTES = Integer.SIZE / Byte.SIZE;

    public static Vector<Integer> readIntVec(int e, RandomAccessFile raf) throws IOException{
	int bs_len = raf.readInt();
	byte[] tmp = new byte[ bs_len * INT_BYTES ];
	raf.read(tmp);

	Vector<Integer> res = new Vector<Integer>();
	for(int i = 0; i < bs_len; i++)
	    res.add(  ByteBuffer.wrap(tmp, i*INT_BYTES , INT_BYTES).getInt());
	return res;
    }

    public static void writeIntVec(int e, RandomAccessFile raf, Vector<Integer> ints)throws IOException{
	raf.writeInt(ints.size());
	ByteBuffer tmp = ByteBuffer.allocate( ints.size() * INT_BYTES);
	for(int i = 0; i < ints.size(); i++){
	    // Absolute puts leave the buffer position unchanged, so array() still returns all count*4
	    // bytes in order.
	    tmp.putInt(i * INT_BYTES, ints.get(i));
	}
	raf.write(tmp.array());
    }


    public IntVectorIndex( File outfile){
	super(outfile, (e,raf)  -> readIntVec(e, raf), (e,raf,bs)-> writeIntVec(e,raf,bs));
    }

    /**
     * Returns null for a null or missing file, and otherwise opens it read-write.
     */
    public static IntVectorIndex get(File outfile){
	return outfile == null || ! outfile.exists() ? null : new IntVectorIndex(outfile);
    }
}
