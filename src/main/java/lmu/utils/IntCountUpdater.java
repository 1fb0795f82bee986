/*
 * Counts how often integer values fall into each slot of the inclusive range min_value..max_value,
 * with one shared counter for values below it and one for values above it. update and updateMulti
 * feed the counts, getSortedCounts ranks slots by their count summed over a window of neighbours,
 * and printBestN prints that ranking as percentages of total_count.
 */
package lmu.utils;

import java.util.Collections;
import java.util.Vector;

/**
 * count number of occurrences of integer values in a certain range <min,max>
 * values outside of this range are counted as under/overflows
 */
public class IntCountUpdater {

  String name = "";
  int[] distrib = null; // values
  int min_value;
  int max_value;
  int num_underflow = 0, num_overflow = 0;
  int total_count = 0;
  int update_count = 0;

  public IntCountUpdater(String name, int p_min_value, int p_max_value) {
    this.name = name;
    min_value = p_min_value;
    max_value = p_max_value;
    // One slot per value, so the size is max_value - min_value + 1, e.g. 3..7 gives 5; a max_value
    // below min_value - 1 makes the size negative and array creation throws
    // NegativeArraySizeException.
    distrib = new int[max_value - min_value + 1];
  }

  public int getUpdateCount() {
    return update_count;
  }

  public int getTotalCount() {
    return total_count;
  }

  /**
   * Records each value in is, but the whole call counts as one update of weight i: the inner
   * update calls also bump the totals, so the saved totals are restored afterwards, e.g. three
   * values with i=2 raise total_count by 2, not 6, and update_count by 1.
   */
  public void updateMulti(int i, int... is) {
    int c1 = total_count;
    int c2 = update_count;
    for (int x : is) {
      update(x, i);
    }
    total_count = c1 + i;
    update_count = c2 + 1;
  }

  /**
   * The weight c only goes into total_count; the matching slot, or the underflow or overflow
   * counter, grows by one whatever c is.
   */
  public void update(int i, int c) {
    total_count += c;
    update_count += 1;
    if (i < min_value) {
      num_underflow += 1;
      return;
    } else if (i > max_value) {
      num_overflow += 1;
      return;
    }
    distrib[i - min_value] += 1;
  }

  public int getCount(int i) {
    if (i < min_value) {
      return num_underflow;
    } else if (i > max_value) {
      return num_overflow;
    }
    return distrib[i - min_value];
  }

  public Vector<Pair<Integer, Integer>> getSortedCounts() {
    return getSortedCounts(0);
  }

  /**
   * get bins(i) around each count(i-range..i+range)
   */
  public Vector<Pair<Integer, Integer>> getSortedCounts(int range) {
    Vector<Pair<Integer, Integer>> v = new Vector<Pair<Integer, Integer>>();
    int m = distrib.length - 1;
    int me = min_value;
    // build count for each interval
    for (int i = 0; i < distrib.length; i++, me++) {
      // get interval dim in i
      int count = 0;
      // The window is clipped at both array ends, e.g. range 1 over counts [2,5,1] starting at
      // value 10 gives 10 -> 7, 11 -> 8, 12 -> 6.
      for (int j = Math.max(i - range, 0); j <= Math.min(i + range, m); j++) {
        count += distrib[j];
      }
      v.add(new Pair<Integer, Integer>(count, me));
    }
    // Pairs are (count, value), sorted by Pair's natural ordering and then reversed.
    Collections.sort(v);
    Collections.reverse(v);
    return v;
  }

  /**
   * print best `nbest`(-1=all) bins
   */
  public void printBestN(int nbest, int range) {
    Vector<Pair<Integer, Integer>> best = getSortedCounts(range);
    if (nbest < 0) {
      nbest = best.size();
    }
    // Returns before printing anything when nothing was recorded, which also keeps the next line
    // from dividing by zero.
    if (total_count == 0) {
      return;
    }
    // Percent per unit of count, e.g. 0.5 for a total of 200.
    double pd = 100.0 / total_count;
    System.out.printf("%s total count: %d underflow: %d(%2.2f%%) overflow: %d(%2.2f%%)\n", name, total_count, num_underflow, pd * num_underflow,
        num_overflow, pd * num_overflow);
    String mrange = (range == 0) ? "" : "(+/- " + range + ")";
    for (int i = 0; i < best.size() && i < nbest; i++) {
      int value = best.get(i).getFirst();
      // The first percentage uses the windowed count; the direct one uses only the single slot of
      // that value.
      System.out.printf("\t%d%s: %d (%2.2f%% direct: %2.2f%%)\n", best.get(i).getSecond(), mrange, value, value * pd,
          distrib[best.get(i).getSecond() - min_value] * pd);
    }
  }
}
