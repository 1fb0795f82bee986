/*
 * Stores records under integer indexes in two files. Records are appended to the data file, and
 * the index file, named after it with ".fplookup", holds one 8-byte data-file offset per index
 * slot. write appends a record and stores its offset in slot idx, while read seeks that slot and
 * then the data. Record encoding is delegated to a RecordReader and RecordWriter, and a null
 * writer opens both files read-only. read and write are synchronized because they share the file
 * positions of both files.
 */
package lmu.utils.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;

public class DoubleRAFIndex<A> implements Indexer<A>{

    File outfile = null;
    RandomAccessFile raf = null, index = null;
    int LONGSIZE = Long.SIZE / Byte.SIZE ;

    public static final String FPLOOKUP_SUFFIX = ".fplookup";

    public interface RecordReader<A>{
	A read(int i, RandomAccessFile raf) throws IOException;
    }
    public interface RecordWriter<A>{
	void write(int i, RandomAccessFile raf, A val) throws IOException;
    }

    RecordReader<A> rr;
    RecordWriter<A>  rw;

    /**
     * One more than the highest slot in the index file, whether or not that slot has been written.
     */
    int size = 0;
    public DoubleRAFIndex(File outfile, RecordReader<A> _rr, RecordWriter<A>  _rw){
	try{

	    this.outfile = outfile;
	    rr = _rr;	    rw = _rw;
	    raf = new RandomAccessFile(outfile, _rw == null ? "r" : "rw"	);
	    index = new RandomAccessFile(outfile.getAbsolutePath() + FPLOOKUP_SUFFIX, _rw == null ? "r" : "rw"	);
	    // one slot per idx up to the highest written
	    size = (int) (index.length() / LONGSIZE);

	}
	catch(IOException e){
	    throw new FRuntimeException("i/o error: %s while initing double raf from/to file: %s", e, e.getMessage(), outfile.getAbsolutePath());
	}
    }

    @Override
    public synchronized void write(A el, int idx){
	try{
	    // Example: idx 3 gives slot position 24.
	    long index_pos = idx * LONGSIZE;
	    // A gap at the end of the index is filled with -1 (all bytes 0xff), so unwritten slots read
	    // back as null.
	    if((index_pos - index.length()) > 0) { byte[] gap = new byte[(int)(index_pos - index.length())]; Arrays.fill(gap, (byte) -1); index.seek(index.length()); index.write(gap); }
	    else index.seek(index_pos);

	    // Records are appended at the end of the data file.
	    long fp = raf.length();
	    raf.seek(fp);
	    // Writing an idx again overwrites only its slot; the old record stays in the data file but
	    // is no longer referenced.
	    index.writeLong(fp);
	    rw.write(idx, raf, el);
	    size = Math.max(size, idx + 1);

	}
	catch(IOException e){
	    throw new FRuntimeException("i/o error: %s while writing data %d to double raf to file: %s", e, e.getMessage(), idx, outfile.getAbsolutePath());
	}
    }

    public void close(){
	try{
	    index.close();
	    raf.close();
	}
	catch(IOException e){
	    throw new FRuntimeException("io error: %s while closing raf indeces",
					e,
					e.getMessage());
	}
    }

    public int size(){
	return size;
    }
    Logger log = LogConfig.getLogger();
    @Override
    public synchronized A read(int idx){
	long index_pos = LONGSIZE * idx;
	long fp = -1;
	try{
	    if(index.length() < (index_pos + LONGSIZE)) return null;
	    index.seek(LONGSIZE * idx);
	    fp = index.readLong();
	    if(fp < 0 )return null;
	    raf.seek(fp);
	    return rr.read(idx, raf);
	}
	catch(IOException e){
	    throw new FRuntimeException("i/o error: %s while reading data %d from raf to file: %s (fp2: %d)", e, e.getMessage(), idx, outfile.getAbsolutePath(), fp);
	}
    }


}
