/*
 * Decodes index vectors from an IncrementableVector into ordered selections of N distinct integers
 * from 0..M-1. It also runs experiments on 4-card hands from a 52-card deck. The iterator builds
 * per-position limits M, M-1, and so on, and next() turns each index vector into values by picking
 * from a shrinking list of unused ones. The card routines write sorted hands to cards.txt and read
 * them back. They group the hands by their smallest cyclic gap and try greedy assignments between
 * hands and their 3-card subsets, printing counts along the way.
 */
package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PermutationIterator implements Iterator<Vector<Integer>> {

	/**
	 * N is how many values each result holds; M is the exclusive upper bound of the values drawn.
	 */
	int N;
	int M;
	IncrementableVector iv;

	/**
	 * This single vector is returned and overwritten by every next(), so keep a copy if a result
	 * must outlive the following call. Sorting it in place, as cards1 does, is harmless because
	 * next() rewrites all N entries.
	 */
	Vector<Integer> rv;

	
	public PermutationIterator(int N) {
		this(N, N);
	}
	public PermutationIterator(int N, int M) {
		this.N = N;
		this.M = M;

		this.rv = new Vector<Integer>();

		Vector<Integer> n = new Vector<Integer>();
		
		// Limits count down from M, one fewer per position, which matches the unused-value list in
		// next() shrinking by one after each pick. For example, N=3 and M=5 give [5,4,3].
		int v=M;
		for (int i=0; i < N; i++) {
			
			
			n.add(v--);
			rv.add(0);
		}
		iv = new IncrementableVector(n);
	}
	
	public boolean hasNext() {
		
		return iv.hasNext();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public Vector<Integer> next() {
		Vector<Integer> n = iv.next();

		// A null index vector is passed straight through to the caller.
		if (n == null)
			return n;
		
		Vector<Integer> rest = new Vector<Integer>();
		
		for (int i=0; i < M; i++) {
			rest.add(i);
		}
		
		
		for (int i=0; i < N; i++) {

			// Entry v picks the v-th still-unused value, which is then removed, so values never
			// repeat. For example, with N=2, M=3 and index vector [1,0], rest [0,1,2] yields 1 and
			// leaves [0,2], which yields 0, so rv becomes [1,0].
			int v = n.get(i);

			rv.set(i, rest.get(v));
			rest.removeElementAt(v);

		}

		return rv;

	}

	/**
	 * Multiplies 2..n, so it returns 1 for n of 0, 1 or any negative value.
	 */
	static long fact(int n) {
		long r = 1;
		for (int i = 2; i <= n; i++)
			r *= i;
		return r;
	}
	
	/**
	 * compute the product of all i from j-k up to j.
	 */
	public static long under(int k, int j) {
		// Multiplies k+1 factors. For example, under(2,5) is 3*4*5 = 60, and any range that spans
		// 0 yields 0.
		long prod=1;
		
		for (int i=j-k; i <= j; i++) {
			prod *= i;
			
		}
		
		return prod;
	}
	
	public static void generate_p(Vector<Integer> sizes) {

		// Index of the smallest size; on ties the first one is kept.
		int minarg = 0;
		
		for (int i=1; i < sizes.size(); i++) {
			if (sizes.get(i) < sizes.get(minarg)) {
				minarg = i;
			}
		}
		
		Vector<Integer> s = new Vector<Integer>();
		Vector<Vector<Integer>> bufs = new Vector<Vector<Integer>>();
		
		Vector<Vector<Integer>> subs = new Vector<Vector<Integer>>();

		for (int i=0; i < sizes.size(); i++) {
			
			bufs.add(new Vector<Integer>());

			Vector<Integer> sub = new Vector<Integer>();
			for (int j=0; j < sizes.get(i); j++) {
				sub.add(j);
			}
			
			subs.add(sub);
			
			// The smallest dimension is held to a single slot, and every other dimension gets as
			// many slots as its size; these become the limits of the index vectors.
			s.add(minarg == i ? 1 :  sizes.get(i));
		}
		
		// Every buffer receives exactly minsize entries, the length of the shortest dimension.
		int minsize = sizes.get(minarg);


		IncrementableVector iv = new IncrementableVector(s);
		
		while (iv.hasNext()) {
			
			Vector<Integer> v = iv.next();
			
			for (int i=0; i < v.size(); i++)  {
				
				Vector<Integer> buf = bufs.get(i);
				buf.clear();
				
				int s1 = v.get(i);
				
				
				Vector<Integer> subsub = subs.get(i);
				
				// fill the buffer cyclically starting at offset s1
				while (buf.size() < minsize) {
					
					// Wrapping at the end makes each buffer a cyclic run. For example, size 3,
					// offset 2 and minsize 2 give [2,0].
					if (s1 == subsub.size()) {
						s1 = 0;
					}
					
					buf.add(subsub.get(s1));
					s1++;
					
				}
				
				
			}

			System.out.println(bufs);

		}
		
		
		
		
	}
	
	public static void main2(String[] args) {

		Vector<Integer> sizes = new Vector<Integer>();
		
		for (int i=0; i < args.length; i++) {
			// Each argument must be an integer; anything else throws NumberFormatException.
			sizes.add(Integer.parseInt(args[i]));
		}

		generate_p(sizes);
	}
	
	
	static void cards1() {
		PermutationIterator it = new PermutationIterator(4, 52);		
		
		HashSet<Tuple<Integer>> combs = new HashSet<Tuple<Integer>>();		
		int j  =0;
		while (it.hasNext()) {
			Vector<Integer> c = it.next();
			
			// Sorting each ordered 4-selection and storing it as a Tuple in a HashSet leaves one
			// entry per unordered hand.
			Collections.sort(c);
			
			Tuple<Integer> t = new Tuple<>(4);
			
			for (int i=0; i < 4; i++)
				t.set(i, c.get(i));
			
			combs.add(t);
			
		}
	
		System.out.printf("got %d comb\n", combs.size());

		// Writes one hand per line as four ascending tab-separated card numbers, the format that
		// cards() reads back.
		PrintWriter out = FileUtils.getWriter("cards.txt");
		for (Tuple<Integer> tt : combs) {
			for (int i = 0; i < 4; i++) {	
				if (i > 0) out.printf("\t");
				out.printf("%d", tt.get(i));
			}
			
			out.println();
			
		}
		
		out.close();
		
	}

	static class Layout {
		Tuple<Integer> selection;
		Integer target;
		
		public Layout(Tuple<Integer> selection, int target) {
			this.selection = selection;
			if (target <= 4) {
				
				for (int i=0; i < 4; i++) {
				}
				
			}
		}
	
	}
	
	static void cards() {
		
		// Each line of cards.txt becomes an int array; only its first four fields are used.
		Vector<int[]> combs = ObjectGetter.map(FileUtils.getFieldSetIterator(new File("cards.txt"), "\t"), 
				ss -> StringUtils.convert_int(ss));
		
		
		HashSet<Tuple<Integer>> comb = new HashSet<>();
		
		for (int[] cc : combs) {

			Tuple<Integer> t = new Tuple<Integer>(4);
			
			for (int i=0; i < 4; i++)
				t.set(i, cc[i]);
			
			comb.add(t);

		}

		System.out.printf("got %d comb\n", comb.size());

		HashMap<Integer,HashSet<Tuple<Integer>>> touches = new HashMap<Integer, HashSet<Tuple<Integer>>>();
		
		
		for (Tuple<Integer> t : comb) {

			// Tuples are ascending, so this is the smallest gap between neighbours on a 52-cycle,
			// with the wrap gap 52+t0-t3. For example, {0,10,20,51} has wrap gap 1 and gaps 10, 10
			// and 31, giving 1.
			int mindist= 52 + (Integer) t.get(0) - (Integer) t.get(3);
			
			for (int i=1; i < 4; i++) {
				mindist = Math.min(mindist, (Integer) t.get(i) - (Integer) t.get(i-1));
			}
			
			// Groups hands by that smallest gap, creating each set on first use.
			HashSet<Tuple<Integer>> s = touches.get(mindist);
			if (s == null) {
				touches.put(mindist,  s = new HashSet<>());
			}
			
			s.add(t);
		}
		
		Set<Tuple<Integer>> comb0 = new HashSet<>();
		comb0.addAll(comb);
		
		for (int i=1; i < 4; i++) {

			HashSet<Tuple<Integer>> s = touches.get(i);			
			
			for (Tuple<Integer> t : s) {
			}
		}

		System.out.printf("after one card: %d\n", comb0.size());

		int cmd = 1;
		for (int i=0; i < 6; i++) {
			// The copy is needed because the lambda below may only capture an effectively final
			// variable.
			int cmd0 = cmd;
			// Selects hands whose first or second gap equals cmd, for cmd from 1 to 6. comb0 keeps
			// the rest.
			HashSet<Tuple<Integer>> s = ObjectGetter.toSet(ObjectGetter.filter(comb0, t -> 
				(Integer) t.get(1) - (Integer) t.get(0) == cmd0 || (Integer) t.get(2) - (Integer) t.get(1) == cmd0
				));

			comb0 = SetInfo.minus(comb0, s);
			
			System.out.printf("dist %d: %d todo left: %d\n", cmd, s.size(), comb0.size());

			cmd++;
			
		}
		
		HashSet<Tuple<Integer>> seen = new HashSet<>();
		seen.addAll(comb0);

		
		// The six orderings of three positions.
		int pa[][] = {
			
				{0,1,2 
				}, {0,2,1
				}, 
				
				{1,0,2
				}, {1,2,0
				},
				
				{2,0,1
				}, {2,1,0},
			
			
		};
		
		HashMap<Tuple<Integer>,Integer> codes = new HashMap<>();
		Vector<Tuple<Integer>> comb0V = ObjectGetter.toVector(comb0);

		Vector<Vector<Integer>> face2codes = new Vector<>();
		HashMap<Tuple<Integer>,HashSet<Tuple<Integer>>> backlinks = new HashMap<>();
		
		for (int i=0; i < comb0V.size(); i++) {
			Tuple<Integer> comb0t = comb0V.get(i);
			
			Vector<Integer> coco = new Vector<>();
			
			for (int j=0; j < 4; j++) {
				
				Tuple<Integer> t = new Tuple<Integer>(3);
				int i1=0;
				
				// Drops position j and keeps the other three cards in their order.
				for (int j1=0; j1 < 4; j1++) {
					if (j1 != j)
						t.set(i1++, comb0t.get(j1));
				}

					
				for (int[] p : pa) {
					
					Tuple<Integer> t2 = new Tuple<>(3);
					
					for (int k=0; k < 3; k++) {
						t2.set(k,t.get(p[k]));
					}
					
					Integer coco2 = codes.get(t2);
					if (coco2 == null) {
						// New ids are the current map size, so codes run 0, 1, 2 and so on in
						// first-seen order.
						codes.put(t2, coco2 = codes.size());
						
					}
					
					coco.add(coco2);

					// Maps each ordered 3-tuple to every hand it was cut from.
					HashSet<Tuple<Integer>> back = backlinks.get(t2);
					if (back == null) {
						backlinks.put(t2, back = new HashSet<Tuple<Integer>>());
					}
					
					back.add(comb0t);
					
				}
				
				
			}
			
			face2codes.add(coco);
			
		}

		System.out.printf("got %d 3-tuple combs (check: %d) 4->3 min: %d max: %d 3->4 min: %d max: %d\n", codes.size(), backlinks.size(),
				NumUtils.min(face2codes, v -> v.size()),
				NumUtils.max(face2codes, v -> v.size()),
				NumUtils.min(backlinks.values(), v -> v.size()),
				NumUtils.max(backlinks.values(), v -> v.size())
				);
		
		
		Vector<Map.Entry<Tuple<Integer>, HashSet<Tuple<Integer>>>> green = ObjectGetter.toVector(backlinks.entrySet());		
		
		NumUtils.sort(green, e -> e.getValue().size());

		System.out.printf("tree2four sorted: %d\n", green.size());
		
		HashMap<Tuple<Integer>,Tuple<Integer>>  four_2_three = new HashMap<>();
		HashMap<Tuple<Integer>,Tuple<Integer>>  three_2_four = new HashMap<>();


		int j=0;

		for (Map.Entry<Tuple<Integer>, HashSet<Tuple<Integer>>> e : green) {
			
			// Each ordered 3-tuple claims the first of its hands not yet claimed. four_2_three is
			// keyed by the 3-tuple and three_2_four by the hand, so each hand goes to at most one
			// 3-tuple.
			Vector<Tuple<Integer>> free = ObjectGetter.filter(e.getValue(), cc -> null == three_2_four.get(cc));
			
			j++;
			
			if (j%1000 == 0) {
			}
			
			if (free.size() == 0) {
				continue;
			}
			
			four_2_three.put(e.getKey(), free.get(0));
			three_2_four.put(free.get(0), e.getKey());
			
			
		}
		
		System.out.printf("brute force: %d backmap: %d\n", four_2_three.size(), three_2_four.size());

		Vector<Double> change = new Vector<>();

	System.out.printf("score: %2.2f\n", 0.0);
	

	int mmax = 15;
	
	int todo = 0;
	
	for (int i=1; i < mmax; i++) {
		HashSet<Tuple<Integer>> s = touches.get(i);
		if (s == null) {
			System.out.printf("%d: %d total: %d\n", i, 0, todo);
			continue;
		}
		
		todo += s.size();
		System.out.printf("%d: %d total: %d\n", i, s.size(), todo);
		
		// Rebuilt for each gap group; maps a 3-card subset to the hands assigned to it.
		HashMap<Tuple<Integer>,HashSet<Tuple<Integer>>> subs =  new HashMap<Tuple<Integer>, HashSet<Tuple<Integer>>>();

		for (Tuple<Integer> t : s) {
			
			// find a free one

			Tuple<Integer> bestsub= null;
			int bestsize=Integer.MAX_VALUE;
			
			// Drops each card in turn. The first subset not yet used wins at once; otherwise the
			// subset with the fewest hands wins, with the earliest kept on ties.
			for (int k=0; k < 4; k++) {
				
				Tuple<Integer> t3 = new Tuple<Integer>(3);
				int i1=0;
			
				for (int j1=0; j1 < 4; j1++)
					if (j1 != k)
						t3.set(i1++, t.get(j1));

				HashSet<Tuple<Integer>> conf = subs.get(t3);
				
				if (conf == null) {
					bestsub = t3;
					break;
				}
				
				if (bestsub == null || bestsize > conf.size()) {
					bestsize = conf.size();
					bestsub = t3;
				}
				
			}
			
			HashSet<Tuple<Integer>> conf = subs.get(bestsub);
			if (conf == null) {
				subs.put(bestsub, conf = new HashSet<Tuple<Integer>>());
			}
			
			conf.add(t);
			
		}

		System.out.printf("encodings: %d max: %d\n", subs.size(), NumUtils.max(subs.values(), s4 -> s4.size() ));
		
	}
	
	}		

	
	
	public static void main(String args[]) {
		// cards() expects the cards.txt file that cards1 writes.
		cards();
	}
	
	
}
