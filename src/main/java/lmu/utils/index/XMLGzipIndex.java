/*
 * Packs selected XML elements into one file of back-to-back gzip chunks and fetches them again by
 * id. The static initLookup methods stream each input file, pick out every element with the given
 * local name, gzip it, append it to the chunk file and record each id the getter returns, together
 * with the chunk's offset and length, in an H2 index. An instance opens the chunk file read-only
 * alongside that index. It then seeks to a stored offset and reads back that many bytes to rebuild
 * the element. All reads share one RandomAccessFile, so the reading methods are synchronized.
 */
package lmu.utils.index;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SingleIterator;
import lmu.utils.XMLUtils;
import lmu.utils.h2.H2FileLookup;

import org.jdom.Element;

public class XMLGzipIndex {
	/**
	 * Maps an extracted element to the ids it should be found under; every returned id gets the
	 * same offset and length, so one chunk can be reached by several keys.
	 */
	public static interface LookupGetter {
		public Vector<String> getLookups(Element e);
	}

	H2FileLookup lookup;
	File gzip_chunks;
	RandomAccessFile raf;

	public XMLGzipIndex(File gzip_chunk_xml, File index) {
		gzip_chunks = gzip_chunk_xml;

		// With a null index no lookup is opened, so id-based methods need a non-null index.
		if (index != null)
			lookup = new H2FileLookup(index, false, false);

		try {
			// Opened read-only; getEntry positions it with seek before each read.
			raf = new RandomAccessFile(gzip_chunk_xml, "r");
		} catch (IOException ioe) {
			throw new FRuntimeException("i/o error: %s while opening gzip chunk xml file: %s", ioe, ioe.getMessage(),
					gzip_chunk_xml);
		}

	}

	public static void initLookup(File xml_file, File gzip_chunk_xml, File indexFile, String elementName,
			LookupGetter getter) {
		initLookup((Iterator<File>) new SingleIterator<File>(xml_file), gzip_chunk_xml, indexFile, elementName, getter);
	}

	public static void initLookup(Collection<File> xml_files, File gzip_chunk_xml, File indexFile, String elementName,
			LookupGetter getter) {
		initLookup((Iterator<File>) xml_files.iterator(), gzip_chunk_xml, indexFile, elementName, getter);

	}

	public static void initLookup(Collection<File> xml_files, File gzip_chunk_xml, File indexFile, String elementName,
			File lookup_file, LookupGetter getter) {
		initLookup((Iterator<File>) xml_files.iterator(), gzip_chunk_xml, indexFile, elementName, lookup_file, getter);

	}

	public static void initLookup(Iterator<File> xml_files, File gzip_chunk_xml, File indexFile, String elementName,
			LookupGetter getter) {

		H2FileLookup lookup = new H2FileLookup(indexFile, true);

		try {

			RandomAccessFile writer = new RandomAccessFile(gzip_chunk_xml, "rw");
			int count = 0;
			// Running byte offset where the next chunk starts, e.g. chunks of 120 and 80 bytes
			// land at 0 and 120, and the next one at 200.
			long last = 0;
			while (xml_files.hasNext()) {
				XMLStreamReader reader = XMLUtils.getReader(FileUtils.getReader(xml_files.next()));
				while (reader.hasNext()) {
					// Only the local name is compared, so elements match regardless of namespace
					// prefix.
					if (reader.next() == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals(elementName)) {
						Element entry = XMLUtils.readElemFromStream(reader);
						Vector<String> id = getter.getLookups(entry);
						byte[] data = XMLUtils.getGZipped(entry);
						writer.write(data);
						// An empty id vector still writes the chunk but leaves it unreachable
						// through the index.
						for (String _id : id)
							lookup.addLookup(_id, last, data.length);
						System.out.printf("write: %s to %d length: %d\n", id, last, data.length);

						last += data.length;
					}
				}
			}
			writer.close();
		} catch (XMLStreamException xmle) {
			throw new FRuntimeException("xml error: %s while reading from %s", xmle, xmle.getMessage(), xml_files);
		} catch (IOException ioe) {
			throw new FRuntimeException("i/o error: %s while indexing %s to %s", ioe, ioe.getMessage(), xml_files,
					gzip_chunk_xml);
		}

	}

	public static void initLookup(Iterator<File> xml_files, File gzip_chunk_xml, File indexFile, String elementName,
			File lookup_file, LookupGetter getter) {

		// Same indexing as the variant above, plus a plain-text list of every id, one per line, in
		// write order.
		H2FileLookup lookup = new H2FileLookup(indexFile, true);

		try {
			RandomAccessFile writer = new RandomAccessFile(gzip_chunk_xml, "rw");
			int count = 0;
			long last = 0;
			BufferedWriter s_writer = new BufferedWriter(new FileWriter(lookup_file));
			while (xml_files.hasNext()) {
				XMLStreamReader reader = XMLUtils.getReader(FileUtils.getReader(xml_files.next()));
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals(elementName)) {
						Element entry = XMLUtils.readElemFromStream(reader);
						Vector<String> id = getter.getLookups(entry);
						byte[] data = XMLUtils.getGZipped(entry);
						writer.write(data);
						for (String _id : id) {
							lookup.addLookup(_id, last, data.length);
							s_writer.append(_id);
							s_writer.newLine();
						}
						System.out.printf("write: %s to %d length: %d\n", id, last, data.length);

						last += data.length;
					}
				}
				// Flushed after each input file, so the id list is on disk up to the last
				// completed file.
				s_writer.flush();
			}
			s_writer.close();
			writer.close();
		} catch (XMLStreamException xmle) {
			throw new FRuntimeException("xml error: %s while reading from %s", xmle, xmle.getMessage(), xml_files);
		} catch (IOException ioe) {
			throw new FRuntimeException("i/o error: %s while indexing %s to %s", ioe, ioe.getMessage(), xml_files,
					gzip_chunk_xml);
		}

	}

	public boolean gotEntry(String ID) {
		// getFP yields null for ids that were never indexed.
		return (null != lookup.getFP(ID));
	}

	public Element getEntry(String ID) {
		return getEntry(ID, false);
	}

	public Iterator<Element> iterator() {
		// Reads every stored offset-length pair with read errors ignored, so an I/O failure
		// produces a null element instead of an exception.
		return ObjectGetter.getTransformedIterator(lookup.getEntries(), (p) -> getEntry(null, p, true));
	}

	synchronized public Element getEntry(String ID, Pair<Long, Integer> lookup_infos, boolean ignore_read_error) {
		// A null pair, as for an unknown id, gives null without touching the file.
		if (lookup_infos == null)
			return null;
		try {

			// Seek and read must run as one step on the shared file pointer, which is why this
			// method is synchronized.
			raf.seek(lookup_infos.getFirst().longValue());
			byte[] data = new byte[lookup_infos.getSecond().intValue()];
			raf.read(data);
			Element ret = XMLUtils.fromGZipped(data, ignore_read_error);
			return ret;
		} catch (IOException ioe) {
			if (ignore_read_error)
				return null;
			throw new FRuntimeException(
					"i/o error: %s while reading gzip chunk for %s xml file: %s lookup infos: %s", ioe,
					ioe.getMessage(), gzip_chunks, ID, lookup_infos);
		}

	}

	synchronized public Element getEntry(String ID, boolean ignore_read_error) {
		return getEntry(ID, lookup.getFP(ID), ignore_read_error);
	}

}
