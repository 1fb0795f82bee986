/*
 * Tests the enrichment statistics on a small DAG whose terms annotate mapped entities.
 * Hypergeometric p-values are checked against hand-computed binomial ratios for a single term, for
 * ranking, for the result table, for a plain set and for the iterative elimination run.
 * Kolmogorov-Smirnov statistics and p-values are checked on tiny samples and through DAG ranking.
 * EnrichedSet's table form is checked column by column.
 */
package lmu.utils.enrichment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;

class EnrichmentTest {
	// entities g0..g9; term A annotates g0..g3, term B g4..g9, both below "all"
	DAGEntryMapper<String> mapper() {
		DAG dag = new DAG("d", "p");
		DAGEntry a = dag.getByNamePath(true, "all", "A");
		DAGEntry b = dag.getByNamePath(true, "all", "B");
		// The entity list g0..g9 is built from indices 0..9, and the integer vectors used below
		// refer to entities by these positions.
		DAGEntryMapper<String> m = new DAGEntryMapper<String>(dag, "genes", ObjectGetter.mapIndex(10, i -> "g" + i), false);
		for (int i = 0; i < 10; i++) m.addMapping("g" + i, i < 4 ? a : b);
		return m;
	}

	@Test
	void hypergeometricRanksTermsByHandComputedPvalues() {
		// P(X >= 3) for 3 draws from 10 with 4 successes: C(4,3)/C(10,3) = 4/120
		assertEquals(1 / 30.0, Hypergeometric.getHypergeomEnrichmentPvalue(10, 4, 3, 3), 1e-12);
		DAGEntryMapper<String> m = mapper();
		// g0..g2 are the significant entities, all inside A's four, against a background of all
		// ten.
		Vector<Integer> sig = ObjectGetter.toVector(0, 1, 2);
		Vector<Integer> all = ObjectGetter.mapIndex(10, i -> i);
		DAGEntry a = m.dag.getByNamePath(false, "all", "A");
		ScoredSet<DAGEntry> sa = Hypergeometric.calcEnrich(m, a, sig, all);
		assertEquals(1 / 30.0, sa.score, 1e-12);
		assertEquals(3, sa.numbSig);
		// |set| holds the term's size within the background: A's four entities.
		assertEquals(4.0, sa.getOtherScore("|set|"));

		// Terms come back by ascending p-value. B holds no significant entity, so its P(X >= 0) is
		// 1.
		Vector<ScoredSet<DAGEntry>> ranked = Hypergeometric.rankDAG(m, sig, all);
		assertEquals(Arrays.asList("A", "B"), ObjectGetter.map(ranked, s -> s.set.getName()));
		assertEquals(1.0, ranked.get(1).score, 1e-12);

		DataTable t = Hypergeometric.buildTableFromScoredSet(ranked, "|sig|", "|set|");
		assertEquals(Arrays.asList("term", "name", "pvalue", "|sig|", "|set|", "overlap"), new Vector<>(t.header.getHeaderNames()));
		// overlap counts the significant entities in each term: 3 for A and 0 for B.
		assertEquals(Arrays.asList(4, 6), t.getColumn("|set|", false));
		assertEquals(Arrays.asList(3, 0), t.getColumn("overlap", false));
		assertEquals(1 / 30.0, (Double) t.getColumn("pvalue", false).get(0), 1e-12);

		// successes are the annotated entities within the background (6 of 8)
		ScoredSet<String> e = Hypergeometric.getEnrichment("s", ObjectGetter.toVector(0, 1, 2, 10, 11), ObjectGetter.toVector(0, 1, 2, 3, 4, 5, 20, 21), ObjectGetter.toSet(ObjectGetter.mapIndex(20, i -> i)));
		// The population is the 20-value background. Its 6 successes are 0..5, since 20 and 21 lie
		// outside it. The 5 draws are the significant values, and 3 of them (0, 1, 2) are hits.
		assertEquals(Hypergeometric.getHypergeomEnrichmentPvalue(20, 6, 5, 3), e.score, 1e-12);
		DAGEntryMapper<String> empty = new DAGEntryMapper<String>(new DAG("d", "p"), "genes", ObjectGetter.toVector("g0"), false);
		// A DAG without terms yields an empty result.
		assertTrue(Hypergeometric.calcEnrichIt(empty, sig, all, 0.05).isEmpty());

		// elimination shrinks the population only by members within it: A has g30..g39 outside
		DAG dag = new DAG("d", "p");
		DAGEntryMapper<String> m40 = new DAGEntryMapper<String>(dag, "genes", ObjectGetter.mapIndex(40, i -> "g" + i), false);
		// A gets g0..g5 and g30..g39, B gets g6..g14, and C gets g15..g29.
		for (int i = 0; i < 40; i++) m40.addMapping("g" + i, dag.getByNamePath(true, "all", i < 6 || i >= 30 ? "A" : i < 15 ? "B" : "C"));
		// Indices 6..9 and everything from 30 on are left out, so the population has 26 entities:
		// A holds 6 of them, B 5 (10..14) and C 15.
		Vector<Integer> pop = ObjectGetter.filter(ObjectGetter.mapIndex(30, i -> i), i -> i < 6 || i >= 10);
		Vector<ScoredSet<DAGEntry>> elim = Hypergeometric.calcEnrichIt(m40, ObjectGetter.toVector(0, 1, 2, 3, 4, 5, 10, 11, 12, 13), pop, 0.06);
		// All six of A's population members are significant, so A comes first. Its members then
		// leave the population (26 to 20) and the significant list (10 to 4), which gives B's
		// elimination p-value below. C's 15 members hold no significant entity and miss the 0.06
		// cutoff.
		assertEquals(Arrays.asList("A", "B"), ObjectGetter.map(elim, s -> s.set.getName()));
		// P(X >= 4) for 4 draws from 20 with 5 successes: C(5,4)/C(20,4)
		assertEquals(5 / 4845.0, elim.get(1).getOtherScore("elim p-value"), 1e-12);
	}

	@Test
	void kolmogorowSmirnovRanksTermsByScoreShift() {
		Vector<Double> lo = ObjectGetter.toVector(1.0, 2.0, 4.0);
		Vector<Double> hi = ObjectGetter.toVector(3.0, 5.0, 6.0);
		// D is the largest gap between the two empirical CDFs. After 2.0 the first sample stands
		// at 2/3 and the second at 0, and the gap is the same after 4.0 (1 against 1/3).
		assertEquals(2 / 3.0, KolmogorowSmirnov.getKSStat(lo, hi), 1e-12);
		// exact P(D >= 2/3) for 3 and 3 values, as R's ks.test: 12 of C(6,3)=20 orderings
		assertEquals(0.6, KolmogorowSmirnov.getKSPvalue(lo, hi), 1e-9);
		assertEquals(0.6, KolmogorowSmirnov.getKSPvalue(lo, hi, true), 1e-9);
		// The signed form is -2/3 for this argument order, where the first sample's CDF lies above
		// the second's.
		assertEquals(-2 / 3.0, KolmogorowSmirnov.getSignedKSStat(lo, hi), 1e-12);
		assertEquals(1.0, KolmogorowSmirnov.getKSPvalue(lo, ObjectGetter.toVector(9.0)), 0);
		// ties in either sample count in full at the tied value
		assertEquals(13 / 24.0, KolmogorowSmirnov.getSignedKSStat(new double[] {1, 2, 3}, new double[] {1, 1, 1, 1, 1, 1, 1, 2}, false), 1e-12);
		// Both CDFs agree at every value (1/2 at 1, 1 at 2), so the statistic is 0.
		assertEquals(0.0, KolmogorowSmirnov.getSignedKSStat(new double[] {1, 1, 2, 2}, new double[] {1, 2}, false), 1e-12);

		DAGEntryMapper<String> m = mapper();
		HashMap<String, Double> score = new HashMap<String, Double>();
		double[] v = {1, 2, 4, 3.5, 3, 5, 6, 7, 8, 9};
		for (int i = 0; i < 10; i++) score.put("g" + i, v[i]);
		// Every entity g0..g9 is scored. A's members carry 1, 2, 4 and 3.5, and B's carry the six
		// values 3, 5, 6, 7, 8 and 9.
		Vector<ScoredSet<DAGEntry>> ranked = KolmogorowSmirnov.rankDAG(m, null, score.keySet(), g -> score.get(g), null);
		assertEquals(2, ranked.size());
		// each term's values against the other term's values
		double p = KolmogorowSmirnov.getKSPvalue(ObjectGetter.toVector(1.0, 2.0, 4.0, 3.5), ObjectGetter.toVector(3.0, 5.0, 6.0, 7.0, 8.0, 9.0));
		assertTrue(p < 0.2 && p > 0);
		// A two-sided KS p-value doesn't depend on which sample comes first, so the top term
		// matches this value whether it is A or B.
		assertEquals(p, ranked.get(0).score, 1e-12);
	}

	@Test
	void enrichedSetTable() {
		EnrichedSet<String> e1 = new EnrichedSet<String>("x", 10, 3, 2, 0.01);
		EnrichedSet<String> e2 = new EnrichedSet<String>("y", 5, 3, 1, 0.2);
		e1.setFDR(0.02);
		DataTable t = EnrichedSet.toTable(ObjectGetter.toVector(e1, e2), m -> m.add("name", es -> es.obj));
		assertEquals(Arrays.asList("name", "setsize", "num_sig", "pval", "fdr"), new Vector<>(t.header.getHeaderNames()));
		assertEquals(Arrays.asList("x", "y"), t.getColumn("name", false));
		// e2 never had setFDR called, and its fdr column reads 1.0.
		assertEquals(Arrays.asList(0.02, 1.0), t.getColumn("fdr", false));
		assertEquals(Arrays.asList(0.01, 0.2), t.getColumn("pval", false));
	}
}
