package lmu.utils.tuple;

import java.util.Iterator;

import lmu.utils.DataTable;
import lmu.utils.Tuple;

/**
 * 
 * Represents a tuple with four elements of arbitrary (but possibly different)
 * data types
 * @see Tuple
 * 
 *
 * @param <A> data type of first element
 * @param <B> data type of second element
 * @param <C> data type of third element
 * @param <D> data type of fourth element
 */
public class Tuple4<A, B, C, D> extends Tuple3<A,B,C>
{
	public Tuple4(){super(null,null,null,null);}
	
	/**
	 * create a new tuple with the provided elements
	 * @param a the first element 
	 * @param b the second element
	 * @param c the third element
	 * @param d the fourth element
	 * @see Tuple
	 */
	public Tuple4(A a, B b, C c, D d){super(a,b,c,d);}
	
	/**
	 * create a new tuple with the provided elements
	 * @param a the first element 
	 * @param b the second element
	 * @param c the third element 
	 * @param d the fourth element
	 * @see Tuple
	 */
	public static <A, B, C, D> Tuple4<A, B, C, D> create(A a, B b, C c, D d)
	{
		return new Tuple4<A, B, C, D>(a, b, c, d);
	}
	
	/**
	 * @return a shallow "copy" of this tuple
	 */
	public Tuple4<A, B, C, D> clone()
	{
		return create(get0(), get1(), get2(), get3());
	}
	
	/**
	 * @return the fourth element
	 */
	@SuppressWarnings("unchecked") public D getFourth(){return (D)get(3);}
	
	/**
	 * @return the fourth element
	 */
	@SuppressWarnings("unchecked") public D get3(){return (D)get(3);}
	
	
	/**
	 * (re-)sets the fourth element
	 * @param d the new fourth element
	 */
	public void set3(D d){set(3,d);}

	public static  <A, B, C, D> Iterator<Tuple4<A, B, C, D>> getIterator(DataTable table, String column1, String column2, String column3, String column4)
	{
		return new Tuple4Getter<A, B, C, D>(table, column1, column2, column3, column4);
	}
	
	static class Tuple4Getter<A, B, C, D> implements Iterator<Tuple4<A, B, C, D>>
	{
		int num_rows = 0;
		int row_idx = 0;
		DataTable.TupleGetter tg;
		Tuple4Getter(DataTable table, String column1, String column2, String column3, String column4)
		{
			num_rows = table.getSize();
			tg = table.getTupleGetter(column1, column2, column3, column4);
		}
		@Override
		public boolean hasNext() {
			return row_idx<num_rows;
		}

		@Override
		public Tuple4<A, B, C, D> next() {
			Tuple t = tg.get(row_idx++);
			return new Tuple4<A,B,C,D>((A) t.get(0), (B) t.get(1), (C) t.get(2), (D) t.get(3));
		};
		
	}
}
