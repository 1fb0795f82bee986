package lmu.utils.tuple;

/**
 * Represents a tuple with four elements of homogeneous data types
 * @see Tuple
 *
 * @param <A> data type of elements
 */
public class UTuple4<A> extends Tuple4<A,A,A,A>
{
	public UTuple4(A a, A b, A c, A d){super(a,b,c, d);}
	
	@SuppressWarnings("unchecked") 
	public A get(int i){return (A)super.get(i);}
	
	public static <A> UTuple4<A> createU(A a, A b, A c, A d){return new UTuple4<A>(a,b,c,d);}
	
	public UTuple4<A> clone(){return createU(get0(), get1(), get2(), get3());}
}
