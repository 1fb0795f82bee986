package lmu.utils.tuple;

import lmu.utils.Tuple;

/**
 * Represents a tuple with three elements of arbitrary (but possibly different)
 * data types
 * @see Tuple
 *
 *
 * @param <A> data type of first element
 * @param <B> data type of second element
 * @param <C> data type of third element
 */
public class Tuple3<A, B, C > extends Tuple
{	
	/**
	 * Three-slot constructor; element content is whatever Tuple(int) sets up.
	 */
	public Tuple3() {super(3);}
	
	/**
	 * Lets subclasses such as Tuple4 pass more than three elements on to Tuple; Tuple4's
	 * constructors depend on it.
	 */
	protected Tuple3(Object...init_elements)
	{
		super(init_elements);
	}
	
	/**
	 * create a new tuple with the provided elements
	 * @param a the first element 
	 * @param b the second element
	 * @param c the third element
	 * @see Tuple
	 */
	public Tuple3(A a, B b, C c){super(a,b,c);}
	
	/**
	 * create a new tuple with the provided elements
	 * @param a the first element 
	 * @param b the second element
	 * @param c the third element
	 * @see Tuple
	 */
	public static <A, B, C> Tuple3<A, B, C> create(A a, B b, C c)
	{
		return new Tuple3<A, B, C>(a, b, c);
	}
	
	/**
	 * @return a shallow "copy" of this tuple
	 */
	public Tuple3<A, B, C> clone() 
	{
		// The result is always a plain Tuple3 holding only the first three elements, even when
		// called on a Tuple4 or UTuple3. The element objects are shared with this tuple, not
		// copied.
		Tuple3<A, B, C> t = create(get0(), get1(), get2());
		return t;
		
	}

	/**
	 * @return the first element
	 */
	@SuppressWarnings("unchecked") public A getFirst(){return (A)get(0);}
	
	/**
	 * @return the second element
	 */
	@SuppressWarnings("unchecked") public B getSecond(){return (B)get(1);}
	
	
	/**
	 * @return the third element
	 */
	@SuppressWarnings("unchecked") public C getThird(){return (C)get(2);}
	
	/**
	 * @return the first element
	 */
	@SuppressWarnings("unchecked")  public A get0(){return (A)get(0);}
	
	/**
	 * @return the second element
	 */
	@SuppressWarnings("unchecked") public B get1(){return (B)get(1);}
	
	
	/**
	 * @return the third element
	 */
	@SuppressWarnings("unchecked") public C get2(){return (C)get(2);}
	
	
	/**
	 * (re-)sets the first element
	 * @param a the new first element
	 */
	public void set0(A a){set(0,a);}
	
	/**
	 * (re-)sets the second element
	 * @param b the new second element
	 */
	public void set1(B b){set(1,b);}
	
	/**
	 * (re-)sets the third element
	 * @param c the new third element
	 */
	public void set2(C c){set(2,c);}
}
