package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.regex.Pattern;

/** simple object to load a file and pointer locations to look up rows in the file.
 * 
 * Will look in a file with a particular index (which is a column)
 */
public class FileLookup {

	File dataFile;
	public File indexF;
	public HashMap<String, Pair<Long, Long>> lookups = null;

	/** true if this file has to be reloaded */
	boolean changed = true;

	/** for each line in the file, this defines the seperator to split the line into a list */
	public Pattern SEP = Pattern.compile("\t");

	/** remembering here which column becomes the key */
	public int indexKey = 0;


	/** the whole datafile will be read and a pointer lookup will be made
	 * @param dataFile
	 * @param indexF
	 */
	public FileLookup(File dataFile, File indexF) {
		super();
		this.dataFile = dataFile;
		this.indexF = indexF;	
	}

	/** index a data file */
	public FileLookup(File dataFile, File indexF, Pattern sep, int indexKey) {
		this(dataFile, indexF);
		this.SEP = sep;			
		this.indexKey = indexKey;
	}

	/** reset a handler, file has to be reloaded. */
	public void fileChanged() {
		changed = true;
	}


	/** initialize the lookups, reads all keys out of the data file and stores
	 *  the start and end position of each line under its key
	 */
	public void initLookups() {
		this.lookups = new HashMap<String, Pair<Long,Long>>();
		try {
			if (!dataFile.canRead()) {
				// An unreadable file leaves an empty but non-null map, so getBuffer finds no keys
				// and returns null rather than failing.
				return;
			}

			RandomAccessFile idxFile = new RandomAccessFile(dataFile, "r");
			try {
			String line;

			// Byte offset where the current line starts; end offsets are inclusive, so the next
			// start is end+1.
			Long pos = 0l;			
			String key;

			while ((line =idxFile.readLine()) != null ) {

				String[] vals = SEP.split(line);
				// indexKey is zero-based; a line with indexKey or fewer columns aborts indexing.
				if (vals.length <= indexKey) {// index starts at zero
					ExceptionManager.throwRuntimeException("less columns than index given");
				}
				key = vals[indexKey];

				// readLine leaves the pointer after the line terminator, so end is the last byte
				// including the newline; a line "a\tb\n" at offset 0 gives (0, 3).
				Long pos2 = idxFile.getFilePointer()-1l;
				// Duplicate keys overwrite earlier entries, so the last line with a key wins.
				this.lookups.put(key, new Pair<Long, Long>(pos, pos2));
				pos = pos2+1; // set position to next line
			}
			} finally {
				idxFile.close();
			}
			changed = false;

		} catch (IOException e) {			
			ExceptionManager.throwRuntimeException("unable to index file " +  this.dataFile.getAbsolutePath() );
		}
	}

	/** return the buffered output from file for the key. */
	public String getBuffer(String key) {
		if (lookups == null || changed)
			initLookups();
		if (lookups == null)
			ExceptionManager.throwRuntimeException("no keys found at index " + this.indexKey + " separated by" + this.SEP + " in file " +  this.dataFile.getAbsolutePath());
		LogConfig.getLogger().debug("after init of lookup it contains " + lookups.size() + " keys");
		Pair<Long, Long> start_end = this.lookups.get(key);
		if (start_end == null)
			return null;
		return XmlIndexer.extractBuffer(this.dataFile, false, start_end.getFirst(), start_end.getSecond(), true).toString();
	}


	public static void main(String[] args) {

		SimpleOptionParser opt = new SimpleOptionParser("file");

		OptionParser.parseParams(args, true, true, true, opt);		

		FileLookup lookup = new FileLookup(opt.getFile("file"), new File("index.tmp"), Pattern.compile("\\$"), 0);
		lookup.initLookups();

	}

}
