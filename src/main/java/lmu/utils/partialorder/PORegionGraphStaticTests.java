/*
 * Runs fixed and randomized tests and timings of PartialOrderRegionGraph. MAInfo builds a random
 * gapped multiple alignment, and PairInfo turns one pair of its rows into matched base positions
 * and region matches. initGraph loads those region matches into a fresh graph, and each test then
 * queries matched and unmatched regions, times the work, or checks that an unmatched region can
 * still be matched. When that check fails, unalignTest writes its inputs to error.out, and
 * testFromFile can replay them. main runs one test, chosen by command-line switches.
 */
package lmu.utils.partialorder;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.graph.GraphUtils;
import lmu.utils.tuple.Tuple3;

/**
 * contains code for testing / performance testing of PartialOrderRegionGraph.
 */
public class PORegionGraphStaticTests {

    /**
     * Gap character in the gapped alignment rows. It is also what getPairInfo compares against to
     * find gaps.
     */
    static final char GAP = ' ';

    /**
     * base-by-base matches between two sequences of an alignment. Contiguous runs of
     * matched bases are grouped into pairs of regions by getMinRegs().
     */
    static class PairInfo{
        /**
         * Ids of the two rows as held in MAInfo.ids. They become the source names of the region
         * matches built from this pair.
         */
        String id1, id2;
        /**
         * Ungapped sequences of the two rows. They are copied from MAInfo.id2seq.
         */
        String seq1, seq2;
        // bases from seq1 and seq2 which are aligned to each other, as
        // (index in seq1, index in seq2)
        Vector<Pair<Integer, Integer>> ali = new Vector<>();
        /**
         * Cache filled by the first getMinRegs call, so later calls return the same Vector without
         * rescanning ali. Changes made to ali after that first call are not reflected.
         */
        Vector<Pair<Region1D, Region1D>> min_regs = null;

        /**
         * Only stores the ids and sequences. ali is filled afterwards by MAInfo.getPairInfo.
         */
        public PairInfo(String id1, String seq1, String id2, String seq2) {
            this.id1 = id1;
            this.seq1 = seq1;
            this.id2 = id2;
            this.seq2 = seq2;
        }

        /**
         * for every pair of minimal region matches (earlier one first), a region match
         * spanning from the start of the earlier to the end of the later one.
         * @return
         */
        public Vector<Pair<Region1D, Region1D>> getAllRegs() {
            // minRegs is in increasing order on both sequences. So x (index i) always lies before
            // y (index j), and each span runs from x's start to y's exclusive end.
            Vector<Pair<Region1D, Region1D>> minRegs = getMinRegs();
            Vector<Pair<Region1D, Region1D>> allRegs = new Vector<>();
            // Only pairs with i < j are emitted, and a single minimal region is never emitted on
            // its own. n minimal regions give n(n-1)/2 spans, and zero or one minimal region gives
            // an empty result. Example: min regs [0,2)/[0,2) and [2,3)/[3,4) give the one span
            // [0,3)/[0,4).
            for (int i = 0; i < minRegs.size(); i++) {
                Pair<Region1D, Region1D> x = minRegs.get(i);
                for (int j = i+1; j < minRegs.size(); j++) {
                    Pair<Region1D, Region1D> y = minRegs.get(j);
                    // New Region1D objects are built here, so the cached minimal regions are not
                    // changed.
                    allRegs.add(Pair.create(
                            new Region1D(x.getFirst().getX1(), y.getFirst().getX2(), null),
                            new Region1D(x.getSecond().getX1(), y.getSecond().getX2(), null)));
                }
            }

            return allRegs;
        }

        /**
         * every contiguous run of matched bases, as a pair of Region1Ds in
         * increasing order; X2 is the exclusive end.
         * @return
         */
        public Vector<Pair<Region1D, Region1D>> getMinRegs() {
            // Relies on ali being in increasing order on both sequences, as getPairInfo appends
            // it. The run-joining test below only ever compares against the last region.
            if (min_regs != null) return min_regs;
            min_regs = new Vector<>();

            // need to split into contiguous regions on both seqs
            Pair<Region1D, Region1D> prev = null;
            // While scanning, X2 holds the inclusive last index of the run. Example:
            // (0,0),(1,1),(2,3). (1,1) extends [0..0] to [0..1], because both ends are exactly one
            // behind. (2,3) starts a new run, because 1 != 3-1 on the second sequence.
            for (Pair<Integer, Integer> pi : this.ali) {
                // A run continues only if both sequences advance by exactly one. A gap in either
                // row therefore ends the run.
                if (prev != null &&
                        prev.getSecond().getX2() == pi.getSecond() - 1 &&
                        prev.getFirst().getX2() == pi.getFirst() - 1) {
                    prev.getFirst().setX2(pi.getFirst());
                    prev.getSecond().setX2(pi.getSecond());
                } else {
                    prev = Pair.create(new Region1D(pi.getFirst(), pi.getFirst(), null),
                            new Region1D(pi.getSecond(), pi.getSecond(), null));
                    min_regs.add(prev);
                }
            }
            // Turns every inclusive X2 into an exclusive end. The example above ends as
            // [0,2)/[0,2) and [2,3)/[3,4).
            ObjectGetter.apply(min_regs, pair -> {
                pair.getFirst().setX2(pair.getFirst().getX2()+1);
                pair.getSecond().setX2(pair.getSecond().getX2()+1);
            });

            return min_regs;
        }
    }

    /**
     * The set of (sequence id, base index in that sequence) pairs for the bases that share one
     * alignment column.
     */
    static class MMatch extends HashSet<Pair<String,Integer>> {}

    /**
     * Random multiple alignment, stored both as gapped rows and as per-column base sets. All of it
     * is filled by the constructor and read-only afterwards.
     */
    static class MAInfo {

        // one MMatch for each alignment column
        int depth, alilength;

        /**
         * Maps each id to its gapped row, and every row has exactly alilength characters.
         */
        HashMap<String, String> h;

        /**
         * Number of bases, not gaps, in each row, taken from counts. This is the source length
         * that initGraph registers in the graph.
         */
        HashMap<String, Integer> seq2length = new HashMap<>();
        /**
         * Each row with the gaps removed. In the shown code every base is 'X', so only the length
         * carries information.
         */
        HashMap<String, String> id2seq = new HashMap<>();

        Vector<String> ids;

        /**
         * matches.get(c) lists the (id, base index) pairs present in column c. malignTest prints
         * these in verbose mode next to the graph's own match sets.
         */
        Vector<MMatch> matches = new Vector<>();
        HashMap<Pair<String, Integer>, MMatch> matchlookup = new HashMap<>();

        /**
         * builds a random multiple alignment of depth sequences over alilength columns:
         * in each column a random number of randomly chosen sequences get a base ('X'),
         * the others get a gap.
         * @param depth
         * @param alilength
         */
        MAInfo(int depth, int alilength) {
            this.depth = depth;
            this.alilength = alilength;

            // Ids are "seq:1" to "seq:depth", and buffers and indices are parallel to them by
            // position.
            ids = ObjectGetter.mapIndex(depth, i -> "seq:" + (1 + i));
            Vector<StringBuffer> buffers = ObjectGetter.initializeN(depth, StringBuffer::new);
            Vector<Integer> indices = ObjectGetter.mapIndex(depth, i -> i);

            // assign letters/gaps at each index to each string
            int gap = GAP;
            // counts[i] is the number of bases placed so far in row i. It gives the base index
            // recorded in MMatch and ends as that row's length.
            HashMap<Integer, Integer> counts = new HashMap<>();
            for (int i = 0; i < ids.size(); i++) {
                counts.put(i, 0);
            }

            for (int i = 0; i < alilength; i++) {


                // take a random # of bases, append a letter to each buffer
                // where that # of bases are selected.
                int numbases = (int) (Math.random() * (depth+1));

                MMatch match = new MMatch();

                // The shuffle makes the rows that get a base in this column a random choice. Every
                // row still gets exactly one character per column, because j walks all depth
                // positions.
                Collections.shuffle(indices);
                for (int j = 0; j < depth; j++) {
                    int selected = indices.get(j);
                    // Because j starts at 0 and numbases >= 0, at least one row gets a base in
                    // every column. Up to numbases+1 rows get one, capped at depth. Example: depth
                    // 4, numbases 2 puts bases in the first three shuffled rows and a gap in the
                    // fourth.
                    boolean use = j <= numbases;
                    if (use) {
                        int count = counts.get(selected);
                        match.add(Pair.create(ids.get(selected), count));
                        counts.put(selected, count + 1);
                    }

                    char letter = (char) (use ? 'X' : gap);
                    buffers.get(selected).append(letter);
                }

                matches.add(match);
            }

            // fill in seq2length now that we've added gaps
            for (int i = 0; i < ids.size(); i++) {
                seq2length.put(ids.get(i), counts.get(i));
            }

            // fill in strings
            h = ObjectGetter.buildMap(IteratorUtils.getIntIterator(depth),
                    i -> ids.get(i), i ->  buffers.get(i).toString());

            for (Map.Entry<String, String> entry : h.entrySet()) {
                // remove gaps from the MA string to get the raw seq
                String seq = entry.getValue().replaceAll(" ", "");
                id2seq.put(entry.getKey(), seq);
            }

        }

        /**
         * take the gapped strings of two entries in the MA and collect the base positions
         * that are aligned to each other into a PairInfo.
         *
         * @param idx1 first seq index
         * @param idx2 second seq index
         * @return a PairInfo filled with base-by-base matches mapped from these Strings.
         */
        PairInfo getPairInfo(int idx1, int idx2) {
            String id1 = ids.get(idx1);
            String id2 = ids.get(idx2);
            // The PairInfo carries the ungapped sequences; the gapped rows are read below.
            PairInfo info = new PairInfo(id1, id2seq.get(id1), ids.get(idx2), id2seq.get(id2));

            String a = h.get(id1);
            String b = h.get(id2);
            StringBuffer a_a = new StringBuffer();
            StringBuffer a_b = new StringBuffer();

            // ai and bi are the indices of the next base in rows a and b. Each one advances only
            // when its own row has a base in the column.
            int ai = 0;
            int bi = 0;

            for (int j = 0, N = alilength; j < N; j++) {
                // A column where both rows have a gap moves neither index, so it is skipped.
                if (a.charAt(j) == GAP && b.charAt(j) == GAP) continue;

                a_a.append(a.charAt(j));
                a_b.append(b.charAt(j));


                if (a.charAt(j) == GAP) { // insertion (gap in MA)
                    // only the second index moves.
                    bi++;
                    continue;

                } else if (b.charAt(j) == GAP) { // deletion (gap in MA)
                    ai++;
                    continue;
                } else {
                    // positions match up
                    info.ali.add(Pair.create(ai, bi));

                    ai++;
                    bi++;
                }
            }
            return info;

        }
    }

    /**
     * create a partial order region graph with some known matches, and print the
     * matched and unmatched regions between two of its sources
     */
    public static void multiSplitTest1() {
        // Three sources of length 100. s2–s3 have two direct matches, and s1 is matched to each of
        // them once at different positions. The printout shows how the graph splits the s2 vs s3
        // regions around those extra links.
        PartialOrderRegionGraph<String> porg =  new PartialOrderRegionGraph<>();

        String s1 = "s1";
        int s1len = 100;
        String s2 = "s2";
        int s2len = 100;

        String s3 = "s3";
        int s3len = 100;

        porg.addRegionSource(s1, s1len);
        porg.addRegionSource(s2, s2len);
        porg.addRegionSource(s3, s3len);

        porg.match(s2, 20, 30, s3, 20, 30);
        porg.match(s2, 80, 90, s3, 80, 90);

        porg.match(s1, 50, 60, s2, 50, 60);

        porg.match(s1, 70, 75, s3, 70, 75);

        RegionMatchInfoGetter<String> info = porg.getRegionMatchInfo();

        // y-sources at x-positions
        String y = s2;
        String x = s3;
        Vector<UPair<Region1D>> matched = info.getMatchedRegions(y, x);
        Vector<UPair<Region1D>> free = info.getUnMatchedRegions(y, x);
        System.out.printf("%s VS %s MATCHES:\n%s\nTO MATCH\n%s\n", y, x, matched, free);

        // The same graph is queried again with other flags of getRegionMatchInfo, so the three
        // unmatched lists can be compared side by side.
        Vector<Pair<Region1D, Region1D>> free2 = porg.getRegionMatchInfo(false, false).getUnMatchedRegions(y, x);
        System.out.printf("nobasic:\n%s\n", free2);

        Vector<Pair<Region1D, Region1D>> free3 = porg.getRegionMatchInfo(false, true).getUnMatchedRegions(y, x);
        System.out.printf("new:\n%s\n", free3);


    }

    public static void regionTest() {
        PartialOrderRegionGraph<String> porg =  new PartialOrderRegionGraph<>();

        String s1 = "S1";
        int s1len = 100;
        String s2 = "S2";
        int s2len = 100;
        String s3 = "S3";
        int s3len = 100;

        porg.addRegionSource(s1, s1len);
        porg.addRegionSource(s2, s2len);
        porg.addRegionSource(s3, s3len);


        // S1 is matched to S2 over the whole range, and S2 to S3 on 10–20. No S1–S3 match is given
        // directly, so anything the printout reports between S1 and S3 comes from the graph
        // linking them through S2.
        porg.match(s1, new Region1D(0, 100, null), s2, new Region1D(0, 100, null));
        porg.match(s2, new Region1D(10, 20, null), s3, new Region1D(10, 20, null));



        RegionMatchInfoGetter<String> info = porg.getRegionMatchInfo();

        // y-sources at x-positions
        String y = s1;
        String x = s3;
        Vector<UPair<Region1D>> matched = info.getMatchedRegions(y, x);
        Vector<UPair<Region1D>> free = info.getUnMatchedRegions(y, x);
        System.out.printf("%s VS %s MATCHES:\n%s\nTO MATCH\n%s\n", y, x, matched, free);

    }
    /**
     * Four sources with six direct matches, including one between different positions (s3 65–70 to
     * s4 80–85). The printout covers s2 vs s3 only.
     */
    public static void multiSplitTest() {
        PartialOrderRegionGraph<String> porg =  new PartialOrderRegionGraph<>();

        String s1 = "s1";
        int s1len = 100;
        String s2 = "s2";
        int s2len = 100;
        String s3 = "s3";
        int s3len = 100;
        String s4 = "s4";
        int s4len = 100;

        porg.addRegionSource(s1, s1len);
        porg.addRegionSource(s2, s2len);
        porg.addRegionSource(s3, s3len);
        porg.addRegionSource(s4, s4len);

        porg.match(s2, 20, 30, s3, 20, 30);
        porg.match(s1, 40, 45, s3, 40, 45);

        porg.match(s1, 50, 60, s2, 50, 60);

        porg.match(s1, 70, 75, s4, 70, 75);
        porg.match(s2, 80, 90, s3, 80, 90);

        porg.match(s3, 65, 70, s4, 80, 85);


        ObjectGetter.toVector(new String[]{"s1", "s2", "s3"});

        RegionMatchInfoGetter<String> info = porg.getRegionMatchInfo();
        // y-sources at x-positions
        String y = s2;
        String x = s3;
        Vector<UPair<Region1D>> matched = info.getMatchedRegions(y, x);
        Vector<UPair<Region1D>> free = info.getUnMatchedRegions(y, x);
        System.out.printf("%s VS %s MATCHES:\n%s\nTO MATCH\n%s\n", y, x, matched, free);
    }

    /**
     * Sources must be registered before any match that names them, so lengths are added first.
     * Matches are applied in Vector order, and a match call that returns false aborts with a
     * RuntimeException.
     */
    static PartialOrderRegionGraph<String> initGraph(Collection<Pair<String, Integer>> lengths,
                                                     Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> regionRegionMatches) {
        PartialOrderRegionGraph<String> graph = new PartialOrderRegionGraph<>();

        ObjectGetter.apply(lengths, pair -> graph.addRegionSource(pair.getFirst(), pair.getSecond()));
        for (Tuple3<String, String, Pair<Region1D, Region1D>> rr : regionRegionMatches) {
            System.out.println("MATCH:" + rr);

            boolean b = graph.match(rr.get0(), rr.get2().getFirst(),
                    rr.get1(), rr.get2().getSecond());

            if (!b) throw new RuntimeException();
        }
        return graph;
    }

    /**
     * Uses the ungapped row lengths from seq2length as the source lengths.
     */
    static PartialOrderRegionGraph<String> initGraph(MAInfo info, Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> regionRegionMatches) {
         Vector<Pair<String, Integer>> lengths = ObjectGetter.map(info.seq2length.entrySet(),
                 e -> Pair.create(e.getKey(), e.getValue()));
        return initGraph(lengths, regionRegionMatches);
    }

    /**
     * TEST REGIONS WITH RANDOM CONTIGUOUS EXACT MATCHES BETWEEN SEQUENCES
     *
     */
    public static void perfTest(int itrs, int alignLength) {
        // test1time adds up the getRegionMatchInfo(true) passes and test2time the
        // getRegionMatchInfo(false) passes. They are printed as basic and full.
        long test1time = 0, test2time = 0;
        MAInfo info = new MAInfo(itrs, alignLength);
        int numregionregions = 0;

        // regions from one set of seqs. to another

        Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> regionRegionMatches = new Vector<>();

        // Each unordered row pair is visited once (i < j). Every span from getAllRegs is added as
        // a candidate match, with the lower-index row as the first source.
        for (int i = 0; i < info.depth; i++) {
            for (int j = i+1; j < info.depth; j++) {
                PairInfo p = info.getPairInfo(i, j);

                numregionregions += p.getMinRegs().size();
                ObjectGetter.apply(p.getAllRegs(),
                        r -> regionRegionMatches.add(Tuple3.create(
                                p.id1, p.id2, r
                        )));
            }
        }

        // The sample size is 2% of the minimal-region count, not of the span list it is taken
        // from. Example: 500 minimal regions give 10 sampled spans, and fewer than 50 give 0.
        int matchesPer = (int) (numregionregions * 0.02);


        // Each of the 100 rounds shuffles again and takes the first matchesPer spans, so every
        // round builds a graph from a new random subset.
        for (int i = 0; i < 100; i++) {

            // build the graph from a random subset of the region matches
            Collections.shuffle(regionRegionMatches);

            PartialOrderRegionGraph<String> pg = initGraph(info,
                    VectorUtils.slice(regionRegionMatches, 0, matchesPer));

            for (int j = 0; j < 2; j++) {
                long t0 = System.currentTimeMillis();
                RegionMatchInfoGetter<String> info1 = pg.getRegionMatchInfo(j == 0);

                // Every ordered pair of distinct ids is queried, so each pair is timed in both
                // directions.
                for (int x = 0; x < info.ids.size(); x++) {
                    String seqxid = info.ids.get(x);
                    for (int y = 0; y < info.ids.size(); y++) {
                        if (y == x) continue;
                        String seqyid = info.ids.get(y);

                        Vector<UPair<Region1D>> matches =
                                info1.getMatchedRegions(seqxid, seqyid);

                        System.out.printf("%s vs %s\n%s\n", seqxid, seqyid, matches);

                        Vector<UPair<Region1D>> f = info1.getUnMatchedRegions(seqxid, seqyid);
                        System.out.println(f);
                    }
                }
                long t1 = System.currentTimeMillis();
                if (j == 0) {
                    test1time += t1 - t0;
                } else {
                    test2time += t1 - t0;
                }

            }


            // The times are running totals across rounds. The last figure is full over basic, and
            // it becomes Infinity or NaN while test1time is still 0.
            System.out.printf("iter: %d basic: %2.2f sec full: %2.2f fc: %2.2f\n", i+1, (test1time/1000.0),
                    (test2time/1000.0),
                    test2time/(double) test1time);


        }



    }

    /**
     * Builds a graph from the given matches and checks that one of its unmatched region pairs can
     * itself be matched. It returns quietly if that succeeds. Otherwise it prints diagnostics,
     * writes the inputs to error.out and always ends by throwing a RuntimeException.
     */
    public static void unalignTest(Collection<Pair<String, Integer>> lengths,
                                     Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> regionRegionMatches,

                                     String seqxid, String seqyid,
                                     Pair<Region1D, Region1D> pair
                                     ) {

        int xlen = pair.getFirst().getLength();
        int ylen = pair.getSecond().getLength();

        // A pair where one side is empty and the other is not is skipped. A pair that is empty on
        // both sides is still tested.
        if (xlen != ylen && (xlen == 0 || ylen == 0)) {

            return;


        }



        PartialOrderRegionGraph<String> pg = initGraph(lengths, regionRegionMatches);

        int x1bp = pair.getFirst().getX1();
        int y1bp = pair.getSecond().getX1();

        // The end positions passed to match are X2 + 1.
        int x2bp = pair.getFirst().getX2() + 1;
        int y2bp = pair.getSecond().getX2() + 1;


        RegionMatchInfoGetter<String> regions = pg.getRegionMatchInfo(false, slower);

        Vector<UPair<Region1D>> matched = regions.getMatchedRegions(seqxid, seqyid);
        Vector<UPair<Region1D>> free = regions.getUnMatchedRegions(seqxid, seqyid);



        System.out.printf("matched regions: %s\n", matched);
        System.out.printf("free regions: %s\n", free);

        LogConfig.getLogger().info("matching: %s %d-%d vs %s %d-%d\n", seqxid, x1bp, x2bp,
                seqyid, y1bp, y2bp);


        // This is the check under test. Returning here means the free region was matched without
        // error.
        boolean b = pg.match(seqxid, x1bp, x2bp, seqyid, y1bp, y2bp);
        if (b) {
            return;
        }



        // Each diagnostic attempt starts from a graph rebuilt from the same inputs, so it does not
        // see what the previous match call did to pg.
        pg = initGraph(lengths, regionRegionMatches);



         // + simple match of the start points:

        b = pg.match(seqxid, x1bp,  seqyid, y1bp);
        System.out.println("merge 1: " + b);

        // + add pts:
        pg = initGraph(lengths, regionRegionMatches);

        // Points are added at the last positions covered, x2bp - 1 and y2bp - 1. Their graph nodes
        // are then looked up for the path search.
        Pair<String, Integer> fromPoint = pg.addPoint(seqxid, x2bp - 1);
        Pair<String, Integer> toPoint = pg.addPoint(seqyid, y2bp - 1);



        PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> fromNode = pg.graph.lookup.get(fromPoint);

        PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> toNode = pg.graph.lookup.get(toPoint);

        System.out.printf("merge src:\n\t%s\ndst\n\t%s\n\n", fromNode, toNode);

        // Searches forward along post edges only, so a path exists only if fromNode can reach
        // toNode in that direction.
        Vector<PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>>> path = GraphUtils.getShortestPath(fromNode, toNode,
                n -> n.post.iterator());

        System.out.printf("\tSHORTEST PATH: %s -> %s \n::%s::\n\n", fromNode, toNode,
                path);


        // in the reverse direction:

        Vector<PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>>> backPath = GraphUtils.getShortestPath(toNode, fromNode,
                n -> n.post.iterator());


        if (backPath != null) {
            System.out.printf("\tSHORTEST PATH: %s -> %s : %d\n",
                    toNode.data, fromNode.data, backPath.size());
            for (PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> node : backPath) {
                System.out.printf("\t\t%s\n",
                        node.data);
            }
        }


        PartialOrderRegionGraph<String> pg2 = initGraph(lengths, regionRegionMatches);

        Vector<HashSet<Pair<String, Integer>>> it = ObjectGetter.toVector(pg2.getGraphIterator());

        // Writes lengths, the match list and a "#test:" line. This is the input that testFromFile
        // reads back with the "test" or "uc" option to replay this case.
        PrintWriter writer = FileUtils.getWriter(new File("error.out"));



        writer.println("#" + Pair.toMap(lengths));
        writer.println(ObjectGetter.getLinedBuffer(regionRegionMatches).toString());
        writer.printf("#test: %s,%s %s\n", seqxid, seqyid, pair);

        writer.close();


        System.out.printf("error by checking free region: %s (%s,%s) within graph.\n", pair,
                seqxid, seqyid);

        System.out.println("lengths :  " + Pair.toMap(lengths));

        System.out.println("\nINPUT REGIONS WERE:\n");
        System.out.println(ObjectGetter.getLinedBuffer(regionRegionMatches).toString());

        System.out.println("\nmatch points\n");

        System.out.println(ObjectGetter.getLinedBuffer(it).toString());

        System.out.println("\nmatches\n");
        System.out.println(ObjectGetter.getLinedBuffer(
                regions.getMatchedRegions(seqxid, seqyid)).toString());

        System.out.printf("\nfree regions for %s(%d-%d) vs %s(%d-%d)\n", seqxid, x1bp, x2bp, seqyid, y1bp, y2bp);
        System.out.println(ObjectGetter.getLinedBuffer(free).toString());



        MergablePartialOrderGraph<Pair<String, Integer>>.UnorderedDecompositor decompositor = pg2.graph.getUnorderedDecompositor();

        // points of seqxid ordered before points of seqyid within the tested region
        for (Pair<String, Integer> pair1 : pg2.points.get(seqxid)) {
            // Only points inside the tested ranges are compared, and both bounds are inclusive.
            // The inner loop below filters seqyid the same way.
            if (pair1.getSecond() < x1bp || pair1.getSecond() > x2bp) continue;

                PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> node1 = pg2.graph.lookup.get(pair1);
                HashSet<Pair<String, Integer>> data1 = node1.data;



                for (Pair<String, Integer> pair2 : pg2.points.get(seqyid)) {
                    if (pair2.getSecond() < y1bp || pair2.getSecond() > y2bp) continue;

                    PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> node2 = pg2.graph.lookup.get(pair2);
                    HashSet<Pair<String, Integer>> data2 = node2.data;

                    // The check is one-way: data2 must appear in the after set of data1's node
                    // data.
                    if (decompositor.after.get(data1).contains(data2)) {
                        System.out.printf("%s < %s\n", pair1, pair2);
                    }
                }
        }








        // ==============
        // REVERSE CHECK:

        for (Pair<String, Integer> pair2 : pg2.points.get(seqyid)) {
            if (pair2.getSecond() < y1bp || pair2.getSecond() > y2bp) continue;

            PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> node2 = pg2.graph.lookup.get(pair2);

            HashSet<Pair<String, Integer>> data2 = node2.data;

            for (Pair<String, Integer> pair1 : pg2.points.get(seqxid)) {
                if (pair1.getSecond() < x1bp || pair1.getSecond() > x2bp) continue;

                PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> node1 = pg2.graph.lookup.get(pair1);

                HashSet<Pair<String, Integer>> data1 = node1.data;

                // Looks for the opposite relation, a seqyid point with a seqxid point in its after
                // set. Each hit prints the forward path between the two nodes together with the
                // order of each node's data.
                if (decompositor.after.get(data2).contains(data1)) {
                    System.out.printf("%s < %s\n", pair2, pair1);
                    PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> def1 = pg2.graph.lookup.get(pair2);
                    PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> def2 = pg2.graph.lookup.get(pair1);

                    System.out.printf("%s pre: %s\n", def1.data, def1.pre);

                    Vector<PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>>> shortest = GraphUtils.getShortestPath(def1, def2,
                            n -> n.post.iterator());

                    System.out.printf("\tSHORTEST PATH: %s -> %s (%d)\n", data2, data1,
                            shortest.size());

                    for (PartialOrderGraph.PartialNode<HashSet<Pair<String, Integer>>> node : shortest) {
                        System.out.printf("\t\t%s order : %d\n", node.data,
                                regions.getOrder(node.data));
                    }
                }
            }
        }

        // Runs the unmatched-region query again with one flag on a separate graph, as a control
        // next to the result tested above.
        Vector<UPair<Region1D>> freetest = pg2.getRegionMatchInfo(false).getUnMatchedRegions(seqxid, seqyid);

        System.out.printf("%s vs %s\ncontrol:\n%s\n", seqxid, seqyid, freetest);
        System.out.printf("test:\n%s\n", free);

        throw new RuntimeException();
    }

    /**
     * Set from the "slow" switch. It is passed as the second flag of getRegionMatchInfo in
     * unalignTest and unalignedRegionTest.
     */
    static boolean slower = false;



    /**
     * build a graph from a random subset of region matches between sequences, and
     * test matching each of the remaining unmatched regions
     * @param itrs number of sequences
     * @param minAlignLength length of the alignment matrix
     */
    public static void unalignedRegionTest(int itrs, int minAlignLength) {
        // Unlike perfTest, this keeps the row lengths as a list, because each unalignTest call
        // rebuilds graphs from them.
        MAInfo info = new MAInfo(itrs, minAlignLength);

        Vector<Pair<String, Integer>> lengths = ObjectGetter.map(info.seq2length.entrySet(),
                e -> Pair.create(e.getKey(), e.getValue()));

        int numregionregions = 0;

        // all region matches between all seqs. from info
        Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> regionRegionMatches = new Vector<>();

        for (int i = 0; i < info.depth; i++) {
            for (int j = i+1; j < info.depth; j++) {
                PairInfo p = info.getPairInfo(i, j);

                numregionregions += p.getMinRegs().size();
                ObjectGetter.apply(p.getAllRegs(),
                        r -> regionRegionMatches.add(Tuple3.create(p.id1, p.id2, r
                        )));
            }
        }

        int totalToAdd = numregionregions;
        int numIterations = 100;

        double copyPercent = 0.02;

         // As in perfTest, the sample size is 2% of the minimal-region count, taken from the span
         // list.
         int matchesPer = (int) (totalToAdd * copyPercent);


        for (int i = 0; i < numIterations; i++) {

            Collections.shuffle(regionRegionMatches);

            Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> matches1 =
                    VectorUtils.slice(regionRegionMatches, 0, matchesPer);

            // One query object serves every id pair of this round, while unalignTest builds its
            // own graphs from matches1 for each region it checks.
            RegionMatchInfoGetter<String> regions =
                    initGraph(info, matches1).getRegionMatchInfo(false, slower);

            for (int j = 0; j < info.ids.size(); j++) {
                String seqxid = info.ids.get(j);
                for (int x = 0; x < info.ids.size(); x++) {
                    if (x == j) continue;
                    String seqyid = info.ids.get(x);

                    Vector<UPair<Region1D>> free =
                            regions.getUnMatchedRegions(seqxid, seqyid);

                    System.out.printf("test: %d idpair: %d vs %d (%d max) tests %d regions in a graph using %d matchings\n",
                            i, j, x, info.ids.size(), free.size(), matches1.size());

                    // Every free region of every ordered pair is checked. The first region that
                    // cannot be matched makes unalignTest throw, which ends the whole run.
                    for (int f = 0; f < free.size(); f++) {
                        Pair<Region1D, Region1D> pair = free.get(f);
                        unalignTest(lengths, matches1, seqxid, seqyid, pair);

                    }


                }
            }



        }


    }

    /**
     * @param itrs
     * @param alignLength
     */
    public static double malignTest(int itrs, int alignLength, boolean verbose) {

        // Both timings use the same alignment, so only the useStop setting differs between them.
        MAInfo info = new MAInfo(itrs, alignLength);


        long e2 = malignTest(info, false, verbose);
        long e3 = malignTest(info, true, verbose);



        // A value above 1 means the run with useStop was faster. If e3 is 0 the ratio is Infinity
        // or NaN.
        double ratio = ((double) e2) / e3;
        System.out.printf("test without stop: %2.2f sec with: %2.2f sec FC: %2.3f\n",
                e2 / 1000.0,
                e3 / 1000.0,
                ratio);

        return ratio;


    }

    /**
     * @param info existing MA information (sequences/ids etc. ) to lookup
     * @param verbose
     */
    public static long malignTest(MAInfo info, boolean useStop, boolean verbose) {
        int alignLength = info.alilength;

        String str = GAP + "";

        // In verbose mode each row is printed with its base count next to seq2length. The two
        // numbers agree because both count the non-gap characters of that row.
        for (Map.Entry<String, String> entry : info.h.entrySet()) {
            String s1 = entry.getValue();
            String s2 = s1.replaceAll(str, "");

            if (verbose) {
                System.out.printf("%10s (% 5d - % 5d):  %s\n", entry.getKey(), s2.length(),
                        info.seq2length.get(entry.getKey()), entry.getValue());
            }
        }


        Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> trips = new Vector<>();

        // Only the minimal regions are used here, not the spans from getAllRegs. All of them come
        // from one alignment, so they are consistent in order with each other.
        for (int j = 0; j < info.depth; j++) {
            for (int k = j + 1; k < info.depth; k++) {
                PairInfo pairInfo = info.getPairInfo(j, k);
                Vector<Pair<Region1D, Region1D>> ranges = pairInfo.getMinRegs();
                ObjectGetter.apply(ranges, r ->
                        trips.add(Tuple3.create(pairInfo.id1, pairInfo.id2, r)))
                ;
            }
        }

        if(verbose) System.out.printf("got %d region mappings:\n%s\n", trips.size(), trips);



        PartialOrderRegionGraph<String> porg =  new PartialOrderRegionGraph<>();
        porg.setUseStop(useStop);
        for (Map.Entry<String, Integer> entry : info.seq2length.entrySet()) {
            porg.addRegionSource(entry.getKey(), entry.getValue());
        }


        // The shuffle makes matches arrive in a random order rather than grouped by row pair.
        Collections.shuffle(trips);
        int sampleSize = (int) (trips.size() * 0.1);


        // Only the match loop is timed. Building the graph and registering sources happen before
        // s3.
        long s3 = System.currentTimeMillis();

        int count = 0;

        for (Tuple3<String, String, Pair<Region1D, Region1D>> trip : trips) {
            boolean b = porg.match(trip.get0(), trip.get2().getFirst(), trip.get1(), trip.get2().getSecond());
            // Matches taken from a single alignment are treated as always valid, so a false return
            // stops the test.
            if (!b) {
                throw new RuntimeException("invalid!");
            }
        }
        long s2 = System.currentTimeMillis();


        if (verbose) {
            // Lists the graph's match sets first and then the alignment's true column sets, so the
            // two can be compared by eye.
            Vector<HashSet<Pair<String, Integer>>> all = ObjectGetter.toVector(porg.graph.nodes.keySet());


            System.out.println("porg graph matches: " + all.size());

            for (Iterator<HashSet<Pair<String, Integer>>> it2 = porg.graph.iterator(); it2.hasNext(); ) {
                System.out.println("\tnext match: " + it2.next());
            }


            System.out.println("IN MATCHES");

            for (MMatch info1 : info.matches) {
                System.out.println("\tIN next match: " + info1);
            }
        }

        return s2-s3;
    }

    public static PartialOrderRegionGraph testFromFile(File inputFile) {
        // ref reads one "id=length" entry. assigmpattern reads a whole "{id=len, id=len}" list, as
        // printed on the first line of error.out.
        Pattern ref = Pattern.compile("([^= ,]+)=(\\d+)");
        Pattern assigmpattern = RegexUtils.compile("\\{(%s(?:, %s)*)\\}",
                ref.pattern(), ref.pattern());
        // Reads a match line with two ids and two (start-end) ranges. The four numbers become the
        // two Region1Ds.
        Pattern matchpattern = Pattern.compile(
                "\\((.+),(.+),\\(\\((\\d+)-(\\d+)\\),\\((\\d+)-(\\d+)\\)\\)\\)");
        // Reads the "#test: x,y ((a-b),(c-d))" line that unalignTest writes, giving the two ids
        // and the free region to check.
        Pattern failpattern = Pattern.compile("#test: ([^,]+),([^ ]+) \\(\\((\\d+)-(\\d+)\\),\\((\\d+)-(\\d+)\\)\\)");

        Iterator<String> it = FileUtils.getLineIterator(inputFile);

        PartialOrderRegionGraph<String> graph = new PartialOrderRegionGraph<>();
        new ArrayList<>();
        Vector<Pair<String,Integer>> assigmVector = new Vector<>();
        Vector<Tuple3<String, String, Pair<Region1D, Region1D>>> matchVector = new Vector<>();

        // The patterns are tried in order: lengths, then match, then test. A lengths line replaces
        // any earlier lengths, and match lines pile up in file order.
        while(it.hasNext()) {
            String next = it.next();
            Matcher m1 = assigmpattern.matcher(next);
            Matcher m2 = matchpattern.matcher(next);

            Matcher m4 = failpattern.matcher(next);

            if (m1.find()) {
                assigmVector = ObjectGetter.map(RegexUtils.findAll(ref, m1.group(1)),
                        p -> Pair.create(p[0], Integer.parseInt(p[1])));

                continue;
            } else if (m2.find()) {
                String[] groups = RegexUtils.getGroups(m2);
                Vector<Integer> ints = ObjectGetter.toInt(groups, 2);

                System.out.printf("got regmatch: %s %s : %s\n", groups[0], groups[1], ints);

                matchVector.add(Tuple3.create(groups[0], groups[1],
                        Pair.create(new Region1D(ints.get(0), ints.get(1)),
                                new Region1D(ints.get(2), ints.get(3)))));

                continue;
            } else if (m4.find()) {
                String[] groups = RegexUtils.getGroups(m4);
                String s1 = groups[0];
                String s2 = groups[1];
                Vector<Integer> ints = ObjectGetter.toInt(groups, 2);

                // Replays the failing check with the lengths and matches read so far. If it still
                // fails, unalignTest throws and reading stops.
                unalignTest(assigmVector, matchVector,
                        s1, s2,
                        Pair.create(new Region1D(ints.get(0), ints.get(1)),
                                new Region1D(ints.get(2), ints.get(3))));
            }
        }



        initGraph(assigmVector, matchVector);
        System.out.println("Finished.");
        return graph;

    }

    public static void main(String[] args) {
        // Fixes the locale so the printf calls print numbers the same way on every machine,
        // including the "." in the timing figures.
        Locale.setDefault(Locale.UK);

        SimpleOptionParser op = new SimpleOptionParser("length", "ids",

                "splittest", "regtest", "malinTest2", "unalignedtest", "iter",
               "uc",

                "v", "perftest", "test", "slow");

        // ids, length and iter are integers with defaults of 10, 1000 and 1. uc names an input
        // file for testFromFile.
        op.setInt("ids", "length", "iter");
        op.setSwitches("splittest", "regtest", "malinTest2", "unalignedtest", "v",
                "perftest", "test",
                "slow");
        op.setFile("uc");
        op.setOptional("ids", "length", "iter", "uc");

        if (!OptionParser.parseParams(args, true, false, true, op)) {
            return;
        }

        boolean verbose = op.isSet("v");
        slower = op.isSet("slow");

        // Only the first switch found in this chain is run. perftest comes first, then test, uc,
        // regtest and splittest.
        if (op.isSet("perftest")) {
            int ids = op.getOptionalInt("ids", 10);
            int length = op.getOptionalInt("length", 1000);

            perfTest(ids, length);
            return;
        } else if (op.isSet("test")) {
            File errorfile;
            // Reads error.out from the working directory, the file a failed unalignTest run last
            // wrote.
            errorfile = new File("error.out");

            testFromFile(errorfile);

            return;

        } else if(op.isOptionSet("uc")) {
            testFromFile(op.getFile("uc"));
            return;
        }else if (op.isSet("regtest")) {
            regionTest();
            return;
        } else if (op.isSet("splittest")) {
            multiSplitTest1();
            return;
        } else if (op.isSet("malinTest2")) {
            return;
        }
        int ids = op.getOptionalInt("ids", 10);
        int length = op.getOptionalInt("length", 1000);
        int iter = op.getOptionalInt("iter", 1);

        // Runs the unmatched-region check iter times, each time on a new random alignment.
        if (op.isSet("unalignedtest")) {
            for (int i = 0; i < iter; i++) {
                System.out.printf("\n\n============== MAIN ITER %d =========\n\n", i+1);
                unalignedRegionTest(ids, length);
            }
            return;
        }
        // The default mode: iter runs of malignTest, whose without/with-useStop ratios are
        // summarized at the end.
        Vector<Double> f1s = new Vector<>();

        for (int i = 0; i < iter; i++) {
            f1s.add(malignTest(ids, length, verbose));
        }

        System.out.println("test results: " + NumUtils.getNumInfo(f1s));


    }

}
