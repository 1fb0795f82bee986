/*
 * Builds a suffix array of a string with the recursive DC3 (skew) construction, then adds query
 * structures on top of it. The first is an LCP array with per-midpoint LCP tables for accelerated
 * binary search. The second is a Burrows–Wheeler table with F and rank arrays for backward search.
 * Characters are first mapped to ranks 1..K in sorted order, so 0 can pad the end. The
 * binary-search path needs calcMidPoints, which fills LCP, lcp_M_L and lcp_M_R, before search,
 * getNumHits or getHitPoslist, while getBWT builds the BWT lazily from the suffix array and its
 * inverse. HTML writers trace a BWT search step by step, a randomized test checks both searches
 * against brute-force scanning, and TextMiningSA reuses the index to find frequent word-start
 * prefixes in a merged corpus and compare their counts with random background corpora.
 */
package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.tuple.Tuple3;

/**
 * State of one indexed text: s, its suffix array SA, and the lazily computed LCP, midpoint and BWT
 * tables derived from it.
 */
public class SuffixArray {

    /**
     * Pairs compare by the first value, with ties broken by the second; equality counts as
     * less-or-equal, so (2,5) vs (2,5) is true and (2,6) vs (2,5) is false.
     */
    static final boolean leq(final int a1, final int a2, final int b1, final int b2) {   // lexicographic order
        return (a1 < b1 || (a1 == b1 && a2 <= b2));
    }

    /**
     * Triple version: compares the first value and falls back to the pair test on the other two,
     * giving the same order as comparing three-character strings.
     */
    static final boolean leq(final int a1, final int a2, final int a3, final int b1, final int b2, final int b3) {   // lexicographic order
        return (a1 < b1 || (a1 == b1 && leq(a2, a3, b2, b3)));
    }

    // stably sort indexes from src[0..n-1] to dst[0..n-1] with values in 0..K from v
    // indexes have offset toffset
    static void radixPass(int[] src, int[] dst, int[] v, int toffset, int n, int K) {
        // K+1 slots because keys run 0..K, with 0 reserved for the padding past the end of the
        // text.
        int[] cnt = new int[K + 1];                    // counter array
        for (int j = 0; j <= K; j++)
            cnt[j] = 0;
        // calculate frequencies
        for (int j = 0; j < n; j++)
            cnt[v[toffset + src[j]]]++;                // count occurences
        // Turns counts into start offsets: counts [2,0,3] become [0,2,2], so each key's items land
        // after all items with smaller keys.
        int sum = 0;
        for (int j = 0; j <= K; j++) {                           // exclusive prefix sums
            int t = cnt[j];
            cnt[j] = sum;
            sum += t;
        }
        // Scanning src in order and bumping the offset after each placement keeps equal keys in
        // their src order; the least-significant-first passes depend on this stability.
        for (int j = 0; j < n; j++)
            dst[cnt[v[toffset + src[j]]]++] = src[j];  // sort
    }

    // text position of the sample suffix SA12[t]
    static final int getI(int[] SA12, int n0, int t) {
        // SA12 holds indexes into the name array R: values below n0 are mod-1 positions i*3+1, the
        // rest are mod-2 positions (i-n0)*3+2; with n0=4, index 1 maps to 4 and index 5 maps to 5.
        return SA12[t] < n0 ? SA12[t] * 3 + 1 : (SA12[t] - n0) * 3 + 2;
    }

    // find the suffix array SA of T[0..n-1] in {1..K}^n
    // require T[n]=T[n+1]=T[n+2]=0
    void suffixArray(int[] T, int[] SA, int n, int K) {
        int i, j;
        // Three zero characters past n let every triple T[i..i+2] with i<n be read without a
        // bounds check, and zero sorts below every real character.
        assert T.length > n + 2;
        assert T[n] == 0;
        assert T[n + 1] == 0;
        assert T[n + 2] == 0;
        // n0, n1 and n2 count the positions congruent to 0, 1 and 2 mod 3 in 0..n-1; n=10 gives
        // n0=4, n1=3, n2=3 and n02=7. The mod-1 half is sized n0 so it has room for the dummy.
        int n0 = (n + 2) / 3, n1 = (n + 1) / 3, n2 = n / 3, n02 = n0 + n2;
        // R and SA12 get three trailing zeros so that the recursive call on R meets the same
        // padding precondition.
        int[] R = new int[n02 + 3];
        R[n02] = R[n02 + 1] = R[n02 + 2] = 0;
        int[] SA12 = new int[n02 + 3];
        SA12[n02] = SA12[n02 + 1] = SA12[n02 + 2] = 0;
        int[] R0 = new int[n0];
        int[] SA0 = new int[n0];
        //******* Step 0: Construct sample ********
        // generate positions of mod 1 and mod 2 suffixes
        // the "+(n0-n1)" adds a dummy mod 1 suffix if n%3 == 1
        for (i = 0, j = 0; i < n + (n0 - n1); i++) if (i % 3 != 0) R[j++] = i;
        //******* Step 1: Sort sample suffixes ********
        // lsb radix sort the mod 1 and mod 2 triples
        radixPass(R, SA12, T, 2, n02, K);
        // Together with the pass before it and the one after it, these stable passes on the third,
        // second and first character leave SA12 ordered by whole triples; R and SA12 swap roles as
        // source and target.
        radixPass(SA12, R, T, 1, n02, K);
        radixPass(R, SA12, T, 0, n02, K);

        // find lexicographic names of triples
        int name = 0, c0 = -1, c1 = -1, c2 = -1;
        // Neighbouring equal triples share a name, so name ends up counting distinct triples;
        // triples abc, abc, abd get names 1, 1, 2.
        for (i = 0; i < n02; i++) {
            if (T[SA12[i]] != c0 || T[SA12[i] + 1] != c1 || T[SA12[i] + 2] != c2) {
                name++;
                c0 = T[SA12[i]];
                c1 = T[SA12[i] + 1];
                c2 = T[SA12[i] + 2];
            }
            // Names are stored by text position: mod-1 suffix i*3+1 goes to slot i and mod-2
            // suffix i*3+2 to slot i+n0, so R read left to right is a string whose suffix order is
            // the sample order.
            if (SA12[i] % 3 == 1) {
                R[SA12[i] / 3] = name;
            } // left half
            else {
                R[SA12[i] / 3 + n0] = name;
            } // right half
        }

        // recurse if names are not yet unique
        if (name < n02) {
            // Duplicate names mean some samples tie on their first three characters; sorting the
            // suffixes of the name string breaks the ties. Afterwards R is overwritten with ranks
            // 1..n02 for use in the merge.
            suffixArray(R, SA12, n02, name);
            // store unique names in R using the suffix array
            for (i = 0; i < n02; i++) R[SA12[i]] = i + 1;
        } else // generate the suffix array of R directly
            for (i = 0; i < n02; i++) SA12[R[i] - 1] = i;

        //******* Step 2: Sort nonsample suffixes ********
        // stably sort the mod 0 suffixes from SA12 by their first character
        for (i = 0, j = 0; i < n02; i++) if (SA12[i] < n0) R0[j++] = 3 * SA12[i];
        // R0 lists each mod-0 position 3*i in the order of the mod-1 suffix that follows it, so
        // one stable pass on the first character completes their order.
        radixPass(R0, SA0, T, 0, n0, K);

        //******* Step 3: Merge ********
        // merge sorted SA0 suffixes and sorted SA12 suffixes
        for (int p = 0, t = n0 - n1, k = 0; k < n; k++) {
            // pos of current offset 12 suffix
            int i2 = getI(SA12, n0, t);
            // pos of current offset 0 suffix
            int j2 = SA0[p];
            // t started at n0-n1, which skips the dummy sample that sorts first as all zeros when
            // n%3==1. A mod-1 suffix is compared with a mod-0 one on one character plus the rank
            // of the following suffix, and both of those suffixes are samples. A mod-2 suffix
            // needs two characters so that the ranks land on samples again: mod-1 for i2+2 and
            // mod-2 for j2+2.
            if (SA12[t] < n0 ?
                    leq(T[i2], R[SA12[t] + n0], T[j2], R[j2 / 3]) :
                    leq(T[i2], T[i2 + 1], R[SA12[t] - n0 + 1], T[j2], T[j2 + 1], R[j2 / 3 + n0]))
            {
                SA[k] = i2;
                // suffix from SA12 is smaller
                if (++t == n02) { // done --- only SA0 suffixes left
                    // Once one list is used up, the rest of the other is copied in order; k is
                    // advanced first because SA[k] was just filled.
                    for (k++; p < n0; p++, k++) SA[k] = SA0[p];
                }
            } else {
                SA[k] = j2;
                if (++p == n0) { // done --- only SA12 suffixes left
                    for (k++; t < n02; t++, k++) {
                        SA[k] = getI(SA12, n0, t);
                    }
                }
            }
        }
    }

    /**
     * Maps each distinct character to its rank 1..K in sorted order; BWT reuses this same map as
     * cmap.
     */
    HashMap<Character, Integer> ch2int = new HashMap<>();
    /**
     * Occurrence count of each character in s, used to build the F table.
     */
    HashMap<Character, Integer> ch2occ = new HashMap<>();
    /**
     * Suffix start positions in sorted order; the array has length+3 slots, and entries
     * 0..length-1 hold the order.
     */
    int[] SA;
    String s;
    /**
     * Cached by getBWT.
     */
    BWT bwt;
    /**
     * LCP[k] is the common-prefix length of the suffixes at SA[k-1] and SA[k]; lcp_M_L and lcp_M_R
     * hold each binary-search midpoint's LCP with its left and right bound. All three stay null
     * until calcLCP or calcMidPoints runs.
     */
    int[] lcp_M_R, lcp_M_L, LCP;

    /**
     * Ranks the distinct characters so the construction input uses 1..K, with K the alphabet size;
     * "cab" becomes [3,1,2] with K=3, and the zero-filled tail of as supplies the required
     * padding.
     */
    public SuffixArray(String s) {
        this.s = s;
        SA = new int[s.length() + 3];
        HashSet<Character> chars = new HashSet<>();
        for (int p = 0; p < s.length(); p++) chars.add(s.charAt(p));
        Vector<Character> sc = new Vector<>();
        sc.addAll(chars);
        Collections.sort(sc);
        for (int p = 0; p < sc.size(); p++) ch2int.put(sc.get(p), p + 1);
        for (int p = 0; p < s.length(); p++) ch2occ.put(s.charAt(p), 1 + ch2occ.getOrDefault(s.charAt(p), 0));
        int[] as = new int[s.length() + 3];
        for (int p = 0; p < s.length(); p++) as[p] = ch2int.get(s.charAt(p));
        suffixArray(as, SA, s.length(), sc.size());
    }

    /**
     * Prints each suffix-array row: its index, its start position, its LCP once LCP has been
     * computed, and the suffix text.
     */
    public void printFull(PrintWriter pw) {
        for (int p = 0; p < s.length(); p++) System.out.printf("\t%d: [%d]%s %s\n", p, SA[p], LCP == null ? "" : String.format("<lcp: %d>", LCP[p]), s.substring(SA[p]));
    }

    /**
     * Builds the BWT on the first call and returns the same instance on every later call.
     */
    public BWT getBWT() {
        if (bwt != null) return bwt;
        bwt = new BWT(this);
        return bwt;
    }

    /**
     * Keeps A, C, G, T and N and turns every other character into N, so "ACxT" becomes "ACNT".
     */
    static String toStdDNA(String dna) {
        char[] cs = new char[dna.length()];

        HashSet<Character> chars = ObjectGetter.toSet(new Character[]{'A', 'C', 'G', 'T', 'N'});
        for (int p = 0; p < dna.length(); p++) {
            cs[p] = chars.contains(dna.charAt(p)) ? dna.charAt(p) : 'N';
        }
        return new String(cs);
    }

    /**
     * Returns a string of l copies of c.
     */
    static String longTest(char c, int l) {
        char[] cs = new char[l];
        for (int p = 0; p < l; p++) cs[p] = c;
        return new String(cs);
    }

    /**
     * Returns l characters, each drawn uniformly at random from cs.
     */
    static String random(char[] cs, int l) {
        char[] res = new char[l];
        for (int p = 0; p < l; p++) {
            res[p] = cs[(int) (Math.random() * cs.length)];
        }
        return new String(res);
    }


    /**
     * Burrows–Wheeler table over s with an extra row 0 for the empty suffix, so row q+1
     * corresponds to SA[q] and rows run 0..n.
     */
    public static class BWT {
        /**
         * F[r] counts the characters of s with rank at most r, so rows F[r-1]+1..F[r] are the
         * suffixes starting with the rank-r character. LF maps a row to the row of the suffix one
         * character longer, and rMap gives a row's text start.
         */
        int[] F, LF, rMap;
        char[] bwt;
        /**
         * ranks[q][r] counts rank-r characters in bwt[0..q] inclusive; '$' is not counted because
         * cmap has no entry for it.
         */
        int[][] ranks;
        HashMap<Character, Integer> cmap;
        /**
         * Sampling steps; with RANK_modulo 1, a rank row is stored for every BWT row.
         */
        int LF_modulo = 1, RANK_modulo = 1;

        /**
         * Worked example for s="abab": F=[0,2,4], SA=[2,0,3,1] and bwt="bb$aa". Row 0 takes the
         * last character of s, because that character precedes the empty suffix.
         */
        public BWT(SuffixArray sa) {
            int[] iSA = sa.calcInverse();
            F = new int[sa.ch2int.size() + 1];
            int p = 0;
            // Visiting characters in sorted order makes the running sum p cumulative, so F ends up
            // holding prefix counts.
            for (char ch : ObjectGetter.toSortedVector(sa.ch2int.keySet(), true)) {
                int occ = sa.ch2occ.get(ch);
                System.err.printf("%c: occ: %d\n", ch, occ);
                p += occ;
                F[sa.ch2int.get(ch)] = p;
            }
            //one more because of the empty string ''
            int ml = sa.s.length() + 1;
            LF = new int[ml];
            rMap = new int[ml];
            bwt = new char[ml];
            // Row 0 is the empty suffix: its preceding character is the last one of s, and its LF
            // target is the row of the one-character suffix at n-1.
            bwt[0] = sa.s.charAt(sa.s.length() - 1);
            cmap = sa.ch2int;
            LF[0] = iSA[sa.s.length() - 1] + 1;
            for (int q = 0; q < sa.s.length(); q++) {
                // The suffix at 0 has no preceding character, so its row gets '$' and LF 0, which
                // is the empty-suffix row.
                if (sa.SA[q] == 0) {
                    LF[q + 1] = 0;
                    rMap[q + 1] = 0;
                    bwt[q + 1] = '$';
                } else {
                    LF[q + 1] = iSA[sa.SA[q] - 1] + 1;
                    rMap[q + 1] = sa.SA[q];
                    bwt[q + 1] = sa.s.charAt(sa.SA[q] - 1);
                }
            }
            int[] rcur = new int[cmap.size() + 1];
            // Has 1 + ml/RANK_modulo rows and one column per rank; column 0 stays unused because
            // ranks start at 1.
            ranks = new int[1 + (int) ((double) ml / RANK_modulo)][cmap.size() + 1];
            for (int q = 0; q < ml; q++) {
                Integer ord = cmap.get(bwt[q]);
                if (ord != null) {
                    rcur[ord]++;
                }
                if (q % RANK_modulo == 0) {
                    for (int r = 0; r <= cmap.size(); r++) {
                        ranks[q][r] = rcur[r];
                    }
                }
            }
        }


        /**
         * Returns the text start positions of every occurrence of term in BWT row order, or an
         * empty vector when there is none; "ab" in "abab" gives rows 1..2 and positions [2,0].
         */
        public Vector<Integer> search(String term) {
            Region1D range = this.search(null, term, null);
            if (range == null) return new Vector<>();
            Vector<Integer> hits = new Vector<>();
            for (int q = range.getX1(); q <= range.getX2(); q++) hits.add(rMap[q]);
            return hits;
        }

        /**
         * Applies the same row-to-position mapping to an already found row range; a null range
         * gives an empty vector.
         */
        public Vector<Integer> search(Region1D r) {
            if (r == null) return new Vector<>();
            Vector<Integer> hits = new Vector<>();
            for (int q = r.getX1(); q <= r.getX2(); q++) hits.add(rMap[q]);
            return hits;
        }

        /**
         * Backward search: walks term from its last character and keeps [start,end] as the rows
         * whose suffixes begin with the part matched so far. When given a writer and the row
         * entries from printFullBwt, it also writes an HTML trace of each step. Returns the final
         * inclusive row range, or null when term does not occur.
         */
        public Region1D search(Vector<SEntry> entries, String term, PrintWriter writer) {
            int start = 0, end = bwt.length - 1;
            Vector<Character> sortedChar = ObjectGetter.toSortedVector(cmap.keySet(), true);

            //search last char first
            for (int q = term.length() - 1; q >= 0; q--) {
                char ch = term.charAt(q);
                Integer idx = cmap.get(term.charAt(q));
                final int qfinal = q;
                final int matchedSoFar = term.length() - 1 - q;

                // Trace only: clears the per-row highlight flags before this step is drawn.
                if (writer != null) {
                    ObjectGetter.apply(entries, (e) -> {
                        e.range_highlighted = false;
                    });
                    ObjectGetter.apply(entries, (e) -> {
                        e.prefix_highlighted = false;
                    });
                    ObjectGetter.apply(entries, (e) -> {
                        e.rank_highlight = null;
                    });
                    ObjectGetter.apply(entries, (e) -> {
                        e.match_highlighted = false;
                    });
                    ObjectGetter.apply(entries, (e) -> {
                        e.match_length = matchedSoFar + 1;
                    });
                    ObjectGetter.apply(entries, (e) -> {
                        e.match_length = matchedSoFar + 1;
                    });
                    writer.printf("<hr><h2>NEXT STEP char: %d (%d matched so far) range: %d-%d</h2>\n", qfinal, matchedSoFar, start, end);
                    writer.printf(
                            "<p><font color='gray'>%s</font><b><font color='red'>%c</font>%s</b> next char: %c:<br>\n",
                            q == 0 ? "" : term.substring(0, q),
                            term.charAt(q),
                            q == term.length() - 1 ? "" : term.substring(q + 1),
                            term.charAt(q), q);

                    writer.printf("<br>F matrix: ");
                    // Prints each character's first row, F[fi-1]+1, looking the character up from
                    // its rank.
                    for (int fi = 1; fi < F.length; fi++) {
                        final int of = fi;
                        writer.printf(
                                "F[%c] = %d &nbsp;",
                                ObjectGetter.filterOne(cmap.entrySet(), (e) -> e.getValue() == of).getKey(),
                                F[fi - 1] + 1);
                    }
                    writer.printf("<br>");
                }
                //char not in string
                if (idx == null) {
                    if (writer != null) writer.printf("char not in text, text is not a substring\n");
                    return null;
                } else {
                    // First row of the suffixes starting with ch; for 'b' in "abab" this is F[1]+1
                    // = 3.
                    int nstart = F[idx - 1] + 1;

                    if (writer != null) {
                        // Trace only: the rows of the last-ranked character run to the end of the
                        // table.
                        if (idx == F.length - 1) {
                            ObjectGetter.apply(
                                    IteratorUtils.getIntIterator(nstart, bwt.length - 1 + 1),
                                    (i) -> entries.get(i).prefix_highlighted = true);
                        } else {
                            ObjectGetter.apply(
                                    IteratorUtils.getIntIterator(nstart, F[idx] + 1),
                                    (i) -> entries.get(i).prefix_highlighted = true);
                        }
                    }
                    //new char for BWT (first char in term)
                    if (qfinal == term.length() - 1) {
                        // For the first character processed, the range is simply that character's
                        // rows from F, such as 3..4 for 'b' in "abab".
                        start = nstart;
                        end = F[idx];


                        if (writer != null) {
                            writer.printf("<br>first char to match, nothing more to check, new range based on F: %d-%d\n<br>\n", start, end);
                            SEntry.writeHtml(sortedChar, entries, writer);
                        }
                    } else {

                        //RanK of char before range
                        int rs = ranks[Math.max(0, start - 1)][idx];

                        //RanK of char at end of range
                        int re = ranks[end][idx];
                        // Trace only: marks the current range and explains both rank lookups in
                        // the output.
                        if (writer != null) {
                            ObjectGetter.apply(
                                    IteratorUtils.getIntIterator(start, end + 1),
                                    (i) -> entries.get(i).range_highlighted = true);
                            writer.printf("<h3>rank checks in <font color='darkgray'>current region %d-%d</font></h3>\n", start, end);
                            writer.printf("we are looking for the entries in this range ending with %c<br>", ch);
                            writer.printf("the corresponding SA enries are the suffixes starting with %c and matching to the so far matched text<br>", ch);
                            writer.printf("instead of searching them directly in the table (would take too long) we check how often we had %c before<br>", ch);
                            if (start - 1 < 0) writer.printf("we are in front of the table no character seen before -> rank is always 0<br>");
                            writer.printf("<font color='blue'>rank[%d][%c]=%d</font><br>\n", start - 1, ch, rs);
                            writer.printf("and we check how often we have seen %c if we are at the end of our search range:<br>\n", ch);
                            writer.printf("<font color='darkblue'>rank[%d][%c]=%d</font><br><br>\n", end, ch, re);
                            writer.printf("as the x-th character of c in bwt corresponds to the x-th character in SA we know that we are interested<br>");
                            writer.printf("in the entries from the %d-th %c to the %d-th %c<br>\n", rs + 1, ch, re, ch);
                            writer.printf(
                                    "using F we know where the suffixes starting with %c start (at %d), and can directtly jump to the region: %d-%d (end inclusive)<br><br>\n",
                                    ch, nstart, nstart + rs, nstart + re - 1);

                            // Colours the two rank cells used, matching the blue and dark blue
                            // text written above.
                            entries.get(Math.max(0, start - 1)).rank_highlight = Pair.create(ch, "blue");
                            entries.get(end).rank_highlight = Pair.create(ch, "darkblue");
                        }

                        // rs counts ch in the BWT rows before start, and re counts them up to end.
                        // The rows in between that carry ch extend the match, and they map in
                        // order to rows nstart+rs..nstart+re-1. When re<=rs, no row does.
                        if (re <= rs) {
                            if (writer != null) writer.printf("matched region empty -> suffix not found!<br>");
                            return null;
                        }
                        // Worked example: searching "ab" in "abab" leaves rows 3..4 after 'b'. For
                        // 'a', nstart=1, rs=ranks[2][1]=0 and re=ranks[4][1]=2, so the new range
                        // is 1..2, which is text positions 2 and 0.
                        start = nstart + rs;
                        end = nstart + re - 1;
                        if (writer != null) {
                            ObjectGetter.apply(
                                    IteratorUtils.getIntIterator(start, end + 1),
                                    (i) -> entries.get(i).match_highlighted = true);
                            SEntry.writeHtml(sortedChar, entries, writer);
                        }
                    }
                }
            }

            if (writer != null) writer.flush();
            //now should have the range
            return new Region1D<Integer>(start, end);
        }
    }


    /**
     * One row of the HTML BWT table: row index, suffix start, first and preceding character,
     * rotation text, LF target and rank counts, plus flags that BWT.search sets to colour the
     * current step.
     */
    static class SEntry {
        int idx, saidx;
        char first, last;
        String permutated;
        int LF;
        Vector<Integer> ranks;
        boolean range_highlighted = false;
        boolean prefix_highlighted = false;
        boolean match_highlighted = false;
        Pair<Character, String> rank_highlight = null;
        /**
         * Number of leading characters of permutated shown bold as matched; search sets it to the
         * matched count plus the current character.
         */
        int match_length = 0;

        /**
         * Writes one table row per entry with a rank column per character in ranksorted. Prefix
         * rows are shown light green, range rank cells grey, the matched head of the rotation bold
         * dark green, and a highlighted rank cell large in its own colour.
         */
        static void writeHtml(Vector<Character> ranksorted, Vector<SEntry> entries, PrintWriter pw) {
            pw.printf("<table border=1>");

            Vector<String> head = ObjectGetter.toVector("idx", "SA[idx]", "s[SA[idx]]", "permutated", "BWT[idx]", "LF");
            head.addAll(ObjectGetter.map(ranksorted, (rs) -> "rank: " + rs));
            pw.printf("<tr> %s </tr>", StringUtils.joinObjects(" ", head, (x) -> "<td>" + x + "</td>"));

            for (SEntry r : entries) {
                pw.printf("<tr %s>\n", r.prefix_highlighted ? "bgcolor=\"lightgreen\"" : "");
                String perm = !r.match_highlighted ? r.permutated :
                        String.format("<b><font size=\"+1\" color=\"darkgreen\">%s</font></b>%s",
                                r.permutated.substring(0, r.match_length),
                                r.permutated.substring(r.match_length));
                pw.printf(
                        "<td>%s</td><td>%d</td><td>%c</td><td>%s</td><td>%c</td><td>%d</td>",
                        r.idx, r.saidx, r.first, perm, r.last, r.LF);

                String mw = !r.range_highlighted ? "" : " bgcolor=\"gray\" ";
                for (int q = 0; q < ranksorted.size(); q++) {
                    if (r.rank_highlight != null && r.rank_highlight.getFirst() == ranksorted.get(q)) {
                        pw.printf("<td %s><b><font color='%s' size=+2>%c: %d</font></b></td>", mw, r.rank_highlight.getSecond(), ranksorted.get(q), r.ranks.get(q));
                    } else {
                        pw.printf("<td %s>%c: %d</td>", mw, ranksorted.get(q), r.ranks.get(q));
                    }
                }
                pw.printf("\n</tr>\n");

            }
            pw.printf("</table>");

            pw.flush();
        }

    }

    /**
     * Builds an entry for every BWT row: row 0 for the empty suffix, then one per SA position.
     * Writes them as an HTML table followed by the BWT string and F values, and returns the
     * entries so BWT.search can use them as row state for its trace.
     */
    public Vector<SEntry> printFullBwt(PrintWriter pw) {
        BWT bwt = getBWT();
        Vector<Character> ranksorted = ObjectGetter.toSortedVector(bwt.cmap.keySet(), true);

        Vector<SEntry> entries = new Vector<>();
        //first fake entry of BWT (index: -1)
        for (int p = -1; p < s.length(); p++) {
            char rc = 36;//$
            char rl = s.charAt(s.length() - 1);//last
            String rm = s.substring(0, s.length() - 1);//middle
            // Row 0: the rotation starting at the end marker is "$"+s, and its preceding character
            // is the last one of s.
            if (p < 0) {
                SEntry se = new SEntry();
                se.idx = p + 1;
                se.saidx = 0;
                se.first = rc;
                se.last = rl;
                se.permutated = "$" + s;
                se.LF = bwt.LF[p + 1];
                se.ranks = ObjectGetter.map(ranksorted,
                        (c) -> bwt.ranks[0][bwt.cmap.get(c)]);
                entries.add(se);
            } else {
                int pos = SA[p];
                char first = s.charAt(pos);
                char last = (pos == 0) ? '$' : s.charAt(pos - 1);
                int prot = p;
                final SEntry se = new SEntry();
                se.idx = p + 1;
                se.saidx = SA[p];
                se.first = first;
                se.last = last;
                // Rotation of s+'$' starting at SA[p]; for "abab" with SA[p]=2 it is "ab$ab".
                se.permutated = String.format("%s%c%s",
                        SA[p] < s.length() ? s.substring(SA[p]) : "", '$',
                        SA[p] > 0 ? s.substring(0, SA[p]) :
                                "");


                se.LF = bwt.LF[p + 1];
                // Ranks are read at se.idx, the BWT row, which is p+1 because of the empty-suffix
                // row.
                se.ranks = ObjectGetter.map(ranksorted,
                        (eran) -> bwt.ranks[se.idx][bwt.cmap.get(eran)]);

                entries.add(se);
            }
        }

        SEntry.writeHtml(ranksorted, entries, pw);

        pw.printf("bwt:\n<br>%s<br>\n", new String(bwt.bwt));
        for (char ch : ranksorted) pw.printf("F[%d(%c)] = %d<br>\n", ch2int.get(ch), ch, bwt.F[ch2int.get(ch)]);

        pw.flush();
        return entries;
    }

    /**
     * iSA[i] is the sorted position of the suffix starting at i; SA=[2,0,3,1] gives iSA=[1,3,0,2].
     */
    int[] calcInverse() {
        int[] iSA = new int[s.length()];
        for (int p = 0; p < s.length(); p++) {
            iSA[SA[p]] = p;
        }
        return iSA;
    }

    /**
     * Visits text positions in order and compares each suffix with the one right after it in SA
     * order. The match length carries over minus one, since dropping a suffix's first character
     * shortens its shared prefix with the next one by at most one.
     */
    int[] calcLCP() {
        int N = s.length();
        int[] iSA = calcInverse();
        // N+1 slots: LCP[0] and LCP[N] are never written and stay 0, which stops the range
        // widening in search at both ends.
        LCP = new int[N + 1];
        int l = 0;
        for (int p = 0; p < N; p++) {
            // The last suffix in order has no successor, so l restarts at 0 for the next position.
            if (iSA[p] == N - 1) {
                l = 0;
                continue;
            }
            int cq = SA[iSA[p] + 1];
            while (p + l < N && cq + l < N && s.charAt(p + l) == s.charAt(cq + l)) {
                l++;
            }
            // For "abab" this gives LCP=[0,2,0,1,0]: "ab" and "abab" share 2 characters, and "b"
            // and "bab" share 1.
            LCP[iSA[p] + 1] = l;
            l = (l > 0) ? l - 1 : 0;
        }
        return LCP;
    }

    /**
     * Computes LCP and then the midpoint tables over the whole range 0..N-1; this must run before
     * search.
     */
    public void calcMidPoints() {
        LCP = calcLCP();
        lcp_M_R = new int[LCP.length];
        lcp_M_L = new int[LCP.length];
        calcMidPoints(LCP, 0, s.length() - 1, "-");
    }

    /**
     * For interval [tl,tr], returns the LCP of the suffixes at SA[tl] and SA[tr] as the minimum of
     * the adjacent LCPs. For midpoint m=(tl+tr)/2 it stores the left half's value in lcp_M_L[m]
     * and the right half's in lcp_M_R[m]. search splits with the same midpoint rule, so each
     * midpoint it visits finds these entries filled.
     */
    int calcMidPoints(int[] A, int tl, int tr, String pos) {
        // For adjacent rows the LCP is stored at the right one, so [3,4] returns LCP[4].
        if (tr - tl <= 1) {
            return A[tr];
        }

        int m = (tr + tl) / 2;
        if (m > tl) {
            lcp_M_L[m] = calcMidPoints(A, tl, m, null);
        }
        if (tr > m) {
            lcp_M_R[m] = calcMidPoints(A, m, tr, null);
        }

        return Math.min(lcp_M_L[m], lcp_M_R[m]);
    }

    /**
     * Fills a min segment tree: node v covers reference[tl..tr], its children are 2v and 2v+1, and
     * each node holds the minimum of its range, computed after both children.
     */
    static void buildLCP_LR(int[] A, int[] reference, int v, int tl, int tr) {
        if (tl == tr) {
            A[v] = reference[tl];
        } else {
            int tm = (tl + tr) / 2;
            buildLCP_LR(A, reference, v * 2, tl, tm);
            buildLCP_LR(A, reference, v * 2 + 1, tm + 1, tr);
            A[v] = Math.min(A[v * 2], A[v * 2 + 1]);
        }
    }

    /**
     * Occurrence count from the inclusive SA range, or 0 when search returns null.
     */
    public int getNumHits(String term) {
        UPair<Integer> r = search(term);
        return r == null ? 0 : r.getSecond() - r.getFirst() + 1;
    }

    public UPair<Integer> search(String term) {
        return search(term, false);
    }

    /**
     * Same LCP-accelerated binary search as search(String, boolean), but for term starting at
     * offset i. Returns {first row, last row, n} when term[i..] occurs. Otherwise returns {L, R,
     * max(L,R)}, which are matched lengths rather than rows.
     */
    public int[] search_longest_prefix(String term, int i, boolean verbose) {
        int[] ret_val = new int[3];
        int N = s.length();
        int n = term.length() - i;
        int L = StringUtils.cp(term, s, i, SA[0], 1);
        int R = StringUtils.cp(term, s, i, SA[N - 1], 1);
        int l = 0, r = N - 1;
        int nrounds = 0;
        while (r - l > 1) {
            double ml = (l + r) / 2.0;
            int m = (int) ml;
            int R_new = 0, L_new = 0;
            int common_length;

            if (L >= R) {
                if (lcp_M_L[m] >= L) {
                    L_new = StringUtils.cp(s, term, SA[m] + L, L + i, 1);
                    common_length = L + L_new;
                } else {
                    common_length = lcp_M_L[m];
                }
            } else {
                if (lcp_M_R[m] >= R) {
                    R_new = StringUtils.cp(s, term, SA[m] + R, R + i, 1);
                    common_length = R + R_new;
                } else {
                    common_length = lcp_M_R[m];
                }
            }
            nrounds++;
            if (verbose)
                System.out.printf(
                        "iter: %d <%d,%d,%d> l: %d r: %d LM: %d LR: %d \n",
                        nrounds, l, r, m, L, R, lcp_M_L[m], lcp_M_R[m]);
            if (common_length == n ||
                    (s.length() > SA[m] + common_length &&
                            term.charAt(i + common_length) <= s.charAt(SA[m] + common_length))) {
                r = m;
                R = common_length;
            } else {
                l = m;
                L = common_length;
            }
            if (verbose)
                System.out.printf(
                        "iter: %d update [%d-%d] \n",
                        nrounds, l, r);

        }
        int start = L >= n ? l : r;
        int end = R >= n ? r : l;
        if (verbose)
            System.out.printf("FINAL iter: %d update [%d-%d] l: %d r: %d \n",
                    nrounds, l, r, L, R);
        //no hits
        boolean no_hits = Math.max(L, R) < n;
        if (no_hits) {
            ret_val[0] = L;
            ret_val[1] = R;
            ret_val[2] = Math.max(L, R);
            return ret_val;
        }

        //walk start,end to full
        while (start - 1 >= 0 && LCP[start] >= n) start--;
        while (end + 1 < LCP.length && LCP[end + 1] >= n) end++;
        ret_val[0] = start;
        ret_val[1] = end;
        ret_val[2] = n;
        return ret_val;
    }

    /**
     * Binary search over SA for the rows whose suffixes start with term. It uses lcp_M_L and
     * lcp_M_R so that characters already known to match are not compared again. Returns the
     * inclusive row range, or null; calcMidPoints must have run first.
     */
    public UPair<Integer> search(String term, boolean verbose) {
        int N = s.length();
        int n = term.length();
        int L = StringUtils.cp(term, s, 0, SA[0], 1);
        int R = StringUtils.cp(term, s, 0, SA[N - 1], 1);
        int l = 0, r = N - 1;
        int nrounds = 0;
        while (r - l > 1) {
            double ml = (l + r) / 2.0;
            int m = (int) ml;
            int R_new = 0, L_new = 0;
            int common_length;

            // L and R are the lengths matched at bounds l and r. When L>=R, the left bound's LCP
            // with m decides: if it reaches L, m matches at least L characters and comparison
            // resumes from there. Otherwise m matches exactly lcp_M_L[m] characters, fewer than L.
            if (L >= R) {
                if (lcp_M_L[m] >= L) {
                    L_new = StringUtils.cp(s, term, SA[m] + L, L, 1);
                    common_length = L + L_new;
                } else {
                    common_length = lcp_M_L[m];
                }
            } else {
                if (lcp_M_R[m] >= R) {
                    R_new = StringUtils.cp(s, term, SA[m] + R, R, 1);
                    common_length = R + R_new;
                } else {
                    common_length = lcp_M_R[m];
                }
            }
            nrounds++;
            if (verbose)
                System.out.printf(
                        "iter: %d <%d,%d,%d> l: %d r: %d LM: %d LR: %d \n",
                        nrounds, l, r, m, L, R, lcp_M_L[m], lcp_M_R[m]);
            // Moves r when term is fully matched or its next character is at most the suffix's; a
            // suffix that ends first is shorter and hence smaller, so l moves. For term "ab"
            // against suffix "b", nothing matches and 'a'<='b', so r=m.
            if (common_length == n ||
                    (s.length() > SA[m] + common_length &&
                            term.charAt(common_length) <= s.charAt(SA[m] + common_length))) {
                r = m;
                R = common_length;
            } else {
                l = m;
                L = common_length;
            }
            if (verbose)
                System.out.printf(
                        "iter: %d update [%d-%d] \n",
                        nrounds, l, r);

        }
        // Whichever bound matched all n characters is an occurrence; the widening loops then step
        // over neighbours whose LCP is at least n, since those also start with term.
        int start = L >= n ? l : r;
        int end = R >= n ? r : l;
        if (verbose)
            System.out.printf("FINAL iter: %d update [%d-%d] l: %d r: %d \n",
                    nrounds, l, r, L, R);
        //no hits
        if (Math.max(L, R) < n) return null;

        //walk start,end to full
        while (start - 1 >= 0 && LCP[start] >= term.length()) start--;
        while (end + 1 < LCP.length && LCP[end + 1] >= term.length()) end++;

        return UPair.createU(start, end);
    }

    public Vector<Integer> getHitPoslist(String term) {
        return getHitPoslist(term, false);
    }

    /**
     * Returns the text positions of all occurrences in suffix order, not sorted by position; the
     * result is empty when term is absent.
     */
    public Vector<Integer> getHitPoslist(String term, boolean verbose) {
        UPair<Integer> r = search(term, verbose);

        Vector<Integer> res = new Vector<>();
        if (r == null) return res;
        for (int p = r.getFirst(); p <= r.getSecond(); p++) {
            res.add(SA[p]);
        }
        return res;
    }

    /**
     * Brute-force reference: compares term at every offset and returns positions in increasing
     * order.
     */
    Vector<Integer> getBF(String term) {
        Vector<Integer> hits = new Vector<>();
        for (int p = 0; p <= s.length() - term.length(); p++) {
            if (s.substring(p, p + term.length()).equals(term)) hits.add(p);
        }
        return hits;
    }

    /**
     * Randomized check on a 21,000-character ACGT text: 100,000 queries of length 35, each
     * even-numbered one cut from the text so it must hit. Each query is answered by brute force,
     * the suffix-array search and the BWT search; timings accumulate, and the first mismatch
     * prints diagnostics and stops.
     */
    static void test() {
        char[] chars = {'A', 'T', 'G', 'C'};
        String s = random(chars, (int) 21e3);


        long t1 = System.currentTimeMillis();
        SuffixArray sa = new SuffixArray(s);
        sa.calcMidPoints();
        long t2 = System.currentTimeMillis();
        System.out.printf("%2.1f Mb test took: %2.2f sec\n", s.length() / 1000000.0, (t2 - t1) / 1000.0);


        long bft = 0, sat = 0, bwtt = 0, hits = 0;
        int lh = 35;
        int[] iSA = sa.calcInverse();
        BWT bwt = sa.getBWT();

        PrintWriter pw = new PrintWriter(System.out);

        for (int i = 0; i < (int) (100e3); i++) {
            String q = random(chars, lh);
            boolean success = false;
            if (i % 2 == 0) {
                success = true;
                int start = (int) (Math.random() * (sa.s.length() - lh));
                q = sa.s.substring(start, start + lh);
            }


            t1 = System.currentTimeMillis();
            Vector<Integer> bfhits = sa.getBF(q);
            long t3 = System.currentTimeMillis() - t1;
            bft += t3;

            t1 = System.currentTimeMillis();
            // Both indexed results are sorted before comparison, because they come back in suffix
            // order while brute force returns text order.
            Vector<Integer> sahits = ObjectGetter.toSortedVector(sa.getHitPoslist(q), true);
            long t4 = System.currentTimeMillis() - t1;
            sat += t4;


            Vector<Integer> bwthits = null;
            t1 = System.currentTimeMillis();
            try {
                bwthits = ObjectGetter.toSortedVector(bwt.search(q), true);
            } catch (Exception e) {
                System.err.printf("%s search: %s\n", s, q);
                throw new FRuntimeException("error: ", e);
            }
            long tbwt = System.currentTimeMillis() - t1;
            bwtt += tbwt;

            if (bfhits.size() > 0) hits++;
            boolean same = sahits.equals(bfhits);

            if (!same || i > 0 && i % 100 == 0) {
                System.out.printf("test: %d gothit: %d eq: %s so far: bf: %2.2f sec sa: %2.2f \n", i, hits, same, bft / 1000.0, sat / 1000.0);
            }
            if (!same) {
                sa.printFull(pw);
                System.out.printf("shouldfind: %s\n", success);
                System.out.printf("\tBF: %s (%s)\n\tSA: %s (%s)\n", bfhits, ObjectGetter.map(bfhits, (x) -> iSA[x]), sahits, ObjectGetter.map(sahits, (x) -> iSA[x]));
                System.out.printf("search. %s\n", q);
                // Reruns the failing query with verbose tracing of the binary search.
                sa.search(q, true);
                return;
            }
            boolean beq = bwthits.equals(bfhits);
            if (!beq || i > 0 && i % 100 == 0) {
                System.out.printf("BWT test: %d gothit: %d eq: %s so far: bf: %2.2f sec BWT: %2.2f \n", i, hits, beq, bft / 1000.0, bwtt / 1000.);
            }
            if (!beq) {
                System.err.printf("shouldfind: %s hits: %s btwhits: %s\n", success, bfhits, bwthits);
                Vector<SEntry> pwbwt = sa.printFullBwt(pw);
                System.out.printf("shouldfind: %s\n", success);
                // Replays the BWT search with the HTML trace over the table just printed.
                bwt.search(pwbwt, q, pw);
                pw.flush();
                return;
            }
        }
    }

    /**
     * Builds an HTML report for one query: the full BWT table, the traced backward search, and
     * then either a not-found note or the row range, hit count and the text with the first
     * character of each hit enlarged.
     */
    public static BufferPrintWriter verboseSearch(String text, String search) {
        SuffixArray sa = new SuffixArray(text);
        BufferPrintWriter buf = new BufferPrintWriter();
        PrintWriter pw = buf.getWriter();

        Vector<SEntry> pwbwt = sa.printFullBwt(pw);
        BWT bwt = sa.getBWT();
        Region1D range = bwt.search(pwbwt, search, pw);
        if (range == null) pw.printf("<h2><font color='red'>search string is not found in text</font></h2>");
        else {
            pw.printf("<h2>found hits in BWT region: %s (end inclusive) (%d occurences) on text: %s</h2>\n", range, range.getLength() + 1, bwt.search(range));

            pw.printf("we have to convert this region to the string region: either using the last-to-first mapping iteratively<br> or using a stored lookup (or a combination). The lookup is given here in the SA[idx] column.<br>");

            int prev = 0;
            BufferPrintWriter bufhit = new BufferPrintWriter();
            // Hits are sorted by position so the text can be copied piecewise between them; prev
            // is the first character not yet copied.
            for (int hit : ObjectGetter.toSortedVector(bwt.search(range), true)) {
                if (hit > prev) bufhit.printf("%s", text.substring(prev, hit));
                bufhit.printf("<font size=+1><b>%c</b></font>", text.charAt(hit));
                prev = hit + 1;
            }
            if (prev < text.length()) bufhit.printf("%s", text.substring(prev));

            pw.printf("<h2>hit starts highlighted in text:</h2><br>%s<br>\n", bufhit.getBuffer());
        }
        return buf;
    }

    /**
     * Collects texts into one space-separated corpus, indexes it, and finds prefixes that start a
     * word and recur often.
     */
    public static class TextMiningSA {
        /**
         * Punctuation kept inside tokens, alongside lowercase letters and digits.
         */
        static final HashSet<Character> extrachars = ObjectGetter.toSet("-/*().".toCharArray());
        /**
         * First words that cause report to drop a prefix.
         */
        HashSet<String> SKIPPREFIXES = ObjectGetter.toSet(new String[]{"a", "on", "in", "of", "the", "by", "is", "and", "to", "be", "no", "not", "but", "also", "after", "between"});

        /**
         * For each added text: its id and the start and end offsets of its normalised form in
         * merged.
         */
        Vector<Tuple3<String, Integer, Integer>> id2start = new Vector<>();
        StringBuffer merged = new StringBuffer();
        SuffixArray sa;
        int curr_length = 0;
        /**
         * Maximum number of texts addText accepts; zero or a negative value means no limit.
         */
        int limit = -1;

        /**
         * "Hello, World!" becomes "hello world": the comma and '!' turn into spaces, the space
         * after the comma merges with the first one, and trim drops the trailing space.
         */
        public void addText(String id, String text) {
            if (limit > 0 && id2start.size() >= limit) return;
            StringBuffer buf = new StringBuffer();
            text = text.toLowerCase();

            for (int p = 0; p < text.length(); p++) {
                char ch = text.charAt(p);
                if (extrachars.contains(ch) ||
                        'a' <= ch && 'z' >= ch ||
                        '0' <= ch && '9' >= ch
                ) {
                    buf.append(ch);
                } else {
                    // Any run of other characters collapses to a single space.
                    if (buf.length() <= 0 || buf.charAt(buf.length() - 1) != ' ')
                        buf.append(' ');
                }
            }
            String trimmed = buf.toString().trim();

            // A leading separator means every text's first word is preceded by a space, which
            // getFrequentPrefixes uses to recognise word starts.
            merged.append(' ');
            id2start.add(Tuple3.create(id, merged.length(), merged.length() + trimmed.length()));
            merged.append(trimmed);
        }

        /**
         * Builds the suffix array and LCP tables over merged; this is needed before searches or
         * getFrequentPrefixes, and text added later is not in the index.
         */
        public void compile() {
            this.sa = new SuffixArray(merged.toString());
            sa.calcMidPoints();
        }

        /**
         * Walks the suffix array for runs of consecutive rows whose neighbouring LCP stays at
         * least minlen. Runs start only at suffixes that begin a word with a letter and whose
         * first minlen characters hold no space. Inside a run, a window of at least minocc LCP
         * values yields a trimmed prefix of length vt.at(0), taken from the window's first row.
         * Returns the distinct prefixes, sorted.
         */
        public Vector<String> getFrequentPrefixes(int minlen, int minocc) {
            HashSet<String> freq = new HashSet<>();
            int max = 0;
            Vector<UPair<Integer>> goodranges = new Vector<>();
            for (int p = 0; p < sa.s.length(); ) {
                int sap = sa.SA[p];

                //only suffixes starting at the begin of a word
                if (sap < 1 || sa.s.charAt(sap - 1) != ' ') {
                    p++;
                    continue;
                }

                if (sa.s.charAt(sa.SA[p]) < 'a' || sa.s.charAt(sa.SA[p]) > 'z') {
                    p++;
                    continue;
                }
                // LCP[p+1] is the shared length with the next row; below minlen no run can start
                // here.
                if (sa.LCP[p + 1] < minlen) {
                    p++;
                    continue;
                }
                String w = sa.s.substring(sap, sap + minlen);
                if (w.indexOf(' ') >= 0) {
                    p++;
                    continue;
                }

                SortedVector vt = new SortedVector();
                vt.add(sa.LCP[p + 1] + 0.0);

                int np;
                // np stops at the last row of the run, so np-p is the number of adjacent pairs and
                // vt holds their LCP values.
                for (np = p + 1; np < sa.s.length() && sa.LCP[np + 1] >= minlen; np++) {
                    double v = sa.LCP[np + 1] + 0.0;
                    // When the window already has minocc values and v is below vt.at(0), the
                    // current window is recorded and then shifted: the LCP of its first row is
                    // removed and v is added.
                    if (vt.size() >= minocc && !(vt.at(0) <= v)) {
                        if (vt.size() >= minocc) {
                            // np - vt.size() is the row where the window starts, and that row's
                            // suffix supplies the prefix text.
                            int q = sa.SA[np - vt.size()];
                            int min_words = (int) vt.at(0);
                            String prefix = sa.s.substring(q, q + min_words);
                            freq.add(prefix.trim());
                            vt.remove(sa.LCP[(np - vt.size()) + 1] + 0.0);
                            vt.add(v);
                        }
                    } else {
                        vt.add(v);
                    }
                }
                // the window left at the run's end is recorded as inside the loop
                if (vt.size() >= minocc) {
                    int q = sa.SA[np - vt.size()];
                    freq.add(sa.s.substring(q, q + (int) vt.at(0)).trim());
                }

                // goodranges only feeds the printed count; runs with fewer than minocc pairs are
                // left out of it.
                if (np - p < minocc) {
                    p = np;
                    continue;
                }


                goodranges.add(UPair.createU(p, np));
                p = np;
            }
            System.out.printf("got %d ranges\n", goodranges.size());
            Vector<String> prefixes = ObjectGetter.toSortedVector(freq, true);
            return prefixes;
        }

        /**
         * For a row range longer than minocc, returns row p's minlen-character prefix, trimmed.
         * Returns null if it starts with a space, digit or kept punctuation, or if its first word
         * is in SKIPPREFIXES; prints the search result for the prefix.
         */
        String report(int p, int np, int minlen, int minocc) {
            //too small range
            if (np - p <= minocc) return null;

            int sp = sa.SA[p];
            String prefix = sa.s.substring(sa.SA[p], Math.min(sa.s.length(), sa.SA[p] + minlen));
            if (prefix.charAt(0) == ' ' || Character.isDigit(prefix.charAt(0))
                    || extrachars.contains(prefix.charAt(0)) ||
                    SKIPPREFIXES.contains(prefix.split(" ")[0])
            ) return null;

            UPair<Integer> hit = sa.search(prefix, false);
            System.out.printf("found %d - %d (%d) %s hit: %s\n", p, np, (np - p), prefix, hit);
            return prefix.trim();
        }

        public void getLCPTree(int min_len, int min_occ) {
        }

    }

    /**
     * Node for a prefix of length prefix_len at row p: counts the rows that share it and prints
     * how the LCP values split them.
     */
    static class LCPTreeNode {
        String prefix;
        int start;
        int num_hits;
        int maxdepth = 0;
        int depth;
        SuffixArray sa;
        Vector<LCPTreeNode> nodes = new Vector<>();

        LCPTreeNode(SuffixArray sa, int p, int prefix_len, int d) {
            this.sa = sa;
            this.start = p;
            this.depth = prefix_len;
            this.prefix = sa.s.substring(sa.SA[p], sa.SA[p] + prefix_len);
            Vector<LCPTreeNode> children = new Vector<>();

            HashMap<Integer, Vector<Integer>> cutpoins = new HashMap<>();
            // Scans LCP from p until a value drops below prefix_len. num_hits becomes the distance
            // to that row, maxdepth the largest LCP seen, and cutpoins groups offsets from p by
            // their LCP value.
            for (int np = p; np < sa.LCP.length; np++) {
                maxdepth = Math.max(maxdepth, sa.LCP[np]);
                if (sa.LCP[np] < prefix_len) {
                    num_hits = np - p;
                    break;
                }
                MapBuilder.updateV(cutpoins, sa.LCP[np], np - p);
            }
            System.out.printf("got %d hits with cuts:\n", num_hits);

            for (int cut : ObjectGetter.toSortedVector(cutpoins.keySet(), true)) {
                Vector<Integer> vcut = cutpoins.get(cut);
                System.out.printf("\t\tdepth: %d: %s\n", cut, vcut);
            }
        }

        /**
         * Returns the only child when there is exactly one, and this node otherwise.
         */
        public LCPTreeNode getNode() {
            if (nodes.size() == 1) return nodes.get(0);
            return this;
        }

        /**
         * Prints this node, then rows from start-1 onward (at most num_hits+2 of them) cut to
         * maxdepth characters, then the children with a longer indent.
         */
        public void print(String indent) {
            String nindt = indent + "---";
            System.out.printf("%s %s (%d hits, %d children)\n", indent, prefix, num_hits, nodes.size());
            for (int np = start - 1, nc = 0; nc <= num_hits + 1 && np < sa.SA.length - 1; nc++, np++) {
                System.out.printf("%s ... %d: %s\n", indent, np - start, sa.s.substring(sa.SA[np], Math.min(sa.s.length(), sa.SA[np] + maxdepth)));
            }
            for (LCPTreeNode n : nodes) {
                n.print(nindt);
            }
        }
    }


    /**
     * Reads files named pubm.+\.sent from d and builds one TextMiningSA per id group. Each
     * tab-separated line's first field splits on '.' into text id and sentence number. Lines whose
     * id is in no group are skipped, and only sentences numbered up to 2 are appended.
     */
    public static Vector<TextMiningSA> getRandomAbstracts(Vector<HashSet<Integer>> txtid_groups, File d) {
        HashMap<Integer, Integer> txt2group = new HashMap<>();
        for (int q = 0; q < txtid_groups.size(); q++) {
            final int group = q;
            // txt2group maps each id to its group index; an id listed in several groups keeps the
            // last one.
            ObjectGetter.apply(txtid_groups.get(group), (gp) -> txt2group.put(gp, group));
        }
        Vector<Vector<Pair<Integer, StringBuffer>>> stexts = ObjectGetter.map(txtid_groups, (tg) -> new Vector<>());

        for (File f : FileUtils.getFiles(d, "pubm.+\\.sent")) {
            // current_txt_id[0] is changed inside the lambda, so it lives in an array; a new
            // buffer starts whenever the id differs from the previous line's id in the same file.
            int[] current_txt_id = new int[3];
            FileUtils.Converter c = new FileUtils.Converter();
            ObjectGetter.apply(FileUtils.getFieldSetIterator(f, "\t"), (t) -> {
                c.set(t[0].split("\\."));
                if (c.toString(0).trim().length() == 0) return;
                int txt_id = -1;
                try {
                    // A parse failure is reported and leaves txt_id at -1.
                    txt_id = c.toInt(0);
                } catch (Exception e) {
                    System.out.printf("error at pmid: >%s< in file %s\n", c.toString(0), f.getAbsolutePath());
                }
                Integer group = txt2group.get(txt_id);
                if (group == null) return;
                Vector<Pair<Integer, StringBuffer>> vs = stexts.get(group);
                // The buffer is opened before the sentence-number check, so an id gets an entry
                // even if none of its sentences qualify.
                if (current_txt_id[0] != txt_id) {
                    vs.add(Pair.create(txt_id, new StringBuffer()));
                    current_txt_id[0] = txt_id;
                }
                if (c.toInt(1) > 2) return;
                StringBuffer s = vs.get(vs.size() - 1).getSecond();
                s.append(' ');
                s.append(t[1]);
            });

            System.out.printf("processed: %s got abstracts: %s\n", f.getName(), ObjectGetter.map(stexts, (x) -> x.size()));
        }
        System.out.printf("read all shuffled abstracts\n");

        return ObjectGetter.map(stexts, (ms) -> {
            TextMiningSA sa = new TextMiningSA();
            ObjectGetter.apply(ms, (m) -> sa.addText(m.getFirst() + "", m.getSecond().toString()));
            return sa;
        });
    }

    /**
     * Frequent-phrase pipeline. It reads the target texts from indir and gets background corpora,
     * either built from pmdir and pmids and written to randsentdir, or read back from randsentdir.
     * It then finds frequent word-start prefixes in the target and writes, per prefix, its hit
     * count, background counts, log fold change and full phrases.
     */
    public static void main_tm(String[] args) {

        SimpleOptionParser p = new SimpleOptionParser("indir", "pmdir", "pmids", "randsentdir", "o", "limit", "mincount");
        p.setDir("indir", "pmdir", "randsentdir");
        p.setFile("pmids");
        p.setOptional("pmdir", "pmids", "limit");
        p.setInt("limit", "mincount");
        p.setDefault("limit", "-1");
        p.setDefault("mincount", "-1");

        if (!OptionParser.parseParams(args, true, false, true, true, p)) return;

        int limit = p.getInt("limit");
        int min_hits = p.getInt("mincount");

        Vector<Pair<Integer, StringBuffer>> texts = new Vector<>();
        for (File f : FileUtils.getFiles(p.getFile("indir"), ".+\\.sent")) {
            int[] current_txt_id = new int[3];
            FileUtils.Converter c = new FileUtils.Converter();
            ObjectGetter.apply(FileUtils.getFieldSetIterator(f, "\t"), (t) -> {
                c.set(t[0].split("\\."));
                int txt_id = c.toInt(0);
                if (current_txt_id[0] != txt_id) {
                    texts.add(Pair.create(txt_id, new StringBuffer()));
                    current_txt_id[0] = txt_id;
                }
                if (c.toInt(1) > 2) return;
                StringBuffer s = texts.get(texts.size() - 1).getSecond();
                s.append(' ');
                s.append(t[1]);
            });
        }
        System.out.printf("got %d abstracts total length: %d\n", texts.size(), NumUtils.sum(texts, (x) -> x.getSecond().length()));


        File shuffle_textsd = p.getOptionalFile("pmdir");
        File indir = p.getFile("randsentdir");
        Vector<TextMiningSA> shuffled_texts = new Vector<>();
        if (shuffle_textsd != null) {
            // Background ids are those listed in pmids but absent from the target texts, in
            // shuffled order.
            HashSet<Integer> txtid = ObjectGetter.mapToSet(texts, (t) -> t.getFirst());
            Vector<Integer> excluded_txtid = ObjectGetter.filter(FileUtils.readIntCol(p.getFile("pmids"), "\t", 0), (x) -> !txtid.contains(x));
            Collections.shuffle(excluded_txtid);

            Vector<HashSet<Integer>> txtid_groups = ObjectGetter.map(VectorUtils.slice(VectorUtils.pack(excluded_txtid, txtid.size()), 0, 5), (x) -> ObjectGetter.toSet(x));
            shuffled_texts.addAll(getRandomAbstracts(txtid_groups, shuffle_textsd));

            for (int q = 0; q < shuffled_texts.size(); q++) {
                // Each background corpus is written as id, tab, normalised text to rnd000.sents,
                // rnd001.sents and so on, which is the format the else branch reads back.
                PrintWriter pw = FileUtils.getWriter(indir, "rnd%03d.sents", q);
                TextMiningSA sa = shuffled_texts.get(q);
                ObjectGetter.apply(sa.id2start, (id) -> pw.printf("%s\t%s\n", id.get0(), sa.merged.substring(id.get1(), id.get2())));
                pw.close();
            }
        } else {
            for (File f : FileUtils.getFiles(indir, ".+\\.sents")) {
                TextMiningSA sa = new TextMiningSA();
                sa.limit = limit;
                System.out.printf("read %s\n", f.getAbsolutePath());
                ObjectGetter.apply(FileUtils.getFieldSetIterator(f, "\t"), (s) -> {
                    // Lines without exactly two fields are reported and skipped.
                    if (s.length != 2) System.err.printf("error: %s\n", ObjectGetter.toVector(s));
                    else sa.addText(s[0], s[1]);
                });
                shuffled_texts.add(sa);
            }
        }

        TextMiningSA sa = new TextMiningSA();
        sa.limit = limit;

        ObjectGetter.apply(texts, (t) -> sa.addText(t.getFirst() + "", t.getSecond().toString()));

        // Scale factor per background corpus: target length over background length, or 1.0 when
        // the background is longer, so it never drops below 1.0; 10,000 against 8,000 characters
        // gives 1.25.
        Vector<Double> dfactor = ObjectGetter.map(shuffled_texts, (s2) -> s2.merged.length() > sa.merged.length() ?
                1.0 : sa.merged.length() / (s2.merged.length() + 0.0));
        System.out.printf("added textes, build SA factors: %s\n", dfactor);
        long t1 = System.currentTimeMillis();
        sa.compile();
        long t2 = System.currentTimeMillis();
        System.out.printf("compile took: %2.2f sec\n", (t2 - t1) / 1000.0);

        int trsn = limit > 0 ? Math.min(limit, texts.size()) : texts.size();
        // The default minimum occurrence is 0.5% of the counted texts (capped by limit), so 2,000
        // texts give 10.
        int occ = min_hits > 0 ? min_hits : (int) (0.005 * trsn);
        System.out.printf("minocc: %d\n", occ);
        // Prefix length is fixed at 5 characters.
        Vector<String> prefixes = sa.getFrequentPrefixes(5, occ);
        System.out.printf("got %d prefixes\n", prefixes.size());

        for (TextMiningSA rndsa : shuffled_texts) {
            t1 = System.currentTimeMillis();
            rndsa.compile();
            t2 = System.currentTimeMillis();
            System.out.printf("next random compile took: %2.2f sec\n", (t2 - t1) / 1000.0);
        }

        Vector<FreqPrefix> freqprefixes = new Vector<>();
        for (String prefix : prefixes) {
            FreqPrefix fp = new FreqPrefix();
            fp.prefix = prefix;
            fp.nhit = sa.sa.getNumHits(prefix);
            fp.randomhits = ObjectGetter.map(shuffled_texts, (rndsa) -> rndsa.sa.getNumHits(prefix));
            // Fold change: (target hits + 1) over (1 + the largest length-scaled background
            // count), passed to NumUtils.logN with 2.0; the added ones avoid zero in both the log
            // and the division. 30 hits against a scaled maximum of 4.5 give a ratio of 31/5.5 ≈
            // 5.6.
            fp.minlogfc = NumUtils.logN((fp.nhit + 1.0) / (1.0 + NumUtils.max(ObjectGetter.mapIndex(fp.randomhits.size(), (x) -> fp.randomhits.get(x) * dfactor.get(x)))), 2.0);

            HashSet<String> phrases = new HashSet<>();

            // Each hit is extended to the next space, so the phrase is the prefix plus the rest of
            // its last word; with no later space, the phrase stays at the prefix length.
            for (int hit : sa.sa.getHitPoslist(fp.prefix)) {
                int end = hit + fp.prefix.length();
                for (int q = end; q < sa.sa.s.length(); q++) {
                    if (sa.sa.s.charAt(q) == ' ') {
                        end = q;
                        break;
                    }
                }
                phrases.add(sa.sa.s.substring(hit, end));
            }
            fp.hits = ObjectGetter.toSortedVector(phrases, true);

            freqprefixes.add(fp);
        }

        PrintWriter pw = p.getWriter("o");

        pw.printf("prefix\tnumhits\tlogfc\trandomhits\tnum.phrases\tphrases\n");
        ObjectGetter.apply(freqprefixes, (fp) -> pw.printf(
                "%s\t%d\t%2.4f\t%s\t%d\t%s\n", fp.prefix, fp.nhit,
                fp.minlogfc, fp.randomhits + "",
                fp.hits.size(), fp.hits + ""));
        pw.close();
    }

    /**
     * Result row for one prefix: its target hit count, its hit count in each background corpus,
     * the distinct phrases it starts, and the log fold change.
     */
    static class FreqPrefix {
        String prefix;
        int nhit;
        Vector<Integer> randomhits = new Vector<>();
        Vector<String> hits;
        double minlogfc = 0;

    }


    /**
     * Returns a random string of l characters, each 'a' or 'b' with equal chance.
     */
    static String getRndAB(int l) {
        StringBuffer buf = new StringBuffer();
        for (int q = 0; q < l; q++) {
            buf.append(Math.random() < 0.5 ? 'a' : 'b');
        }
        return buf.toString();
    }

    /**
     * Builds the suffix array and midpoint tables for a random 100-character a/b string.
     */
    public static void main_hr(String[] args) {
        String s = getRndAB(100);
        SuffixArray sa = new SuffixArray(s);
        sa.calcMidPoints();
    }

    /**
     * The entry point runs the text-mining pipeline.
     */
    public static void main(String[] args) {
        main_tm(args);
    }

    /**
     * With "bwt" as the first argument, prints the HTML trace for text args[1] and query args[2];
     * otherwise runs the randomized test.
     */
    public static void main_old(String[] args) {
        if (args.length > 0 && args[0].equals("bwt")) {
            System.out.printf("%s\n", verboseSearch(args[1], args[2]).getBuffer());
            System.out.flush();
        } else {
            test();
        }
    }

}
