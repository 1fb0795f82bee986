package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.index.BitSetIndex;

import org.jdom.Element;

public class AutoResizeBitSet
{
    BitSet bs=null;
    int alloc_step=10000;
    public int length()
    {
	return bs==null? 0 : bs.length();
    }
    public void setBitSet(BitSet _bs)
    {
	bs=_bs;
    }
    public BitSet getBitSet()
    {
	return bs;
    }
    public int cardinality()
    {
	return bs==null? 0 : bs.cardinality();
    }
    public AutoResizeBitSet()
    {
	this(0,10000);
    }
    public AutoResizeBitSet(int N, int _alloc_step)
    {
	bs=new BitSet(N);
	alloc_step=_alloc_step;
    }
    public AutoResizeBitSet(BitSet _bs, int _alloc_step)
    {
	bs=_bs;
	alloc_step=_alloc_step;
    }
    /**
     * Presizes to the largest value so the following set calls need no regrowth; an empty
     * collection gives a one-bit set.
     */
    public AutoResizeBitSet(Collection<Integer> a)
    {
	int max=0;
	for(Integer i:a)
	{
	    max=Math.max(i,max);
	}
	bs=new BitSet(max+1);
	set(a);
    }
    public Vector<Integer> filter(Collection<Integer> el)
    {
	Vector<Integer> ret = new Vector<Integer>();
	for(int i : el)
	{
	    if(!isSet(i)) continue;
	    ret.add(i);
	}
	return ret; 
    }
    /**
     * Reads one integer per line; a non-numeric line throws NumberFormatException, which is not
     * wrapped with the file and line context.
     */
    public void readFromFile(File f)
    {
	String line=null;
	int line_index=0;
	try
	{
	    BufferedReader br=new BufferedReader(new FileReader(f));
	    while(null!=(line=br.readLine()))
	    {
		set(Integer.parseInt(line));
		line_index++;
	    }
	    br.close();
	}  
	catch(IOException e)
	{
	    throw new RuntimeException("error: "+e.getMessage()+" at setting bits from file: "+f.getAbsolutePath()+" at line: "+line_index+" last line: "+line,e);
	}
    }
    public int size()
    {
	return bs==null? 0 : bs.size();
    }
    public boolean isSet(int el)
    {
	// Indices outside the allocated capacity, or a missing set, read as clear instead of throwing.
	return bs==null || el<0 || el>=bs.size()? false : bs.get(el);
    }
    public void set(Collection<Integer> el)
    {
	if(el==null) return ;
	for(Integer i:el)
	    set(i);
    }
    public void set(int el)
    {
	// BitSet.size is the allocated capacity, so the set grows in alloc_step chunks rather than
	// once per new index.
	if(bs==null || bs.size()<=el)
	{
	    // Rounds up to the next multiple of alloc_step above el, e.g. el=25000 with step 10000
	    // gives 30000, so el always fits.
	    int ns=(int)(((1.0)+el/(double)alloc_step)*alloc_step);
	    bs=extend(bs,ns);
	}
	bs.set(el);
    }
    public static BitSet toBitSet(int N, int[] a)
    {
	return toBitSet(N,CollectionIterator.getIterator(a));
    }
    public static BitSet toBitSet(int N,Collection<Integer> a)
    {
	return toBitSet(N,a.iterator());
    }
    public static BitSet toBitSet(int N,Iterator<Integer> a)
    {
	final BitSet bs=new BitSet(N);
	ObjectGetter.apply(a,(x)->
	{
	    bs.set(x);
	});
	return bs;
    }
    /** create an iterator that goes over all set indices in this bitset
     */
    public static Iterator<Integer> toIndexIterator(BitSet bs)
    {
	return new BitSetIndexOperator(bs);
    }
    /** create an iterator that goes over all set indices in this bitset below maxVal
     */
    public static Iterator<Integer> toIndexIterator(BitSet bs,int maxVal)
    {
	return new BitSetIndexOperator(bs,false,maxVal);
    }
    public static Iterator<Integer> toIndexIterator(BitSet bs,boolean invert,int maxVal)
    {
	return new BitSetIndexOperator(bs,invert,maxVal);
    }
    /** create an iterator that goes over all set indices in this bitset
     */
    public static Iterator<Integer> iterator(BitSet bs)
    {
	return new BitSetIndexOperator(bs);
    }
    public static Iterator<Integer> iterator(BitSet bs,boolean invert,int maxVal)
    {
	return new BitSetIndexOperator(bs,invert,maxVal);
    }
    /** copy the set bits of this BitSet into a new BitSet allocated with the given size
     */
    public static BitSet extend(BitSet bs,int N)
    {
	BitSet ret=new BitSet(N);
	if(bs==null) return ret;
	ObjectGetter.apply(iterator(bs),(x)->
	{
	    ret.set(x);
	});
	return ret;
    }
    /** iterator over the set indices of a BitSet, or over the clear ones when inverted;
     * stops at the given max size (or the BitSet size if negative)
     */
    static class BitSetIndexOperator implements Iterator<Integer>
    {
	BitSet bs=null;
	BitSetIndexOperator(BitSet _bs)
	{
	    this(_bs,false,-1);
	}
	BitSetIndexOperator(BitSet _bs, boolean invert, int maxVal)
	{
	    bs=_bs;
	    // A negative maxVal means the bound is the allocated capacity of the bitset.
	    N=maxVal<0?bs.size() : maxVal;
	    next_set= invert? bs.nextClearBit(0): bs.nextSetBit(0);
	    // -1 marks an exhausted iterator; an inverted scan needs this bound because nextClearBit
	    // never runs out.
	    next_set= next_set>=N?-1 : next_set;
	    this.invert=invert;
	}
	int next_set=-1;
	boolean invert=false;
	int N=-1;
	@Override
	public boolean hasNext() 
	{
	    return next_set>=0;
	}
	@Override
	public Integer next() 
	{
	    // After exhaustion next returns -1 rather than throwing NoSuchElementException.
	    int ret = next_set;
	    if(next_set>=0) //only invoke the bitset again when not exhausted already
	    {
		next_set= invert? bs.nextClearBit(next_set+1):bs.nextSetBit(next_set+1);
		next_set= next_set>=N?-1 : next_set;
	    }
	    return ret;
	}
	int length;
    }
    public static Vector<Integer> getAutoCumulativeCardinality(Vector<AutoResizeBitSet> _bs, boolean up)
    {
	return getCumulativeCardinality(toBitSets(_bs),up);
    }
    static void invert(BitSet bs)
    {
	for(int i=0;i<bs.size();i++)
	{
	    bs.flip(i);	
	}
    }
    /**
     * Bit flags that select which variants writeBitSetData emits; combine them with bitwise OR.
     */
    public static int DIRECT_BS_FLAG=1, CUM_UP_BS_FLAG=2, CUM_DOWN_BS_FLAG=4, ALL_BS_FLAG=DIRECT_BS_FLAG+CUM_UP_BS_FLAG+CUM_DOWN_BS_FLAG;
    /**
     * Writes one bitset either inline as encoded CDATA, or as an empty element pointing into the
     * index file, and returns the next free index slot.
     */
    static int writeEncoded(XMLStreamWriter xml, BitSet bs, BitSetIndex bsi, String name, int last_bsi, int i, String type) throws XMLStreamException
    {
	Logger lg=LogConfig.getLogger();
	// A null bitset writes nothing and does not use an index slot.
	if(bs==null) return last_bsi;
	if(bsi==null) xml.writeStartElement(name);
	else xml.writeEmptyElement(name);
	lg.info("will write %s:%d to idx: %s type: %s count: %d/%d (%2.2f%%)\n",name
		,i,last_bsi,type,bs.cardinality(),bs.size(),100.0*bs.cardinality()/bs.size());
	xml.writeAttribute("value",""+i);
	xml.writeAttribute("type",type);
	xml.writeAttribute("count",""+bs.cardinality());
	if(bsi==null)
	{
	    XMLUtils.writeEncodedCData(xml, bs);
	    xml.writeEndElement();
	    return last_bsi;
	}
	else
	{
	    xml.writeAttribute("bs_index",""+last_bsi);
	    bsi.write(bs,last_bsi);
	    return last_bsi+1;
	}
    }
    /**
     * For each position writes the requested variants in a fixed order (direct, cumup, cumdown),
     * so index slots are handed out in that order.
     */
    public static int writeBitSetData(XMLStreamWriter xml, String name, Vector<BitSet> bsv, BitSetIndex bsi, int last_bsi, int options)
    {
	int ret=last_bsi;
	boolean doCumUp=(options&AutoResizeBitSet.CUM_UP_BS_FLAG)>0;
	boolean doCumDown=(options&AutoResizeBitSet.CUM_DOWN_BS_FLAG)>0;
	boolean doDirect=(options&AutoResizeBitSet.DIRECT_BS_FLAG)>0;
	Pair<Vector<Integer>, Vector<BitSet>> cumup = doCumUp? AutoResizeBitSet.getCumC(bsv, true):null;
	Pair<Vector<Integer>, Vector<BitSet>> cumdown = doCumDown? AutoResizeBitSet.getCumC(bsv, false):null;
	try
	{
	    for(int i = 0;i<bsv.size();i++)
	    {
		if(doDirect) ret=
			AutoResizeBitSet.writeEncoded(xml, bsv.get(i), bsi, name, ret, i, "direct");
		if(doCumUp) ret=
			AutoResizeBitSet.writeEncoded(xml, cumup.getSecond().get(i), bsi,name,ret, i, "cumup");
		if(doCumDown) ret=
			AutoResizeBitSet.writeEncoded(xml, cumdown.getSecond().get(i), bsi,name,ret, i, "cumdown");
	    }
	    return ret;
	}
	catch(XMLStreamException e)
	{
	    throw new FRuntimeException("xml error: %s while writing %d %s elems with bitset indeces",e
		    ,e.getMessage(),bsv.size(),name);
	}
    }
   /**
    * Builds running unions and their cardinalities, walking forward when up is true and backward
    * otherwise; results stay in walking order.
    */
   public static Pair<Vector<Integer>,Vector<BitSet>> getCumC(Vector<BitSet> bs, boolean up)
   {
	Vector<Integer> card= new Vector<Integer>();
	Vector<BitSet> cum_bs= new Vector<BitSet>();
	int n=0;
	if(up) n=0; else n= bs.size()-1;
	int e=up? bs.size():  -1; 
	int v=up? 1:-1; 
	BitSet cum=null; 
	for(int i=n;i!=e;i+=v)
	{
	    BitSet bss=	bs.get(i);
	    int ca=0;
	    if(cum==null) 
	    {
		// The first non-null bitset is stored as is and not copied, so the first entry shares it
		// with the input.
		cum=bss; 
		if(bss==null)
		{
		    ca=0; cum=null;
		}
		else ca=bss.cardinality();
	    }
	    else
	    {
		// A null entry repeats the previous union and cardinality.
		if(bss==null) 
		{
		    ca=cum==null?0: cum.cardinality();
		}
		else
		{
		    cum=SetInfo.union(cum, bss); 
		    ca=cum.cardinality();
		}
	    }
	    // Until a non-null bitset is seen, each slot gets an empty one-bit set so the output
	    // length matches the input.
	    if(cum==null)
		cum_bs.add(new BitSet(1));
	    else
		cum_bs.add(cum);
	    card.add(ca);
	}
	return Pair.create(card, cum_bs);
    }
   
   /** calculate the cumulative cardinality of the input BitSets, either upwards or going down. If "upwards"
     * is true, assume input is sorted from lowest to highest wanted.
     * E.g. if bs[0] is the bitset for k=0, then result will be then cardinality of bs[0], then cardinality of bs[0],bs[1]
     * then cardinality of bs[0],bs[1], bs[2] etc. --> cum_bs[i]=OR(j<=i)[bs[j]].
     * Else, if "upwards"==false, assume that the BitSet are sorted from highest to lowest
     */
    public static Vector<Integer> getCumulativeCardinality(Vector<BitSet> bs, boolean up)
    {
	return getCumC(bs, up).getFirst();
    }
    /** calculate the cumulative BitSet of the input BitSets, either upwards or going down (see also"getCumulativeCardinality") */
    public static Vector<BitSet> getCumulativeBitSets(Vector<BitSet> bs, boolean up)
    {
	return getCumC(bs, up).getSecond();
    }
    /** holds either a cached BitSet or its position in a BitSetIndex, which is read on demand */
    public static class IndexedBitSetContainer implements BitSetInfoGetter
    {
	BitSetIndex bsi;
	int bs_index;
	int cardinality=0;
	int filtered_cardinality=0;
	BitSet cache=null;
	public IndexedBitSetContainer(int _cardinality, BitSetIndex _bsi,int _bs_index)
	{
	    cardinality=_cardinality;
	    bsi=_bsi;
	    bs_index=_bs_index;
	}
	public IndexedBitSetContainer(BitSet _cache)
	{
	    cache=_cache;
	    cardinality=_cache.cardinality();
	}
	public int getCardinality()
	{
	    return cardinality;
	}
	/**
	 * Caches the count of bits shared with ref_idx; this may read the bitset from the index.
	 */
	public int updateWithFilter(BitSet ref_idx)
	{
	    filtered_cardinality=SetInfo.intersect(ref_idx, getBitSet()).cardinality();
	    return filtered_cardinality;
	}
	public BitSet getBitSet()
	{
	    // Without a cache, every call reads from the index again and nothing is stored.
	    if(cache!=null) return cache;
	    return bsi.read(bs_index);
	}
    }
    public static Vector<BitSet> toBitSets(Vector<AutoResizeBitSet> a)
    {
	return ObjectGetter.map(a,(x) -> x==null? null:x.getBitSet());
    }
    /** break a list with an accumulating BitSet up to a given relative coverage of the given (complete!) size 
     */
    public static Vector<BitSet> getRelevantBitSet(int size, Vector<BitSet> bs, double max_cover_fract, boolean cumup)
    {
	int maxPoints = (int)(max_cover_fract*size);
	BitSet setTotal=getFullBS(size);
	if(bs.size()==0) return ObjectGetter.toVector(setTotal);
	Vector<BitSet> cbs= getCumulativeBitSets(bs,cumup);
	// The first entry is the complement of the full union, taken from the last cumulative set in
	// either direction, since cumulative sets stay in walking order.
	int to_start=cbs.size()-1;
	BitSet pre=SetInfo.minus(setTotal,cbs.get(to_start));
	Vector<BitSet> ret = new Vector<BitSet>();
	if(cumup) ret.add(pre);
	BitSet c=pre;
	int end= cumup? bs.size():-1;
	int step=cumup?1:-1;
	int start=cumup? 0  :bs.size()-1;
	for(int i=start;i!=end;i+=step)
	{
	    BitSet b= bs.get(i);
	    // Null entries leave the running union unchanged.
	    c= b==null? c:SetInfo.union(c,bs.get(i));
	    if(c.cardinality()>= maxPoints)
	    {
		break;
	    }
	    else 
		ret.add(c);
	}
	// The downward walk is collected from the top, so it is reversed to end in ascending order
	// with the complement first.
	if(!cumup)
	{
	    Collections.reverse(ret);
	    ret.insertElementAt(pre,0);
	}
	return ret;
    }
    /**
     * Assumes ascending input: the last element sets the initial capacity.
     */
    public static BitSet sortedInttoBitSet(Vector<Integer> a)
    {
	if(a.size()==0) return new BitSet(1);
	BitSet bs = new BitSet(a.get(a.size()-1)+1);
	ObjectGetter.apply(a,(x)->
	{
	    bs.set(x);
	});
	return bs;
    }
    public static BitSet getFullBS(int N)
    {
	BitSet setTotal=new BitSet(N); for(int i=0;i<N;i++) setTotal.set(i);
	return setTotal;
    }
    public static void main(String args[]) 
    {
    }
    /**container class useful when you need bitset cardinalities late but don't want to rember big bitsets  */
    public static interface BitSetInfoGetter
    {
	public int getCardinality();
	public BitSet getBitSet();
	public int updateWithFilter(BitSet ref_idx);
    }
    /**
     * The index file sits beside the XML with this suffix appended.
     */
    static final String BS_SUFFIX=".bsindex";
    public static File getBSIndex(File ref)
    {
	return new File(ref.getAbsolutePath()+BS_SUFFIX);
    }
    public static class BitSetXML
    {
	int n=0;
	HashMap<Tuple,IndexedBitSetContainer> tuple2bs = new HashMap<Tuple, AutoResizeBitSet.IndexedBitSetContainer>();
	/**not needed when using BitSetXML(File) */
	public BitSetXML(int _n)
	{
	    n=_n;
	}
	/**
	 * Group ids form the key; adding the same ids again replaces the earlier bitset.
	 */
	public void add(BitSet bs, String ... group_id)
	{
	    Tuple t = new Tuple(group_id.length);
	    for(int i=0;i<group_id.length;i++)
	    {
		t.set(i, group_id[i]);
	    }
	    tuple2bs.put(t,new IndexedBitSetContainer(bs));
	    System.out.printf("will add %s: %d\n",t,bs.cardinality());
	}
	public void write(File xml_out)
	{
	    write(xml_out,getBSIndex(xml_out));
	}
	public String getInfo()
	{
	    BufferPrintWriter bpw = new BufferPrintWriter();
	    bpw.printf("indexed bitset base size: %d\n",n);
	    // Scales counts to percent of the base size n; n of zero yields infinite or NaN
	    // percentages.
	    double mlt=100.0/n;
	    for(Map.Entry<Tuple,IndexedBitSetContainer> i:tuple2bs.entrySet())
	    {
		int c=	i.getValue().getBitSet().cardinality();
		bpw.printf("\t%s: %d (%2.2f%%)\n",i.getKey(),c,c*mlt);
	    }
	    return bpw.getBuffer();
	}
	/**
	 *  write out to XML 
	 * <bsxml n="10">
	 *  	<bitset>
		  <n v="XYZ"/>
		  <data value="0" type="" count="5" bs_index="0"/>
		</bitset>
	 * </bsxml> 
	 */
	public void write(File xml_out, File bsi_out)
	{
	    try
	    {
		BitSetIndex bsi = new BitSetIndex(bsi_out);
		XMLStreamWriter xml=XMLUtils.getWriter(xml_out);
		xml.writeStartDocument();
		xml.writeStartElement("bsxml");
		xml.writeAttribute("n",""+n);
		// Each entry takes one index slot in the order the map is iterated, and that order is
		// recorded in bs_index.
		int bsi_index=0;
		for(Map.Entry<Tuple,IndexedBitSetContainer> i:tuple2bs.entrySet())
		{
		    IndexedBitSetContainer idc=i.getValue();
		    xml.writeStartElement("bitset");
		    for(int j=0;j<i.getKey().cardinality();j++)
		    {
			xml.writeEmptyElement("n");
			xml.writeAttribute("v", ""+i.getKey().get(j));
		    }
		    bsi_index=writeEncoded(xml,idc.getBitSet(),bsi,"data",bsi_index,0,"");
		    xml.writeEndElement();
		}
		xml.writeEndElement();
		xml.writeEndDocument();
		xml.close();
	    }
	    catch(XMLStreamException e)
	    {
		throw new FRuntimeException("xml error:%s while writing bs-index xml: %s",e.getMessage(),xml_out.getAbsolutePath());
	    }
	}
	/**from xml, the indexed bistset can of course only be read back in from this indexed bitset file
	 * which then of course of course has to be there
	 */
	public BitSetXML(File xml_in)
	{
	    this(xml_in,new File(xml_in.getAbsolutePath()+BS_SUFFIX));
	}
	/**
	 * Despite the parameter names, the first file is the XML and the second is the bitset index.
	 */
	public BitSetXML(File idx_in, File xml_in)
	{
	    BitSetIndex bsi = xml_in==null? null : new BitSetIndex(xml_in);
	    boolean init=true;
	    try
	    {
		XMLStreamReader r=XMLUtils.getReader(FileUtils.getReader(idx_in));
		while(r.hasNext())
		{
		    if(r.next()!= XMLStreamConstants.START_ELEMENT) continue;
		    // The first start element is taken as the root and supplies n.
		    if(init)
		    {
			n=XMLUtils.getIntAttrib(r,"n",null);
			init=false;
			continue;
		    }
		    // Checked on every start element after the root, so each must be named bitset or the
		    // read fails.
		    if(!r.getLocalName().equals("bitset"))
				throw new FRuntimeException("unexcepted entry in bitsetxml: %s",r.getLocalName());
			// Reading the whole element consumes its children, so the loop only sees the following
			// bitset elements.
			Element ch=XMLUtils.readElemFromStream(r);
			LinkedList<Element> nll=XMLUtils.getChildren(ch,"n");
			Tuple t = new Tuple(nll.size());
			for(int i=0;i<nll.size();i++)
				t.set(i, XMLUtils.getAttrib(nll.get(i),"v",null, true));
			Element e=ch.getChild("data");
			// the value attribute is required even though it is not used
			XMLUtils.getIntAttrib(e,"value",null).intValue();
			Integer c=XMLUtils.getIntAttrib(e, "count",null);
			Integer bi=XMLUtils.getIntAttrib(e, "bs_index",null);
			IndexedBitSetContainer idc=new IndexedBitSetContainer(c,bsi,bi);
			tuple2bs.put(t,idc);
		}
	   }
	   catch(XMLStreamException e)
	   {
		throw new FRuntimeException("xml error: %s while reading from %s",e,new Object[] {e.getMessage(),idx_in});
	   }
	}
    }
}
