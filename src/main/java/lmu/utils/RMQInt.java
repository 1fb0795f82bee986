/*
 * Computes range minima over an int array with the same sparse table as the generic version, but
 * keeps no index ranges. calcMinvals fills per-start, per-level block minima from the last index
 * down. query combines two overlapping power-of-two blocks. The static getBF gives a linear
 * reference. main times all queries over random data and throws at the first disagreement with
 * getBF.
 */
package lmu.utils;

import java.util.Vector;

public class RMQInt {
    static final double norm = 1.0/Math.log(2.0);
    /**
     * minvals.get(i).get(level) is the minimum of values[i .. min(last, i + 2^level - 1)].
     */
    Vector<Vector<Integer>> minvals;

    public RMQInt(int[] values) {
        calcMinvals(values);
    }

    void calcMinvals(int[] values) {
        minvals = new Vector<>();
        for(int i = 0 ; i < values.length ; i++)
            {minvals.add(new Vector<Integer>());
            }
        int maxlevel = (int) (Math.floor(Math.log(values.length)*norm)) + 1;
        int end = values.length-1;
        // Rows are built right to left so row c, with c > i, is complete before row i reads it.
        for(int i = end ; i >= 0 ; i--) {
            Vector<Integer> myminvals = new Vector<>();
            for(int level = 0 ; level < maxlevel ; level++) {
                int a = i;
                int b= Math.min(end, i-1+ (int) Math.pow(2, level));
                int c = i+(int)Math.pow(2,level-1);
                int min = values[a];
                // Where the right half would start at or past the last index, the block is scanned
                // directly.
                if(i == end || c >= end) {
                    // calc min of interval i-b
                    for(int k = a+1 ; k <= b; k++) {
                        if(values[k]<=min)
                            min = values[k];
                    }
                }
                else {
                    // Level 0 keeps values[i]; higher levels take the smaller of the left half
                    // from this row and the right half from row c.
                    if(level > 0) {
                        int minleft = myminvals.get(level-1);
                        int minright = minvals.get(c).get(level-1);
                        min = Math.min(minleft,minright);
                    }
                }
                myminvals.add(min);
            }
                minvals.get(i).addAll(myminvals);
        }
    }

    /**
     * Inclusive linear scan of values[a..b]; returns values[a] when b < a.
     */
    public static int getBF(int[] values, int a, int b) {
        int min = values[a];
        for(int k = a + 1 ; k <= b ; k++)
        {
            int v = values[k];
            if(v <= min)
                min = v;
        }
        return min;
    }

    public int query(int i, int j) {
        // h is the largest level whose block fits the width; e.g. i = 0, j = 5 gives h = 2, k = 2,
        // blocks [0..3] and [2..5].
        int h = (int) (Math.floor(Math.log(j-i+1)*norm));
        int k = (int) (j-Math.pow(2, h)+1);
        int c1 = minvals.get(i).get(h);
        int c2 = minvals.get(k).get(h);
        return Math.min(c1,c2);
    }
    public static void main(String[] args) {
        int[] values = new int[Integer.parseInt(args[0])];
        for(int i = 0 ; i < values.length ; i++) {
            values[i] = (int) (100 * Math.random());
        }
        ObjectGetter.toVector(values);
        RMQInt h1 = new RMQInt(values);
        long timePoint1 = System.currentTimeMillis();
        for(int i = 0 ; i < values.length ; i++) {
           for(int j  = i+1 ; j < values.length; j++) {
                int res = (h1.query(i,j));
            }
        }
        long timePoint2 = System.currentTimeMillis();
        for(int row1 = 0 ; row1 < values.length ; row1++){
            for(int row2 = row1+1 ; row2 < values.length ; ++row2) {
                // Any difference from the linear scan stops the run with an exception naming the
                // pair.
                int test = h1.query(row1,row2)-getBF(values, row1,row2);
                if(test != 0)
                {
                    throw new FRuntimeException("error at %d, %d", row1, row2);
                }
            }
        }
        long timePoint3 = System.currentTimeMillis();
        double factor = (timePoint3 - timePoint2 + 0.)/(timePoint2-timePoint1+.0);
        System.out.printf("factor: %.2f\n", factor);
    }
}
