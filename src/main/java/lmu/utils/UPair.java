package lmu.utils;

/**
 * a pair whose two elements have the same type
 */
public class UPair<A> extends Pair<A,A>
{
	public UPair(A _first, A _second)
	{
		super(_first, _second);
	}

	public static <A> UPair<A> createU(A a, A b)
	{
		return new UPair<A>(a, b);
	}

	//new pair (second, first)
	public static <A> UPair<A> swapU(Pair<A,A> p)
	{
		// p is left as it is; a new pair is returned.
		return new UPair<A>(p.getSecond(), p.getFirst());
	}

	//first element for true, second for false
	public A get(boolean first)
	{
		return first ? getFirst() : getSecond();
	}
}
