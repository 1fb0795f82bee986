package lmu.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * simply struct with 2 elements
 */
public class Pair<A,B> implements Serializable, Comparable<Pair>
{	
	//the 2 members of the pair
	public A first;
	/**
	 * Public fields can be written directly; the cached hash code is then recomputed on the next call.
	 */
	public B second;
	
	public Pair() {}

	//constructor setting both elements
	public Pair( A _first, B _second )
	{
		first = _first;
		second = _second;
	}
	
	//assume pairs of integer/double (or any other core native type implementing the number interface)
	//	if @b is not null, a.first becomes the minimum and a.second the maximum of the respective values
	//	e.g. the start/end of a range
	public static <X extends Number, Y extends Number> void updateLimits( Pair<X, Y> a, Pair<X, Y> b )
	{
		if ( b == null )
			return;

		// The first element takes the minimum and the second the maximum, e.g. a=(3,8), b=(1,5)
		// makes a=(1,8).
		a.setFirst( NumUtils.min( a.getFirst(), b.getFirst() ) );
		a.setSecond( NumUtils.max( a.getSecond(), b.getSecond() ) );
	}

	//apply a max operation on 2 dimensional elements (e.g. integer/float)
	//	e.g if a -> pair( 1, 5 ) & b -> pair( 8, 4 )   =>  max( a, b ) -> pair( 8, 5 )
	public static <X extends Number, Y extends Number> Pair<X, Y> max( Pair<X, Y> a, Pair<X, Y> b )
	{
		if ( a == null || b == null )
			return null;

		return create( NumUtils.max( a.getFirst(), b.getFirst() ), NumUtils.max( a.getSecond(), b.getSecond() ) );
	}
	
	//apply a min operation on 2 dimensional elements
	//	e.g if a is pair( 1, 5 ) & b is pair( 8, 4 )   =>  min( a, b ) is pair( 1, 4 )
	public static <X extends Number, Y extends Number> Pair<X, Y> min( Pair<X, Y> a, Pair<X, Y> b )
	{
		if ( a == null || b == null )
			return null;

		return create( NumUtils.min( a.getFirst(), b.getFirst() ), NumUtils.min( a.getSecond(), b.getSecond() ) );
	}
	
	//reduce vector of pair objects to the objects ONLY in the first field
	//	e.g. {(a,b),(c,d)} results in {a,c}
	//	this method assumes that the @pairs list is not null AND that all members of this list are not null
	public static <A,B> Vector<A> reduceFirst( Vector<Pair<A,B>> pairs )
	{
		return ObjectGetter.map( pairs, p -> p.getFirst() );
	}

	//reduce vector of pair objects to the objects ONLY in the second field
	//	e.g. {(a,b),(c,d)} results in {b,d}
	//	this method assumes that the @pairs list is not null AND that all members of this list are not null
	public static <A, B> Vector<B> reduceSecond( Vector<Pair<A,B>> pairs )
	{
		return ObjectGetter.map( pairs, p -> p.getSecond() );
	}
	
	
	//static method to build a pair from the 2 passed objects
	public static <A,B> Pair<A,B> create( A first, B second )
	{
		Pair<A,B> p = new Pair( first , second );
		
		return p;
	}
	
	//builder for a vector of pairs which is populated using chaining
	// Pair.build( k1,v1 ).add( k2, v2 ) , returns a Vector containing 2 Pairs
	//		pair(k1,v1)  and pair( k2, v2 )
	public static class PairBuilder<A,B> extends Vector<Pair<A,B>>
	{
		//add the 1st Pair to start the build process
		public PairBuilder( A first, B second )
		{
			super.add( Pair.create( first, second ) );
		}
		
		//append another Pair to the list
		public PairBuilder<A, B> add( A first, B second )
		{
			super.add( Pair.create( first, second ) );
			return this;
		}
	}
	
	//the static method to be called to start a new PairBuilder is here
	public static <A,B> PairBuilder<A,B> build( A first, B second )
	{
		return new PairBuilder( first, second );
	}
	
	//set both elements to the same as in that Pair
	//		this = that
	public Pair<A,B> set( Pair<A,B> that )
	{
		setFirst( that.getFirst() );
		setSecond( that.getSecond() );
		
		return this;
	}
	
	//create a copy of the current pair
	//		Note, the elements are not cloned but simply pointers to the same objects are used
	//		if you clone Pair<HashSet..> the first/second member of the new pairs point to the same objects
	public Pair<A,B> clone()
	{
		return new Pair( this.first, this.second );
	}
	
	//vector of pairs -> vector of 1st elements
	//	{ (a,b), ( c, d )} -> { a, c }
	public static <A,B> Vector<A> getProjectionOnFirst( Vector<Pair<A,B>> in )
	{
		Vector<A> out = new Vector();
		for( Pair<A,B> p: in )
			out.add( p.getFirst() );
		
		return out;
	}

	//vector of pairs -> vector of 2nd elements
	//	{ (a,b), ( c, d )} -> { b, d }
	public static <A,B> Vector<B> getProjectionOnSecond( Vector<Pair<A,B>> in )
	{
		Vector<B> out = new Vector();
		for( Pair<A,B> p: in )
			out.add( p.getSecond() );
		
		return out;
	}

	//takes a list of entries (key => set of elements) and returns a vector of Pair( size_of_set, key )
	public static <A, B extends Collection> Vector<Pair<Integer, A>> getSizes( Map<A, B> map )
	{
		return ObjectGetter.map( map.entrySet(), e -> new Pair( e.getValue().size(), e.getKey() ) );
	}

	//---------------------------------------- MAP / PAIR functions ----------------------------------------------
	
	//convert a vector of pairs to a map
	//	@first => first member @second => second member  
	static public <A, B> HashMap<A, B> toMap( Collection<Pair<A, B>> vec )
	{
		return ObjectGetter.buildMap( vec, p -> p.getFirst(),  p -> p.getSecond() );
	}

	//convert a map to a vector of pairs
	//	@from_key => first member @from_value => second member
	//	the order of the vector is arbitrary (= order in the map)
	static public < A, B > Vector<Pair<A, B>> convert( Map<A, B> map )
	{
		Vector<Pair<A, B>> result = new Vector();
		for( Entry<A, B> e: map.entrySet() )
		{
			result.add( new Pair( e.getKey(), e.getValue() ) );
		}
		
		return result;		
	}
	
	//convert a map to a vector of pairs
	//	the pairs are sorted according to @from_key
	//	if @ascending is true, the list is sorted in ascending order, otherwise in descending order
	static public < A, B > Vector<Pair< A, B >> convert_sorted( Map<A, B> map, boolean ascending, Comparator<A> comp )
	{
		Vector<Pair< A, B >> pairs = convert( map );
		// Sorting is stable, so pairs with equal keys keep their map order before a possible
		// reversal.
		Collections.sort( pairs, ( a, b ) -> comp.compare( a.getFirst(), b.getFirst() )  );

		if ( ascending == true )
		{
			return pairs;
		}
		
		Collections.reverse( pairs );
		return pairs;
	}
	
	//same as above but the @from_key has to Comparable and the sorting is done by calling @from_key.compareTo( that.from_key )
	static public < A extends Comparable, B > Vector<Pair< A, B >> convert_sorted( Map<A, B> map, boolean ascending )
	{
		return convert_sorted( map, ascending, ( a, b ) -> a.compareTo( b ) );
	}

	//swap the elements of a pair
	public static <A, B> Pair<B, A> swap( Pair<A, B> pair )
	{
		return Pair.create( pair.getSecond(), pair.getFirst() );
	}
	
	//------------------------------------ PAIR / PAIRS FUNCTIONS ----------------------------------
	
	//swap the elements of each pair in a vector
	//	useful for sorting pairs by value!
	//  { ( a,b)  ( c,d )  } => { ( b,a ), ( d,c ) }
	//  you can call for example Collections.sort() on the returning values
	public static <A, B> Vector<Pair<B, A>> swap( Vector<Pair<A, B>> in )
	{
		return swap( in, false, false );
	}
	
	//same as above but allow to sort the input with Pair.compareTo() function (the sorting is done before swapping!)
	//	if you add the reverse flag, the input vector is reversed
	public static <A, B> Vector<Pair<B, A>> swap( Vector<Pair<A, B>> in, boolean apply_sort, boolean reverse )
	{
		if ( apply_sort == true )
		{
			Collections.sort( in );
		}
		
		if ( reverse == true )
		{
			Collections.reverse( in );
		}
		
		Vector<Pair<B, A>> out = new Vector();
		for( Pair<A, B> p: in )
		{
			out.add( new Pair( p.getSecond(), p.getFirst() ) );
		}
		return out;
	}

	//---------------------------------- MAP / PAIR functions ----------------------------------------------
	
	//like @convert_sorted() but the keys and values are swapped
	//	if ascending is false, the swapped vector results in a descending order list
	public static <A, B extends Comparable> Vector<Pair<B, A>> convert_reverse_sorted( Map<A, B> map, boolean ascending )
	{
		return convert_reverse_sorted(map, ascending, ( a, b ) -> a.compareTo( b ) );
	}
	
	//allow to pass comparator function
	public static <A, B> Vector<Pair<B, A>> convert_reverse_sorted( Map<A, B> map, boolean ascending, Comparator<B> comp )
	{
		Vector<Pair< B, A >> pairs = convert_reverse( map );
		Collections.sort( pairs, ( a, b ) -> comp.compare( a.getFirst(), b.getFirst()) );
		
		if ( ascending == false)
		{
			Collections.reverse( pairs );
		}
			
		return pairs;
		
	}

	//like @convert() but the keys and values are swapped
	static public <A,B> Vector<Pair<B, A>> convert_reverse( Map<A, B> map )
	{
		Vector<Pair<B, A>> result = new Vector();
		
		Iterator<Entry<A, B>> i_entries = map.entrySet().iterator();
		while( i_entries.hasNext() )
		{
			Entry<A, B> _pair = i_entries.next();
			result.add( new Pair( _pair.getValue(), _pair.getKey() ) );
		}
		
		return result;
	}
	
	//other set functions
	public Pair<A,B> set( A a, B b )
	{
		first = a;
		second = b;
		
		// -1 marks the hash code as not yet computed.
		hash_code = -1;
		return this;
	}
	
	public void setFirst( A a )
	{
		first = a;
		hash_code = -1;
	}
	
	public void setSecond( B b )
	{
		second = b;
		hash_code = -1;
	}
			
	//access functions for first and second elements
	public A getFirst()
	{
		return first;
	}
	
	public B getSecond()
	{
		return second;
	}
	
	//parse a pair of integer values
	//	e.g. parseIntPair( "(1,2)" ), the result is a pair (1, 2)
	public static Pair<Integer,Integer> parseIntPair( String s )
	{
		Pair<String, String> ss = parse( s );
		// Spaces are not trimmed, so "(1, 2)" fails in Integer.parseInt.
		return new Pair<Integer,Integer>( Integer.parseInt( ss.getFirst() ), Integer.parseInt( ss.getSecond() ) );
	}
	
	//parse a string of format "(a,b)" into a Pair of 2 strings
	//	a and b are assumed to be different from ',', '(' or ')'
	//	Returning Pair( "a", "b") or throwing a RuntimeException if an error was detected
	public static Pair< String, String> parse( String s )
	{
		int l = s.length();
		if ( l == 0 )
		{
			throw new RuntimeException( "invalid pair string: " + s + ":: 0-long" );
		}
		
		if ( s.charAt( 0 ) != '(' || s.charAt(l - 1 ) != ')' )
		{
			throw new RuntimeException("invalid pair string: " + s + ":: missing () at start and end!");
		}
		
		// Empty fields stay as empty strings; split drops trailing empty fields, so "(a,)" yields
		// one field and is rejected.
		String pair[] = s.substring( 1, l - 1 ).split(",");
		if ( pair.length != 2 )
		{
			throw new RuntimeException( "cannot parse pair string: " + s + " split by ',' resulted in " +
									pair.length + " fields, expected 2" );
		}
		
		return new Pair<String,String>( pair[0], pair[1] );
	}
	
	//string representation "(a,b)"
	public String toString()
	{
		return "(" + first + "," + second + ")";
	}
	
	
	//util function to compare objects properly
	//	a,b are eligible to be null
	//	if both are not null a.equals( b ) is called
	//	if both are null => return true !
	//	if only a/b is null and the other is not => return false
	public boolean eq( Object a, Object b )
	{
		int nulls = (( a == null ? 1:0)+ (b == null ? 1:0));
		if ( nulls == 1 ) return false;
		if ( nulls == 2 ) return true;
		
		return a.equals( b );
	}
	
	//element-wise comparison; @other is assumed to be a Pair
	public boolean equals( Object other )
	{
		Pair<A,B> o = (Pair<A,B>)other;
		return eq( o.getFirst(), first ) && eq( o.getSecond(), second );
	}

	/**
	 * Only entries 0 to 2 are used by hashCode; the table must hold at least three primes.
	 */
	static int primes[] = PrimeGenerator.generatePrimes(3, 100 );		//primes used for hashing
	int hash_code = -1;
	private transient Object hashed_first, hashed_second;		//members the cached hash code was computed from
	
	public int hashCode()
	{
		// Reuse is only right while members stay unchanged; changing a member object in place
		// leaves a stale code.
		if ( hash_code >= 0 && hashed_first == first && hashed_second == second )
			return hash_code;
		
		// A negative member hash gives a negative remainder; a negative result is recomputed each
		// call since only values of 0 or more are kept.
		hash_code =  ( (first == null ? 0 : first.hashCode() % primes[0] ) +
					primes[2] * 
					( second == null ? 0 : second.hashCode() % primes[1] ) );
		hashed_first = first;
		hashed_second = second;
		
		return hash_code;
	}
	
	//compare 2 pair elements
	//	if @A is comparable, its comparison is used, otherwise the hash codes are compared
	//		if they are equal, @B is compared the same way
	public int compareTo( Pair other )
	{
		int a = 0;
		if ( first instanceof Comparable )
		{
			a = ((Comparable)first).compareTo( ((Comparable)other.first) );
		}
		else
		{
			// Subtracting hash codes can overflow and flip the sign, so the order is not
			// guaranteed consistent for such values.
			a = first.hashCode() - other.first.hashCode();
		}

		if ( a != 0 )
			return a;
		
		if ( second instanceof Comparable )
		{
			return ((Comparable)second).compareTo( ((Comparable)other.second) );
		}
		else
		{
			// A null first member with non-Comparable types throws NullPointerException at line
			// 948 before reaching here.
			if ( second == null && other.second == null )
				return 0;

			return second.hashCode() - other.second.hashCode();
		}
	}
	
	//****************************  VECTOR/SET of PAIR functions ******************************
	
	public static <A, B> HashMap<A, HashSet<B>> getMapOnFirst( Collection<Pair<A, B>> in )
	{
		return getMapOnFirst( in, null );
	}
	
	public static <A, B> HashMap<A, HashSet<B>> getMapOnFirst( Collection<Pair<A, B>> in, HashMap<A, HashSet<B>> out )
	{
		if ( out == null )
		{
			out = new HashMap();
		}
		
		for( Pair<A, B> p: in )
		{
			MapBuilder.update( out, p.getFirst(), p.getSecond() );
		}
		
		return out;
	}
	
	public static <A, B> HashMap<A, HashSet<B>> getMapOnSecond( Collection<Pair<B, A>> in )
	{
		return getMapOnSecond( in, null );
	}
	
	public static <A, B> HashMap<A, HashSet<B> > getMapOnSecond( Collection<Pair<B, A>> in, HashMap<A, HashSet<B>> out )
	{
		if ( out == null )
			out = new HashMap();
		
		for( Pair<B, A> p: in )
		{
			MapBuilder.update( out, p.getSecond(), p.getFirst() );
		}
		
		return out;
	}

	public static <A, B> HashMap<A, Integer> getCountMapOnFirst( Collection<Pair<A, B>> in )
	{
		return getCountMapOnFirst( in, null );
	}
	
	public static <A, B> HashMap<A, Integer> getCountMapOnFirst( Collection<Pair<A, B>> in, HashMap<A, Integer> out )
	{
		if ( out == null )
			out = new HashMap();
		
		for( Pair<A, B> p: in )
		{
			Integer i = out.get( p.getFirst() );			
			out.put( p.getFirst(), i == null ? 1 : ( 1 + i ) );
		}
		
		return out;
	}
	
	public static <A, B> HashMap<A, Integer> getCountMapOnSecond( Collection<Pair<B, A>> in )
	{
		return getCountMapOnSecond( in, null );
	}

	public static <A, B> HashMap<A, Integer > getCountMapOnSecond( Collection<Pair<B, A>> in, HashMap<A, Integer> out )
	{
		if ( out == null )
			out = new HashMap();
		
		for( Pair<B, A> p: in )
		{
			Integer i = out.get( p.getSecond() );			
			out.put( p.getSecond(), i == null ? 1 : ( 1 + i ) );
		}
		
		return out;
	}
	
	public static <A, B> HashSet<A> getSetOnFirst( Collection<Pair<A, B> > in )
	{
		HashSet<A> out = new HashSet();
		Iterator<Pair<A, B> > i_pairs = in.iterator();
		while( i_pairs.hasNext() )
			out.add( i_pairs.next().getFirst() );
		
		return out;
	}
	
	public static <A, B> HashSet<B> getSetOnSecond( Collection<Pair<A, B>> in )
	{
		HashSet<B> out = new HashSet();
		Iterator<Pair<A, B>> i_pairs = in.iterator();
		while( i_pairs.hasNext() )
			out.add( i_pairs.next().getSecond() );
		
		return out;
	}

	public static Vector<Pair<Integer, Integer>> getSorted( int[] vals, boolean ascending )
	{
		Vector<Pair<Integer, Integer>> out = new Vector();
		for( int i = 0; i < vals.length; i++ )
		{
			// Each value is paired with its index, so sorting keeps track of the original
			// positions; equal values then order by index.
			out.add( new Pair( vals[i], i ) );
		}
		
		Collections.sort( out );
		if ( !ascending )
		{
			Collections.reverse( out );
		}
		return out;
	}
	
	public static Vector<Pair<Double, Integer>> getSortedDouble( double[] vals, boolean ascending )
	{
		Vector<Pair<Double, Integer>> out = new Vector();
		for( int i = 0; i < vals.length; i++ )
		{
			out.add( new Pair( vals[i], i ) );
		}
		
		Collections.sort( out );
		if ( !ascending )
		{
			Collections.reverse( out );
		}
		return out;
	}
	
	//sort a vector of pairs by the values of the first member
	//	e.g. vector { (1,a), (8,b), (2,c ) } becomes { (1,a), (2,c), (8,b) }
	public static <A extends Comparable, B>  Vector<Pair<A, B>> sortByFirst( Vector<Pair<A, B>> vec, boolean reverse )
	{
		// Sorting changes the passed vector in place and returns that same vector.
		Collections.sort( vec, ( p1, p2 ) -> p1.getFirst().compareTo( p2.getFirst() ) );
		if ( !reverse )
		{
			return vec;
		}
		
		Collections.reverse( vec );
		return vec;
	}
	
	public static <A extends Comparable, B>  Vector<Pair<B, A> > sortBySecond( Vector<Pair<B, A>> vec, boolean reverse )
	{
		Collections.sort( vec, ( p1, p2 ) -> p1.getSecond().compareTo( p2.getSecond() ) );
		if ( !reverse )
		{
			return vec;
		}
		
		Collections.reverse( vec );
		return vec;
	}
	
}
