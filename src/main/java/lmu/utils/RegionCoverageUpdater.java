package lmu.utils;

/**
 * Difference array over [start, end). For start=0 and end=10, update(2,5) followed by compile()
 * gives 1 at positions 2..4.
 */
public class RegionCoverageUpdater {
    int start,end,maxpos;
    int[] c;
    public RegionCoverageUpdater(int start, int end) {
        this.start=start;
        this.end=end;
        this.maxpos=end-1;
        c = new int[end-start];
    }
    /** record a region as +1 at its start and -1 at its (clipped) end */
    public void update(int p1, int p2) {
        p1 = Math.max(p1,start);
        p2 = Math.min(p2,end);
        if (p1>=p2) return;
        c[p1-start]++;
        // A region reaching the end has no -1 inside the array.
        if (p2<end) c[p2-start]--;

    }
    /** turn the recorded differences into coverage values by prefix summing */
    public int[] compile()
    {
        // Sums in place and returns the internal array itself, so a second call adds the sums
        // again.
        int h = 0;
        for (int i=0; i<c.length;++i) {
            c[i]+=h;
            h=c[i];
        }
        return c;
    }
}
