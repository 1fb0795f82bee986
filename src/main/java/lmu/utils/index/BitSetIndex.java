/*
 * Stores BitSets in a DoubleRAFIndex. Each record is a 4-byte length followed by that many bytes
 * of gzip-compressed Java serialization of the BitSet. Reading installs the XMLUtils.BITSET_ONLY
 * filter on the object stream before deserializing.
 */
package lmu.utils.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.BitSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lmu.utils.FRuntimeException;
import lmu.utils.XMLUtils;

public class BitSetIndex extends DoubleRAFIndex<BitSet> {

    public static BitSet readBS(int e, RandomAccessFile raf) throws IOException{
	BitSet ret = null;
	try{
	    int bs_bytes_len = raf.readInt();
	    byte[] tmp = new byte[bs_bytes_len];
	    raf.read(tmp);
	    GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(tmp));
	    ObjectInputStream ois = new ObjectInputStream(gzis);
	    // The filter has to be set before readObject for it to take effect on this stream.
	    ois.setObjectInputFilter(XMLUtils.BITSET_ONLY);
	    ret = (BitSet) ois.readObject();
	}
	catch(ClassNotFoundException e2){
	    throw new FRuntimeException("internal error (bitset class not found: %s)", e2, e2.getMessage());
	}

	return ret;
    }

    public static void writeBS(int e, RandomAccessFile raf, BitSet bs)throws IOException{

	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	GZIPOutputStream gzos = new GZIPOutputStream(baos);
	ObjectOutputStream oos = new ObjectOutputStream(gzos);
	oos.writeObject(bs);
	// Closing flushes the object stream and writes the gzip trailer; the byte array taken next is
	// complete only after this.
	oos.close();
	byte[] tmp = baos.toByteArray();
	raf.writeInt(tmp.length);
	raf.write(tmp);
    }

    public BitSetIndex( File outfile){
	super(outfile, (e,raf)  -> readBS(e, raf), (e,raf,bs)-> writeBS(e,raf,bs));
    }

    /**
     * Returns null for a null or missing file, so only existing data files are opened, and they
     * are opened read-write because a writer is passed.
     */
    public static BitSetIndex get(File outfile){
	return outfile == null || ! outfile.exists() ? null : new BitSetIndex(outfile);
    }
}
