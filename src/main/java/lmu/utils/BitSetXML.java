/*
 * Keeps bitsets keyed by tuples of attribute strings, with a base size n. It writes them as XML,
 * while the bit payloads are encoded into a separate BitSetIndex file. Reading back rebuilds the
 * tuple keys from the XML. Each bitset becomes an IndexedBitSetContainer that refers to its
 * position and count in the index, rather than holding decoded bits.
 */
package lmu.utils;

import java.io.File;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.AutoResizeBitSet.IndexedBitSetContainer;
import lmu.utils.index.BitSetIndex;

import org.jdom.Element;

public class BitSetXML
	{
	int										n	= 0;
	HashMap<Tuple, IndexedBitSetContainer>	tuple2bs;

	public BitSetXML(int n)
		{
		this.tuple2bs = new HashMap<>();
		this.n = n;
		}

	public int getN()
		{
		return n;
		}

	/**
	 * A tuple equal to an existing key replaces its bitset. The progress line goes to stdout.
	 */
	public void add(BitSet bs, String... attrVals)
		{
		final Tuple t = new Tuple(attrVals.length);
		for (int i = 0; i < attrVals.length; i++)
			t.set(i, attrVals[i]);
		this.tuple2bs.put(t, new IndexedBitSetContainer(bs));
		System.out.printf("will add %s: %d\n", t, bs.cardinality());
		}

	public BitSet getBitSet(Tuple t)
		{
		final IndexedBitSetContainer bs = this.tuple2bs.get(t);
		if (bs == null) return null;
		return bs.getBitSet();
		}

	public BitSet getBitSet(String... attrVal0)
		{
		return getBitSet(Tuple.toTuple(attrVal0));
		}

	/**
	 * The index file is derived from the output path, the same way the single-file constructor
	 * derives it, so a written pair can be reopened from the XML path alone.
	 */
	public void write(File out)
		{
		this.write(out, AutoResizeBitSet.getBSIndex(out));
		}

	public String getInfo()
		{
		final BufferPrintWriter info = new BufferPrintWriter();
		info.printf("indexed bitset base size: %d\n", this.n);
		// The percentage factor per set bit. When n is 0, the percentages become infinite or NaN.
		final double perc = 100.0 / this.n;
		for (Map.Entry<Tuple, IndexedBitSetContainer> t : this.tuple2bs.entrySet())
			{
			final IndexedBitSetContainer bs = t.getValue();
			final int num = bs.getBitSet().cardinality();
			info.printf("\t%s: %d (%2.2f%%)\n", t.getKey(), num, perc * num);
			}
		return info.getBuffer();
		}

	public Collection<Tuple> getKeys()
		{
		return this.tuple2bs.keySet();
		}

	public void write(File out, File bs_index)
		{
		try
			{
			final BitSetIndex idx = new BitSetIndex(bs_index);
			final XMLStreamWriter wr = XMLUtils.getWriter(out);
			wr.writeStartDocument();
			wr.writeStartElement("bsxml");
			wr.writeAttribute("n", this.n + "");
			// Running position in the index: each writeEncoded call starts where the previous one
			// ended, and its return value is where the next bitset begins. Entries follow HashMap
			// order.
			int bs_index2 = 0;
			for (Map.Entry<Tuple, IndexedBitSetContainer> t : this.tuple2bs.entrySet())
				{
				final IndexedBitSetContainer bs = t.getValue();
				wr.writeStartElement("bitset");
				// One empty n element per tuple value, in tuple order, which the reader uses to
				// rebuild the key.
				for (int i = 0; i < t.getKey().cardinality(); i++)
					{
					wr.writeEmptyElement("n");
					wr.writeAttribute("v", t.getKey().get(i) + "");
					}
				bs_index2 = AutoResizeBitSet.writeEncoded(wr, bs.getBitSet(), idx, "data", bs_index2, 0, "");
				wr.writeEndElement();
				}
			wr.writeEndElement();
			wr.writeEndDocument();
			wr.close();
			}
		catch (XMLStreamException e)
			{
			throw new FRuntimeException("xml error:%s while writing bs-index xml: %s", e.getMessage(), out.getAbsolutePath());
			}
		}

	public BitSetXML(File in)
		{
		this(in, AutoResizeBitSet.getBSIndex(in));
		}

	public BitSetXML(File in, File bs_index)
		{
		// Without an index file, the containers are created with a null index.
		final BitSetIndex index = bs_index == null ? null : new BitSetIndex(bs_index);
		boolean ism = true;
		try
			{
			final XMLStreamReader r = XMLUtils.getReader(FileUtils.getReader(in));
			this.tuple2bs = new HashMap<>();
			while (r.hasNext())
				{
				final int b = r.next();
				if (b != XMLStreamReader.START_ELEMENT) continue;
				// the first element is the root carrying the base size
				if (ism)
					{
					this.n = XMLUtils.getIntAttrib(r, "n", null);
					ism = false;
					continue;
					}
				// Any later element other than bitset aborts the read.
				if (!r.getLocalName().equals("bitset")) throw new FRuntimeException("unexcepted entry in bitsetxml: %s", r.getLocalName());
				Integer bsindex = null, bscount = null;

				final Element e = XMLUtils.readElemFromStream(r);
				final LinkedList<Element> all = XMLUtils.getChildren(e, "n");
				final Tuple t1 = new Tuple(all.size());
				// The v attributes of the n children are put back into the tuple in document
				// order.
				for (int i = 0; i < all.size(); i++)
					t1.set(i, XMLUtils.getAttrib(all.get(i), "v", null, true));
				final Element data = e.getChild("data");
				final int val = XMLUtils.getIntAttrib(data, "value", null);
				bscount = XMLUtils.getIntAttrib(data, "count", null);
				bsindex = XMLUtils.getIntAttrib(data, "bs_index", null);
				// Only the count and the index position from the data element are used to build
				// the container.
				final IndexedBitSetContainer bs = new IndexedBitSetContainer(bscount, index, bsindex);
				this.tuple2bs.put(t1, bs);
				}
			}
		catch (XMLStreamException e)
			{
			throw new FRuntimeException("xml error: %s while reading from %s", e, e.getMessage(), in);
			}
		}

	public static void main(String[] args)
		{
		final SimpleOptionParser pa = new SimpleOptionParser("i");
		pa.setFile("i");
		if (!OptionParser.parseParams(args, true, false, true, pa)) return;
		// Prints the summary for the file given with option i.
		System.out.println(new BitSetXML(pa.getFile("i")).getInfo());
		}

	}
