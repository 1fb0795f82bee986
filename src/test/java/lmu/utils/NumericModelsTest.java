/*
 * Checks numeric models against results worked out by hand. The fold-change and ratio optimizers
 * are fitted and their factors read back in log2. The remaining tests cover a Gaussian mixture
 * density in plain and log form, Munkres assignment maximisation, single linkage, centroid
 * clustering and union-find. A classification tree is filled with three items and its per-node
 * counts are read back.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.bipartitematching.Munkres;
import lmu.utils.classification.BoolClassifier;
import lmu.utils.classification.ClassTreeElem;
import lmu.utils.classification.DataClassifier;
import lmu.utils.classification.DoubleRangeClassifier;
import lmu.utils.classification.MapKeyClassifier;
import lmu.utils.classification.NonEmptyClassifier;
import lmu.utils.classification.ToStringClassifier;
import lmu.utils.clustering.CentroidCluster;
import lmu.utils.clustering.CentroidClusterer;
import lmu.utils.clustering.EntryGroup;
import lmu.utils.clustering.SingleLinkage;
import lmu.utils.stats.GaussianMixture;

class NumericModelsTest {

	/**
	 * Base-2 logarithm, used to read the optimizers' factors back as log ratios.
	 */
	static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	@Test
	void foldChangeOptimizerFitsTheTargets() {
		FoldChangeOptimizer f = new FoldChangeOptimizer(3);
		f.addSignals(0, 1, 1.0, 8.0, 1);
		f.setTarget(0, 1, 0);
		f.addSignals(1, 2, 8.0, 2.0, 1);
		f.setTarget(1, 2, 3);
		// no target for (2,0): 0. Around the cycle the targets sum to 3, not 0, so the least
		// squares fit misses each of the three ratios by 1.
		f.addSignals(2, 0, 2.0, 1.0, 1);
		assertArrayEquals(new double[] { 0, 3, 0 }, f.getTargets(), 0);
		Vector<Double> a = f.optimize();
		assertTrue(f.finishedOptimization());
		// With the factors applied, pair (0,1) gives -1 against target 0, pair (1,2) gives 2
		// against target 3, and pair (2,0) gives -1 against 0, so each residual is 1 and the three
		// sum to 0 around the cycle.
		assertEquals(-1, log2(a.get(0) * 1.0) - log2(a.get(1) * 8.0), 1e-5);
		assertEquals(2, log2(a.get(1) * 8.0) - log2(a.get(2) * 2.0), 1e-5);
		assertEquals(-1, log2(a.get(2) * 2.0) - log2(a.get(0) * 1.0), 1e-5);
	}

	@Test
	void ratioOptimizerReachesTheMeanRatios() {
		RatioOptimizer o = new RatioOptimizer(4);
		for (double r : new double[] { -4.2, -4.1, -4.0 })
			o.addPoint(0, 1, r, 1);
		for (double r : new double[] { 3.8, 3.5, 3.1 })
			o.addPoint(1, 2, r, 1);
		Vector<Double> x = o.optimize();
		assertTrue(o.finishedOptimization());
		// The fit reaches the mean of each pair's points: (-4.2 - 4.1 - 4.0) / 3 = -4.1 and (3.8 +
		// 3.5 + 3.1) / 3 = 3.4667.
		assertEquals(-4.1, log2(x.get(0)) - log2(x.get(1)), 1e-6);
		assertEquals(3.4666667, log2(x.get(1)) - log2(x.get(2)), 1e-6);
		// Index 3 got no point, so it cannot be optimized, while 2 is linked through the (1,2)
		// points.
		assertTrue(o.isOptimizeable(2));
		assertFalse(o.isOptimizeable(3));
	}

	@Test
	void gaussianMixtureLogDensity() {
		Vector<Double> w = ObjectGetter.toVector(new Double[] { .5, .25, .25 });
		Vector<Double> m = ObjectGetter.toVector(new Double[] { 2.0, 3.0, 4.0 });
		Vector<Double> v = ObjectGetter.toVector(new Double[] { 1.0, 1.0, 1.0 });
		double c = 1 / Math.sqrt(2 * Math.PI);
		// At x = 3 the components at 2 and 4 are one standard deviation away, giving a factor of
		// e^-0.5; the component at 3 is at its peak.
		double at3 = .5 * c * Math.exp(-.5) + .25 * c + .25 * c * Math.exp(-.5);
		assertEquals(at3, GaussianMixture.weightedLogSumNormal(3.0, w, m, v, false), 1e-12);
		assertEquals(Math.log(at3), GaussianMixture.weightedLogSumNormal(3.0, w, m, v, true), 1e-12);
		// far in the tail only the log form is representable: -648 + log(.25 c (1 + ...))
		double far = -648 + Math.log(.25 * c * (1 + Math.exp(-36.5)) + .5 * c * Math.exp(-74));
		// At 40 the component at 4 dominates with exponent (40 - 4)^2 / 2 = 648; the means 3 and 2
		// add relative terms e^-36.5 and e^-74.
		assertEquals(far, GaussianMixture.weightedLogSumNormal(40.0, w, m, v, true), 1e-9);
	}

	@Test
	void munkresMaximisesASmallMatrix() {
		// by hand: the best one-to-one choice is 4 (0,0) + 5 (1,2) + 2 (2,1) = 11
		double[][] a = { { 4, 1, 3 }, { 2, 0, 5 }, { 3, 2, 2 } };
		Munkres m = new Munkres();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m.add(i, j, a[i][j]);
		Vector<Pair<Integer, Integer>> r = new Vector<Pair<Integer, Integer>>();
		// calculate returns the total weight and fills r with the chosen pairs.
		assertEquals(11, m.calculate(r), 1e-9);
		assertEquals(Set.of(Pair.create(0, 0), Pair.create(1, 2), Pair.create(2, 1)), new HashSet<Object>(r));

		// missing cells are skipped: row 1 has only column 0, so row 2 must take column 1
		Munkres s = new Munkres();
		s.add(0, 0, 5);
		s.add(0, 1, 1);
		s.add(1, 0, 1);
		s.add(2, 0, 3);
		s.add(2, 1, 0.5);
		Vector<Pair<Integer, Integer>> rs = new Vector<Pair<Integer, Integer>>();
		// Row 1 ends up without a pair, and 5 + 0.5 = 5.5 beats the alternatives, such as 1 + 3 =
		// 4 for (0,1) and (2,0).
		assertEquals(5.5, s.calculate(rs), 1e-9);
		assertEquals(Set.of(Pair.create(0, 0), Pair.create(2, 1)), new HashSet<Object>(rs));
	}

	@Test
	void singleLinkageAndUnionFind() {
		List<String> entries = List.of("a", "b", "c", "d", "e");
		Vector<SingleLinkage.Linkable<String, Integer>> links = new Vector<SingleLinkage.Linkable<String, Integer>>();
		String[][] pairs = { { "a", "b" }, { "d", "e" }, { "b", "a" }, { "c", "d" }, { "a", "e" } };
		for (int i = 0; i < pairs.length; i++)
			links.add(new SingleLinkage.SimpleLinkable<String, Integer>(pairs[i][0], pairs[i][1], i));
		// Merging stops once 2 clusters remain: a-b, d-e and c-d merge, b-a joins nothing, so 4
		// links are read for 3 merges and a-e is never used.
		SingleLinkage<String, Integer> sl = new SingleLinkage<String, Integer>(entries, links.iterator(), 2);
		assertEquals(2, sl.getNumClusters());
		assertEquals(4, sl.getNumSteps());
		Set<Set<String>> clusters = new HashSet<Set<String>>();
		for (EntryGroup<String, Integer> g : sl.getClusters())
			clusters.add(g.getEntries());
		assertEquals(Set.of(Set.of("a", "b"), Set.of("c", "d", "e")), clusters);
		assertEquals(3, sl.getAllMerges().size());
		// c joined through the link with index 3, the c-d pair.
		assertEquals(Integer.valueOf(3), sl.getCluster("c").getMergeInfo());

		// centroid clustering: members score at least -2 against the centre; 2 beats 1 and 3 on
		// the summed score
		Vector<Integer> nums = new Vector<Integer>(List.of(1, 2, 3, 10, 11));
		CentroidClusterer<Integer> cc = new CentroidClusterer<Integer>(nums, (p) -> -Math.abs(p.getFirst() - p.getSecond()) * 1.0, -2);
		assertEquals(2, cc.clusters.size());
		Map<Integer, Set<Integer>> byCentre = new HashMap<Integer, Set<Integer>>();
		for (CentroidCluster<Integer, Double> c : cc.clusters) {
			Set<Integer> members = new HashSet<Integer>();
			c.elems.forEach(e -> members.add(e.getFirst()));
			byCentre.put(c.centroid, members);
		}
		assertEquals(Set.of(1, 2, 3), byCentre.get(2));
		assertTrue(byCentre.containsValue(Set.of(10, 11)));
		// The score is the negated distance, so -|11 - 2| = -9.
		assertEquals(-9, cc.getScore(11, 2), 0);

		UnionFind uf = new UnionFind(6);
		assertNotNull(uf.connect(0, 1));
		assertNotNull(uf.connect(3, 4));
		assertNotNull(uf.connect(4, 5));
		// 5 and 3 are already joined through 4, so connect returns null.
		assertNull(uf.connect(5, 3));
		// The three roots stand for {0,1}, {2} and {3,4,5}.
		assertEquals(3, uf.getNumRoots());
		assertEquals(uf.root(3), uf.root(5));
		assertEquals(3, uf.getClusterSize(uf.root(5)));
		Set<Set<Integer>> uc = new HashSet<Set<Integer>>();
		for (Set<Integer> s : uf.getClusters().values())
			uc.add(s);
		assertEquals(Set.of(Set.of(0, 1), Set.of(2), Set.of(3, 4, 5)), uc);
	}

	/**
	 * kind and score are public fields, named directly by the kind and score classifiers; ok and
	 * tags are reached through isOk and getTags, the names given to the other classifiers.
	 */
	public static class Item {
		public String kind;
		public double score;
		boolean ok;
		Map<String, Integer> tags = new HashMap<String, Integer>();

		Item(String kind, double score, boolean ok, String... tags) {
			this.kind = kind;
			this.score = score;
			this.ok = ok;
			for (String t : tags)
				this.tags.put(t, 1);
		}

		public boolean isOk() { return ok; }
		public Map<String, Integer> getTags() { return tags; }
		public String toString() { return kind + score; }
	}

	@SuppressWarnings("unchecked")
	@Test
	void classificationTree() {
		ClassTreeElem<Item> root = new ClassTreeElem<Item>();
		DoubleRangeClassifier<Item> range = new DoubleRangeClassifier<Item>(null, "score");
		range.addRange("low", 0.0, 0.5);
		range.addRange("high", 0.5, 1.0);
		// addPath nests the score classifier under kind, so scores are counted separately for each
		// kind.
		root.addPath(Pair.<String, DataClassifier<Item>>create("kind", new ToStringClassifier<Item>(null, "kind")),
				Pair.<String, DataClassifier<Item>>create("score", range));
		root.addChild("ok", new BoolClassifier<Item>("isOk", null));
		root.addChild("tags", new MapKeyClassifier<Item>("getTags", null));
		root.addChild("hastags", new NonEmptyClassifier<Item>("getTags", null));
		root.setSave(true, true);
		Item a1 = new Item("a", 0.2, true, "x"), a2 = new Item("a", 0.7, false), b = new Item("b", 0.9, true, "x", "y");
		for (Item i : List.of(a1, a2, b))
			root.classify(i);

		assertEquals(3, root.getClassifier().getTotal());
		Vector<ClassTreeElem<Item>> subs = root.getSubClassifiers(0);
		assertEquals(List.of("kind", "ok", "tags", "hastags"), subs.stream().map(ClassTreeElem::getName).toList());
		DataClassifier<Item> kind = subs.get(0).getClassifier();
		assertEquals(2, kind.getN("a"));
		assertEquals(1, kind.getN("b"));
		assertEquals(List.of(b), List.copyOf(kind.getData("b")));
		// The score node reached from kind holds a1 at 0.2 (low) and a2 at 0.7 (high), which makes
		// it the branch for kind a.
		DataClassifier<Item> scoreOfA = subs.get(0).getSubClassifiers(1).get(0).getClassifier();
		assertEquals(1, scoreOfA.getN("low"));
		assertEquals(1, scoreOfA.getN("high"));
		assertEquals(0, scoreOfA.getN("<empty>"));
		assertEquals(2, subs.get(1).getClassifier().getN("true"));
		assertEquals(1, subs.get(1).getClassifier().getN("false"));
		DataClassifier<Item> tags = subs.get(2).getClassifier();
		assertEquals(2, tags.getN("x"));
		assertEquals(1, tags.getN("y"));
		// a2 has no tags and is counted under <empty>; x appears in a1 and b, y only in b.
		assertEquals(1, tags.getN("<empty>"));
		assertEquals(1, subs.get(3).getClassifier().getN("empty"));
		// One item has an empty tag map and two have non-empty ones.
		assertEquals(2, subs.get(3).getClassifier().getN("nonempty"));
	}
}
