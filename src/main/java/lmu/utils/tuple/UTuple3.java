package lmu.utils.tuple;

/**
 * Represents a tuple with three elements of homogeneous data types
 * @see Tuple
 *
 * @param <A> data type of elements
 */
public class UTuple3<A> extends Tuple3<A,A,A>
{
	public UTuple3(A a, A b, A c){super(a,b,c);}
	
	@SuppressWarnings("unchecked") 
	public A get(int i){return (A)super.get(i);}

	public static <A> UTuple3<A> createU(A a, A b, A c)
	{
		return new UTuple3<A>(a, b, c);
	}
	
	public UTuple3<A> clone()
	{
		return createU(get0(), get1(), get2());
	}
}
