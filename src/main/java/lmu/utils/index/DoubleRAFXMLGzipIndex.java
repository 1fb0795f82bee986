/*
 * Stores JDOM Elements in a DoubleRAFIndex as a 4-byte length followed by XMLUtils' gzipped form.
 * index streams an XML file, turns each element with the given local name into a JDOM Element, and
 * writes it at the slot that the IndexGetter computes from it.
 */
package lmu.utils.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class DoubleRAFXMLGzipIndex extends DoubleRAFIndex<Element> {

    public static Element read(int e, RandomAccessFile raf) throws IOException{
	Element v = null;
	byte[] tmp;
	// Locking raf keeps the length read and the byte read together for other code that
	// synchronizes on the same file.
	synchronized (raf){
	    tmp = new byte[raf.readInt()];
	    raf.read(tmp);
	}
	return XMLUtils.fromGZipped(tmp);
    }

    public static void write(int e, RandomAccessFile raf, Element v)throws IOException{
	byte[] tmp = XMLUtils.getGZipped(v);
	raf.writeInt(tmp.length);
	raf.write(tmp);
    }

    public DoubleRAFXMLGzipIndex( File outfile){
	this( outfile, false);
    }

    public DoubleRAFXMLGzipIndex( File outfile, boolean readonly){
	// A read-only index passes a null writer, which makes DoubleRAFIndex open both files with mode
	// "r".
	super(outfile, (e,raf)  -> read(e, raf), readonly ? null : (e,raf,v)-> write(e,raf,v));
    }

    public interface IndexGetter{
	int idx( Element e);
    }

    /**
     * The index file is opened read-write, and elements that map to the same idx overwrite each
     * other's slot, so the last one wins.
     */
    public static void index(File input_xml, File index_file, String elem_name,
			     IndexGetter eg ){
	try{
	    DoubleRAFXMLGzipIndex rawx = new DoubleRAFXMLGzipIndex(index_file);

	    XMLStreamReader xsr  = XMLUtils.infactory.createXMLStreamReader(FileUtils.getReader(input_xml));
	    while(xsr.hasNext()){
		int e = xsr.next();
		if(e != XMLStreamConstants.START_ELEMENT) continue;
		if(!xsr.getLocalName().equals(elem_name)) continue;
		Element el = XMLUtils.readElemFromStream(xsr);
		int idx  = eg.idx(el);

		rawx.write(el, idx);
	    }
	    xsr.close();
	}
	catch(XMLStreamException e){
	    throw new FRuntimeException("xml error:%s while indexing %s by elem :%s",  e, e.getMessage(), input_xml, elem_name );
	}

    }

}
