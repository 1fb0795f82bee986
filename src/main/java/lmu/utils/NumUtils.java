package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * static helpers for numbers: extremes, sums and means returned in the callers' own number type,
 * sorting by a numeric getter, conversions and summary statistics
 */
public class NumUtils
{
	//numeric value of an object, used by max/min/sum/mean/sort
	public static interface NumberGetter<A, N extends Number> extends ObjectGetter.MapGetter<A,N>
	{
		public N get(A a);
	}

	//same as NumberGetter, with the number type as first type parameter
	public static interface Value<N extends Number, A> extends NumberGetter<A,N>
	{
		public N getValue(A a);
		default N get(A a) { return getValue(a); }
	}

	//primitive double getter (an abstract class, so that lambdas always go to NumberGetter)
	public static abstract class Getter<A>
	{
		public abstract double get(A a);
	}

	public static enum AGGREGATE
	{
		SUM("sum"), MEAN("mean"), MIN("min"), MAX("max"), MEDIAN("median"), COUNT("count");

		final String name;
		AGGREGATE(String name)
		{
			this.name = name;
		}

		//lookup by name, null for null or empty names
		public static AGGREGATE get(String name)
		{
			// Names match case-insensitively ("Mean" gives MEAN); any other non-empty name throws.
			if (name == null || name.length() == 0)
				return null;
			for (AGGREGATE a : values())
				if (a.name.equalsIgnoreCase(name))
					return a;
			throw new FRuntimeException("unknown aggregate %s", name);
		}
	}

	//summary statistics of a collection of numbers
	public static class NumInfo
	{
		public final int n;
		public final double min, max, mean, sd;
		final double[] sorted;

		NumInfo(double[] vals)
		{
			// A sorted copy serves min, max and quantiles; the caller's array is left in its
			// order.
			sorted = vals.clone();
			java.util.Arrays.sort(sorted);
			n = vals.length;
			double s = 0, s2 = 0;
			for (double d : vals)
			{
				s += d;
				s2 += d * d;
			}
			mean = n == 0 ? Double.NaN : s / n;
			// Sample standard deviation (divisor n-1); max(0, ...) keeps rounding from making the
			// variance negative, and fewer than two values give 0. E.g. 1,2,3: mean 2, s2 14,
			// (14-12)/2 = 1, sd 1.
			sd = n < 2 ? 0 : Math.sqrt(Math.max(0, (s2 - n * mean * mean) / (n - 1)));
			min = n == 0 ? Double.NaN : sorted[0];
			max = n == 0 ? Double.NaN : sorted[n - 1];
		}

		public double getQuantile(double q)
		{
			if (n == 0)
				return Double.NaN;
			// Nearest rank at q*(n-1), rounded half up: for 1,2,3,4 the median (q 0.5) is index
			// round(1.5) = 2, the value 3.
			return sorted[(int) Math.min(n - 1, Math.max(0, Math.round(q * (n - 1))))];
		}

		public String toString()
		{
			return String.format("n=%d min=%g max=%g mean=%g sd=%g", n, min, max, mean, sd);
		}

		public String getInfoWithQ()
		{
			return String.format("%s q25=%g median=%g q75=%g", toString(), getQuantile(0.25), getQuantile(0.5), getQuantile(0.75));
		}
	}

	//converts a Number or a numeric String to the given number class; null for null or unparseable input
	public static Number convertNumber(Object o, Class<?> target)
	{
		if (o == null)
			return null;
		Number n;
		if (o instanceof Number)
			n = (Number) o;
		else
		{
			try
			{
				// Strings go through double, so "3.7" becomes 3 for Integer and long digits beyond
				// 2^53 lose precision.
				n = Double.parseDouble(o.toString().trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return toClass(n, target);
	}

	static Number toClass(Number n, Class<?> target)
	{
		// Narrowing a Double truncates toward zero; to int and long it saturates at the type's
		// limits, while Short and Byte keep the low bits of the int value.
		if (target == Integer.class)
			return n.intValue();
		if (target == Long.class)
			return n.longValue();
		if (target == Float.class)
			return n.floatValue();
		if (target == Short.class)
			return n.shortValue();
		if (target == Byte.class)
			return n.byteValue();
		return n.doubleValue();
	}

	@SuppressWarnings("unchecked")
	static <N extends Number> N as(double v, Number template)
	{
		// The result has the template's class; a null template gives a Double.
		return (N) toClass(v, template == null ? Double.class : template.getClass());
	}

	public static <N extends Number> N max(N a, N b)
	{
		// Ties return a.
		return a.doubleValue() >= b.doubleValue() ? a : b;
	}

	public static <N extends Number> N min(N a, N b)
	{
		return a.doubleValue() <= b.doubleValue() ? a : b;
	}

	public static <N extends Number> N max(Collection<N> c)
	{
		N best = null;
		// Nulls are skipped; an empty or all-null collection gives null, and the first of equal
		// maxima is kept.
		for (N n : c)
			if (n != null && (best == null || n.doubleValue() > best.doubleValue()))
				best = n;
		return best;
	}

	public static <N extends Number> N min(Collection<N> c)
	{
		N best = null;
		for (N n : c)
			if (n != null && (best == null || n.doubleValue() < best.doubleValue()))
				best = n;
		return best;
	}

	public static <A, N extends Number> N max(Collection<A> c, NumberGetter<A,N> g)
	{
		return max(ObjectGetter.map(c, g));
	}

	public static <A, N extends Number> N min(Collection<A> c, NumberGetter<A,N> g)
	{
		return min(ObjectGetter.map(c, g));
	}

	public static <N extends Number> N sum(Collection<N> c)
	{
		double s = 0;
		N first = null;
		for (N n : c)
		{
			if (n == null)
				continue;
			if (first == null)
				first = n;
			s += n.doubleValue();
		}
		// Summed in double and converted to the first non-null value's type, so Integers 3 and 4
		// give Integer 7; with no non-null value the result is Integer 0.
		return as(s, first == null ? Integer.valueOf(0) : first);
	}

	public static <A, N extends Number> N sum(Collection<A> c, NumberGetter<A,N> g)
	{
		return sum(ObjectGetter.map(c, g));
	}

	//sum of the getter values: an Integer when the sum is whole and fits in an int, otherwise a Double
	public static <A> Number sum(Collection<A> c, Getter<A> g)
	{
		double s = 0;
		for (A a : c)
			s += g.get(a);
		// E.g. 2.5 and 0.5 give Integer 3, while 2.5 alone gives Double 2.5.
		return (s == Math.rint(s) && Math.abs(s) <= Integer.MAX_VALUE) ? (Number) (int) s : (Number) s;
	}

	public static <N extends Number> N mean(Collection<N> c)
	{
		int count = 0;
		N first = null;
		for (N n : c)
			if (n != null)
			{
				if (first == null)
					first = n;
				count++;
			}
		if (count == 0)
			return null;
		// The mean takes the first value's type: Integers 1 and 2 give 1, as intValue drops the
		// .5. No non-null value gives null.
		return as(sum(c).doubleValue() / count, first);
	}

	public static <A, N extends Number> N mean(Collection<A> c, NumberGetter<A,N> g)
	{
		return mean(ObjectGetter.map(c, g));
	}

	//sorts in place, ascending, and returns the vector
	public static <A> Vector<A> sort(Vector<A> v, Getter<A> g)
	{
		Collections.sort(v, Comparator.comparingDouble(g::get));
		return v;
	}

	public static <A, N extends Number> Vector<A> sort(Vector<A> v, NumberGetter<A,N> g)
	{
		return sort(v, g, true);
	}

	//stable sort in place by the getter value, ascending or descending
	public static <A, N extends Number> Vector<A> sort(Vector<A> v, NumberGetter<A,N> g, boolean ascending)
	{
		Comparator<A> cmp = Comparator.comparingDouble(a -> g.get(a).doubleValue());
		// Collections.sort is stable, and the reversed comparator keeps equal values in their
		// original order too.
		Collections.sort(v, ascending ? cmp : cmp.reversed());
		return v;
	}

	public static double logN(double x, double base)
	{
		return Math.log(x) / Math.log(base);
	}

	//binomial coefficient n over k
	public static double choose(int n, int k)
	{
		if (k < 0 || k > n)
			return 0;
		double r = 1;
		// Each step leaves r = C(n,i); stopping at min(k, n-k) uses symmetry, and rint drops the
		// rounding error. E.g. C(5,2): 5, then 5*4/2 = 10.
		for (int i = 1; i <= Math.min(k, n - k); i++)
			r = r * (n - i + 1) / i;
		return Math.rint(r);
	}

	public static double[] toDoubleArray(int[] a)
	{
		double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i];
		return r;
	}

	public static double[] toDoubleArray(Collection<? extends Number> c)
	{
		double[] r = new double[c.size()];
		int i = 0;
		for (Number n : c)
			r[i++] = n.doubleValue();
		return r;
	}

	public static Vector<Double> toDoubles(Collection<?> c)
	{
		Vector<Double> r = new Vector<Double>(c.size());
		// Unparseable entries become null, so the result keeps one entry per input.
		for (Object o : c)
			r.add((Double) convertNumber(o, Double.class));
		return r;
	}

	public static NumInfo getNumInfo(Collection<? extends Number> c)
	{
		return new NumInfo(toDoubleArray(c));
	}

	public static <A> NumInfo getNumInfo(Collection<A> c, Getter<A> g)
	{
		double[] r = new double[c.size()];
		int i = 0;
		for (A a : c)
			r[i++] = g.get(a);
		return new NumInfo(r);
	}

	//applies the aggregate to the numeric values (nulls and non-numbers are left out)
	public static Number reduce(Collection<?> values, AGGREGATE a)
	{
		if (a == null)
			return null;
		Vector<Double> v = new Vector<Double>();
		for (Object o : values)
		{
			Number n = convertNumber(o, Double.class);
			if (n != null)
				v.add((Double) n);
		}
		// COUNT counts only the numeric values and is checked before the empty test, so it gives 0
		// where the others give null.
		if (a == AGGREGATE.COUNT)
			return v.size();
		if (v.size() == 0)
			return null;
		switch (a)
		{
			case SUM: return sum(v);
			case MEAN: return mean(v);
			case MIN: return min(v);
			case MAX: return max(v);
			// MEDIAN: for an even count this is the upper middle value, as getQuantile rounds half
			// up.
			default: return getNumInfo(v).getQuantile(0.5);
		}
	}
}
