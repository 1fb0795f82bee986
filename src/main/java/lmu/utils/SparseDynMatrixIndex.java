package lmu.utils;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

/**
 * this class is used to build up a sparse matrix with the ability to find the largest (x,y) within every child of an Element(a,b) and also to start in any given Element.
 * **/
public class SparseDynMatrixIndex{
	/**
	 * Column x holds the y values added for x, unsorted until sort() runs. A column can be null or
	 * empty, and every reader skips both. Duplicates are kept, so a pair added twice is stored and
	 * iterated twice.
	 */
	AutoResizeVector<Vector<Integer>> x_matchings = new AutoResizeVector<Vector<Integer>>();
	
	/**
	 * Walks all stored pairs by ascending x and, within a column, in the column's order. That
	 * order is ascending y because getDynMatrixIterator sorts first.
	 */
	class DynIterator implements Iterator<Pair<Integer,Integer>>{
		int idx = 0;
		Iterator<Integer> it;
		/**
		 * Every next() fills and returns this same instance, so a caller that keeps results must
		 * clone them.
		 */
		Pair<Integer,Integer> p = new Pair<Integer,Integer>();
		public DynIterator(){
			// Moves to the first non-empty column, so hasNext is false at once for an empty index.
			calcNextIt();
		}
		@Override
		public void remove() {		
		}
		@Override
		public boolean hasNext(){
			if(it != null && it.hasNext())
				return true;
			return false;
		}
		@Override
		public Pair<Integer,Integer> next() {
			// Past the end this returns null instead of throwing NoSuchElementException.
			if(null == it)
				return null;
			int y = it.next();
			p.set(idx, y);
			// A used-up column is left at once. This keeps it either null or holding a next
			// element, which is all hasNext checks.
			if(!it.hasNext()){
				idx++;
				calcNextIt();
			}
			return p;
		}
		void calcNextIt(){
			it = null;
			
			//check if current idx got values
			while(idx < x_matchings.size() && 
					(x_matchings.get(idx) == null 
					|| x_matchings.get(idx).size() == 0
					)){
				idx++;
			}
			if(idx >= x_matchings.size()){
				return;//no more iterators
			}
			it = x_matchings.get(idx).iterator();			
		}		
	}
	public Iterator<Pair<Integer,Integer>> getDynMatrixIterator(){
		// The binary search in PrefIterator needs every column ascending. sort() does nothing if
		// no pair was added since the last sort.
		sort(); //make sure vector is sorted
		return new DynIterator();
	}

	/**
	 * The column is created on first use and y is appended unordered, so callers must mark the
	 * index unsorted.
	 */
	void add(AutoResizeVector<Vector<Integer>> x_matchings, int x, int y){
		Vector<Integer> v = x_matchings.get(x);
		if(v == null){
			x_matchings.set(x, v=new Vector<Integer>());
		}
		v.add(y);
	}
	/**
	 * Every addMatch clears this. While it is true, sort() skips the per-column sorting.
	 */
	boolean _sorted = false;
	void sort(){
		if(_sorted){//already in proper order
			return;
		}
		for(Vector<Integer> y_matchings : x_matchings){
			if(y_matchings == null)
				continue;
			Collections.sort(y_matchings);
		}
		_sorted = true;
	}

	/**adds the given pair to this index**/
	public void addMatch(int x, int y){
		_sorted = false;//dirty index -> sort first
		add(x_matchings,x,y);
	}
	/**adds the given pair to this index**/
	public void addMatch(Pair<Integer,Integer> n){
		_sorted = false;//dirty index
		add(x_matchings,n.getFirst(),n.getSecond());
	}
	
	/**
	 * Starting at (x,y), yields stored pairs (a,b) with a <= x and b <= y, other than (x,y), where
	 * none lies at or below another. From one result to the next, x falls and y rises strictly.
	 * Example: start (5,7), column 5 = {2,7}, column 4 = {1,3,7}, column 3 = {7}. This yields
	 * (5,2) and then (4,7). Column 3 is passed over because 7 is not above the last y. Stored y
	 * must be non-negative, since -1 means "none".
	 */
	class PrefIterator implements Iterator<Pair<Integer,Integer>>{
		/**
		 * Starting at -1 lets y = 0 qualify for the first result.
		 */
		int stop_y = -1;//specifies the highest y position, which should not be crossed

		int target_y = 0;//target position in next search
		int target_x = 0;//target position in next search

		int startx = -1;
		
		Pair<Integer,Integer> n = new Pair<Integer,Integer>(0,0);//current result
		
		boolean verbose = false;
		PrefIterator(int x, int y, boolean verbose){
			//make sure it is sorted
			sort();
			startx = x;
			this.verbose = verbose;
			target_x = x;
			target_y = y;
			if(verbose)
				System.out.printf("start at: x: %d y: %d\n",x,y);
			// The first result is computed up front so hasNext can read n.
			calcNext();//prepare first value
		}
		
		public void remove(){
			throw new UnsupportedOperationException("remove not supported on PrefIterator");
		}
		public Pair<Integer, Integer> next() {
			// calcNext overwrites n, so the value is copied before advancing.
			Pair<Integer,Integer> res = n.clone(); //copy for ret val
			calcNext();
			return res;
		}
		public boolean hasNext() {
			// calcNext stores y = -1 once no column further left yields a result.
			return n.getSecond() >= 0;
		}
		
		/**
		 * returns the y value within the y_matchings of column x, which is the maximum y <= input_y and y > min_y. If non of the given elements match, return -1. 
		 * **/
		int get_y(int x, int input_y, int min_y){
			Vector<Integer> y_matchings = x_matchings.get(x);			
			
			if(y_matchings == null || y_matchings.size() == 0)
				return -1;//nothing to do here

			//array is not empty -> we found at least one child for this x-coordinate
			int lower = 0, upper = y_matchings.size()-1;//we search in interval [lower,upper]
			// Invariant: every slot above upper holds a y greater than input_y, and every slot
			// below lower holds a smaller one. When lower == upper, that slot or the one before it
			// holds the answer. Example: {1,3,7} with input_y 5: med 1 gives 3 < 5, so lower = 2.
			// Then 7 > 5, so the step back gives 3.
			while(lower != upper){//we reduce the interval size until it becomes 1
				int med = (int)(0.5*(lower+upper));//rounds down
				int med_y = y_matchings.get(med);
				if(med_y == input_y){//we got a full match
					//adjust upper done
					upper = med;
					lower = med;
					break;
				}else if(med_y < input_y){//input coordinate is bigger than mid -> search higher parts of matrix
					lower = Math.min(upper, med+1);
				}else{//inputcoordinate is smaller than mid -> lower part of matrix
					// With lower == med this clamps to med itself, whose y is too large. The step
					// back below corrects it.
					upper = Math.max(lower, med-1);
				}
			}
			//we found the maximum index, for which has to hold: y_matches[x][idx] <= input_y
			//if we already have a full match, there is nothing to do here...
			int new_y = y_matchings.get(lower);
			// Only the final slot can exceed input_y. Stepping back yields -1 when even the first
			// y is larger.
			if(new_y > input_y){
				lower--;
			}
		
			//get y value
			int array_idx_start = lower;

			// Only the largest fitting y is tested against min_y, because every smaller y in the
			// column would fail too.
			if(array_idx_start >= 0 && y_matchings.get(array_idx_start) > min_y){
				return y_matchings.get(array_idx_start);
			}
			return -1;
		}

		void calcNext(){//calculate next value(note that this method needs at least lg(n) time)
			int new_child_y = -1;
			//loop over every child of current point, ordered by their x-coordinate
			while(target_x >= 0){
				// In the start column y is lowered by one, which excludes the start pair and any
				// equal y. Columns to the left accept y equal to target_y.
				new_child_y = get_y(target_x,target_x == startx?target_y-1:target_y,stop_y);
				if(verbose)
					System.out.printf("test: x: %d (y: %d-%d) res: %d\n",target_x,target_x == startx?target_y-1:target_y, stop_y,new_child_y);
				if(0 <= new_child_y)
					break;//found a child for the current x
				//test next smaller x-coordinate
				target_x--;
			}
			// Only a found y raises the bar. If the loop runs out, target_x is -1 and n gets y =
			// -1.
			if (new_child_y >= 0) {//we found a legal y-coordinate
				stop_y = new_child_y;
			}
			if(verbose)
				System.out.printf("got new child: %d,%d\n", target_x, new_child_y);

			n.set(target_x, new_child_y);
			// Each column yields at most one result.
			target_x--;//test smaller x-coordinate for next rotation
		}
	}
	public Iterator<Pair<Integer,Integer>> getPrefixes(int x, int y){
		return new PrefIterator(x,y,false);
	}
	public Iterator<Pair<Integer,Integer>> getPrefixes(int x, int y, boolean verbose){
		return new PrefIterator(x,y,verbose);
	}

	/** w.r.t. the input pair, we test if any of the elements in set is contained in the prefix area spanned by input (i.e., if it is less than or equal to input) and remove these elements.
	 * 
	 * @return true, if there were some elements removed 
	 */
	public boolean removeChildren(HashSet<Pair<Integer, Integer>> set, Pair<Integer, Integer> input){
		Iterator<Pair<Integer, Integer>> it = set.iterator();
		boolean found = false;
		while(it.hasNext()){
			// Objects.equals compares the boxed Integers by value, which == would not.
			Pair<Integer,Integer> p = it.next();
			//search for every element 
			if((Objects.equals(p.getFirst(), input.getFirst()) && Objects.equals(p.getSecond(), input.getSecond()))
					|| (p.getFirst() > input.getFirst() || p.getSecond() > input.getSecond())){//equal to input or either first greater or second greater
				// An element equal to input, or above it in x or y, is kept. Any other element is
				// at or below input in both and is removed.
				continue; //if the current element is not contained in the prefix area of next -> leave it
			}

			found = true;
			//remove from the hashed list
			it.remove();
		}
		return found;
	}
	/**
	 * Marks: ' ' empty, 'x' stored pair, '*' child, '0' query.
	 */
	static class Cell{
		char c = ' ';//default: no information yet
		public void setQuery(){c = '0';}
		public void setUsed(){c='x';}
		public void setChild(){c='*';}
	}
	
	/**
	 * Draws an n by m grid with rows by x and columns by y. Every pair and the query must lie
	 * inside it, or the array access throws. Marks are applied in order stored, child, query, so a
	 * later mark replaces an earlier one. With m = 3 the separator is "+---+---+---+".
	 */
	public static String getMatrix(int n, int m, HashSet<Pair<Integer,Integer>> matrix, int test_x, int test_y, HashSet<Pair<Integer,Integer>> children){
		Cell[][] cells = new Cell[n][m];
		StringBuffer linesep = new StringBuffer();
		linesep.append('+');
		for(int l = 0; l < m; l++){
			linesep.append("---+"); 
		}
		//initialize data structure
		for(int i = 0; i < n; i++){
			for(int j = 0; j < m;j++){
				cells[i][j] = new Cell();//set to unknown
			}
		}
		//add contents of matrix to the system
		for(Pair<Integer,Integer> cell : matrix){
			cells[cell.getFirst()][cell.getSecond()].setUsed();
		}
		//mark the child places...
		for(Pair<Integer,Integer> cell : children){
			cells[cell.getFirst()][cell.getSecond()].setChild();//set it to child
		}
		//the current place
		cells[test_x][test_y].setQuery();
		
		linesep.append('\n');
		StringBuffer res = new StringBuffer();
		res.append(linesep.toString());
		for(int i = 0; i < n; i++){//x-coordinate to print
			StringBuffer tmp = new StringBuffer();
			tmp.append('|');
			for(int j = 0; j < m; j++){ //y-coordinate
				tmp.append(String.format(" %c |", cells[i][j].c));
			}
			tmp.append('\n');
			res.append(tmp.toString());
			res.append(linesep.toString());
		}
		return res.toString();
	}
	
	/**returns all coordinates, which are child of pair (x,y), computed by brute force**/

	public HashSet<Pair<Integer, Integer>> getPrefixSetBF(int x, int y){
		HashSet<Pair<Integer, Integer>> res = new HashSet<Pair<Integer,Integer>>();
		HashSet<Pair<Integer, Integer>> all = new HashSet<Pair<Integer,Integer>>();
		HashSet<Pair<Integer, Integer>> testSet = new HashSet<Pair<Integer,Integer>>();
		int cx = x;
		
		//loop over all possible coordinates
		for(int i = 0; i <= cx; i++){
			Vector<Integer> a = x_matchings.get(i);
			if(a == null)//got nothing for this prefix
				continue;
			for(Integer curY : a){
				Pair<Integer, Integer> p = new Pair<Integer, Integer>(i,curY);
				// Only the query pair is dropped. The same y in a smaller column stays, matching
				// PrefIterator.
				if(i == x && curY == y){//skip this one, equality is not important
					continue;
				}
				
				if(i <= cx && curY <= y)//we can reach this prefix from the position
					testSet.add(p);
				all.add(p);
			}
		}
		
		//repeatedly remove all elements which are prefixes of other elements
		Vector<Pair<Integer, Integer>> itvec = new Vector<Pair<Integer, Integer>>();
		// Snapshot of the candidates. Pairs already removed from testSet still act as dominators,
		// which changes nothing because domination is transitive.
		itvec.addAll(testSet);//fill the current set with contents
		boolean finished = false;
		int it = 0;
		// Repeats until a full pass removes nothing. What remains are the candidates not at or
		// below any other candidate, the set PrefIterator must reproduce.
		while(!finished){
			it++;
			finished = true;
			//check all possible prefixes
			Iterator<Pair<Integer, Integer>> itBf = itvec.iterator();
			while(itBf.hasNext()){
				Pair<Integer, Integer> i = itBf.next();
				if(removeChildren(testSet, i)){
					finished = false;//currently not looking good, children were found
				}
			}
		}
		return testSet;
	}
	/**
	 * Each result appears once, since x falls strictly along the iterator.
	 */
	public HashSet<Pair<Integer, Integer>> getPrefixSet(int x, int y, boolean verbose){
		HashSet<Pair<Integer, Integer>> res = new HashSet<Pair<Integer, Integer>>();
		Iterator<Pair<Integer,Integer>> it = getPrefixes(x, y, verbose);
		while(it.hasNext()){
			res.add(it.next());
		}
		return res;
	}
	/**
	 * c must not exceed n*m, or the loop collecting distinct random pairs never ends. Times use
	 * the millisecond clock, and tv starts with the sort time.
	 */
	static void ptest(int n, int m, int c){
		SparseDynMatrixIndex sind = new SparseDynMatrixIndex();
		HashSet<Pair<Integer, Integer>> tsh = new HashSet<Pair<Integer,Integer>>();
		while(tsh.size() < c){
			int x = (int)(Math.random()*n);
			int y = (int)(Math.random()*m);
			tsh.add(new Pair<Integer,Integer>(x,y));
		}
		for(Pair<Integer,Integer> p : tsh){
			sind.addMatch(p.getFirst(),p.getSecond());
		}
		long t = new Date().getTime();
		sind.sort();
		
		long tv = new Date().getTime()-t;
		double avChilds = 0.0;
		for(Pair<Integer,Integer> p : tsh){
			//search for prefixes of input
			t = new Date().getTime();
			HashSet<Pair<Integer, Integer>> hsh = sind.getPrefixSet(p.getFirst(),p.getSecond(), false);
			tv += new Date().getTime()-t;
			avChilds += hsh.size();
		}
		System.out.printf("iterator: %2.2f sec child/pos: %2.2f\n", tv/1000.0, avChilds/tsh.size());
		
	}
	/**
	 * Checks getPrefixSet against the brute force. On a mismatch it reruns verbosely and prints
	 * both grids. It then checks the DynIterator order against the sorted pairs and throws on any
	 * difference.
	 */
	static void test(int n, int m, int c){
		SparseDynMatrixIndex sind = new SparseDynMatrixIndex();
		HashSet<Pair<Integer, Integer>> tsh = new HashSet<Pair<Integer,Integer>>();
		while(tsh.size() < c){
			int x = (int)(Math.random()*n);
			int y = (int)(Math.random()*m);
			tsh.add(new Pair<Integer,Integer>(x,y));
		}
		for(Pair<Integer,Integer> p : tsh){
			sind.addMatch(p.getFirst(),p.getSecond());
		}
		
		long t = new Date().getTime();
		sind.sort();
		long tv = new Date().getTime()-t;
		
		long tbf = 0;
		for(Pair<Integer,Integer> p : tsh){
			//search for prefixes of input
			t = new Date().getTime();
			HashSet<Pair<Integer, Integer>> bf_hsh = sind.getPrefixSetBF(p.getFirst(),p.getSecond());
			tbf += new Date().getTime()-t;
			HashSet<Pair<Integer, Integer>> hsh = null;
			t = new Date().getTime();
			hsh = sind.getPrefixSet(p.getFirst(),p.getSecond(), false);
			tv += new Date().getTime()-t;
			
			SetInfo<Pair<Integer, Integer>> setInf = new SetInfo<Pair<Integer,Integer>>(bf_hsh,hsh);
			if(setInf.getNumOnlyInSet1() != 0 || setInf.getNumOnlyInSet2() != 0){
				hsh = sind.getPrefixSet(p.getFirst(),p.getSecond(), true);
				System.out.println("\n\n\n=========================================================\n");
				System.out.printf("query: %s children: %s\n",p,bf_hsh);
				System.out.println(getMatrix(n, m, tsh, p.getFirst(), p.getSecond(), bf_hsh));
				System.out.printf("p query: %s children: %s\n",p,hsh);
				System.out.println(getMatrix(n, m, tsh, p.getFirst(), p.getSecond(), hsh));
			}
		}
		System.out.printf("bf: %2.2f sec iterator: %2.2f sec\n", tbf/1000.0, tv/1000.0);
		
		Iterator<Pair<Integer,Integer>> it = sind.getDynMatrixIterator();
		Vector<Pair<Integer, Integer>> ref = new Vector<Pair<Integer,Integer>>();
		ref.addAll(tsh);
		Collections.sort(ref);
		Vector<Pair<Integer, Integer>> itv = new Vector<Pair<Integer,Integer>>();
		while(it.hasNext()){
			itv.add(it.next().clone());//clone, since pair are reused within this iterator
		}
		if(itv.size() != ref.size()){
			System.out.println(ref);
			System.out.println(itv);
			throw new RuntimeException("ERROR at tv!=v");
		}
		for(int i = 0; i < ref.size(); i++){
			if(!ref.get(i).equals(itv.get(i))){
				System.out.println(ref);
				System.out.println(itv);
				throw new RuntimeException("expected "+ref.get(i)+" == "+itv.get(i));
			}
		}
		
	}
	/**
	 * 1000 random rounds, each with 2000 distinct pairs in a 100 by 100 grid.
	 */
	public static void main(String[] args) {
		for(int i = 0; i < 1000; i++){
			test(100, 100, 2000);
		}
	}


}
