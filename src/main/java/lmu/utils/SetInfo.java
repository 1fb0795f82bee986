/*
 * Computes set relations over three representations: generic Sets, BitSets, and ascending Integer
 * sequences. There are three engines. The SetInfo constructor splits two hash sets into
 * intersection, exclusive parts and union. getBitSetInfo and the iterator form of
 * getSortedIntSetInfo do the same split in one merge pass over ascending indices. The static
 * helpers fold these engines over any number of inputs. The nested operator classes wrap them so
 * an Expression can evaluate query strings with the symbols !, +, ^ and -. Inputs to the
 * sorted-list operations must be ascending, and their results come out ascending too.
 */
package lmu.utils;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Each instance is a one-shot comparison of two sets done in the constructor. The counters are
 * always filled, while each of the four result sets stays null unless its flag was passed.
 */
public class SetInfo<A>{
	
	
	/**
	 * Kept only so toString can report the input sizes.
	 */
	Set set1, set2;
	
	/**
	 * The flags are distinct powers of two so they can be ORed together; ALL_FLAGS is 15.
	 */
	public static final int INTERSECTION_FLAG = 1;
	public static final int EXL_SET_1_FLAG = 2;
	public static final int EXL_SET_2_FLAG = 4;
	public static final int UNION_FLAG = 8;
	public static final int ALL_FLAGS = INTERSECTION_FLAG | EXL_SET_1_FLAG | EXL_SET_2_FLAG | UNION_FLAG;
	
	/**
	 * Merges two ascending lists, keeping duplicates. For example, [1,3] and [3,4] give [1,3,3,4]:
	 * 1 is drained first, then the equal 3s are both added, then 4 is added once the first list is
	 * exhausted.
	 */
	public static Vector mergeSort(Vector <Comparable> set1, Vector <Comparable> set2){
		PeakableIterator<Comparable> it1 = new PeakableIterator(set1.iterator());
		PeakableIterator<Comparable> it2 = new PeakableIterator(set2.iterator());
		Vector res = new Vector();
		while(it1.hasNext() || it2.hasNext()){
			Comparable c1 = it1.peak();
			Comparable c2 = it2.peak();
			if(c1!=null && c2!=null && 0 == c1.compareTo(c2)){
				res.add(c1);
				res.add(c2);
				it1.next();
				it2.next();
				continue;
			}
			
			// A null peak is treated as the end of that list. Both drain loops compare against c1
			// and c2 as captured at the top of the iteration, not against the updated peaks.
			while(it1.peak()!=null && (c2==null || it1.peak().compareTo(c2) < 0)){
				res.add(it1.peak());
				it1.next();
			}
			
			while(it2.peak()!=null && (c1==null || it2.peak().compareTo(c1) < 0)){
				res.add(it2.peak());
				it2.next();
			}
		}
		
		return res;
	}
	
	public static class BitSetInvertOperator extends Expression.Operator{
		int length;
		BitSetInvertOperator(int length){
			super(2,0,1,"!",null, BitSet.class);
			this.length=length;
		}
	
		/**
		 * Only the second operand is read; the first is ignored.
		 */
		public Object eval(final Object s1, final Object s2) {
			BitSet b1 = (BitSet)s2;
			final BitSet res = new BitSet(length);
			// The result holds the indices below length that this iterator yields with the true
			// flag, which main prints as the unset positions of b1.
			ObjectGetter.apply(AutoResizeBitSet.iterator(b1,true,length),
					(i)->{res.set(i);});
			return res;
		}
	}
	
	public static class SortedIntSetInvertOperator extends Expression.Operator{
		Vector<Integer> list;
		int[] array;
		
		/**
		 * Falls back to the int array when no Vector universe was given.
		 */
		Iterator<Integer> getAllIt(){
			return list!=null ? list.iterator() : CollectionIterator.getIterator(array);
		}
		
		private SortedIntSetInvertOperator(){
			super(2,0,1,"!",null, Vector.class);
		}
		
		public SortedIntSetInvertOperator(int[] all){
			this();
			array = all;
		}
		public SortedIntSetInvertOperator(Vector<Integer> all){
			this();
			list= all;
		}
		public Object eval(final Object s1, final Object s2) {
			Vector<Integer> b1 = (Vector)s2;
			Vector<Integer> res = new Vector<>();
			// The complement is the part of the universe missing from the operand, collected in
			// excl1. Operand values outside the universe would go to excl2, which is null, so they
			// are dropped; the universe must be ascending for the merge to work.
			getSortedIntSetInfo(getAllIt(),b1.iterator(),res,null);
			return res;
		}
	}
	
	static class SortedIntSetUnionOperator extends Expression.Operator{
		public SortedIntSetUnionOperator(){
			super(2,1,1,"+",Vector.class,Vector.class);
		}

		@Override
		public Object eval(Object o1, Object o2) {
			Vector<Integer> sl1 = (Vector)o1;
			Vector<Integer> sl2 = (Vector)o2;
			Vector<Integer> res = new Vector<>();
			getSortedIntSetInfo(sl1,sl2,null,null,res);
			return res;
		}		
	}
	
	
	static class BitSetUnionOperator extends Expression.Operator{
		public BitSetUnionOperator(){
			super(2,1,1,"+",BitSet.class, BitSet.class);
		}

		@Override
		public Object eval(Object o1, Object o2) {
			BitSet s1 = (BitSet)o1;
			BitSet s2 = (BitSet)o2;
			// The size is only an initial capacity; the loops below set every index of both
			// operands.
			BitSet res = new BitSet(Math.max(s1.length(),s2.length()));
			ObjectGetter.apply(AutoResizeBitSet.iterator(s1),(i)->res.set(i));
			ObjectGetter.apply(AutoResizeBitSet.iterator(s2),(i)->res.set(i));
			return res;
		}		
	}
	
	static class SortedIntSetIntersectOperator extends Expression.Operator{
		public SortedIntSetIntersectOperator(){
			super(2,1,1,"^",Vector.class,Vector.class);
		}

		@Override
		public Object eval(Object o1, Object o2) {
			Vector<Integer> l1,l2;
			l1 = (Vector)o1;
			l2 = (Vector)o2;
			// The intersection is returned directly; no optional vectors are filled.
			return getSortedIntSetInfo(l1,l2,null,null);
		}
		
	}
	
	static class BitSetIntersectOperator extends Expression.Operator{
		Logger log = LogConfig.getLogger();
		public BitSetIntersectOperator(){
			super(2,1,1,"^",BitSet.class,BitSet.class);
		}

		@Override
		public Object eval(Object s1, Object s2) {
			BitSet b1,b2;
			b1 = (BitSet)s1;
			b2 = (BitSet)s2;
			return getBitSetInfo(b1,b2,null,null,null);
		}
		
	}
	
	static class SortedIntSetMinusOperator extends Expression.Operator{
		public SortedIntSetMinusOperator(){
			super(2,1,1,"-",Vector.class,Vector.class);
		}
		@Override
		public Object eval(Object s1, Object s2) {
			Vector<Integer> l1,l2;
			l1 = (Vector)s1;
			l2 = (Vector)s2;
			Vector<Integer> res = new Vector<>();
			getSortedIntSetInfo(l1,l2,res,null,null);
			return res;
		}
	}
	
	static class BitSetMinusOperator extends Expression.Operator{
		public BitSetMinusOperator(){
			super(2,1,1,"-",BitSet.class,BitSet.class);
		}

		@Override
		public Object eval(Object s1, Object s2) {
			BitSet b1,b2;
			b1 = (BitSet)s1;
			b2 = (BitSet)s2;
			// The cardinality serves only as an initial capacity, since BitSet grows as bits are
			// set.
			int size = b1.cardinality();
			BitSet res = new BitSet(size);
			// Copying b1 must come before clearing b2's bits; in the reverse order the result
			// would simply equal b1.
			ObjectGetter.apply(AutoResizeBitSet.iterator(b1),(i)->res.set(i));
			ObjectGetter.apply(AutoResizeBitSet.iterator(b2),(i)->res.clear(i));
			return res;
		}
	}

	public static class SetInvertOperator extends Expression.Operator{
		Set all_elem;
		public SetInvertOperator(Set all){
			super(2,0,1,"!", Set.class, Set.class);
			all_elem = all;
		}
		
		@Override
		public Object eval(Object s1, Object s2) {
			// The universe is checked at evaluation time, so an Expression built with a null
			// universe fails only when ! is used.
			if(all_elem == null)
				throw new RuntimeException("cannot use invert operator on set, the whole set is undefined");
			Set s = (Set)s2;
			HashSet res = new HashSet();
			for(Object elem : all_elem){
				if(s.contains(elem))
					continue;
				res.add(elem);
			}
			return res;
		}
	}
	
	/**
	 * Only the invert operator is registered for plain Sets.
	 */
	public static Expression buildSetExpression(Set all_elem, String query, Set ... sets){
		Expression expr = getSetExpression(all_elem);
		return Expression.buildExpression(expr,query,sets);
	}
	
	public static Expression getSetExpression(Set all_elem){
		Expression expr = new Expression();
		expr.registerOperator(new SetInvertOperator(all_elem));
		return expr;
	}
	
	/**
	 * vector_size bounds the universe that ! complements against; the result is cast to BitSet, so
	 * the query must evaluate to one.
	 */
	public static BitSet evalBitSetExpression(int vector_size, String query, Object ... vars){
		Expression expr = getBitSetExpression(vector_size);
		return (BitSet)expr.evalExpression(query,vars);
	}
	
	public static Expression getBitSetExpression(int vector_size){
		Expression expr = new Expression();
		expr.registerOperator(new BitSetInvertOperator(vector_size));
		expr.registerOperator(new BitSetUnionOperator());
		expr.registerOperator(new BitSetIntersectOperator());
		expr.registerOperator(new BitSetMinusOperator());
		return expr;
	}
	
	public static Expression getSortedIntSetExpression(SortedIntSetInvertOperator op){
		Expression expr = new Expression();
		expr.registerOperator(op);
		expr.registerOperator(new SortedIntSetUnionOperator());
		expr.registerOperator(new SortedIntSetIntersectOperator());
		expr.registerOperator(new SortedIntSetMinusOperator());
		return expr;
	}
	
	public static Expression getSortedIntSetExpression(int[] all){
		return getSortedIntSetExpression(new SortedIntSetInvertOperator(all));
	}
	
	public static Expression getSortedIntSetExpression(Vector<Integer> all){
		return getSortedIntSetExpression(new SortedIntSetInvertOperator(all));
	}
	
	/**
	 * Yields 0..limit inclusive, which is limit+1 ascending values, so it can serve as the
	 * universe for the sorted-int invert operator. A limit below -1 makes the Vector constructor
	 * throw IllegalArgumentException.
	 */
	public static Vector<Integer> getFullIntVector(int limit){
		Vector<Integer> vec = new Vector<>(limit+1);
		for(int i = 0; i <= limit; i++)
			vec.add(i);
		return vec;
	}
	
	/**
	 * These are counted for every comparison regardless of flags.
	 */
	int n_excl_set1 = 0;
	int n_excl_set2 = 0;
	int n_intersection = 0;
	int n_union=0;
	public HashSet<A> exl_set1 = null;
	public HashSet<A> exl_set2 = null;
	public HashSet<A> intersection_set = null;
	public HashSet<A> union_set = null;

	/**
	 * Each idx equals the constant's declaration position, so values() order matches the slot
	 * order used by getSets.
	 */
	public enum SetType{MERGED(0),OVERLAP(1),DISTINCT1(2),DISTINCT2(3);
		public int idx;
		SetType(int idx){
			this.idx = idx;
		}
		
		public static SetType get(int idx){
			switch(idx){
			case 0: return MERGED;
			case 1: return OVERLAP;
			case 2: return DISTINCT1;
			case 3: return DISTINCT2;
			// Any index outside 0..3 maps to null.
			default: return null;
			}
		}
		
		public static int length() {return 4;}
		
		static public <A> Vector<Set<A>> getSets(Set<A> set1, Set<A> set2){
			// ret must already hold four slots, since the loop below fills them by position with
			// set() rather than add().
			Vector<Set<A>> ret = ObjectGetter.mapIndex(SetInfo.SetType.length(), (i)-> null);
			SetInfo<A> inf = new SetInfo(set1,set2, SetInfo.ALL_FLAGS);
			for(SetType t : SetType.values()){
			switch(t){
			case MERGED:
				ret.set(t.idx, inf.union_set);
				break;
			case OVERLAP:
				ret.set(t.idx, inf.intersection_set);
				break;
			case DISTINCT1:
				ret.set(t.idx, inf.exl_set1);
				break;
			case DISTINCT2:
				ret.set(t.idx, inf.exl_set2);
				break;
			}}
			// Writes each slot's size to stdout, with -1 for a null slot.
			System.out.println("will return " + ObjectGetter.map(ret, (p) -> (p==null ? -1 : p.size())));
			return ret;
		}
		
	};
	
	static public  <A> boolean equals(Set<A> set1, Set<A> set2){
		if(set1 == null && set2 == null)
			return true;
		if(set1==null || set2==null)
			return false;
		// Equal sizes plus an intersection of that same size means every element of set1 is in
		// set2.
		if(set1.size() != set2.size())
			return false;
		Set<A> inter = intersect(set1,set2);
		return inter.size() == set1.size();
	}

	public  static <A> Set<A> union(Collection<Set<A>> sets){
		return union(sets.iterator());
	}
	
	public static <A>  Set<A> union(Set<A> ... sets){
		return union(new CollectionIterator(sets));
	}
	
	public static <A>  Set<A> union(Iterator<Set<A>> it){
		HashSet<A> res = new HashSet();
		ObjectGetter.apply(it, (set)->{ 
			// Null sets in the sequence are skipped; the result is always a new HashSet.
			if(set==null) return;
			res.addAll(set);});
		return res;
	}
	
	static public BitSet bs_intersect(Collection<BitSet> sets){
		return bs_intersect(sets.iterator());
	}
	static public  BitSet bs_intersect(Iterator<BitSet> it){
		// An empty sequence gives null. A single BitSet is returned itself, not a copy; with two
		// or more, each step builds a new BitSet.
		if(!it.hasNext()) return null;
		BitSet res = it.next();
		BitSetIntersectOperator op = new BitSetIntersectOperator();
		while(it.hasNext())
			res = (BitSet)op.eval(res, it.next());
		return res;
	}
	static public BitSet intersect(BitSet ... sets){
		return bs_intersect(new CollectionIterator(sets));
	}
	
	static public BitSet bs_union(BitSet ... sets){
		return bs_union(new CollectionIterator(sets));
	}
	
	static public  BitSet bs_union(Collection<BitSet> sets){
		// An empty collection gives null, and a single element is returned as given by
		// ObjectGetter.first without any union step.
		if(sets.size() < 2)
			return sets.size()==0 ? null : ObjectGetter.first(sets);
		return bs_union(sets.iterator());
	}
	
	static public BitSet bs_union(Iterator<BitSet> it){
		if(!it.hasNext()) return null;
		final BitSet res0 = it.next();
		if(!it.hasNext()) return res0;
		final BitSet res1 = it.next();
		final BitSetUnionOperator op = new BitSetUnionOperator();
		BitSet res = (BitSet)op.eval(res0, res1);
		while(it.hasNext())
		  res = (BitSet)op.eval(it.next(), res); 
	   return res;
	}
	
	static public  BitSet union(BitSet ... sets){
		// Unlike bs_union, this overload rejects fewer than two arguments.
		if(sets.length < 2) throw new RuntimeException("need at least to sets");
		return bs_union(new CollectionIterator(sets));
	}

	
	static public BitSet bs_minus(BitSet ... sets){
		return minus(sets);
	}
	
	/**
	 * Folds left: sets[0] minus sets[1], then that result minus each later set. For example,
	 * {1,2,3} minus {2} minus {3} gives {1}.
	 */
	static public  BitSet minus(BitSet ... sets){
		if(sets.length < 2) throw new RuntimeException("need at least to sets");
		BitSetMinusOperator op = new BitSetMinusOperator();
		BitSet ret = (BitSet) op.eval(sets[0], sets[1]);
		for(int i = 2; i < sets.length; i++)
			ret = (BitSet)op.eval(ret,sets[i]);
		return ret;
	}
	
	public static <A> Set<A> intersect_sets(Collection<Set<A>> sets){
		return intersect(sets.iterator());
	}
	
	public static <A> Set<A> intersect(Set<A> ... sets){
		return intersect(new CollectionIterator(sets));
	}
	public static <A> Set<A> intersect(Collection<Set<A>> sets){
		return intersect(sets.iterator());
	}
	
	public static <A> Set<A> intersect(Iterator<Set<A>> it){
		// next() is called without a hasNext check, so an empty collection iterator throws
		// NoSuchElementException. A single set is returned itself. A null set met during the fold
		// makes the whole result null.
		Set<A> result = it.next();
		while(it.hasNext()){
			Set<A> newSet = it.next();
			if(result==null){
				return null;
			}
			if(newSet==null){
				return null;
			}
			SetInfo<A> si = new SetInfo(result, newSet,INTERSECTION_FLAG);
			result = si.intersection_set ;
		}
		return result;
	}
	
	public static <A> Set<A> minus(Set<A>... sets){
		// With one argument sets[0] is returned itself; with more, each step yields a new exl_set1
		// HashSet.
		Set<A> erg = sets[0];
		for(int i=1;i<sets.length;i++){
			SetInfo<A> si = new SetInfo(erg,sets[i],EXL_SET_1_FLAG);
			erg = si.exl_set1;
		}
		return erg;
	}
	
	public static <A> TreeSet<A> minusT(TreeSet<A>... sets){
		// The first set is copied, so none of the inputs is modified by removeAll.
		TreeSet<A> erg = new TreeSet();erg.addAll(sets[0]);
		for(int i=1;i<sets.length;i++){
			erg.removeAll(sets[i]);
		}
		return erg;
	}
	
	public static Vector<Integer> intersect(Vector...arrays){
		// Zero vectors give null and one vector is returned itself; intersectV differs by
		// returning an empty vector for zero inputs.
		if(arrays.length==0)
			return null;
		if(arrays.length==1)
			return arrays[0];
		
		Vector<Integer> inter = intersect2(arrays[0],arrays[1]);
		for(int j=2;j<arrays.length;j++){
			inter = intersect2(inter,arrays[j]);
		}
		return inter;
	}
	
	public static Vector<Integer> intersectV(Collection<Vector<Integer>> arrays){
		Vector<Vector<Integer>> list = ObjectGetter.toVector(arrays);
		if(list.size()==0)
			return new Vector<Integer>();
		if(list.size()==1)
			return list.get(0);
		
		Vector<Integer> inter = intersect2(list.get(0),list.get(1));
		for(int j=2;j<list.size();j++){
			inter = intersect2(inter,list.get(j));
		}
		return inter;
	}
	
	
	public static Vector<Integer> intersect2(Vector<Integer> ar1, Vector<Integer> ar2){
		return getSortedIntSetInfo(ar1,ar2,null,null);
	}
	
	public  static Vector<Integer> union(Vector ... arrays){
		// At least two vectors are required, since arrays[1] is read unconditionally.
		Vector<Integer> uni = union2(arrays[0], arrays[1]);
		for(int j = 2; j < arrays.length; j++){
			uni = union2(uni, arrays[j]);
		}
		return uni;
	}
	
	public  static Vector<Integer> union2(Vector<Integer> ar1, Vector<Integer> ar2){
		Vector<Integer> union = new Vector<>();
		getSortedIntSetInfo(ar1,ar2,null,null,union);
		return union;
	}
	
	public  static Vector<Integer> minus(Vector ... arrays){
		// Folds left over ascending vectors: arrays[0] minus each later vector in turn.
		Vector<Integer> erg= minus2(arrays[0], arrays[1]);
		for(int j=2;j<arrays.length;j++){
			erg = minus2(erg,arrays[j]);
		}
		return erg;
	}
	
	private  static Vector<Integer> minus2(Vector<Integer> ar1, Vector<Integer> ar2){
		Vector<Integer> minus = new Vector<>();
		getSortedIntSetInfo(ar1,ar2,minus,null);
		return minus;
	}
	
	
	public static HashMap<Integer,Integer> count(Vector<Integer> ... arrays){
		HashMap<Integer,Integer> cr = new HashMap<>();
		// Each occurrence is counted, so a value repeated inside one vector adds more than one to
		// its tally.
		for(Vector<Integer> v : arrays)
		for(Integer it : v){
			Integer num = cr.get(it.intValue());
			if(num==null){
				num=0;
			}
			cr.put(it.intValue(), num+1);
		}
		return cr;
		
	}
	
	public static Vector<Integer> getCountFiltered(boolean above, int thres, Vector<Integer> ... arrays){
		HashMap<Integer,Integer> map = count(arrays);
		Vector<Integer> keeper = new Vector<>();
		for(Integer key : map.keySet()){
			int num = map.get(key);
			// Comparisons are strict. For example, with above true and thres 2, a value must occur
			// at least 3 times to be kept. The result follows HashMap iteration order, so it is
			// not guaranteed to be ascending.
			if(above && num > thres || !above && num < thres)
				keeper.add(key);
		}
		return keeper;
		
	}
	
	public  static Vector<Integer> getSortedIntSetInfo(Vector<Integer> ar1, Vector<Integer> ar2){
		return getSortedIntSetInfo(ar1,ar2,null,null);
	}
	
	public  static Vector<Integer> getSortedIntSetInfo(Vector<Integer> i1, Vector<Integer> i2,
		Vector<Integer> excl1,Vector<Integer> excl2	){
		return getSortedIntSetInfo(i1, i2, excl1, excl2, null);
	}
	
	/**
	 * The Vector and int[] overloads all end in the iterator form below; any optional vector left
	 * null is skipped.
	 */
	public  static Vector<Integer> getSortedIntSetInfo(Vector<Integer> i1, Vector<Integer> i2,
			Vector<Integer> excl1,Vector<Integer> excl2,
			Vector<Integer> union ){
			return getSortedIntSetInfo(i1.iterator(),i2.iterator(),excl1,excl2,union);
	}
	
	public  static Vector<Integer> getSortedIntSetInfo(int[] i1, int[] i2){
		return getSortedIntSetInfo(i1,i2,null,null);
	}
	
	public  static Vector<Integer> getSortedIntSetInfo(int[] i1, int[] i2,
		Vector<Integer> excl1,Vector<Integer> excl2	){
			return getSortedIntSetInfo(CollectionIterator.getIterator(i1),CollectionIterator.getIterator(i2),
					excl1,excl2);
	}
	
	public  static Vector<Integer> getSortedIntSetInfo(Iterator<Integer> it1, Iterator<Integer> it2){
		return getSortedIntSetInfo(it1,it2,null,null);
	}
	
	public  static Vector<Integer> getSortedIntSetInfo(Iterator<Integer> it1, Iterator<Integer> it2,
		Vector<Integer> excl1,Vector<Integer> excl2	){
		return getSortedIntSetInfo(it1, it2, excl1, excl2, null);
}
	
	/**
	 * Same merge as the sorted-int version, but it walks set-bit indices, which are ascending by
	 * construction. The returned intersection is a new BitSet, and the optional BitSets are only
	 * written to when non-null.
	 */
	public  static BitSet getBitSetInfo(BitSet b1, BitSet b2,
			BitSet excl1,BitSet excl2,
			BitSet union ){
			
		PeakableIterator<Integer> it1 = new PeakableIterator(AutoResizeBitSet.iterator(b1));
		PeakableIterator<Integer> it2 = new PeakableIterator(AutoResizeBitSet.iterator(b2));
		BitSet intersection = new BitSet(Math.min(b1.length(), b2.length()));
		while (it1.hasNext() || it2.hasNext()) {
			Integer next1 = it1.peak(), next2 = it2.peak();
			if(next1 != null && next2 != null && next1.intValue() == next2.intValue()){
				intersection.set(next1);
				if(union!=null) union.set(next1);
				it1.next();
				it2.next();
				continue;
			}
			while (it1.peak()!=null && (next2==null || it1.peak() < next2)) {
				if(excl1!=null)excl1.set(it1.peak());
				if(union!=null) union.set(it1.peak());
				it1.next();
			}
			
			while (it2.peak()!=null && (next1==null || it2.peak() < next1)) {
				if(excl2!=null)excl2.set(it2.peak());
				if(union!=null) union.set(it2.peak());
				it2.next();
			}
		}
		return intersection;
	}
	
	// walks two ascending int sequences in parallel; returns the intersection and fills the optional exclusive and union vectors
	public  static Vector<Integer> getSortedIntSetInfo(Iterator<Integer> it1, Iterator<Integer> it2,
			Vector<Integer> excl1,Vector<Integer> excl2,
			Vector<Integer> union ){
			
			// Example: [1,2,5] and [2,3] give intersection [2], excl1 [1,5], excl2 [3], and union
			// [1,2,3,5]; each value is emitted in ascending order.
			PeakableIterator<Integer> i1 = new PeakableIterator(it1);
			PeakableIterator<Integer> i2 = new PeakableIterator(it2);
			Vector<Integer> inter = new Vector<Integer>();
			while (i1.hasNext() || i2.hasNext()) {
				Integer next1 = i1.peak(), next2 = i2.peak();
				// Equal heads go to the intersection once and advance both sides. Without the
				// continue, the drain loops would compare against stale heads.
				if(next1 != null && next2 != null && next1.intValue() == next2.intValue()){
					inter.add(next1);
					if(union!=null) union.add(next1);
					i1.next();
					i2.next();
					continue;
				}
				// This drains every value of the first sequence that lies below the other head; a
				// null head means the other sequence is exhausted, so everything remaining is
				// drained.
				while (i1.peak()!=null && (next2==null || i1.peak() < next2)) {
					if(excl1!=null)excl1.add(i1.peak());
					if(union!=null) union.add(i1.peak());
					i1.next();
				}
				
				while (i2.peak()!=null && (next1==null || i2.peak() < next1)) {
					if(excl2!=null)excl2.add(i2.peak());
					if(union!=null) union.add(i2.peak());
					i2.next();
				}
			}
			return inter;
	}
	
		
	public int getNumOnlyInSet1(){
		return n_excl_set1;
	}
	
	public int getNumOnlyInSet2(){
		return n_excl_set2;
	}
	
	/**
	 * Only a single flag value matches, so a combined mask such as 3 returns null. A set whose
	 * flag was not passed to the constructor is also null.
	 */
	public Set<A> getSet(int flag){
	switch(flag){
	case INTERSECTION_FLAG: return intersection_set;
	case EXL_SET_1_FLAG: return exl_set1;
	case EXL_SET_2_FLAG: return exl_set2;
	case UNION_FLAG: return union_set;
	default: return null;
	}
	}
	
	public static boolean isDisjunct(Set s1, Set s2) {
		return 0== getIntersectionSize(s1,s2);
	}
	
	static public int getIntersectionSize(Set s1, Set s2){
		// A null set counts as having no overlap, so isDisjunct is true for it.
		if(s1==null || s2 == null)
			return 0;
		else{
			return new SetInfo(s1,s2).getIntersectionSize();
		}
	}
	
	public int getIntersectionSize(){
		return n_intersection;
	}
	
	public SetInfo(Set<A> set1, Set<A> set2){
		this(set1,set2,0);
	}
	
	/**
	 * Example: flags 9 (INTERSECTION_FLAG|UNION_FLAG) allocates only intersection_set and
	 * union_set. Both inputs must be non-null, since they are iterated directly.
	 */
	public SetInfo(Set<A> set1, Set<A> set2, int flags){
		if((flags & INTERSECTION_FLAG)>0)
		intersection_set = new HashSet<A>();
		if((flags & EXL_SET_1_FLAG)>0)
		exl_set1 = new HashSet<A>();
		if((flags & EXL_SET_2_FLAG)>0)
		exl_set2 = new HashSet<A>();
		if((flags & UNION_FLAG)>0) union_set = new HashSet<A>();
		this.set1 = set1;
		this.set2 = set2;
		// The first pass sorts every element of set1 into either the intersection or exl_set1 and
		// adds it to the union.
		for(Object e1: set1){
			if(union_set!=null) union_set.add((A)e1);
			if(!set2.contains(e1)){
				n_excl_set1++;
				if(exl_set1!=null) exl_set1.add((A)e1);
			}
			else{
				if(intersection_set!=null)	intersection_set.add((A)e1);
				n_intersection ++;
			}
		}
		
		// The second pass skips the shared elements already handled, so each union element is
		// added once and n_excl_set2 counts only elements unique to set2.
		for(Object e2: set2){
			if(set1.contains(e2))
				continue;
			if(union_set!=null) union_set.add((A)e2);
			n_excl_set2++;
			if(exl_set2!=null) exl_set2.add((A)e2);
		}
	}
	
	/**
	 * The matrix is symmetric, so only j >= i is computed. Each diagonal cell is the cluster's own
	 * size, and a null cluster gives zeros.
	 */
	public static <A> int[][] getContingencyTable(Vector<HashSet<A>> clusters){
		int num_cl = clusters.size();
		int[][] ret = new int[num_cl][num_cl];
		for(int i=0;i<num_cl;i++)
		for(int j=i;j<num_cl;j++){
			int count = SetInfo.getIntersectionSize(clusters.get(i), clusters.get(j));
			ret[i][j]=count;
			ret[j][i]=count;
		}
		return ret;
	}
	
	public String toString(){
		return String.format("S1: %d(exl: %d) S2: %d (excl:%d) intersection: %d",set1.size(),n_excl_set1, set2.size(), n_excl_set2, n_intersection);
	}
	
	public static class SetConsistence<A>{
		public Vector<Vector<Double>> setsize2distrib;
		public Vector<Pair<A,Vector<Double>>> values;
		public SetConsistence(){
			values = new Vector<>();
		}
	}
	
	/**
	 * Groups the elements of all subsets by select, collects the numeric key values of each group,
	 * and sorts them with the chosen direction. For every group it records one representative
	 * element with its sorted values.
	 */
	public static <A,B,C extends Number> SetConsistence<A> getNumOfSetsToDistrib(Collection<Collection<A>> subsets, 
			ObjectGetter.MapGetter<A,B> select, 
			ObjectGetter.MapGetter<A,C> key,
			boolean increasing_score
	){
		SetConsistence<A> sc = new SetConsistence<>();
		sc.setsize2distrib = ObjectGetter.mapIndex(subsets.size(),(i)-> 
		new Vector());
		HashMap<B,Vector<Number>> key2num = new HashMap();
		HashMap<B,A> key2sub = new HashMap();
		ObjectGetter.apply(subsets,(s)->
		ObjectGetter.apply(s,(elem)->{
		B k = select.get(elem);
		C v = key.get(elem);
		MapBuilder.updateV(key2num, k , v);
		}));
		ObjectGetter.apply(subsets,(s)->
		ObjectGetter.apply(s,(elem)->{
			B k = select.get(elem);
			// When several elements share a group key, the one seen last overwrites the others as
			// the representative.
			key2sub.put(k , elem);
		}));
		for(Map.Entry<B,Vector<Number>> e : key2num.entrySet()){
			Vector<Number> vals = e.getValue();
			NumUtils.sort(vals,(n)->n,increasing_score);
			sc.values.add(Pair.create(key2sub.get(e.getKey()),ObjectGetter.map(vals,(num)->num.doubleValue())));
			for(int i = 0 ; i < vals.size(); i++){
				// Values are placed in reverse slots. For example, sorted [a,b,c] puts a into slot
				// 2, b into slot 1 and c into slot 0. A group larger than subsets.size() would
				// index past the prepared slots.
				sc.setsize2distrib.get(vals.size()-1-i).add(vals.get(i).doubleValue());
			}
		}
		return sc;
	}

	/**
	 * Demonstrates both iterator modes on a 10-bit set with bits 0 and 7 set, printing the set and
	 * then the unset positions.
	 */
	public static void main(String[] args){
		BitSet b = new BitSet(10);
		b.set(0);
		b.set(7);
		ObjectGetter.apply(AutoResizeBitSet.iterator(b), (i) -> System.out.println(" next set: " + i));
		ObjectGetter.apply(AutoResizeBitSet.iterator(b,true, 10), (i) -> System.out.println(" next unset: " + i));
	}
	
}
