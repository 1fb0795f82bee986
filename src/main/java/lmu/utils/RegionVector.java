/*
 * Represents an ordered list of non-overlapping one-dimensional regions as a single Region1D whose
 * span runs from the first region's start to the last region's end. addRegion appends regions in
 * order, enforces that they don't overlap, widens the span and clears the cached hash code, the
 * inverse-gap set and the local-start tables, which other methods then rebuild lazily. On top of
 * this the class offers containment and sub-vector tests and the set operations intersect,
 * substract, merge and cut. It also maps between global coordinates and offsets in the
 * concatenated regions, read forward or from the end. Vectors round-trip through a
 * "start-end|start-end" text form, XML (JDOM and StAX) and a binary stream, and equality and
 * ordering go through compareTo, which compares hash codes before coordinates.
 */
package lmu.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import lmu.utils.tuple.Tuple3;

import org.jdom.Element;

/**
 * Comparable is used raw, so compareTo takes Object and passes any argument that is not a vector
 * on to Region1D's comparison.
 */
public class RegionVector extends Region1D implements Comparable {
    /**
     * Number assigned by the caller, -1 when unset. It is written to and read from XML as the
     * index attribute, but the text and binary forms don't hold it, and translate and the copy
     * constructor don't carry it over.
     */
    public int index = -1;
    /**
     * Shared by every parseSimpleRepresentation call, which runs under the class lock; regSplitter
     * separates regions at '|' and XSplitter splits each region into start and end at '-'.
     */
    static FileUtils.StringSplitter regSplitter = FileUtils.getRecordSplitter("|");
    static FileUtils.StringSplitter XSplitter = FileUtils.getRecordSplitter("-");

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Cache for getInverseRegions. It is filled only when that method is asked to keep its result,
     * and addRegion resets it to null.
     */
    TreeSet<Region1D> inverse_regions = null;

    /**
     * An empty vector keeps the span passed to the base constructor until its first addRegion,
     * which overwrites both x1 and x2; the vector's attached Region1D object is the vector itself.
     */
    public RegionVector() {
        super(0, 1, null);
        setObject(this);
    }

    public RegionVector(int start, int end) {
        super(start, end, null);
        addRegion(start, end);
        setObject(this);
    }

    /**
     * Reads the index attribute, defaulting to -1, and appends each r1d child in document order.
     * The children must therefore already be sorted and non-overlapping, or addRegion throws.
     */
    public void initFromXML(Element e) {
        this.index = XMLUtils.getIntAttrib(e, "index", -1);
        for (Element r1e : XMLUtils.getChildren(e, "r1d")) {
            addRegion(new Region1D(r1e));
        }
    }

    public RegionVector(Element e) {
        this();
        initFromXML(e);
    }

    public List<Region1D> getIntersectingRegions(Region1D other) {
        return getIntersectingRegions(other, false);
    }

    /**
     * Linear scan that keeps the regions with positive overlap, so a region that only touches
     * other is left out. With trim, each hit is replaced by its intersection with other; e.g.
     * regions 10-20 and 30-40 tested against 15-35 give 15-20 and 30-35.
     */
    public List<Region1D> getIntersectingRegions(Region1D other, boolean trim) {
        List<Region1D> ret = new ArrayList<Region1D>();
        for (Region1D region : regions) {
            if (other.getOverlap(region) > 0)
                ret.add(trim ? region.getIntersectedRegion(other) : region);
        }
        return ret;
    }

    /**
     * Expects the reader to sit on the start tag of the vector element. It consumes events up to
     * the end tag with the same local name and returns there, parsing and appending a region at
     * every r1d start tag on the way.
     */
    public RegionVector(XMLStreamReader xsr) throws XMLStreamException {
        super(0, 1, null);
        String en = xsr.getLocalName();
        this.index = XMLUtils.getIntAttrib(xsr, "index", -1);
        while (xsr.hasNext()) {
            int event = xsr.next();
            if (event == XMLEvent.END_ELEMENT && xsr.getLocalName().equals(en)) {
                return;
            }
            if (event == XMLEvent.START_ELEMENT && xsr.getLocalName().equals("r1d")) {
                addRegion(new Region1D(xsr));
            }
        }
    }

    /**
     * Appends the pairs in order as regions without attached objects; the pairs must be sorted and
     * non-overlapping or addRegion throws.
     */
    public RegionVector(Vector<Pair<Integer, Integer>> regions) {
        super(0, 1, null);
        for (Pair<Integer, Integer> p : regions) {
            addRegion(new Region1D(p.getFirst(), p.getSecond(), null));
        }
    }

    /**
     * Copies only the coordinates of each region, so the input regions' attached objects are not
     * carried over. The input must be sorted and non-overlapping.
     */
    public RegionVector(final Vector<Region1D> regions, boolean from_regions) {
        super(0, 1, null);
        ObjectGetter.apply(regions, new ObjectGetter.SideEffect<Region1D>() {
            @Override
            public void perform(Region1D _r) {
                addRegion(_r.getX1(), _r.getX2());
            }
        });
    }


    /**
     * Writes the regions as start-end joined by '|', so 10-20 and 30-35 become 10-20|30-35, and an
     * empty vector gives the empty string. parseSimpleRepresentation reads this form back.
     */
    public String getSimpleRepresentation() {
        if (regions.size() == 0) return "";
        BufferPrintWriter bpw = new BufferPrintWriter();
        bpw.printf("%d-%d", regions.get(0).getX1(), regions.get(0).getX2());
        for (int i = 1; i < regions.size(); i++) {
            bpw.printf("|%d-%d", regions.get(i).getX1(), regions.get(i).getX2());
        }
        return bpw.getBuffer();
    }

    public static RegionVector parseSimpleRepresentation(String s) {
        return parseSimpleRepresentation(s, false);
    }

    /**
     * With keep true the result is cached and returned on every later call, whatever the flag,
     * until a region is added.
     */
    public TreeSet<Region1D> getInverseRegions(boolean keep) {
        // Locking the vector keeps concurrent callers from building and storing the cached set at
        // the same time.
        synchronized (this) {
            if (inverse_regions != null) {
                return inverse_regions;
            }

            TreeSet<Region1D> rv = new TreeSet<Region1D>();
            // The set holds the gaps between consecutive regions, kept in Region1D's ordering.
            rv.addAll(getInverseRegionVector().getRegions());
            if (!keep) return rv;
            this.inverse_regions = rv;
            return rv;
        }

    }

    /**
     * Each '|'-separated part must split at '-' into exactly two integers; otherwise an
     * FRuntimeException names the bad part. With sort_first the regions are sorted before they are
     * appended, so unsorted input passes addRegion's order check; without it, parts given out of
     * order make addRegion throw.
     */
    public static RegionVector parseSimpleRepresentation(String s, boolean sort_first) {
        // The class lock also guards the two static splitters, which every call shares.
        synchronized (RegionVector.class) {

            Vector<Region1D> regs = new Vector<Region1D>();
            for (String rs : regSplitter.split(s)) {
                String[] sp = XSplitter.split(rs);
                if (sp.length != 2) {
                    throw new FRuntimeException("invalid region spec: %s in regvec simple representation: %s", rs, s);
                }
                try {
                    regs.add(new Region1D(Integer.parseInt(sp[0]), Integer.parseInt(sp[1])));
                } catch (NumberFormatException nfe) {
                    throw new FRuntimeException("invalid region spec: %s in regvec simple representation: %s", rs, s);
                }
            }
            if (sort_first) Collections.sort(regs);
            return new RegionVector(regs, true);
        }
    }

    /**
     * True when every region of rv lies inside a single region of this vector, each found by
     * binary search through contains2; an empty rv gives true.
     */
    public boolean containsRV2(RegionVector rv) {
        for (Region1D r : rv.getRegions()) if (!contains2(r)) return false;
        return true;
    }

    /**
     * Same test as containsRV2, but each region of rv is checked with a linear scan through
     * contains.
     */
    public boolean containsRV(RegionVector rv) {
        for (Region1D r : rv.getRegions()) if (!contains(r)) return false;
        return true;
    }

    /**
     * Linear scan, giving the same answer as isIn(Integer).
     */
    public boolean containsInRegion(int pos) {
        for (Region1D r : getRegions()) if (r.contains(pos)) return true;
        return false;
    }

    public int getCoveredOverlap(final Region1D r) {
        return NumUtils.sum(ObjectGetter.map(regions, new ObjectGetter.Getter<Region1D, Integer>() {
            @Override
            public Integer get(Region1D _r) {
                return _r.getOverlap(r);
            }
        }));
    }

    /**
     * Binary-search form of contains for a plain region, which relies on the regions being sorted
     * by start.
     */
    public boolean contains2(Region1D r) {
        return getContainingIdx(r) != null;
    }

    /**
     * Both ends of r are located among the region starts. r lies in a single region only if no
     * region starts after r.x1 and before r.x2 (idx1 == idx2; a region starting at r.x2, touching
     * the one before, lies behind r), a region starts at or before r.x1 (idx1 > 0), and
     * that region reaches r.x2. The result is the index of that region, or null. This relies on
     * regions being sorted by x1.
     */
    public Integer getContainingIdx(Region1D r) {
        Pair<Boolean, Integer> p1 = VectorUtils.binarySearch(regions, r.getX1(), new VectorUtils.Comparator2<Region1D, Integer>() {
            @Override
            public int compare(Region1D _r, Integer _p) {
                return Integer.compare(_r.getX1(), _p);
            }
        });
        Pair<Boolean, Integer> p2 = VectorUtils.binarySearch(regions, r.getX2(), new VectorUtils.Comparator2<Region1D, Integer>() {
            @Override
            public int compare(Region1D _r, Integer _p) {
                return Integer.compare(_r.getX1(), _p);
            }
        });
        // Worked example: for regions 10-20 and 30-40 and r = 12-18, both searches land behind
        // region 0, so idx1 = idx2 = 1, and region 0 ends at 20 >= 18, giving 0. For r = 15-35,
        // idx2 becomes 2 and the result is null.
        int idx1 = p1.getSecond() + (p1.getFirst() ? 1 : 0);
        int idx2 = p2.getSecond();
        if (idx2 - idx1 != 0 || idx1 == 0) return null;
        if (regions.get(idx1 - 1).getX2() < r.getX2()) return null;
        return idx1 - 1;
    }

    /**
     * A RegionVector argument is tested region by region; any other region must fit wholly inside
     * one region, found by linear scan.
     */
    public boolean contains(Region1D r) {
        if (r instanceof RegionVector) {
            return containsRV((RegionVector) r);
        }
        for (int i = 0; i < getNumRegions(); i++) {
            if (getRegion(i).contains(r)) return true;
        }
        return false;
    }

    public boolean isSubVector(RegionVector rv) {
        return isSubVector(rv, false);
    }

    /**
     * Binary-search test that rv is a contiguous run of this vector's regions. rv's first region
     * must end where its containing region ends, and its last region must start where its
     * containing region starts. The two containing regions must be distinct, must span exactly as
     * many regions as rv has, and every region between them must be equal. E.g. in
     * 10-20|30-40|50-60, 15-20|30-40|50-55 passes but 15-18|30-40|50-55 fails on the first end.
     */
    public boolean isSubVector3(RegionVector rv, boolean verbose) {
        // An empty rv always counts as contained, and a single region only needs to lie inside one
        // region, without matching ends.
        if (rv.getNumRegions() == 0) return true;
        if (rv.getNumRegions() == 1) return contains2(rv.getRegion(0));

        Integer f_idx = getContainingIdx(rv.getRegion(0));
        if (verbose) {
            System.out.printf("first reg check: %s idx: %s : %s\n", rv.getRegion(0), f_idx, f_idx == null ? null : (getRegion(f_idx)));
        }
        if(f_idx == null || regions.get(f_idx).getX2() != rv.getRegion(0).getX2()) return false;
        int lidx = rv.getNumRegions() - 1;
        Integer r_idx = getContainingIdx(rv.getRegion(lidx));
        if (verbose) {
            System.out.printf("last reg check: %s idx: %s : %s\n", rv.getRegion(lidx), r_idx, r_idx == null ? null : (getRegion(r_idx)));
        }
        if(r_idx == null|| regions.get(r_idx).getX1() != rv.getRegion(lidx).getX1()) return false;
        if(verbose) System.out.printf("implied range: %d-%d -> %d vs %d regions\n", f_idx, r_idx, r_idx - f_idx + 1, rv.getNumRegions());
        if(r_idx == f_idx || r_idx - f_idx + 1 != rv.getNumRegions()) return false;
        // Two adjacent containing regions leave no inner regions to compare.
        if(r_idx - f_idx == 1) return true;
        for(int i = f_idx + 1, j =1; i < r_idx; i++, j++) {
            if(verbose) System.out.printf("middle check (%d): %s vs %s\n", j, regions.get(i), rv.getRegion(j));
            if(!regions.get(i).equals(rv.getRegion(j))) return false;
        }
        return true;
    }

    /**
     * Linear-scan form of the sub-vector test. The first region that contains rv's first region
     * anchors the match. After that, the ends must agree, enough regions must remain, inner
     * regions must be equal in turn, and rv's last region must lie in the region at the same
     * offset and share its start. The start check on the last region is waived when the match
     * begins at region 0; debug prints the step at which the test fails.
     */
    public boolean isSubVector(RegionVector rv, boolean debug) {
        if (rv.getNumRegions() == 0) return true;
        int idx = 0;
        int startmatch = -1;
        for (int i = 0; i < getNumRegions(); i++) {
            if (getRegion(i).contains(rv.getRegion(idx))) {
                // A single region needs only containment, without matching ends.
                if(rv.getNumRegions() == 1) return true;
                startmatch = i;
                break;
            }
        }
        if (startmatch >= 0 && rv.getRegion(idx).getX2() == getRegion(startmatch).getX2()) {
            // Fewer regions remain after the anchor than rv has, so the region at the last offset
            // would lie past the end.
            if (getNumRegions() - startmatch < rv.getNumRegions()) {
                if (debug) System.out.printf("HERE %d FALSE\n", 225);
                return false;
            }
            // For an rv of two or more regions this starts at 1 and compares rv's inner regions
            // with the regions after the anchor; the last region is checked separately below.
            for (int i = Math.min(1, rv.getNumRegions() - 1), j = startmatch + 1; i < rv.getNumRegions() - 1; i++, j++) {
                if (!getRegion(j).equals(rv.getRegion(i))) {
                    if (debug)
                        System.out.printf("HERE %d FALSE %s vs %s\n%s\n%s\n\n START WAS: %s vs %s\n", 234, getRegion(j), rv.getRegion(i), this, rv, rv.getRegion(0), getRegion(startmatch));
                    return false;
                }
            }
            Region1D last1 = rv.getRegion(rv.getNumRegions() - 1);
            Region1D last2 = getRegion(startmatch + rv.getNumRegions() - 1);
            boolean rrv = last2.contains(last1) && (startmatch == 0 || last1.getX1() == last2.getX1());
            if (!rrv && debug) System.out.printf("HERE %d FALSE\n", 245);
            return rrv;
        } else {
            if (debug && startmatch < 0)
                System.out.printf("HERE %d FALSE (startmatch < 0)\n%s\n%s\n\n", 200, rv, this);
            if (debug && startmatch >= 0)
                System.out.printf("HERE %d FALSE %s vs %s\n\n%s\n%s\n\n", 219, rv.getRegion(idx).getX2(), getRegion(startmatch).getX2(), rv, this);
            return false;
        }
    }

    /**
     * Variant of isSubVector that always prints a trace to standard output. Unlike isSubVector, a
     * single-region rv must also end where its containing region ends.
     */
    public boolean isSubVector2(RegionVector rv) {
        if (rv.getNumRegions() == 0) return true;
        int idx = 0;
        int startmatch = -1;
        for (int i = 0; i < getNumRegions(); i++) {
            if (getRegion(i).contains(rv.getRegion(idx))) {
                startmatch = i;
                break;
            }
        }
        System.out.printf("IS2:\n%s\n%s\n", this, rv);
        System.out.printf("startmatch: %d\n", startmatch);
        if (startmatch >= 0 && rv.getRegion(idx).getX2() == getRegion(startmatch).getX2()) {
            if (getNumRegions() - startmatch < rv.getNumRegions()) return false;
            for (int i = 1, j = startmatch + 1; i < rv.getNumRegions() - 1; i++, j++) {
                System.out.printf("%d, %d check %s vs %s\n", j, i, getRegion(j), rv.getRegion(i));
                if (!getRegion(j).equals(rv.getRegion(i))) return false;
            }
            Region1D last1 = rv.getRegion(rv.getNumRegions() - 1);
            Region1D last2 = getRegion(startmatch + rv.getNumRegions() - 1);
            return last2.contains(last1) && (startmatch == 0 || last1.getX1() == last2.getX1());
        } else {
            return false;
        }
    }

    public RegionVector translate(int offset) {
        return translate(this, offset);
    }

    /**
     * Builds a new vector with every region shifted by offset, keeping each region's attached
     * object and the vector's object; index and vec_obj are not copied.
     */
    public static RegionVector translate(RegionVector rv, int offset) {
        RegionVector rrv = new RegionVector();
        rrv.setObject(rv.getObject());
        for (Region1D r : rv.getRegions()) {
            rrv.addRegion(new Region1D(r.getX1() + offset, r.getX2() + offset, r.getObject()));
        }
        return rrv;
    }

    public int size() {
        return regions.size();
    }

    public Region1D get(int i) {
        return regions.get(i);
    }

    public void writeXML(XMLStreamWriter xsw) throws XMLStreamException {
        writeXML(xsw, null);
    }

    /**
     * Writes the element, named ELEM_NAME when elem_name is null, with the index attribute and one
     * child per region in order. The XMLStreamReader constructor reads this back.
     */
    public void writeXML(XMLStreamWriter xsw, String elem_name) throws XMLStreamException {
        if (elem_name == null) elem_name = ELEM_NAME;
        xsw.writeStartElement(elem_name);
        xsw.writeAttribute("index", "" + index);
        for (Region1D r : regions) {
            r.writeXML(xsw);
        }
        xsw.writeEndElement();
    }

    public Element getXML() {
        return getXML(ELEM_NAME);
    }

    /**
     * JDOM counterpart of writeXML; initFromXML reads it back by collecting the r1d children.
     */
    public Element getXML(String elem_name) {
        Element e = new Element(elem_name);
        e.setAttribute("index", "" + index);
        for (Region1D r : regions) {
            e.addContent(r.getXML());
        }
        return e;
    }

    public static final String ELEM_NAME = "regvec";

    /**
     * Attached object set only by RegionVector(Object), kept apart from the inherited Region1D
     * object.
     */
    Object vec_obj;

    public RegionVector(Object o) {
        this();
        this.vec_obj = o;
    }


    public RegionVector(Region1D r) {
        this();
        addRegion(r);
    }

    /**
     * Appends the same Region1D objects that rv holds rather than copies of them; rv's index is
     * not taken over.
     */
    public RegionVector(RegionVector rv) {
        this();
        addRegions(rv.getRegions());
    }

    public void addRegions(Collection<Region1D> c) {
        for (Region1D r1d : c) addRegion(r1d);
    }

    public boolean isIn(Integer pos) {
        for (Region1D r : regions) {
            if (r.contains(pos)) return true;
        }
        return false;
    }

    /**
     * Binary search for an interval lying inside one region.
     */
    public boolean isIn(int x1, int x2) {
        return getContainingIdx(new Region1D(x1, x2)) != null;
    }

    public boolean isIn(Region1D r) {
        return isIn(r.getX1(), r.getX2());
    }

    public Region1D addRegion(int x1, int x2) {
        return addRegion(x1, x2, null);
    }

    public Region1D addRegion(int x1, int x2, Object o) {
        return addRegion(new Region1D(x1, x2, o));
    }

    /**
     * Mean of coverage over the covered positions: the values at each position of each region are
     * summed and divided by the total covered length. Positions at or beyond the array's end add
     * nothing but still count in the length. E.g. coverage {1,2,3,4} and region 1-3 give (2+3)/2 =
     * 2.5, and an empty vector divides zero by zero, giving NaN.
     */
    public double getCoverage(int[] coverage) {
        double cov = 0;
        double covlength = 0.0;
        int[] c = coverage;
        int N = c.length;
        for (Region1D r : getRegions()) {
            for (int i = r.getX1(); i < r.getX2() && i < N; i++) {
                cov += c[i];
            }
            covlength += r.getLength();
        }
        cov /= covlength;
        return cov;
    }


    /**
     * Appends r behind the current last region, checking only the order. r may touch the previous
     * region (10-20 then 20-30 is accepted) but may not start before its end (10-20 then 15-30
     * throws). The span is widened to r's end, and the hash code, the inverse-region cache and
     * both local-start tables are reset so they are rebuilt from the new regions.
     */
    public Region1D addRegion(Region1D r) {
        // The first region also sets the span's start, replacing the value given at construction.
        if (regions.size() == 0) setX1(r.getX1());
        else if (r.getX1() < getX2()) {
            throw new RuntimeException("cannot add overlapping region: " + r + " to: " + this);
        }
        setX2(r.getX2());
        regions.add(r);
        this._hashcode = -1;
        inverse_regions = null;
        local_starts = reverse_local_starts = null;
        return r;
    }

    /**
     * Builds a vector of the gaps between consecutive regions, e.g. 10-20|30-35|40-50 gives
     * 20-30|35-40. Touching regions produce a zero-length gap, and fewer than two regions give an
     * empty vector.
     */
    public RegionVector getInverseRegionVector() {
        RegionVector rv = new RegionVector();
        for (int i = 1; i < regions.size(); i++) {
            Region1D last = regions.get(i - 1);
            Region1D next = regions.get(i);
            rv.addRegion(new Region1D(last.getX2(), next.getX1(), null));
        }
        return rv;
    }


    public Vector<Pair<Integer, Integer>> getRegionPairs() {
        Vector<Pair<Integer, Integer>> rv = new Vector<Pair<Integer, Integer>>();
        for (Region1D r : regions) rv.add(r.toPair());
        return rv;
    }

    public int getNumRegions() {
        return regions.size();
    }

    public Region1D getRegion(int idx) {
        return regions.get(idx);
    }

    /**
     * Returns the backing vector itself. Changes made through it bypass addRegion's order check
     * and leave the cached hash and tables stale.
     */
    public Vector<Region1D> getRegions() {
        return regions;
    }

    /**
     * Sorted by start and non-overlapping as long as regions are appended through addRegion.
     */
    Vector<Region1D> regions = new Vector<Region1D>();
    /**
     * Built lazily by getLocalStarts and getReverseLocalStarts; null means not yet built.
     */
    Vector<Integer> local_starts = null;
    Vector<Integer> reverse_local_starts = null;

    /**
     * The result is cached and built on first call. Entry i is the summed length of regions
     * 0..i-1, so regions 10-20 and 30-35 give [0, 10]. addRegion clears the cache.
     */
    public synchronized Vector<Integer> getLocalStarts() {
        if (local_starts != null) return local_starts;
        local_starts = new Vector<Integer>();
        int start = 0;
        for (Region1D r : getRegions()) {
            local_starts.add(start);
            start += r.getLength();
        }
        return local_starts;
    }

    /**
     * Like getLocalStarts but counting from the last region. Entry k is the summed length of the k
     * regions at the end and belongs to region n-1-k, so 10-20 and 30-35 give [0, 5].
     */
    public synchronized Vector<Integer> getReverseLocalStarts() {
        if (reverse_local_starts != null) return reverse_local_starts;
        reverse_local_starts = new Vector<Integer>();
        int start = 0;
        for (int i = getNumRegions() - 1; i >= 0; i--) {
            Region1D r = getRegion(i);
            reverse_local_starts.add(start);
            start += r.getLength();
        }
        return reverse_local_starts;
    }

    public String toString() {
        return "RegVec:: " + regions;
    }

    /**
     * -1 marks the hash as not computed; addRegion resets it.
     */
    int _hashcode = -1;

    /**
     * Prime tables feeding hashCode; the old_ pair is used only when use_old is set.
     */
    static int[] key_primes = PrimeGenerator.generatePrimes(100, 50000);
    static int[] mod_primes = PrimeGenerator.generatePrimes(101, 10000);
    static int[] old_key_primes = PrimeGenerator.getPrimes(2);
    static int[] old_mod_primes = PrimeGenerator.getPrimes(3);
    static boolean use_old = false;

    /**
     * Combines the span's two ends with every region's ends, weighting each term by a key prime
     * and reducing it by a modulus prime. pidx wraps at 100, so key_primes is indexed up to 99 and
     * mod_primes up to 100. The result is cached only while it is non-negative, so a negative sum
     * is recomputed on every call.
     */
    public int hashCode() {
        if (_hashcode >= 0) return _hashcode;
        // The old scheme hashes only the span's two ends, ignoring the regions inside.
        if (use_old) {
            return _hashcode = old_key_primes[0] * x1 % old_mod_primes[1] + old_key_primes[1] * x2 % old_mod_primes[2];
        }
        _hashcode = key_primes[0] * x1 % mod_primes[1] + key_primes[1] * x2 % mod_primes[2];
        int pidx = 1;
        for (Region1D r : getRegions()) {
            pidx++;
            pidx %= 100;
            _hashcode += key_primes[pidx] * r.x1 % mod_primes[pidx + 1] +
                    key_primes[pidx] * r.x2 % mod_primes[pidx + 1];
        }
        return _hashcode;
    }

    /**
     * Clips every region to x1..x2 with the end exclusive and drops regions that fall outside or
     * end up empty; e.g. 10-20|30-40 cut to 15-35 gives 15-20|30-35. A region ending exactly at x1
     * passes the first test but is dropped by start >= end.
     */
    public RegionVector cut(int x1, int x2) {
        RegionVector rv = new RegionVector();
        for (Region1D r : regions) {
            if (r.getX2() < x1 || r.getX1() >= x2) {
            } else {
                int start = Math.max(x1, r.getX1());
                int end = Math.min(x2, r.getX2());
                if (start >= end) continue;
                rv.addRegion(start, end);
            }
        }
        return rv;
    }

    /**
     * Stops at the first positive overlap, so regions that only touch don't count as overlapping.
     */
    public boolean isRVOverlapping(RegionVector rv) {
        return check_intersect(rv, true).getNumRegions() > 0;
    }

    public RegionVector intersect(RegionVector rv) {
        return check_intersect(rv, false);
    }

    /**
     * Two-pointer sweep over both sorted region lists. Each round skips regions on either side
     * that end before the other side's current region starts, records the positive overlap of the
     * two current regions, and advances whichever ends first. E.g. 10-20|30-40 against 15-35:
     * 15-20 is recorded and 10-20 moves on, then 30-35 is recorded and 15-35 runs out.
     */
    public RegionVector check_intersect(RegionVector rv, boolean stop_at_first_overlap) {
        RegionVector rrv = new RegionVector();
        if (getNumRegions() == 0 || rv.getNumRegions() == 0) return rrv;
        PeakableIterator<Region1D> p1 = new PeakableIterator<Region1D>(regions.iterator());
        PeakableIterator<Region1D> p2 = new PeakableIterator<Region1D>(rv.regions.iterator());
        while (true) {
            while (p2.hasNext() && p1.hasNext() && p2.peak().getX2() < p1.peak().getX1()) p2.next();
            while (p2.hasNext() && p1.hasNext() && p1.peak().getX2() < p2.peak().getX1()) p1.next();
            // Once either side runs out, no further overlap is possible.
            if (!p1.hasNext() || !p2.hasNext()) return rrv;
            int x1 = Math.max(p1.peak().getX1(), p2.peak().getX1());
            int x2 = Math.min(p1.peak().getX2(), p2.peak().getX2());
            // Touching regions give x1 == x2 and add nothing.
            if (x1 < x2) {
                rrv.addRegion(x1, x2);
                if (stop_at_first_overlap) return rrv;
            }
            // On equal ends rv's side moves on, so this side's region is still tested against rv's
            // next region.
            if (p1.peak().getX2() < p2.peak().getX2()) p1.next();
            else p2.next();
        }
    }

    // region boundaries of both vectors as (position, is start, belongs to rv2), ends sorted before starts at the same position
    static Vector<Tuple3<Integer, Boolean, Boolean>> getInfos(final RegionVector rv1, final RegionVector rv2) {
        Vector<Tuple3<Integer, Boolean, Boolean>> infos = new Vector<Tuple3<Integer, Boolean, Boolean>>();
        for (int i = 0; i < 2; i++) {
            final RegionVector r = i == 0 ? rv1 : rv2;
            final Boolean v = i == 0 ? false : true;
            for (int j = 0; j < 2; j++) {
                final boolean start_half = j == 0;
                infos.addAll(ObjectGetter.map(r.getRegions(), start_half ? new ObjectGetter.Getter<Region1D, Tuple3<Integer, Boolean, Boolean>>() {
                    public Tuple3<Integer, Boolean, Boolean> get(Region1D _r) {
                        return Tuple3.create(_r.getX1(), true, v);
                    }
                } : new ObjectGetter.Getter<Region1D, Tuple3<Integer, Boolean, Boolean>>() {
                    public Tuple3<Integer, Boolean, Boolean> get(Region1D _r) {
                        return Tuple3.create(_r.getX2(), false, v);
                    }
                }));
            }
        }
        // Starts get 0.5 added to their sort key so that an end sorts before a start at the same
        // position, e.g. the end of 10-20 (key 20) before the start of 20-30 (key 20.5).
        NumUtils.sort(infos, new NumUtils.Getter<Tuple3<Integer, Boolean, Boolean>>() {
            public double get(Tuple3<Integer, Boolean, Boolean> _i) {
                return (double) _i.get0() + (_i.get1() ? 0.5 : 0.0);
            }
        });
        return infos;
    }

    /**
     * start and end are offsets in the concatenated regions, and end is exclusive. Regions that
     * only touch start contribute nothing.
     */
    public RegionVector subRV(int start, int end) {
        Vector<Region1D> v = getRegions();
        Vector<Region1D> rv = new Vector<Region1D>();
        int x = 0;
        for (Region1D r : v) {
            // Stops once the concatenated offset reaches end; regions lying wholly before start
            // are skipped by the test below.
            if (x >= end) break;
            // Worked example: regions 10-20|30-35 with start 5 and end 12. Region 0 (x = 0) gives
            // 15-20, region 1 (x = 10) gives 30-32, and the total length is 7 = 12 - 5.
            if (x + r.getLength() > start) {
                int s = r.getX1() + Math.max(0, start - x);
                int e = r.getX1() + Math.min(r.getLength(), end - x);
                rv.add(new Region1D(s, e));
            }
            x += r.getLength();
        }
        return new RegionVector(rv, true);
    }

    /**
     * Concatenates the substrings of src under each region in order, skipping empty regions. The
     * vector must start at or after 0 and end within src; otherwise an FRuntimeException is
     * thrown.
     */
    public String getCoveredString(String src) {
        getRegionPairs();
        if (getX1() < 0)
            throw new FRuntimeException("cannot extract sequence with region vector starting with negative coordinates (%s)", this);
        if (getX2() > src.length())
            throw new FRuntimeException("string of length %d is too short for extraction of regionvector (last pos: %d) (%s)", src.length(), getX2(), this);
        StringBuffer sb = new StringBuffer();
        for (Region1D r : getRegions()) {
            if (r.getX1() >= r.getX2()) continue;
            sb.append(src.substring(r.getX1(), r.getX2()));
        }
        return sb.toString();
    }

    /**
     * Randomised check that subRV agrees with getCoveredString. For random five-region vectors
     * clipped to a random string, every substring of the covered string must equal the covered
     * string of the matching subRV. It throws on the first mismatch and prints progress every 1000
     * checks.
     */
    static void testSUBRV() {
        int testi = 0;
        for (int i = 0; i < 100; i++) {
            String RND = StringUtils.generateRandomString(10000);
            for (int j = 0; j < 1000; j++) {
                int start = 0;
                Vector<Region1D> v = new Vector<Region1D>();
                for (int ri = 0; ri < 5; ri++) {
                    // Each region starts at or after the previous end, so the vector is sorted but
                    // may contain touching or empty regions; cut then drops the empty ones.
                    int ns = start + (int) (Math.random() * 500);
                    int ne = ns + (int) (Math.random() * 500);
                    v.add(new Region1D(ns, ne));
                    start = ne;
                }
                RegionVector rv = new RegionVector(v, true).cut(0, RND.length());
                int L = rv.getCoveredLength();
                String seq = rv.getCoveredString(RND);
                for (int k = 0; k < 50; k++) {
                    // s lies in the first half of the covered length, and e lies between s and L.
                    int s = (int) (Math.random() * (L * 0.5)), e = s + (int) (Math.random() * (L - s));
                    String subs = seq.substring(s, e);
                    RegionVector subrv = rv.subRV(s, e);
                    String subseq = subrv.getCoveredString(RND);
                    testi++;
                    if (!subs.equals(subseq)) {
                        throw new FRuntimeException("error");
                    }
                    if (testi % 1000 == 0) System.out.printf("test %d passed\n", testi);
                }
            }
        }
    }

    public RegionVector substract(RegionVector rv) {
        return substract(rv, false);
    }

    /**
     * Sweeps the sorted boundary events of both vectors (see getInfos). reg_open holds where the
     * current uncovered piece of a base region starts, del_open marks an open region of rv, and
     * last_deleted is the end of the latest rv region. A piece from max(reg_open, last_deleted) is
     * emitted either when an rv region starts or when the base region ends with no rv region open.
     * E.g. 10-40 minus 20-25 emits 10-20 at 20 and 25-40 at 40.
     */
    public RegionVector substract(RegionVector rv, boolean verbose) {
        Vector<Tuple3<Integer, Boolean, Boolean>> infos = getInfos(this, rv);
        Integer del_open = null;
        Integer reg_open = null;
        Integer last_deleted = null;
        RegionVector rrv = new RegionVector();
        Logger log = !verbose ? null : LogConfig.getLogger();
        if (verbose) log.info("infos: " + infos);
        for (Tuple3<Integer, Boolean, Boolean> p : infos) {
            if (verbose)
                log.info("next: %s -> %s %s\n", p, p.get1() ? "start" : "end", p.get2() ? "tosubstract" : "base");
            if (p.get2()) {
                if (!p.get1()) {
                    if (verbose) log.info("end of del region: %d\n", p.get0());
                    // The base region resumes right after the deleted stretch.
                    if (reg_open != null) {
                        reg_open = p.get0();
                        if (verbose) log.info("got reg open: %d\n", reg_open);
                    }
                    last_deleted = p.get0();
                    del_open = null;

                } else {
                    // An rv region starting inside an open base region cuts off the piece before
                    // it.
                    if (reg_open != null && reg_open < p.get0()) {
                        int ro = last_deleted == null ? reg_open : Math.max(reg_open, last_deleted);
                        if (ro < p.get0())
                            rrv.addRegion(ro, p.get0());
                        if (verbose)
                            log.info("close reg open %d - %d del open: %d\n", reg_open, p.get0(), del_open);
                        reg_open = p.get0();
                    }
                    if (verbose) log.info("set del start to%d\n", p.get0());
                    del_open = p.get0();
                }
            } else if (p.get1()) {
                reg_open = p.get0();
                if (verbose) log.info("set reg open  to %d (%d)\n", reg_open, p.get0());
            } else {
                // A base end that arrives while an rv region is still open emits nothing, because
                // the rest of the base region is deleted; e.g. 10-30 minus 20-40 gives only 10-20.
                if (reg_open != null && p.get0() > reg_open) {
                    if (del_open == null) {
                        int ro = last_deleted == null ? reg_open : Math.max(reg_open, last_deleted);
                        if (ro < p.get0())
                            rrv.addRegion(ro, p.get0());
                        if (verbose) log.info("close region %d-%d\n", reg_open, p.get0());
                    }
                    if (verbose) log.info("set reg open to null\n");
                    reg_open = null;
                } else {
                    if (verbose)
                        log.info("cancel open region ending at %d as empty (end : %d)\n", p.get0(), reg_open);
                    reg_open = null;
                }
            }
        }
        return rrv;
    }

    public static RegionVector merge(RegionVector... rvs) {
        return merge(new CollectionIterator<RegionVector>(rvs));
    }

    public static RegionVector merge(Collection<RegionVector> c) {
        return merge(c.iterator());
    }

    /**
     * Unites the regions of all vectors. They are pooled and sorted, then an open region grows
     * over every following region that starts at or before its end, so overlapping and touching
     * regions fuse; e.g. 10-20, 15-25, 25-30 and 40-50 give 10-30|40-50. The open region is a new
     * object, so setX2 never alters a region of the inputs.
     */
    public static RegionVector merge(Iterator<RegionVector> it) {
        final Vector<Region1D> r = new Vector<Region1D>();
        ObjectGetter.apply(it, new ObjectGetter.SideEffect<RegionVector>() {
            @Override
            public void perform(RegionVector _r) {
                r.addAll(_r.getRegions());
            }
        });
        RegionVector rv = new RegionVector();
        if (r.size() == 0) return rv;
        Collections.sort(r);
        Region1D open = null;
        // One extra iteration with a null entry flushes the last open region.
        for (int i = 0; i <= r.size(); i++) {
            Region1D r1d = i == r.size() ? null : r.get(i);
            if (r1d == null || (open != null && open.getX2() < r1d.getX1())) {
                rv.addRegion(open);
                open = null;
            }
            if (r1d != null) {
                if (open == null) {
                    open = new Region1D(r1d);
                } else {
                    open.setX2(Math.max(open.getX2(), r1d.getX2()));
                }
            }
        }
        return rv;
    }

    /**
     * Sum of all region lengths, with 0 returned for an empty vector without calling NumUtils.
     */
    public int getCoveredLength() {
        return regions.size() == 0 ? 0 : (Integer) NumUtils.sum(regions, new NumUtils.Getter<Region1D>() {
            @Override
            public double get(Region1D _r) {
                return _r.getLength();
            }
        });
    }

    /**
     * Equal when compareTo returns 0, so two vectors must agree on hash code, span and every
     * region; a plain Region1D argument is compared through Region1D's compareTo.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Region1D && 0 == compareTo(o);
    }

    /**
     * Runs the same checks as compareTo but skips the hash step, and pairs the result with a
     * message naming the first difference found.
     */
    public Pair<Integer, String> compareToDetail(Object o) {
        if (o == null) return Pair.create(-1, "other is null");
        if (!(o instanceof RegionVector)) return Pair.create(super.compareTo(o), "compared super");
        RegionVector rv = (RegionVector) o;
        int diff = getX1() - rv.getX1();
        if (diff != 0) return Pair.create(diff, "x1 differs");
        if (0 != (diff = getX2() - rv.getX2())) return Pair.create(diff, "x2 differs");
        // Counts are compared as other minus this, so a vector with more regions sorts first.
        if (0 != (diff = rv.regions.size() - regions.size()))
            return Pair.create(diff, "num regions differ");
        int ml = regions.size();
        for (int i = 0; i < ml; i++) {
            Region1D r1 = regions.get(i), r2 = rv.regions.get(i);
            if (0 != (diff = r1.getX1() - r2.getX1()))
                return Pair.create(diff, "region " + i + " differs on X1: " + r1 + " vs " + r2);
            if (0 != (diff = r1.getX2() - r2.getX2()))
                return Pair.create(diff, "region " + i + " differs on X2: " + r1 + " vs " + r2);
        }
        return Pair.create(0, "equals");
    }

    /**
     * Orders first by hash code, so the order does not follow position. Only equal hashes fall
     * through to the span, the region count and a region-by-region comparison, which makes 0 mean
     * identical coordinates.
     */
    @Override
    public int compareTo(Object o) {
        if (o == null) return -1;
        if (!(o instanceof RegionVector)) return super.compareTo(o);
        RegionVector rv = (RegionVector) o;
        int diff = hashCode() - rv.hashCode();
        if (diff != 0) return diff;
        diff = getX1() - rv.getX1();
        if (diff != 0) return diff;
        if (0 != (diff = getX2() - rv.getX2())) return diff;
        if (0 != (diff = rv.regions.size() - regions.size())) return diff;
        int ml = regions.size();
        for (int i = 0; i < ml; i++) {
            Region1D r1 = regions.get(i), r2 = rv.regions.get(i);
            if (0 != (diff = r1.getX1() - r2.getX1())) return diff;
            if (0 != (diff = r1.getX2() - r2.getX2())) return diff;
        }
        return 0;
    }

    /**
     * Throws when the vector is empty, as Vector.get(-1) does.
     */
    public Region1D getLastRegion() {
        return get(size() - 1);
    }

    /**
     * Writes the region count, then each start and end as ints. Index and attached objects are not
     * written; deserialize reads the same layout back.
     */
    public void serialize(DataOutput out) throws IOException {
        out.writeInt(getNumRegions());
        for (Region1D r : getRegions()) {
            out.writeInt(r.getX1());
            out.writeInt(r.getX2());
        }
    }

    /**
     * Appends through addRegion, so data with regions out of order throws.
     */
    public static RegionVector deserialize(DataInput in, int available) throws IOException {
        int nreg = in.readInt();
        RegionVector _rv = new RegionVector();
        for (int ri = 0; ri < nreg; ri++) {
            int x1 = in.readInt();
            int x2 = in.readInt();
            _rv.addRegion(x1, x2);
        }
        return _rv;
    }

    /**
     * Builds a random sorted vector within 0..maxpos. Each region starts at or after the previous
     * end and ends before maxpos, and the loop stops at the first draw shorter than 3 positions.
     */
    static RegionVector getRandom(int maxpos) {
        RegionVector rv = new RegionVector();
        for (int lastpos = 0; lastpos < maxpos; ) {
            int start = lastpos + (int) (Math.random() * (maxpos - lastpos));
            int end = start + (int) (Math.random() * (maxpos - start));
            if (end <= start + 2) break;
            rv.addRegion(start, end);
            lastpos = end;
        }
        return rv;
    }

    public Integer toLocalPosition(int global_position, boolean reverse) {
        return toLocalPosition(global_position, reverse, false);
    }

    /**
     * Converts a global coordinate into an offset inside the concatenated regions. Null is
     * returned for a position outside every region (before the first, in a gap or behind the last).
     */
    public Integer toLocalPosition(int global_position, boolean reverse, boolean verbose) {
        Pair<Boolean, Integer> p = VectorUtils.binarySearch(regions, global_position, new VectorUtils.Comparator2<Region1D, Integer>() {
            @Override
            public int compare(Region1D pe, Integer _i) {
                return Integer.compare(pe.getX1(), _i);
            }
        });
        // idx is the last region that starts at or before the position, or -1 if none does.
        int idx = p.getFirst() ? p.getSecond() : p.getSecond() - 1;
        // The position lies before the first region, or at or past the end of the region found,
        // which means it is in a gap or behind the last region.
        if (idx < 0 || regions.get(idx).getX2() <= global_position) return null;
        Vector<Integer> starts = reverse ? getReverseLocalStarts() : getLocalStarts();
        Region1D within = regions.get(idx);
        // Reverse offsets count from the end of the last region, so position x2 - 1 of that region
        // is offset 0. E.g. for 10-20|30-35, position 32 gives 10 + 2 = 12 forward and 0 + (35 -
        // 32 - 1) = 2 in reverse, while 20 and 25 give null.
        int diff = reverse ? within.getX2() - global_position - 1 : global_position - within.getX1();
        if (verbose)
            System.out.printf("%d in %s\np: %s idx: %s\nstarts: %s\nwithin: %s (%d)\ndiff: %d reverse: %s\n", global_position, this, p, idx, starts, within, global_position, diff, reverse);
        // Reverse starts are stored last region first, so region idx is looked up at n-1-idx.
        return starts.get(reverse ? getNumRegions() - 1 - idx : idx) + diff;
    }

    /**
     * Cuts the vector to the stretch between two local offsets, converted to global positions by
     * toGlobalPosition. In reverse mode the converted ends come out in swapped order, hence min
     * and max. It returns null when either offset has no global position; e.g. 10-20|30-35 with
     * local 5 to 12 forward gives 15-20|30-32.
     */
    public RegionVector cutLocal(int start, int end, boolean reverse) {
        Integer gs = toGlobalPosition(start, reverse);
        Integer ge = toGlobalPosition(end, reverse);
        if (gs == null || ge == null) return null;
        return cut(Math.min(gs, ge), Math.max(gs, ge));
    }

    /**
     * Maps each region of toconvert into offsets within merged's concatenated regions, forward, or
     * counted from merged's end for negativeStrand. The first and last positions of each region
     * are converted and the larger one in local space is made exclusive; min and max then restore
     * the order. E.g. merged 10-20|30-35 and region 15-18 give 5-8 forward and 7-10 on the
     * negative strand. Both boundary positions must lie inside merged, since a null offset cannot
     * be unboxed.
     */
    public static RegionVector convertToInner(RegionVector merged, boolean negativeStrand, RegionVector toconvert) {
        Vector<Region1D> convertedRegions = new Vector<Region1D>();
        for (Region1D r : toconvert.getRegions()) {
            int start = merged.toLocalPosition(r.getX1(), negativeStrand) + (negativeStrand ? 1 : 0);
            int end = merged.toLocalPosition(r.getX2() - 1, negativeStrand) + (negativeStrand ? 0 : 1);
            int x1 = Math.min(start, end);
            int x2 = Math.max(start, end);
            convertedRegions.add(new Region1D(x1, x2));
        }
        // The reversed mapping turns the region order around, so the converted regions are sorted
        // on their start before the vector is built.
        return new RegionVector(ObjectGetter.toSortedVector(convertedRegions, new ObjectGetter.Getter<Region1D, Integer>() {
            public Integer get(Region1D _x) {
                return _x.getX1();
            }
        }, true), true);
    }

    /**
     * Inverse of toLocalPosition: the starts table is searched for the last entry at or below the
     * offset, and the offset within that region is added to the region's start, or subtracted from
     * its end in reverse mode. An offset equal to a region's summed start maps to that region
     * rather than to the end of the previous one; e.g. for 10-20|30-35, local 10 gives 30, 12
     * gives 32 and 15 gives 35. Negative offsets and offsets past the total length give null.
     */
    public Integer toGlobalPosition(int local_position, boolean reverse) {
        if (local_position < 0) return null;
        Vector<Integer> starts = reverse ? getReverseLocalStarts() : getLocalStarts();
        Pair<Boolean, Integer> p = VectorUtils.binarySearch(starts, local_position, new Comparator<Integer>() {
            public int compare(Integer pe, Integer _i) {
                return Integer.compare(pe, _i);
            }
        });
        int idx = p.getFirst() ? p.getSecond() : p.getSecond() - 1;
        if (idx < 0) return null;
        int local_start = starts.get(idx);
        Region1D within = regions.get(reverse ? getNumRegions() - 1 - idx : idx);
        // An offset equal to the last region's summed start plus its length is still accepted and
        // maps to that region's end.
        if (local_position > local_start + within.getLength()) return null;
        int diff = local_position - local_start;
        return reverse ? within.getX2() - diff : within.getX1() + diff;
    }

    /**
     * Runs the subRV test. It then checks, for random vectors, that the text form parses back into
     * a vector with the same hash code that is equal to the original, and prints statistics on how
     * many distinct vectors share each hash code.
     */
    public static void main(String[] args) {
        testSUBRV();
        int maxpos = 500;
        HashMap<Integer, HashSet<RegionVector>> hashtoset = new HashMap<Integer, HashSet<RegionVector>>();
        for (int i = 0; i < 100000; i++) {
            RegionVector rv = getRandom(maxpos);
            String rep = rv.getSimpleRepresentation();
            RegionVector rv2 = parseSimpleRepresentation(rep);
            if (rv2.hashCode() != rv.hashCode()) {
                throw new RuntimeException("hashcode !=");
            }
            if (!rv2.equals(rv)) throw new RuntimeException("noneq");
            MapBuilder.update(hashtoset, rv.hashCode(), rv);
            if (i > 0 && i % 10000 == 0) {
                System.out.printf("after %d: %s\n", i, NumUtils.getNumInfo(hashtoset.values(), new NumUtils.Getter<HashSet<RegionVector>>() {
                    @Override
                    public double get(HashSet<RegionVector> _e) {
                        return _e.size();
                    }
                }));
            }
        }
        System.out.printf("final: %s\n", NumUtils.getNumInfo(hashtoset.values(), new NumUtils.Getter<HashSet<RegionVector>>() {
            @Override
            public double get(HashSet<RegionVector> _e) {
                return _e.size();
            }
        }));

    }
}
