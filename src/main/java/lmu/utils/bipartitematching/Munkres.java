/*
 * Solves a maximum-weight assignment between sparse rows and columns with the Hungarian method.
 * Callers feed entries through add. Then calculate compiles them once into a cost matrix with
 * compact indices and extra columns that let a row stay unmatched. It then drives steps 1 to 6 as
 * a state machine: each step returns the next step's number, or -1 once enough stars exist. The
 * steps share the starred and primed sets and the row and column cover flags, while the matrix
 * keeps row and column offsets that are added onto each entry's base cost whenever values or zeros
 * is called.
 */
package lmu.utils.bipartitematching;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.AutoResizeVector;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;

/*
   Implementation of the Hungarian (Munkres) assignment algorithm
   on a sparse matrix.

   It finds the assignment of rows to columns that maximizes the sum
   of the added values. Internally the values are turned into costs
   (maxval - value), and one auxiliary column per row is added, so a
   row may also stay unassigned. Assignments to auxiliary columns are
   not part of the result.
 */
public class Munkres
{
    Logger log = LogConfig.getLogger();
    
    class Mapping
    {
        /**
         * orig_x and orig_y keep the caller's row and column for entries made from input; they
         * stay -1 on the auxiliary entries, which is how calculate leaves those out of the result.
         */
        int orig_x = -1, orig_y = -1;
        double orig_value = Double.NEGATIVE_INFINITY;
        /**
         * conv_value holds the cost once compile turns the value into maxval minus value; value is
         * recomputed from it plus the row and column offsets.
         */
        double conv_value = 0;        
        
        Pair<Integer, Integer> coord;
        double value;
	
        
        /**
         * Hashing and equality use only the coordinate pair, so two mappings at the same position
         * count as one in the starred and primed sets.
         */
        public int hashCode()
        {
            return coord.hashCode();
        }
        
        public boolean equals(Object obj)
        {
            Mapping o = (Mapping)obj;
            return coord.equals(o.coord);
        }
        
        public String toString()
        {
            return String.format("%s: %2.3f", coord, value);
        }
        
        /**
         * Sets all three values alike; compile later overwrites value and conv_value with the cost
         * on converted entries, so orig_value is the one still holding the input value.
         */
        public Mapping(int x, int y, double value)
        {
            this.coord = new Pair<Integer, Integer>(x, y);
            this.value = value;
            this.orig_value = value;
            this.conv_value = value;
        }      
    }
    
    class MunkresMatrix
    {
        /**
         * Each raw index passed to add gets a non-null entry, and convert replaces it with its
         * compact position, so the same vector then maps raw indices to compact ones.
         */
        AutoResizeVector<Integer> rowindeces = new AutoResizeVector<Integer>();
        AutoResizeVector<Integer> colindeces = new AutoResizeVector<Integer>();       
        
        
        
        /**
         * K is the number of stars needed to finish, one per non-empty row; ncols counts real plus
         * auxiliary columns.
         */
        int non_empty_rows = 0, non_empty_cols = 0, ncols = 0, K = 0;        
        
        /**
         * mappings keeps raw input entries; converted_mappings holds copies on compact indices
         * plus the auxiliary entries, and only those take part in the steps.
         */
        Vector<Mapping> mappings = new Vector<Mapping>();
        Vector<Mapping> converted_mappings = new Vector<Mapping>();
        
        AutoResizeVector<Vector<Mapping>> row_mappings = new AutoResizeVector<Vector<Mapping>>();
        AutoResizeVector<Vector<Mapping>> col_mappings = new AutoResizeVector<Vector<Mapping>>();
        
        /**
         * Row and column offsets kept apart from the costs; an entry's current value is its
         * conv_value plus both offsets.
         */
        double[] row_add_values;
        double[] col_add_values;
    
        
        /**
         * Only records the entry; indices are compacted later, and clearing _compiled makes the
         * next compile run again.
         */
        public void add(int i, int j, double v)
        {
            rowindeces.set(i, i);
            colindeces.set(j, j);
            
            mappings.add(new Mapping(i, j, v));
        
            _compiled = false;
        }
        
        /**
         * Numbers the non-null slots in ascending order and returns their count; for example slots
         * [0, null, 2] become [0, null, 1] and 2 is returned.
         */
        int convert(AutoResizeVector<Integer> indeces)
        {   
            int a = 0;
            for (int z=0; z<indeces.size(); z++)
                if (null != indeces.get(z))
                    indeces.set(z, a++);
            
            log.debug("converted: %s ne: %d", indeces, a);
                
            return a;
        }
        
        /**
         * Registers the mapping in the flat list and in its row and column lists, creating a list
         * the first time a row or column is seen.
         */
        void insertConvertedMapping(Mapping m)
        {
            int i = m.coord.getFirst();
            int j = m.coord.getSecond();
            
            converted_mappings.add(m);
            
            Vector<Mapping> mm = row_mappings.get(i);
            if (null == mm)
                row_mappings.set(i, mm = new Vector<Mapping>());                                                
            
            mm.add(m);
            
            mm = col_mappings.get(j);
            if (null == mm)
                col_mappings.set(j, mm = new Vector<Mapping>());
            
            mm.add(m);
        }
        
        /**
         * convert must already have run on both index vectors, otherwise the stored value is still
         * the raw index and would be used unchanged.
         */
        void addConvertedMapping(Mapping m)
        {
            int ci = rowindeces.get(m.coord.getFirst());
            int cj = colindeces.get(m.coord.getSecond());
            
            Mapping n = new Mapping(ci, cj, m.value);
            
            n.orig_x = m.coord.getFirst();
            n.orig_y = m.coord.getSecond();
            
            insertConvertedMapping(n);
        }
        
        boolean _compiled = false;
        void compile()
        {
            if (_compiled)
                return;
            
            non_empty_rows = convert(rowindeces);
            non_empty_cols = convert(colindeces);
        
            // maxval starts at 0, so if every input is negative it stays 0 and each cost is just
            // the negated value.
            double maxval = 0;        
            
            for (Mapping m : mappings)
            {
                addConvertedMapping(m);
                maxval = Math.max(maxval, m.value);
            }
        
            
            // In the demo input (values 1, 2, 3, 3, 6, 9) maxval is 9, so the entry valued 9 costs
            // 0 and the one valued 1 costs 8; the largest value becomes the cheapest cost.
            for (Mapping m : converted_mappings)
            {
                m.value = m.conv_value = maxval-m.value;
                log.debug("%s: %2.3f=%2.3f", m.coord, m.value, m.conv_value);
            }
        
            
            // The auxiliary entry for compact row i sits in column non_empty_cols+i with cost
            // maxval, the cost an input value of 0 would get, so leaving a row unmatched scores
            // like matching it at value 0. It also gives every row at least one entry that can be
            // starred.
            ncols = non_empty_cols + non_empty_rows;
            for (int i=0; i<non_empty_rows; i++)
            {
                log.debug("aux %d,%d ->%2.3f", i, non_empty_cols+i, maxval);
                insertConvertedMapping(new Mapping(i, non_empty_cols+i, maxval));
            }
            
            K = non_empty_rows;
            
            // Offsets start at zero, so until values is first called each entry's value still
            // equals its conv_value, which step_1 relies on.
            row_add_values = new double[non_empty_rows];
            col_add_values = new double[ncols];
            
            _compiled = true;
            
            log.debug("compiled matrix: %d x %d (%d) elems: %d", non_empty_rows, ncols, non_empty_cols, mappings.size());
        }
        
        /**
         * Every compact row has at least its auxiliary entry, so its list exists once compile has
         * run.
         */
        Iterator<Mapping> row(int i)
        {
            return row_mappings.get(i).iterator();
        }
        
        Iterator<Mapping> col(int j)
        {
            return col_mappings.get(j).iterator();
        }
        
        /**
         * Recomputes every entry's value from its base cost and the current offsets before
         * iterating, so changes made through add_row and add_col only show up after this call.
         */
        Iterator<Mapping> values()
        {
            for (Mapping m : converted_mappings)
                m.value = m.conv_value + row_add_values[m.coord.getFirst()] + col_add_values[m.coord.getSecond()];
            
            return converted_mappings.iterator();
        }
        
        void add_col(int j, double d)
        {
            col_add_values[j]+=d;
        }
        
        void add_row(int i, double d)
        {
            row_add_values[i]+=d;
        }
        
        
        /**
         * Yields only entries whose value is exactly 0; it looks one element ahead and holds the
         * next zero in m, so hasNext is true only while such an element is held.
         */
        class ZIterator implements Iterator<Mapping>
        {
            Iterator<Mapping> it;            
            Mapping m = null;
            
            public ZIterator(Iterator<Mapping> it)
            {
                this.it = it;
                calcNext();
            }
            
            /**
             * Advances the wrapped iterator to the next exact zero, leaving m null when none is
             * left.
             */
            void calcNext()
            {
                m = null;
                
                if (!it.hasNext())
                    return;
                
                while (it.hasNext())
                {
                    m = it.next();
                    
                    log.debug("ZIterator next: %s", m);
                    
                    if (0 == m.value)
                    {
                        log.debug("will set next to: %s", m);
                        return;
                    }
                    
                    m = null;
                }
            }
            
            /**
             * Returns the held zero and moves ahead to the following one.
             */
            public Mapping next() 
            {
                if (m == null)
                    return m;
                
                Mapping c = m;
                calcNext();
                
                log.debug("next 0: %s", c);
                
                return c;
            }

            public boolean hasNext() 
            {
                return m != null;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }
        
        /**
         * Because values runs here, each zeros call sees the offsets as they stand at that moment.
         */
        public Iterator<Mapping> zeros()
        {
            return new ZIterator(values());
        }
        
        public Vector<Pair<Integer, Integer>> remap()
        {
            return null;
        }
    }
       
    /**
     * Two-way index from first and second coordinate to a mapping; add overwrites whatever was
     * stored under the same x or y, and remove drops both keys whatever mapping they currently
     * point to.
     */
    static class MappingLookup
    {
        HashMap<Integer, Mapping> x_map = new HashMap<Integer, Mapping>();
        HashMap<Integer, Mapping> y_map = new HashMap<Integer, Mapping>();
        
        public Mapping getByX(int x)
        {
            return x_map.get(x);
        }
        
        public Mapping getByY(int y)
        {
            return y_map.get(y);
        }
        
        public void add(Mapping m)
        {
            x_map.put(m.coord.getFirst(), m);
            y_map.put(m.coord.getSecond(), m);
        }
        
        public void remove(Mapping m)
        {
            x_map.remove(m.coord.getFirst());
            y_map.remove(m.coord.getSecond());
        }
        
        public void clear()
        {
            x_map.clear();
            y_map.clear();
        }
    }
            
    MunkresMatrix matrix = new MunkresMatrix();
    
    /**
     * Starred zeros form the current partial assignment and are what calculate reports; primed
     * zeros are candidates found in step 4 and are cleared in step 5.
     */
    HashSet<Mapping> starred = new HashSet<Mapping>();    
    HashSet<Mapping> primed = new HashSet<Mapping>();
    
    /**
     * Cover flags indexed by compact column, real and auxiliary, and by compact row; both are
     * allocated in compile.
     */
    boolean[] covered_columns;
    boolean[] covered_rows;        
        
    /**
     * Set on each priming; when step 4 returns 5 it is the zero whose row holds no star, where
     * step 5 starts its path.
     */
    Mapping last_primed = null;
    
    
    boolean _compiled = false;
    
    public void add(int i, int j, double v)
    {
        matrix.add(i, j, v);
        
        _compiled = false;
    }
    
    /**
     * Must run before any step, since the cover arrays take their sizes from the compiled matrix.
     */
    void compile()
    {
        if (_compiled)
            return;
        
        log.debug("start compiling");
        
        matrix.compile();
        
        covered_columns = new boolean[matrix.ncols];
        covered_rows = new boolean[matrix.non_empty_rows];
        
        _compiled = true;
    }
  
    
    /**
     * Returns the sum of input values of the chosen entries and, when result is not null, appends
     * each chosen pair in the caller's own indices; with result null only the sum is computed.
     */
    public double calculate(Vector<Pair<Integer, Integer>> result)
    {
        compile();
        
        int step = step_1();
        
        // Step 3 returns -1 once K columns are covered, which ends the loop.
        while (step > 0)
        {
            log.debug("next step: %d", step);                
            
            switch (step)
            {
                case 2:
                    step = step_2();
                    break;
                case 3:
                    step = step_3();
                    break;
                case 4:
                    step = step_4();
                    break;
                case 5:
                    step = step_5();
                    break;
                case 6:
                    step = step_6();
                    break;
            }
        }
                
        double s=0;
        
        // Auxiliary entries have orig_x -1 and are skipped, so rows left unmatched add nothing to
        // the sum or the result.
        for (Mapping m : starred)                            
        {
            if (m.orig_value == Double.NEGATIVE_INFINITY || m.orig_x < 0 || m.orig_y < 0)
                continue;
            
            if (null != result)
            {
                log.debug("add: %s->%d,%d = %2.3f (%2.3f)", m.coord, m.orig_x, m.orig_y, m.orig_value, m.value);
                result.add(new Pair<Integer, Integer>(m.orig_x, m.orig_y));
            }
            
            s+=m.orig_value;
        }
        
        return s;
    }
    
    
    /**
     * Subtracts each row's minimum through its row offset so every row gets a zero; for demo row 0
     * with costs 8, 7, 6 and auxiliary 9 the offset becomes -6 and the entry valued 3 turns into a
     * zero.
     */
    int step_1()
    {        
        for (int i=0; i<matrix.non_empty_rows; i++)
        {            
            // Reads value directly rather than through values, which works only because every
            // offset is still zero here.
            double min = Double.MAX_VALUE;
            
            Iterator<Mapping> it = matrix.row(i);
            
            while (it.hasNext())
                min = Math.min(min, it.next().value);
                        
            matrix.add_row(i, -min);
        }
        
        return 2;
    }
    
    
    /**
     * Greedily stars each zero that shares neither row nor column with an earlier star, giving the
     * first partial matching; every zero is checked against all current stars.
     */
    int step_2()
    {        
        Iterator<Mapping> it = matrix.zeros();
        
        while (it.hasNext())
        {        
            Mapping m = it.next();
            
            log.debug("step 2 got NEXT ZERO: %s", m);
            
            boolean proceed = false;
        
            for (Mapping k : starred)
            {
                if ((k.coord.getFirst().equals(m.coord.getFirst())) ||
                    (k.coord.getSecond().equals(m.coord.getSecond())))
                {
                    proceed = true;
                    break;
                }
            }
            
            if (!proceed)
            {
                log.debug("add starred: " + m);
                starred.add(m);
            }
        }
                    
        return 3;
    }

    
    /**
     * K equals the number of compact rows, so once K columns are covered -1 ends the solve.
     */
    int step_3()
    {        
        for (Mapping s : starred)            
                covered_columns[s.coord.getSecond()] = true;            
        
        int n = 0;
        
        for (boolean b : covered_columns)            
            if (b)
                n++;
        
        if (n == matrix.K)
            return -1;
        
        return 4;
    }
    
        
    /**
     * Returns the first zero in converted_mappings order whose row and column are both uncovered,
     * or null; each call recomputes all values.
     */
    Mapping find_uncovered_zero()
    {
        Iterator<Mapping> it = matrix.zeros();
        
        while (it.hasNext())
        { 
            Mapping n = it.next();         
        
            log.debug("find unc next zero: %s row covered: %s col covered: %s", n, covered_rows[n.coord.getFirst()], covered_columns[n.coord.getSecond()]);
        
            if (!covered_columns[n.coord.getSecond()] && !covered_rows[n.coord.getFirst()])
            {
                log.debug("FOUND UNCOVERED: %s", n);
                return n;
            }
        }
        return null;
    }
    
    
    
    /**
     * Primes uncovered zeros one at a time. If the prime's row has a star, that row is covered and
     * the star's column uncovered, exposing other zeros in the column. This repeats until a prime
     * lands in a row without a star (step 5) or no uncovered zero is left (step 6).
     */
    int step_4()
    {
        boolean done = false;
            
        while (!done)
        {
            Mapping n = find_uncovered_zero();                
        
            if (n == null)
                return 6;                
            
            log.debug("step4 got next zero: %s", n);
            
            primed.add(n);
            last_primed = n;
        
            Mapping ss = null;
            
            for (Mapping s : starred)            
            {
                if (!s.coord.getFirst().equals(n.coord.getFirst()))
                    continue;
                
                assert(ss == null);
                ss = s;
            }
            
            if (ss == null)
                return 5;
        
            covered_rows[ss.coord.getFirst()] = true;
            covered_columns[ss.coord.getSecond()] = false;
        }
        
        assert(false);
        return -1;
    }

    
    /**
     * Builds the alternating path: from the prime, the star in its column, then the prime in that
     * star's row, and so on until a column holds no star. Swapping stars and primes on the path
     * adds one star; a path prime, star, prime turns one star into two.
     */
    int step_5()
    {        
        Mapping m_pri0 = last_primed;
        Mapping m_star = null;
        Mapping m_pri = null;
        
        HashSet<Mapping> prime_mappings = new HashSet<Mapping>();
        HashSet<Mapping> star_mappings = new HashSet<Mapping>();
        
            
        prime_mappings.add(m_pri0);
        
        
        while (true)
        {
            m_star = null;
            
            for (Mapping s : starred)                            
                if (s.coord.getSecond().equals(m_pri0.coord.getSecond()))
                {
                    assert(m_star == null);
                    m_star = s;
                }
            
            if (m_star == null)
                break;
            
            star_mappings.add(m_star);
            
            m_pri = null;        
        
            for (Mapping p : primed)            
                if (p.coord.getFirst().equals(m_star.coord.getFirst()))
                {
                    assert(m_pri == null);
                    m_pri = p;
                }
        
            m_pri0 = m_pri;
            
            prime_mappings.add(m_pri0);
        }
        
        
        for (Mapping s : star_mappings)
            starred.remove(s);
        
        for (Mapping p : prime_mappings)
            starred.add(p);
    
        
        // Primes and row covers are reset before step 3 covers the star columns again.
        primed.clear();
        
        // clear covers
        
        for (int i=0; i<covered_rows.length; i++)        
            covered_rows[i] = false;
        
        return 3;                
    }

    
    
    /**
     * Finds the smallest value whose row and column are both uncovered, adds it to covered rows
     * and subtracts it from uncovered columns. With minval 2, an entry at 5 in an uncovered row
     * and column becomes 3, one in a covered row and covered column rises by 2, and one in a
     * covered row and uncovered column keeps its value (+2 then -2). So a new uncovered zero
     * appears while existing stars stay zero.
     */
    int step_6() 
    {
        double minval = Double.POSITIVE_INFINITY;
        
        Iterator<Mapping> it = matrix.values();
        
        while (it.hasNext())
        {
            Mapping m = it.next();
        
            boolean r = covered_rows[m.coord.getFirst()] ||
                        covered_columns[m.coord.getSecond()];
            
            if (!r)
                if (!(minval <= m.value))
                    minval = m.value;
        }
        
        log.debug("step 6 found minval: %2.3f", minval);
        
        assert(Math.pow(10, -6) < Math.abs(minval));
        assert(minval < Double.POSITIVE_INFINITY);
        
        for (int i=0; i<matrix.non_empty_rows; i++)
        {
            if (covered_rows[i])
                matrix.add_row(i, minval);
        }
        
        for (int j=0; j<matrix.ncols; j++)
        {
            if (!covered_columns[j])
                matrix.add_col(j, -minval);            
        }
    
        return 4;
    }

    
    
    /**
     * Solves a 3x3 demo with the middle row left out, then solves 10000 random matrices and prints
     * the running time after each.
     */
    public static void main(String args[])
    {
        // The UK locale makes the printf calls use a dot as decimal separator.
        Locale.setDefault(Locale.UK);
        
        System.out.println("start...");
        
        
        LogConfig.configureLog(null, true);
        LogConfig.setLogLevel("debug", Munkres.class);
        
        double NaN = Double.NEGATIVE_INFINITY;
        
        // Entries equal to NaN are not added, so row 1 gets no compact row; for this input the
        // best total is 11, row 0 to column 1 plus row 2 to column 2.
        double[][] a = {{1,2,3}, 
                        {NaN, NaN, NaN},
                        {3, 6, 9}};
        
        
        Munkres m = new Munkres();
        
        for (int i=0; i<a.length; i++)
            for (int j=0; j<a[i].length; j++)
            {
                if (a[i][j] == NaN)
                    continue;
                
                m.add(i, j, a[i][j]);
            }
        
        Vector<Pair<Integer, Integer>> r = new Vector<Pair<Integer,Integer>>();
        
        double score = m.calculate(r);
        
        
        System.out.printf("score: %2.3f result: %s\n", score, r);
        
        System.out.printf("test speed\n");
        
        long start = System.currentTimeMillis();
        
        for (int i=0; i<10000; i++)
        {
            
            Munkres m2 = new Munkres();
            
            m2.log.setLevel(Logger.LOGLEVEL.INFO);
            
            // 3 to 8 rows and 2 to 8 columns, with every cell filled by a random value in [0, 1).
            int rows = 3+(int)(Math.random()*6);
            int cols = 2+(int)(Math.random()*7);
            
            for (int j=0; j<rows; j++)
                for (int k=0; k<cols; k++)                
                    m2.add(j, k, Math.random());
        
            
            Vector<Pair<Integer, Integer>> rr = new Vector<Pair<Integer,Integer>>();
        
            m2.calculate(rr);
        
                        
            long l = System.currentTimeMillis();
            
            // Prints cumulative seconds and the average per solve after each run.
            System.out.printf("after: %d tests took: %.2f sec avg: %.2f sec %s\n", i+1, (l-start)/1000.0, (l-start)/(1000.0*(i+1)), rr);
        }
    }
}
