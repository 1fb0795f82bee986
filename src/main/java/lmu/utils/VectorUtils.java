package lmu.utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * Bundeling of useful Vector utility functions
 */
public class VectorUtils {


    /**
     * Augments the Vector of vectors such that no vector is of form size above <code>cut</code>
     *
     * @param input Original vector
     * @param cut  Maximum allowed vector size
     * @param <A> arbitray types
     * @return Vector of vectors all of which have size at most cut
     */
    public static <A> Vector<Vector<A>> pack(Vector<A> input, int cut){
        // A chunk is flushed when it reaches cut elements or when the last input element is added,
        // so the final chunk may be shorter than cut. E.g. 7 elements with cut 3 give sizes 3, 3,
        // 1. An empty input yields an empty result, and cut <= 0 gives chunks of one element each.
        Vector<Vector<A>> result = new Vector<Vector<A>>();
        Vector<A> current = new Vector<A>();
        for(int ii = 0; ii < input.size(); ii++){
            current.add(input.get(ii));

            if(ii == input.size() - 1 || current.size() >= cut){
                result.add(current);
                current = new Vector<A>();
            }
        }

        return result;
    }

    /**
     * Removes elements from the left and right of a Vector v
     * @param v
     * @param left
     * @param right
     * @param <A>
     * @return If left + right &lt; v.size(), left and right elements are removed from v, else the emtpy vector is returned
     *
     */
    public static <A> Vector<A> shrink(Vector<A> v, int left, int right){
        // Requires left + right < size, so at least one element survives; a null vector or an
        // over-large trim gives a fresh empty Vector. The slice end is v.size() - right, which is
        // always positive here, so it is never treated as a negative index.
        if(v != null && left + right < v.size())
            return slice(v, left, v.size() - right);
        else
            return new Vector<A>();
    }

    /**
     * Adds val_ to the element at i_ in place; the slot must already hold a non-null value.
     */
    public static void inc(Vector<Double> A_, int i_, double val_)
    {
        A_.set(i_ , A_.get(i_) + val_);
    }

    /**
     * Adds B_ element-wise into A_. The sizes must match, and the check only runs when assertions
     * are enabled.
     */
    public static void inc(Vector<Double> A_, Vector<Double> B_)
    {
        assert A_.size() == B_.size();
        ObjectGetter.applyIndex(A_.size(), l -> inc(A_, l, B_.get(l)));
    }


    public static <A> void add(Vector<A> dst, Vector<A> src, Collection<Integer> V_)
    {
       add(dst, src, V_.iterator());
    }

    /**
     * Appends src elements in the iterator's index order. Duplicate indices append duplicates, and
     * an out-of-range index throws part-way, leaving dst partially extended.
     */
    public static <A> void add(Vector<A> dst, Vector<A> src, Iterator<Integer> it_)
    {
        for(;it_.hasNext();)
        {
            dst.add(src.get(it_.next()));
        }
    }

    public static <A> void add(Vector<A> dst, A... elements)
    {
        for(A v : elements)
            dst.add(v);
    }

    public static <A> Vector<A> join(Vector<A>... vecs)
    {
        Vector<A> out  = new Vector<>();
        for(Vector<A> vec : vecs)
            out.addAll(vec);
        return out;
    }

    public static <A> Vector<A> join(Collection<Vector<A>> vecs)
    {
        Vector<A> out  = new Vector<>();
        for(Vector<A> vec : vecs)
            out.addAll(vec);
        return out;
    }

    /**
     * Return the element at the specified position in the given vector. If index is negative,
     * return the index'th element from the end.
     * @param vec Vector
     * @param index index, possibly negative
     * @param <A> generic type
     * @return The desired element or null if the vector is empty
     */
    public static <A> A get(Vector<A> vec, int index){

        // Indices from -1 to -size count from the back, e.g. -1 on size 4 gives element 3.
        if(vec.size() == 0)
            return null;
        else if(index < 0 && index >= -vec.size())
            return vec.get(vec.size() + index);
        else
            return vec.get(index);
    }

    /**
     * Return the element at the specified position in the given array. If index is negative,
     * return the index'th element from the end.
     * @param vec array
     * @param index index, possibly negative
     * @param <A> generic type
     * @return The desired element or null if the vector is empty
     */
    public static <A> A get(A[] vec, int index){

        // Same rule as the Vector variant: -1 is the last element.
        if(vec.length == 0)
            return null;
        else if(index < 0 && index >= -vec.length)
            return vec[vec.length + index];
        else
            return vec[index];
    }

    /**
     * Get a slice of a list with circular end -> beginning
     * @param vec
     * @param start
     * @param num
     * @param <A>
     * @return
     */
    public static <A> Vector<A> ringslice(Vector<A> vec, int start, int num)
    {
        // Wraps only once, so this requires start + num <= 2 * size. E.g. size 5, start 3, num 4
        // reads indices 3, 4, 0, 1.
        Vector<A> result = new Vector<>();
        for(int ii = start; ii < start + num; ii++)
        {
            int jj = ii < vec.size() ? ii : ii - vec.size();
            result.add(vec.get(jj));
        }
        return result;
    }


    /**
     * Takes at most cardinality elements in the collection's iteration order. A negative
     * cardinality is treated as an end counted from the back.
     */
    public static <A> Vector<A> getFirstX(Collection<A> values, int cardinality){
        return slice(ObjectGetter.toVector(values), 0, cardinality);
    }

    /**
     * Return a slice of the array <code>A</code> from index <code>start</code> to index <code>stop</code> (exclusive). Negative indices
     * are counted from the back (-1 is the last element, -2 the second last etc). Out-of-bounds indices from the front are set to the first entry, from the back to
     * n-1 where n is the total number of elements. If stop is not larger than start, an empty vector is returned.
     * @param arr The original array
     * @param start Start index
     * @param end End index (exclusive)
     * @param <A>
     * @return
     */
    public static <A> Vector<A> slice(A[] arr, int start, int end)
    {
          // Negative indices are shifted by the length, e.g. -1 on length 5 becomes 4.
          end =  end >= 0 ? end : arr.length + end;
          start =  start >= 0 ? start : arr.length + start;

          // Clamping the end to the length and the start to 0 below keeps every produced index in
          // bounds.
          end = Math.min(end, arr.length);

          return ObjectGetter.map(IteratorUtils.getIntIterator(Math.max(0, start), end), idx -> arr[idx]);
    }

    /**
     * Return a slice of the vector <code>V</code> from index <code>start</code> to index <code>stop</code> (exclusive). Negative indices
     * are counted from the back (-1 is the last element, -2 the second last etc). Out-of-bounds indices from the front are set to the first entry, from the back to
     * n-1 where n is the total number of elements. If stop is not larger than start, a Vector<Object> with no elements is returned.
     * @param v The original vector
     * @param start Start index
     * @param end End index (exclusive)
     * @param <A>
     * @return
     */
    public static <A> Vector<A> slice(Vector<A> v, int start, int end)
    {
        // Same normalization as the array slice: a negative end is counted from the back.
        end =  end >= 0 ? end : v.size() + end;
        start =  start >= 0 ? start : v.size() + start;

        end = Math.min(end, v.size());

        return ObjectGetter.map(IteratorUtils.getIntIterator(Math.max(0, start), end), idx -> v.get(idx));
    }


    /**
     * Search using binary blocks to find entry key in vector list using comparator
     * @param list Vector of sorted elements
     * @param key Element to search for
     * @param comparator Element comparator
     * @param <A> arbitrary datatype
     * @return A pair specifying whether the element is present in the list and a position; if the element is present then
     * the position is the index of the element in the vector; if not present, then the position is the position where
     * the element would need to be inserted to preserve the vector's sort order. That is, if the position if n,
     * then list[n - 1] &lt; key &lt; list[n] (with bounceds check)
     */
    public static <A> Pair<Boolean, Integer> binarySearch(Vector<A> list, A key, Comparator<A> comparator)
    {
        return binarySearch(list, 0, list.size(), key, (a,b) -> comparator.compare(a, b));
    }

    public static <A, B> Pair<Boolean, Integer> binarySearch(Vector<A> list, B key, Comparator2<A, B> comparator)
    {
        return binarySearch(list, 0, list.size(), key, comparator);
    }

    /**
     * Get inclusive range of values [min, max] in a sorted vector of values
     * @param list List
     * @param key Search key
     * @param comparator Comparator for search key and list elements
     * @param min Min value
     * @param max Max values
     * @param <A>
     * @param <B>
     * @return Interval indes [start, end], note inclusive, or null if no values are in the given range
     */
    public static <A, B> Pair<Integer, Integer> getRange(Vector<A> list, B key, Comparator2<A, B> comparator, B min, B max)
    {
        return getRange(list, key, comparator, min, max, false);
    }

    /**
     * Get inclusive range of values [min, max] in a sorted vector of values
     * @param list List
     * @param key Search key
     * @param comparator Comparator for search key and list elements
     * @param min Min value
     * @param max Max values
     * @param <A>
     * @param <B>
     * @return Interval indes [start, end], note inclusive, or null if no values are in the given range
     */
    public static <A, B> Pair<Integer, Integer> getRange(Vector<A> list, B key, Comparator2<A, B> comparator, B min, B max, boolean debug)
    {
        // The list must be sorted consistently with comparator for key, min and max alike; the
        // result is a pivot index where key is or would be inserted.
        Pair<Boolean, Integer> el = VectorUtils.binarySearch(list, 0, list.size(), key, comparator);

        /*
            Algorithm: Find first element that is *after* key, then use it as pivot and find
            the first element in the range above it (or respectively if key is the last)
         */

        int i_start, i_end;
        // The key sorts after every element, so the range can only end at the last element. The
        // scan walks backwards while elements are still at least min.
        if(el.getSecond() == list.size() && list.size() > 0) {

            if(debug) System.out.printf("block 1\n");

            if (comparator.compare(list.get(list.size() - 1), min) >= 0 && comparator.compare(list.get(list.size() - 1), max) <= 0) {
                i_start = list.size() - 1;
                i_end = list.size() - 1;
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (comparator.compare(list.get(i), min) < 0) {
                        break;
                    }
                    i_start = i;
                }
                return Pair.create(i_start, i_end);
            } else {
                return null;
            }
        }else if (el.getSecond() >= list.size())
        {

            return null;
        }

        i_start = el.getSecond();

        // Extends the start leftwards over elements below the pivot that are still at least min.
        for(int ii = el.getSecond() - 1; ii >= 0; ii--)
        {
            int cmp_min = comparator.compare(list.get(ii), min);

            if(cmp_min < 0)
                break;

            i_start = ii;
        }

        if(debug)  System.out.printf("block 2, start: %d (%s vs %s) \n", i_start, i_start >= list.size() ? null : list.get(i_start) , max);

        // The range is empty when the start never moved and the pivot element itself exceeds max.
        if(i_start != el.getSecond() || (i_start < list.size() && comparator.compare(list.get(i_start), max) <= 0)) {
            // When the pivot is above max, the end begins just before it, i.e. at the last element
            // of the leftward run.
            if (comparator.compare(list.get(el.getSecond()), max) > 0)
                i_end = el.getSecond() - 1;
            else
                i_end = el.getSecond();

            for (int ii = el.getSecond(); ii < list.size(); ii++) {
                int cmp_max = comparator.compare(list.get(ii), max);

                if (cmp_max > 0)
                    break;
                i_end = ii;
            }
        }else
        {
            return null;
        }

        if(debug)  System.out.printf("block 3, start: %d, end: %d\n", i_start, i_end);


        return Pair.create(i_start, i_end);
    }

    public static <A extends Comparable> int insertSorted(Vector<A> list, A el)
    {
        return insertSorted(list, el, (a, b) -> a.compareTo(b));
    }

    /**
     * Keeps every modulo-th element starting at index 0, plus the last element. E.g. size 7 with
     * modulo 3 keeps indices 0, 3 and 6, while size 8 keeps 0, 3, 6 and 7. An empty list throws on
     * the final get.
     */
    public static <A> Vector<A> mod(Vector<A> list, int modulo){
        Vector<A> result = new Vector<A>();
        for(int ii = 0; ii < list.size(); ii++){
           if(ii % modulo == 0) result.add(list.get(ii));
        }

        //Always add last element to not miss out end marker
        if((list.size() - 1) % modulo != 0)
            result.add(list.get(list.size() - 1));

        return result;
    }

    /**
     *
     * @param dst Destination vector, with el inserted at position
     * @param el Element to be inserted
     * @param comp Comparator
     * @param <A> data type
     */
    public static <A> int insertSorted(Vector<A> dst, A el, Comparator<A> comp)
    {
        // Contains el_ not yet, find the place where to insert based on binary search

        Pair<Boolean, Integer> pos = VectorUtils.binarySearch(dst, 0, dst.size(), el, (a, b) -> comp.compare(a, b));

        // An element that compares equal is not inserted again; its existing index is returned
        // instead.
        if(!pos.getFirst())
            dst.insertElementAt(el, pos.getSecond());

        return pos.getSecond();
    }

    /**
     * Converts the negative value used by the java.util binary search convention, -(insertion
     * point) - 1, back to the insertion point; e.g. -3 gives 2.
     */
    static int toInsertionPoint(int negativePos)
    {
        return -negativePos - 1;
    }

    public static <A extends Comparable> Pair<Boolean, Integer> binarySearch(Vector<A> list, A key)
    {
        return binarySearch(list, 0, list.size(), key, (a,b) -> a.compareTo(b));
    }

    public static <A extends Comparable> Pair<Boolean, Integer> binarySearch(Vector<A> list, A key, int begin, int end)
    {
        return binarySearch(list, begin, end, key, (a,b) -> a.compareTo(b));
    }

    /**
     * Searches the half-open range [begin, end). When the key is absent, low ends at the insertion
     * point, which lies in [begin, end]. With duplicates, any one of the matching indices may be
     * returned.
     */
    public static <A, B> Pair<Boolean, Integer> binarySearch(Vector<A> list, int begin, int end, B key, Comparator2<A, B> cmp)
    {
        int low = begin;
        int high = end-1;

        while (low <= high)
        {
            // unsigned shift keeps the midpoint correct even if low + high overflows
            int mid = (low + high) >>> 1;

            int cmp_result = cmp.compare(list.get(mid), key);

            if(cmp_result < 0)
                low = mid + 1;
            else if(cmp_result > 0)
                high = mid - 1;
            else
                return Pair.create(true, mid); // key found
        }
        return Pair.create(false, low);  // key not found.
    }

    /**
     * Compares a list element with a key of a possibly different type, negative meaning the
     * element sorts before the key.
     */
    public static interface Comparator2<A, B>{
        int compare(A el1, B el2);
    }
}
