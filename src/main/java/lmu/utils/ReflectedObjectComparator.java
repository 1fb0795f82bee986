/*
 * Orders objects by a Comparable value extracted through a ReflectedObject, or by the objects
 * themselves when none is given, in ascending or descending order.
 */
package lmu.utils;

import java.util.Comparator;

public class ReflectedObjectComparator implements Comparator {
    ReflectedObject ref_obj;
    boolean asc; 
    public ReflectedObjectComparator(ReflectedObject _ref_obj,boolean _asc){
        ref_obj = _ref_obj;
        asc = _asc;
    }
    @Override
    public int compare(Object a, Object b) {
        try { 
            Comparable av = (Comparable) (ref_obj == null ? a : ref_obj.get(a));
            Comparable bv = (Comparable) (ref_obj == null ? b : ref_obj.get(b));
            // Null sorts before non-null when ascending and after it when descending; for example,
            // ascending with a null and b 5 gives 0 - 1 = -1.
            if (av == null || bv == null) {
                int an = av == null ? 0 : 1;
                int bn = bv == null ? 0 : 1;
                return asc ? an - bn : bn - an;
            }
            int val = av.compareTo(bv);
            return asc ? val : -val;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    } 
}
