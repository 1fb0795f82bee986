/*
 * Builds byte-offset indexes of repeated elements in a large XML file, plain or gzipped, and reads
 * single elements back by those offsets. index streams the file with StAX and, for each matching
 * element, asks an XmlIndexKeyExtractor for its key while the extractor consumes the element. It
 * then passes the key and byte range to an XmlIndexHandler. A second UTF-8 reader over the same
 * bytes turns the parser's character offsets into byte offsets. XmlIndexWriter writes
 * tab-separated lines that XMLLookup loads again, and extractBuffer and extractElement cut a
 * stored range back out of the file.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Element;

public class XmlIndexer {
	
	/**
	 * Receives one entry per indexed element: its key and the start and end byte offsets within
	 * the (decompressed) file.
	 */
	public interface XmlIndexHandler{
		void onHit(String key, long start, long end);
	}
	
	/**
	 * Writes each hit as one line of key, start and end separated by tabs, the layout that
	 * XMLLookup.initLookups(boolean) parses. Lines can stay buffered in the PrintWriter until
	 * close is called.
	 */
	public static class XmlIndexWriter implements XmlIndexHandler{
		PrintWriter pw;
		File f;
		public XmlIndexWriter(File f) throws IOException{
			this.f = f;
			pw = new PrintWriter(f);
		}
		public void onHit(String key, long start, long end) {
			pw.printf("%s\t%d\t%d\n", key, start,end);
		}
		public void close() throws IOException{
			pw.close();
		}
		
	}
	
	/**
	 * Called with the reader on an element's START_ELEMENT. index expects it to return the key and
	 * leave the reader on that element's matching END_ELEMENT, because the next event read marks
	 * where the element ends.
	 */
	public interface XmlIndexKeyExtractor{
		String extractKey(XMLStreamReader reader) throws XMLStreamException;
	}
	
	// external entities are not resolved while reading the indexed files
	static XMLInputFactory newInputFactory(){
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}
	
	/**
	 * Consumes events until the element named elemName, open currentHit levels deep, is closed;
	 * nested elements of the same name are counted so their closes do not stop it. E.g. from <a>
	 * with currentHit 1, an inner <a>…</a> moves the count to 2 and back to 1, and the outer </a>
	 * brings it to 0. The reader is left on that END_ELEMENT, or it stops at end of input.
	 */
	public static void readUntilClosed(XMLStreamReader reader, String elemName, int currentHit) throws XMLStreamException{
		while(reader.hasNext()){
			int next = reader.next();
			if(next==XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(elemName))
				currentHit++;
			else if(next==XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(elemName)){
				currentHit--;
				if(currentHit==0)break;
			}
		}
	}
	
	/**
	 * Keys an element by one attribute, matched by local name with the namespace unchecked; the
	 * key is null when the element lacks that attribute.
	 */
	public static class XmlAttribReader implements XmlIndexKeyExtractor{
		String attribname;
		public XmlAttribReader(String attribname) {
			this.attribname = attribname;
		}
		public String extractKey(XMLStreamReader reader) throws XMLStreamException {
			String result = reader.getAttributeValue(null, attribname);
			// The attribute has to be read first, since this call moves the reader off the start
			// tag.
			readUntilClosed(reader,reader.getLocalName(),1);
			return result;
		}
	}
	
	/**
	 * Keys an element by the first text event whose most recently opened element is named
	 * elemname, and returns null if the element closes without one.
	 */
	public static class XmlElementTextReader implements XmlIndexKeyExtractor{
		String elemname;
		public XmlElementTextReader(String elemname) {
			this.elemname = elemname;
		}
		public String toString(){ 
			return "subelemreader with elemname: "+elemname;
		}
		public String extractKey(XMLStreamReader reader) throws XMLStreamException {
			String hit = null;
			final String topElemHit = reader.getLocalName();
			int topLevelOpenHits = 1;
			// openLevels holds only the name of the latest start tag and is not reset on end tags,
			// so text after </elemname> and before any other start tag also counts.
			String openLevels = topElemHit;
			
			while(reader.hasNext()){
				int next = reader.next();
				// Same-named elements nested inside are counted, so only the outer element's own
				// close ends the scan.
				if(next==XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(topElemHit)){
					topLevelOpenHits--;
					if(topLevelOpenHits==0)break;
				}
				else if(next==XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(topElemHit)) topLevelOpenHits++;				
				if(next==XMLStreamConstants.CHARACTERS && openLevels.equals(elemname)){
					hit = reader.getText();
					// The rest of the element is consumed from the current depth so the reader
					// ends on the element's own close, as index requires.
					readUntilClosed(reader,topElemHit,topLevelOpenHits);
					
					break;
				}
				else if(next==XMLStreamConstants.START_ELEMENT){
					openLevels = reader.getLocalName();
				}
			}
			return hit;
		}
	}
	
	/**
	 * Reads the file as uncompressed, whatever its name.
	 */
	public static void index(File xmlFile, String elemName, XmlIndexKeyExtractor reader, XmlIndexHandler indexer){
		index(xmlFile,false,elemName,reader,indexer);
	}
	
	/**
	 * Presents the given readers as one stream; index uses it to put the saved file header in
	 * front of the tail of the file after a restart. A reader that returns 0 or -1 is closed and
	 * the next one is used, and a single read call fails after 10 passes through its loop.
	 */
	static class ConcatReader extends Reader{
		public ConcatReader(Reader... readers) {
			this.readers = readers;
		}
		int index = 0;
		int totalRead = 0;
		int pos;
		Reader[] readers;
		Logger log = LogConfig.getLogger();
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			if(index>=readers.length)return -1;
			int totalObtained = 0;
			int iteration = 0;
			while(totalObtained<len && index<readers.length){
				iteration++;
				if(iteration>10)
					throw new RuntimeException(String.format("after %d iteration, still reading  %d bytes from %d TOTAL FOR THIS: %d\n",iteration,(len - totalObtained),index,totalRead));
				int justread = readers[index].read(cbuf,  off+totalObtained, len - totalObtained);
				if(justread<=0 && index<readers.length){
					readers[index].close();
					index++;
					totalRead = 0;
				}
				if(justread<=0 && index==readers.length) {
					// Once every reader is used up, this returns what was gathered, or, when
					// nothing was, -1 (0 if the last read returned 0).
					return totalObtained==0?justread==0?justread:-1:totalObtained;		
				}
				if(justread<=0) continue;
				totalObtained += justread;
				totalRead+=justread;
			}
			pos += totalObtained;
			return totalObtained;
		}

		@Override
		public void close() throws IOException {
			readers[index].close();
		}
		
	}
	
	/**
	 * Moves r, a second UTF-8 reader over the indexed text, on to the character offset chars and
	 * returns the byte offset there. pos holds the characters and bytes passed so far, so the
	 * offsets asked for must not decrease.
	 */
	static long toByteOffset(Reader r, long[] pos, long chars) throws IOException{
		for(int c; pos[0]<chars && (c=r.read())>=0; pos[0]++)
			pos[1] += c<0x80 ? 1 : (c<0x800 || Character.isSurrogate((char)c)) ? 2 : 3;
		return pos[1];
	}
	
	/**
	 * Returns the decompressed stream of f advanced by offset bytes; skip may move fewer bytes
	 * than asked, so it loops, stopping when skip makes no progress.
	 */
	private static InputStream gzipAt(File f, long offset) throws IOException{
		InputStream in = new GZIPInputStream(new FileInputStream(f));
		while(offset>0){
			long n = in.skip(offset);
			if(n<=0)break;
			offset -= n;
		}
		return in;
	}
	
	/**
	 * Walks the file and reports every elemName element to the handler with byte offsets from the
	 * start of the file (the parser counts characters; toByteOffset maps them to bytes). The
	 * element runs from its start tag through the last character before the event that follows
	 * its close.
	 */
	public static void index(File xmlFile, boolean compressed, String elemName, XmlIndexKeyExtractor reader, XmlIndexHandler indexer){		
		org.apache.log4j.Logger log = LogConfig.getLogger();
		log.debug("will index xml:"+xmlFile+" with elem: "+elemName+" extractor: "+reader);
		int MAXCHECK=10000;
		BufferedRandomAccessFile brafin = null;
		XMLStreamReader xmlReader;
		Reader bytecount;
		// Shared cursor of bytecount for toByteOffset: [0] counts characters and [1] bytes
		// consumed so far.
		long[] passed = {0, 0};
		try {			
			brafin = new BufferedRandomAccessFile(xmlFile, "r",MAXCHECK);
			// bytecount decodes the same bytes as the parser on its own, so that parser character
			// offsets can be mapped to byte offsets.
			bytecount = new BufferedReader(new InputStreamReader(compressed ? new GZIPInputStream(new FileInputStream(xmlFile)) : new FileInputStream(xmlFile), StandardCharsets.UTF_8));
			// Compressed input is read through gzip, so offsets count decompressed bytes, and
			// the overflow restart below reopens it through gzip as well.
			if(compressed)
				xmlReader = newInputFactory().createXMLStreamReader(new GZIPInputStream(new FileInputStream(xmlFile)));				
			else
				xmlReader = newInputFactory().createXMLStreamReader(brafin.getReader());
			
		} catch (FileNotFoundException e) {
			throw new RuntimeException("xml file not found: "+xmlFile.getAbsolutePath(),e);
		} catch (javax.xml.stream.XMLStreamException e1) {
			throw new RuntimeException("error:"+e1.getMessage()+" at opening xmlfile "+xmlFile.getAbsolutePath(),e1);
		} catch (IOException e) {
			throw new RuntimeException("error:"+e.getMessage()+" at opening xmlfile "+xmlFile.getAbsolutePath(),e);
		} 		
		// The text before the first indexed element and its byte length, set by the first hit and
		// reused on every restart.
		String headerFromSource = null;
		int headerEnd = -1;
		// Character offsets within the current parser, which after a restart count from the start
		// of header plus tail; filestartOffset maps them back to file offsets.
		int charstart=0,charend=0;
		int numhit=0;
		try {
			boolean infileElement=false;
			String lastkeyname = null;
			long filestartOffset = 0;
			long start = -1;
			
			while(xmlReader.hasNext()){
				int eventType = xmlReader.next();
				// infileElement stays set only until the event after an element's close arrives.
				// Handling it before the START_ELEMENT test below lets an element that follows
				// directly be reported and then started on the same event.
				if(infileElement){
					charend = xmlReader.getLocation().getCharacterOffset();
					// Only on the first hit, while filestartOffset is still 0: everything before
					// that element's start offset becomes the header.
					if(headerEnd<0){
						headerEnd = (int) toByteOffset(bytecount, passed, charstart);
					}					
					if(charend<0 || charend==Integer.MAX_VALUE){
						// the character offset overflowed: restart reading at the current element, prefixed by the file header
						start = filestartOffset+charstart;
						LogConfig.getLogger().info("after "+numhit + " reinit xml by key "+lastkeyname +" current: "+start);
						xmlReader.close();
						brafin.close();
						
						brafin = new BufferedRandomAccessFile(xmlFile, "r",MAXCHECK);
						if(headerFromSource==null){
							if(compressed) try(InputStream h = gzipAt(xmlFile, 0)){ headerFromSource = new String(h.readNBytes(headerEnd), StandardCharsets.UTF_8); }
							else headerFromSource = brafin.readString(headerEnd);
							System.out.printf("got header: %s", headerFromSource);							
						}
						// Moving bytecount forward to start is allowed because start lies after
						// every offset converted so far.
						long seekTo = toByteOffset(bytecount, passed, start);
						if(!compressed) brafin.seek(seekTo);
						// The tail begins at the element's start tag, so the element whose key was
						// just read is parsed and reported again by the new parser.
						ConcatReader readers = new ConcatReader(new CharArrayReader(headerFromSource.toCharArray()), compressed ? new InputStreamReader(gzipAt(xmlFile, seekTo), StandardCharsets.UTF_8) : brafin.getReader());
						// The new parser sees the header first, so the element starts at the
						// header's length. With a 40-character header, offset 40 plus
						// filestartOffset (start-40) gives start again.
						filestartOffset = start - headerFromSource.length();
						xmlReader = newInputFactory().createXMLStreamReader(readers);
						infileElement = false;
						// Skips the START_ELEMENT test, since the current event came from the
						// parser just closed.
						continue;
					}
					else{											
						// Arguments are evaluated left to right, so bytecount advances to the
						// start before the end and the offsets stay non-decreasing.
						indexer.onHit(lastkeyname, toByteOffset(bytecount, passed, filestartOffset+charstart), toByteOffset(bytecount, passed, filestartOffset+charend)-1);
						numhit++;
						infileElement = false;
					}
				}
				if(eventType==XMLStreamConstants.START_ELEMENT && xmlReader.getLocalName().equals(elemName)){
					infileElement = true;
					charstart = xmlReader.getLocation().getCharacterOffset();
					// extractKey moves the reader to the element's close, so the hit is reported
					// on the next pass of the loop.
					lastkeyname = reader.extractKey(xmlReader);
				}
			}
			bytecount.close();
		} catch (XMLStreamException e) {
			e.printStackTrace();
			// After a restart the reported line and column count from the start of the header, not
			// the file.
			throw new RuntimeException("error:"+e.getMessage()+" while reading from xmlfile "+xmlFile.getAbsolutePath()+" line: "+xmlReader.getLocation().getLineNumber()+":"+xmlReader.getLocation().getColumnNumber(),e);
		} catch (IOException e){
			throw new RuntimeException("i/o error: "+e.getMessage()+" while indexing "+xmlFile.getAbsolutePath(),e);
		}
	}
	
	/**
	 * Keeps hits in the order index reports them, keeping every entry even when keys repeat.
	 */
	public static class IndexCollector implements XmlIndexHandler{
		Vector<Pair<String,Pair<Long,Long>>> indeces = new Vector<Pair<String,Pair<Long,Long>>>();
		public void onHit(String key, long start, long end) {
			indeces.add(new Pair<String,Pair<Long,Long>>(key,new Pair<Long,Long>(start, end)));			
		}
		public Vector<Pair<String,Pair<Long,Long>>> get(){
			return indeces;
		}
	}
	
	/**
	 * Chooses gzip by the .gz suffix and returns every key with its start and end byte offsets.
	 */
	public static Vector<Pair<String,Pair<Long,Long>>> getKeyPositionsByAttrib(File xmlFile, String elemName, String attribute){
		IndexCollector ic = new IndexCollector();
		indexByAttrib(xmlFile, elemName, attribute, ic);
		return ic.get();
	}
	
	/**
	 * attribute is used as the name of the sub-element whose text is the key.
	 */
	public static Vector<Pair<String,Pair<Long,Long>>> getKeyPositionsBySubElem(File xmlFile, String elemName, String attribute){
		IndexCollector ic = new IndexCollector();
		indexBySubElem(xmlFile, elemName, attribute, ic);
		return ic.get();
	}
	
	public static void indexByAttrib(File xmlFile, String elemName, String attribute, XmlIndexHandler handler){
		index(xmlFile,xmlFile.getName().endsWith(".gz"),elemName,new XmlAttribReader(attribute),handler);
	}
	public static void indexByAttrib(File xmlFile, boolean gzip, String elemName, String attribute, XmlIndexHandler handler){
		index(xmlFile,gzip,elemName,new XmlAttribReader(attribute),handler);
	}
	
	public static void indexBySubElem(File xmlFile, String elemName, String subElemName, XmlIndexHandler handler){
		indexBySubElem(xmlFile,xmlFile.getName().endsWith(".gz"), elemName, subElemName,handler);
	}
	public static void indexBySubElem(File xmlFile, boolean gzip, String elemName, String subElemName, XmlIndexHandler handler){
		index(xmlFile,gzip, elemName,new XmlElementTextReader(subElemName),handler);
	}
	
	/**
	 * Uses stream skipping, not seeking, and decompresses when the name ends in .gz.
	 */
	public static StringBuffer extractBuffer(File xmlFile, long start, long end){
		return extractBuffer(xmlFile,xmlFile.getName().endsWith(".gz"), start, end, false);
	}
	
	/**
	 * Offsets are byte positions, as index reports them; start through end are read inclusively
	 * (end-start+1 bytes) and decoded as UTF-8. With doSkip the range is read by seeking,
	 * otherwise the (decompressed) stream is skipped.
	 */
	public static StringBuffer extractBuffer(File xmlFile, boolean compressed,  long start, long end, boolean doSkip){
		Logger log =LogConfig.getLogger();
		StringBuffer sb = new StringBuffer();
		try{
		// The range must fit an int, since end-start+1 sizes the buffers.
		char[] c = new char[(int)(end-start+1)];		
		InputStream in2 = null;
		BufferedReader br;
		if(doSkip){
			// compressed is not consulted here, so start and end are raw file bytes.
			RandomAccessFile raf = new RandomAccessFile(xmlFile, "r");
			raf.seek(start);
			byte[] achar = new byte[(int)(end-start+1)];
			raf.read(achar, 0, achar.length);
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(achar), StandardCharsets.UTF_8));
			String line = null;
			// Lines are joined with '\n', so line breaks are normalized and a trailing newline is
			// always added.
			while(null!=(line=br.readLine())){
				sb.append(line);
				sb.append('\n');
			}
			br.close();
			raf.close();
			return sb;
		}
		else{
			in2 = new FileInputStream(xmlFile);
			if(compressed){
				GZIPInputStream gin = new GZIPInputStream(in2);
				// For gzip the offset counts decompressed bytes, matching what index reports for
				// compressed files.
				gin.skip(start);
				in2 = gin;
			}
			else{
				in2.skip(start);
			}
		}
		// readNBytes returns fewer bytes than asked only at end of stream.
		c = new String(in2.readNBytes(c.length), StandardCharsets.UTF_8).toCharArray();
		in2.close();
		BufferedReader br2 = new BufferedReader(new CharArrayReader(c));
		
		String gotline = null;
		while(null!=(gotline=br2.readLine())){
			sb.append(gotline);
			sb.append('\n');
		}
		br2.close();
		}
		catch(IOException e){
			String err = String.format("error:%s while reading %d-%d from %s\n",e.getMessage(),start,end,xmlFile.getAbsolutePath());
			log.warn(err);
			throw new RuntimeException(err,e);
		}
		return sb;
	}
	public static Element extractElement(File xmlFile, long start, long end){
		return extractElement(xmlFile,xmlFile.getName().endsWith(".gz"), start, end);
	}
	/**
	 * Always seeks in the raw file.
	 */
	public static Element extractElementSeek(File xmlFile, long start, long end){
		return XMLUtils.makeElement(extractBuffer(xmlFile,false, start, end,true).toString());
	}
	public static Element extractElement(File xmlFile,boolean compressed, long start, long end){
		// Uncompressed files are read by seeking, compressed ones by skipping through the gzip
		// stream.
		return XMLUtils.makeElement(extractBuffer(xmlFile,compressed, start, end,!compressed).toString());
	}
	/**
	 * Splits the tab-separated lines written by XmlIndexWriter.
	 */
	static Pattern tabP = Pattern.compile("\t");
	
	/**
	 * Maps keys to byte ranges of a data file. It loads them from an index file of key/start/end
	 * lines or, when an attribute name is set, by indexing the data file with itself as handler;
	 * lookups then cut the element out with extractBuffer.
	 */
	public static class XMLLookup extends FileLookup implements XmlIndexHandler{
		Logger log = LogConfig.getLogger();
		String attribName = null;
		String elemName = null;
		public HashMap<String, Pair<Long,Long>> lookups = null;
		/**
		 * Field initializers run after the superclass constructor, so f takes whatever dataFile
		 * holds once super(f,indexf) returns.
		 */
		File f = dataFile;
		public XMLLookup(File f, File indexf){
			super(f,indexf);
		}
		public XMLLookup(File f, File indexf, String attribName, String elemName){
			this(f,indexf);
			this.attribName = attribName;
			this.elemName = elemName;
		}
		public void initLookups(){
			if(attribName==null)
				initLookups(false);
			else
				initLookups(elemName,attribName);
			log.debug("after init of lookup it contains "+ lookups.size()+" keys");
			// Clearing changed keeps getBuffer from reloading on every call.
			changed = false;
		}
		public void initLookups(boolean force){
			// Without force an already loaded map is kept.
			if(lookups!=null && !force)
				return;
			try{
				lookups = new HashMap<String, Pair<Long,Long>>();
				BufferedReader br = new BufferedReader(new FileReader(indexF));
				String l = null;
				while(null!=(l=br.readLine())){
					String[] k = tabP.split(l);
					// A line with any other field count, such as one whose key contains a tab, is
					// skipped; a repeated key keeps its last range.
					if(k.length!=3){
						log.warn("unexpected line: >%s< in indexfile %s", l, indexF);
						continue;
					}
					lookups.put(k[0], new Pair<Long,Long>(Long.parseLong(k[1]), Long.parseLong(k[2])));
				}
				br.close();
			}
			catch(IOException e){
				throw new RuntimeException("error:"+e.getMessage()+" while initing xml lookup from "+indexF.getAbsolutePath()+" index and "+f.getAbsolutePath()+" data file",e);
			}
		}
		public void initLookups(String elemName, String attribName){
			// Fills lookups through onHit, overwriting keys already present; if nothing matches,
			// lookups stays null.
			indexByAttrib(f,elemName,attribName,this);
		}
		public String getBuffer(String id){
			// Reloads when nothing is loaded or when the changed flag is set.
			if(lookups==null || changed)
				initLookups();
			if(lookups==null)
				ExceptionManager.throwRuntimeException("no keys found for element name "+this.elemName+" and attribute "+this.attribName+" in file "+f.getAbsolutePath());
			Pair<Long,Long> apos = lookups.get(id);
			// An unknown id yields null; gzip use is chosen by the data file's .gz suffix.
			return apos==null?null:extractBuffer(f,apos.getFirst(),apos.getSecond()).toString();
		}
		public Element get(String id){
			return XMLUtils.makeElement(getBuffer(id));
		}
		public Element get(String id, Pair<Long,Long> apos){
			// Uses the given range directly, without the map.
			return apos==null?null:XMLUtils.makeElement(extractBuffer(f,apos.getFirst(),apos.getSecond()).toString());
		}
		public void onHit(String key, long start, long end) {
			// The map is created on the first hit, so indexing with no hits leaves lookups null.
			if(lookups==null){
				lookups = new HashMap<String, Pair<Long,Long>>();
				LogConfig.getLogger().debug("inited new lookup");
			}
			LogConfig.getLogger().debug("putting "+ key + " into lookup. Lookup size is now "+lookups.size());
			lookups.put(key,new Pair<Long, Long>(start,end));			
		}
	}
	/**
	 * Prints one element given the data file, an index file in XmlIndexWriter's format and a key.
	 */
	public static void main(String[] args){
		SimpleOptionParser sop = new SimpleOptionParser("index","xml","key");
		sop.setFile("index","xml");
		if(!OptionParser.parseParams(args, true, false, true, sop))
			return;
		XMLLookup xml = new XMLLookup(sop.getFile("xml"), sop.getFile("index"));
		System.out.println(XMLUtils.prettyXML(xml.get(sop.getValue("key"))));		
	}
	
}
