/*
 * Models an integer interval with an optional attached object, treated as half-open: it holds x1
 * but not x2. Instances come from ints, pairs, "a-b" strings or XML attributes, and every
 * constructor routes through `reset`, which enforces x2 >= x1 and clears the cached hash. Static
 * helpers compute overlap and distance on raw coordinates, the instance methods build on them, and
 * `getIndex` searches vectors by identity, by attached object or by coordinates. Equality,
 * ordering and hashing use only the two coordinates and ignore the object.
 */
package lmu.utils;

import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

public class Region1D<T> implements Comparable {
    final public static String ELEM_NAME="r1d";

    /**
     * x1 is the first position inside and x2 the first position after; only `reset` checks their
     * order.
     */
    int x1,x2;
    T obj;

    public Region1D(Pair<Integer,Integer> p) { this(p,null); }
    public Region1D(Pair<Integer,Integer> p, T o) { this(p.getFirst(),p.getSecond(),o); }

    /**
     * Reads the x1 and x2 attributes of the current element; the object stays null.
     */
    public Region1D(XMLStreamReader in) throws XMLStreamException {
        x1 = XMLUtils.getIntAttrib(in,"x1",null);
        x2 = XMLUtils.getIntAttrib(in,"x2",null);
        reset(x1,x2);
    }
    public Region1D(int x1, int x2) { this(x1,x2,null); }
    public Region1D(int x1, int x2, T o ) {
        obj = o;
        reset(x1,x2);
    }
    public Region1D(Region1D<T> other ) {
        obj = other.obj;
        reset(other.x1,other.x2);
    }
    /**
     * Splits at the first '-', so "3-7" gives (3-7) with no object; "-3-7" splits at index 0, the
     * empty start fails to parse and an `FRuntimeException` results.
     */
    public static Region1D parse(String s) {
        int pos = s.indexOf('-');
        if (pos<0) throw new FRuntimeException("cannot parse region from: "+s);
        try {
            int x1 = Integer.parseInt(s.substring(0,pos));
            int x2 = Integer.parseInt(s.substring(pos+1));
            return new Region1D(x1,x2);
        }
        catch (NumberFormatException e)  {
            throw new FRuntimeException("cannot parse region from: "+s);
        }
    }

    public Region1D(Element e) {
        x1 = XMLUtils.getIntAttrib(e,"x1",null);
        x2 = XMLUtils.getIntAttrib(e,"x2",null);
        reset(x1,x2);
    }
    public void writeXML(XMLStreamWriter out) throws XMLStreamException {
        writeXML(out,null);
    }
    public void writeXML(XMLStreamWriter out,String name) throws XMLStreamException {
        // Only the coordinates are written; the attached object is not stored.
        out.writeEmptyElement(name!=null ? name : ELEM_NAME);
        out.writeAttribute("x1",""+x1);
        out.writeAttribute("x2",""+x2);
    }
    public Element getXML(String name) {
        Element e = new Element(name);
        e.setAttribute("x1",""+x1);
        e.setAttribute("x2",""+x2);
        return e;
    }
    public Element getXML() { return getXML(ELEM_NAME); }

    public Region1D<?> getIntersectedRegion(Region1D<?> other) {
        // Touching regions such as (0-5) and (5-9) have zero overlap and give null; (2-8) with
        // (5-12) gives (5-8), with no object.
        if (0==getOverlap(other)) return null;
        int nx1 = Math.max(getX1(),other.getX1())  ;
        int nx2 = Math.min(getX2(),other.getX2())  ;
        return new Region1D(nx1,nx2);
    }

    public static int getIndex( Region1D r, Vector<Region1D> regs, boolean check_object ) {
        return getIndex(r,r.getObject(),regs,check_object);
    }
    public static int getIndex( Object obj, Vector<Region1D> regs, boolean check_object ) {
        return getIndex(null,obj,regs,check_object);
    }
    public static int getIndex(int x1, int x2, Object obj, Vector<Region1D> regs, boolean check_object ) {
        Region1D r = new Region1D(x1,x2,obj);
        // Without an object the search falls back to coordinate matching; with one, an entry must
        // hold that same object by identity and have equal coordinates.
        if (obj == null) return getIndex(r,null,regs,check_object);
        for (int rIdx = 0; rIdx<regs.size();++rIdx) {
            Region1D other = regs.get(rIdx);
            if (other!=null && obj==other.getObject() && x1==other.getX1() && x2==other.getX2()) return rIdx;
        }
        if (check_object) {
            throw new RuntimeException("cannot find region:"+r+" and object:" +obj+" in "+regs);
        }
        return -1;
    }
    public static int getIndex(int x1, int x2, Vector<Region1D> regs, boolean check_object ) {
        return getIndex(x1,x2,null,regs,check_object);
    }
    /**
     * An entry matches by identity with r; if r is null, by identity of its object; if obj is
     * null, by coordinates. When both r and obj are given, only identity with r counts. Null
     * entries are skipped, and `check_object` turns a miss into an exception instead of -1.
     */
    public static int getIndex(Region1D r, Object obj, Vector<Region1D> regs, boolean check_object ) {
        if (r == null && obj == null) throw new RuntimeException("no region, no object ,how to find the requested region???");
        for (int rIdx = 0; rIdx<regs.size();++rIdx) {
            Region1D other = regs.get(rIdx);

            if (r != null && r == other)  return rIdx;
            if (other!=null)  {
                if  (r == null &&  obj==other.getObject()) return rIdx;

                if (obj == null && r.getX1() == other.getX1() && r.getX2() == other.getX2() )  return rIdx;
            }
        }
        if (check_object) {
            throw new RuntimeException("cannot find region:"+r+" and object:" +obj+" in "+regs);
        }
        return -1;
    }

    public Pair<Integer,Integer> toPair()
    {
        return new Pair<Integer,Integer>(x1,x2);
    }

    public void reset(int x1, int x2) {
        this.x1=x1;
        this.x2=x2;
        if (x2<x1) throw new RuntimeException("invalid region x2 must be >= x1!");
        // -1 marks the cached hash as stale so `hashCode` recomputes it.
        hash_code=-1;
    }

    /** return the overlap between this and another region1D, divided by the shorter of both lengths */
    public double getOverlapNormedOnMin(Region1D other) {
        // Example: (0-10) against (5-8) overlaps by 3, and the shorter length is 3, giving 1.0.
        // Returning early on zero overlap also means a division only happens when both lengths are
        // positive.
        int o1 = getOverlap(other);
        if (o1<=0) return 0;
        double o2 = Math.min(getLength(),other.getLength());
        return o1/o2;
    }
    /** return the overlap between two sets of coordinates*/
    public static int getOverlap(int a1, int a2, int b1, int b2) {
        int s=Math.max(a1,b1);
        int e=Math.min(a2,b2);
        // Example: (0,5) and (3,10) give s=3, e=5, so the overlap is 2; for disjoint input e-s is
        // negative and is clamped to 0.
        return Math.max(0,e-s);
    }
    /** return the overlap between two sets of (double) coordinates*/
    public static double getOverlapD(double a1, double a2, double b1, double b2) {
        double s=Math.max(a1,b1);
        double e=Math.min(a2,b2);
        return Math.max(0,e-s);
    }

    /** return the distance between two sets of (double) coordinates*/
    public static  double getDistanceD(double a1, double a2, double b1, double b2) {
        double s=Math.max(a1,b1);
        double e=Math.min(a2,b2);
        // Overlapping ranges give 0. Touching ones like (0,5) and (5,9) also give 0, via b1-a2,
        // while (0,2) and (5,9) give 3.
        if (e-s>0) return 0;
        if (a1<b1) return b1-a2; // b right of a
        return a1-b2; // b left of a
    }


    /** return the overlap between a region and another set of coordinates*/
    public static int getOverlap(Region1D a, int b1, int b2) {
        return getOverlap(a.getX1(),a.getX2(),b1,b2);
    }
    /** return the overlap (in number of bases) between this and another region1D */
    public int getOverlap(Region1D other) {
        return getOverlap(this,other.getX1(),other.getX2());
    }
    /** return the overlap (in number of bases) between this and another set of coordinates */
    public int getOverlap(int x1,int x2) {
        return getOverlap(this,x1,x2);
    }


    public int getLength() {
        return x2-x1;
    }

    public boolean contains(int pos) {
        // Half-open: (3-7) contains 3 to 6 but not 7.
        return x1 <= pos && x2 > pos;
    }

    public boolean contains(Region1D other) {
        // The other region's last position is x2-1, matching the half-open end.
        return (contains(other.getX1()) && contains(other.getX2()-1));
    }

    public int getX1()                    { return x1; }
    public int getX2()                    { return x2; }

    /**
     * If the computed hash is negative, the cache test fails and the hash is rebuilt on every
     * call.
     */
    int hash_code=-1;
    public void setX1(int x)              { x1=x;hash_code=-1; }
    public void setX2(int x)              { x2=x;hash_code=-1; }

    public Region1D<T> translate(int offset) {
        // The shifted copy keeps the same object reference.
        return new Region1D<>(getX1()+offset,getX2()+offset,getObject());
    }

    public void setObject(T o)            { obj = o; }
    public T    getObject()               { return obj;}

    /**
     * The parameters shadow the fields, so the region's own bounds are read through getters.
     * Example: (2-8) cut to 5..12 gives (5-8) with the same object, while a window that only
     * touches, like 8..12, gives null.
     */
    public Region1D<T> cut( final int x1,  final int x2 ) {
        if ( getX2()<=x1 ) return null;
        if ( getX1()>=x2 ) return null;
        return new Region1D<>(Math.max(x1, getX1()), Math.min(getX2(), x2), obj);
    }

    @Override
    public int hashCode() {
        if (hash_code>=0) return hash_code;
        // Built from the coordinates only, consistent with `equals`.
        return hash_code=new Pair<Integer, Integer>(x1,x2).hashCode();
    }

    @Override
    public boolean equals(Object other) { return other instanceof Region1D && 0==compareTo(other);     }

    @Override
    public int compareTo(Object other) {
        if (!( other instanceof Region1D)) throw new RuntimeException("no region1d!");
        Region1D o = (Region1D) other;

        // Orders by start, then by end; any object that is not a `Region1D` is rejected with an
        // exception.
        int ret2=x1-o.x1;
        if (ret2!=0) return ret2;

        int ret1=x2-o.x2;
        return ret1;
    }
    @Override
    public String toString() {
        return String.format("(%d-%d)",x1,x2);
    }

}
