/*
 * Packs one-dimensional regions into rows with a greedy pass, so that regions sharing a row lie
 * more than gap apart. Both public overloads feed the iterator version. That version sorts the
 * regions, fills each row from the left, and defers to the next row every region that would sit
 * too close to the previous one.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class DenseRegionLayouter {

  
  public static Vector<Vector<Region1D>> getDenseLayout (int gap,Region1D ...regions) {
    return getDenseLayout(gap,new CollectionIterator<Region1D>(regions));
  }


  public static <A> Vector<Vector<Region1D<A>>>  getDenseLayout (int gap,Collection<Region1D<A>> regions) {
    // The raw cast is needed because the iterator version returns untyped regions; the elements
    // are the ones passed in.
    return (Vector<Vector<Region1D<A>>>) (Vector) getDenseLayout(gap,new CollectionIterator<Region1D<A>>(regions));
  }

  public static Vector<Vector<Region1D>> getDenseLayout (int gap,Iterator<? extends Region1D> regit) {
    Vector<Region1D> regions = new Vector<Region1D>();
    while (regit.hasNext()) {
      regions.add(regit.next());
    }
    Collections.sort(regions);
    Vector<Vector<Region1D>> rows = new Vector<Vector<Region1D>> ();
    // Each pass places at least the first remaining region, so the loop ends; an empty input gives
    // no rows.
    while (regions.size()>0) { // horizontal layout
      Vector<Region1D> currow = new Vector<Region1D>();
      rows.add(currow);
      Region1D last = null;
      Vector<Region1D> xy = new Vector<Region1D>();
      for (Region1D reg:regions) {
        
        if (last == null) {
          last = reg; // one vector must have a first element
          currow.add(reg);
          
        } else if ((last.getX2() + gap) >= reg.getX1()) {
          xy.add(reg); // not allowed
        } else {
          last = reg;
          currow.add(reg);
        }
      }
      regions = xy;
    }
    return rows;
  }
}
