/*
 * Answers range-minimum queries over a fixed array of comparable values using a sparse table that
 * the constructor builds once. calcMinvals fills two tables indexed by start index and level. One
 * holds the minimum of the block starting there with length 2^level, cut off at the last index.
 * The other, ranges, holds that block's inclusive (start, end) pair. query takes the smaller of
 * two overlapping blocks that cover [i, j], so each lookup costs two table reads. getBF and the
 * two BF cell searches scan linearly as reference answers, and main times all queries and checks
 * them against getBF.
 */
package lmu.utils;

import java.util.Vector;

public class RMQ<A extends Comparable> {
    /**
     * Multiplying a natural log by norm gives the base-2 log.
     */
    static final double norm = 1.0/Math.log(2.0);
    /**
     * minvals.get(i).get(level) holds the minimum of values[i .. min(last, i + 2^level - 1)].
     */
    Vector<Vector<A>> minvals;
    A[] values;
    /**
     * Holds, at the same two indices as minvals, the inclusive (start, end) pair that minimum
     * covers.
     */
    Vector<Vector<UPair<Integer>>> ranges = new Vector<>();

    public RMQ(A[] values) {
        this.values = values;
        calcMinvals(values);
    }
    public void printPrecomputed() {
        for(int i = 0 ; i < minvals.size() ; i++) {
            System.out.printf("%d : %s\n", i, this.ranges.get(i));
            System.out.printf("%d : %s\n", i, this.minvals.get(i));
        }
    }

    void calcMinvals(A[] values) {
        minvals = new Vector<>();
        for(int i = 0 ; i < values.length ; i++)
            {minvals.add(new Vector<A>());
            this.ranges.add(new Vector<UPair<Integer>>());
            }
        // Levels run 0..maxlevel-1, so block lengths reach 2^floor(log2 n). For n = 10 that is
        // levels 0..3, lengths 1 to 8; for n = 16 levels 0..4, lengths 1 to 16.
        int maxlevel = (int) (Math.floor(Math.log(values.length)*norm)) + 1;
        int end = values.length-1;
        // Rows are filled from the last index down so that row c, which lies right of i, is
        // already complete when row i reads it.
        for(int i = end ; i >= 0 ; i--) {
            Vector<UPair<Integer>> ranges = new Vector<>();
            Vector<A> myminvals = new Vector<>();
            for(int level = 0 ; level < maxlevel ; level++) {
                int a = i;
                // b clips the block at the last index, so blocks near the end are shorter than
                // 2^level.
                int b= Math.min(end, i-1+ (int) Math.pow(2, level));
                // c starts the right half of the block; at level 0 the int cast of 0.5 is 0, so c
                // equals i.
                int c = i+(int)Math.pow(2,level-1);
                A min = values[a];
                // Blocks whose right half would start at or past the last index are scanned
                // directly instead of combined; e.g. n = 10, i = 7, level 2 gives c = 9 = end, so
                // values[7..9] is scanned.
                if(i == end || c >= end) {
                    // calc min of interval i-b
                    for(int k = a+1 ; k <= b; k++) {
                        if(values[k].compareTo(min)<=0)
                            min = values[k];
                    }
                }
                else {
                    // At level 0 the minimum stays values[i]; higher levels join [i, c-1] from
                    // this row's previous level with the block at c from row c, e.g. i = 2, level
                    // 2 joins [2..3] and [4..5].
                    if(level > 0) {
                        A minleft = myminvals.get(level-1);
                        A minright = minvals.get(c).get(level-1);
                        // On ties the right half's value is kept.
                        min = minleft.compareTo(minright) < 0
                            ? minleft : minright;
                    }
                }
                myminvals.add(min);
                ranges.add(UPair.createU(a,b));
            }
                minvals.get(i).addAll(myminvals);
                this.ranges.get(i).addAll(ranges);
        }
    }
    /**
     * Returns the longest stored block that starts exactly at x and ends at or before y; among
     * equal lengths the first found stays, and null means no block starts at x within y.
     */
    public UPair<Integer> getLowCellBF(int x, int y) {
        UPair<Integer> result = null;
        for(int h = 0 ; h < this.ranges.size() ; h++) {
            for(UPair<Integer> c : this.ranges.get(h)) {
                if(c.getFirst() - x == 0 && c.getSecond() <= y && (result == null || result.getSecond()-result.getFirst() < c.getSecond() - c.getFirst())) {
                    result = c;
                }
            }
        }
        return result;
    }
    /**
     * Mirror of getLowCellBF: the longest stored block ending exactly at y and starting at or
     * after x.
     */
    public UPair<Integer> getHighCellBF(int x, int y) {
        UPair<Integer> result = null;
        for(int h = 0 ; h < this.ranges.size() ; h++) {
            for(UPair<Integer> c : this.ranges.get(h)) {
                if(c.getSecond() - y == 0 && c.getFirst() >= x && (result == null || result.getSecond()-result.getFirst() < c.getSecond() - c.getFirst())) {
                    result = c;
                }
            }
        }
        return result;
    }
    /**
     * Linear reference minimum over values[a..b] inclusive; the <= lets the last of equal minima
     * win, and b < a returns values[a].
     */
    public A getBF(int a, int b) {
        A min = this.values[a];
        for(int k = a + 1 ; k <= b ; k++)
        {
            A v = this.values[k];
            if(v.compareTo(min) <= 0)
                min = v;
        }
        return min;
    }

    public UPair<Integer> getLowCell(int i, int j) {
        return getLowCell(i,j,false);
    }
    /**
     * Picks the level from the width as query does and pairs the cell one level lower at row1 with
     * the cell at that level ending at row2; the printf runs on every call.
     */
    public UPair<UPair<Integer>> getCells(int row1, int row2, boolean verbose) {
        int width = row2 - row1 + 1;
        int level = (int) Math.floor(Math.log(width)*norm);
        int row3 = (int) (row2 - Math.pow(2, level)+1);
        System.out.printf("x: %d y: %d h: %d row2: %d\n", row1,row2, level, row3);
        return UPair.createU(this.ranges.get(row1).get(level-1), this.ranges.get(row3).get(level));
    }
    public UPair<Integer> getLowCell(int row, int width, boolean verbose) {
        int width_orig = width - row;
        // The span length is width - row, so the cell returned is the row's block at level
        // floor(log2(width - row)).
        int level = (int) Math.floor(Math.log(width - row)*norm);
        return this.ranges.get(row).get(level);
    }
    public A query(int i, int j) {
        return query(i,j,false);
    }
    public A query(int i, int j, boolean verbose) {
        // h is the largest level with 2^h <= j - i + 1, and k starts a second block of that length
        // ending at j, so the two overlap and cover exactly [i, j]; e.g. i = 2, j = 8 gives width
        // 7, h = 2, k = 5, blocks [2..5] and [5..8].
        int h = (int) (Math.floor(Math.log(j-i+1)*norm));
        int k = (int) (j-Math.pow(2, h)+1);
        A vl = minvals.get(i).get(h);
        A vr = minvals.get(k).get(h);
        if(verbose)
            System.out.printf("Q %d-%d::H: %d (unlogged: %d) : %d:%d (%s) : %s  VS %d:%d (%s) %s\n", i, j, h, j-i+1, i, h-1, this.ranges.get(i).get(h-1), vl, k, h, this.ranges.get(k).get(h), vr);
        // Equal minima resolve to the right block's value.
        return vl.compareTo(vr) < 0 ? vl : vr;
    }
    public static void main(String[] args) {
        // args[0] sets the array length, filled with random values from 0 to 99; the first loop
        // times every query with i < j.
        Integer[] values = new Integer[Integer.parseInt(args[0])];
        for(int i = 0 ; i < values.length ; i++) {
            values[i] = (int) (100 * Math.random());
        }
        Vector<Integer> W = ObjectGetter.toVector(values);
        int value = Integer.parseInt(args[1]);
        int maxwidth = Integer.parseInt(args[2]);
        RMQ<Integer> h1 = new RMQ<Integer>(values);
        long timePoint1 = System.currentTimeMillis();
        for(int i = 0 ; i < values.length ; i++) {
            for(int j  = i+1 ; j < values.length; j++) {
                int res = (h1.query(i,j));
            }
        }
        long timePoint2 = System.currentTimeMillis();
        // Checks each query against getBF; the first mismatch prints the tables and both answers,
        // then ends main.
        for(int row1 = 0 ; row1 < values.length ; row1++){
            for(int row2 = row1+1 ; row2 < values.length ; ++row2) {
                int test = h1.query(row1,row2)-h1.getBF(row1,row2);
                if(test == 0)
                {
                    continue;
                }

                System.out.printf("values: %s\n", ObjectGetter.toVector(W));
                h1.printPrecomputed();

                System.out.printf("%d,%d -> %s : %d check: %d (%s) DIFF: %d\n", row1, row2,
                    h1.getCells(row1,row2,false),
                    h1.query(row1, row2),
                    h1.getBF(row1,row2), VectorUtils.slice(W, row1, row2+1),
                    test);

                h1.query(row1,row2,true);
                return;
            }
        }
        long timePoint3 = System.currentTimeMillis();
        // Ratio of the checking loop's time, which runs query plus scan, to the query-only loop's
        // time; a zero-millisecond first loop makes the double division give Infinity or NaN.
        double factor = (timePoint3 - timePoint2 + 0.)/(timePoint2-timePoint1+.0);
        System.out.printf("factor: %.2f\n", factor);
    }
}
