/*
 * Checks that ReflectedObject follows dotted paths of fields, getters and calls with arguments on
 * an object, and that ReflectedObjectComparator sorts by such a path in either direction. It also
 * checks that enum lookups by name return null for unknown names, while a converter lookup by an
 * unknown name throws.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Reflection helpers */
class ReflectionTest {

	@Test
	void chainedGet() {
		// In p = ("x", (7, "seven")), "second.first" walks two fields to 7, and
		// "getSecond().getSecond().length()" gives "seven".length() = 5.
		Pair<String, Pair<Integer, String>> p = Pair.create("x", Pair.create(7, "seven"));
		assertEquals(7, new ReflectedObject("second.first").get(p));
		assertEquals(5, new ReflectedObject("getSecond().getSecond().length()").get(p));
		// The arguments of sum(2,3) are read from the path text, and the result is compared as a
		// double.
		assertEquals(5.0, ((Number) new ReflectedObject("sum(2,3)").get(new ReflectedObject.TestC())).doubleValue());
		assertSame(p, new ReflectedObject("this").get(p));
		// public methods reached through non-public classes (Arrays$ArrayList, Collections$SingletonMap)
		assertEquals(2, new ReflectedObject("size()").get(Arrays.asList("a", "b")));
		assertEquals("b", new ReflectedObject("get(1)").get(Arrays.asList("a", "b")));
		assertEquals(1, new ReflectedObject("keySet().size()").get(Collections.singletonMap("k", 1)));
		// A null link in the chain yields null rather than an exception.
		assertNull(new ReflectedObject("first.length()").get(Pair.create(null, 1)));
		// a getter chained onto a method that takes the object's own value as argument
		ReflectedObject idx2get = new ReflectedObject("getIndex()").setSub(ReflectedObject.apply(new ReflectedObject.TestFactory(3), "getIdx", "this")
				.setSub(new ReflectedObject("get", new Object[] {"u"})));
		// The expected "u::2" joins the fixed argument "u" with the value 2 that the object was
		// built with.
		assertEquals("u::2", idx2get.get(new ReflectedObject.TestDynamic(2)));
	}

	@Test
	void comparatorAndEnumGetter() {
		Vector<Pair<String, Integer>> v = new Vector<Pair<String, Integer>>(Arrays.asList(Pair.create("b", 2), Pair.create("a", null), Pair.create("c", 1)));
		// In ascending order by second, the null second value sorts before 1 and 2; the next sort
		// by first with false gives the descending order c, b, a.
		Collections.sort(v, new ReflectedObjectComparator(new ReflectedObject("second"), true));
		assertEquals("[(a,null), (c,1), (b,2)]", v.toString());
		Collections.sort(v, new ReflectedObjectComparator(new ReflectedObject("first"), false));
		assertEquals("[(c,1), (b,2), (a,null)]", v.toString());

		// "median" finds MEDIAN despite the case, while "" and "mode" match nothing and return
		// null.
		assertEquals(DataAggregator.TYPE.MEDIAN, DataAggregator.TYPE.get("median"));
		assertEquals(StringUtils.SearchType.INFIX, StringUtils.SearchType.get("INFIX"));
		assertNull(DataAggregator.TYPE.get(""));
		assertNull(DataAggregator.TYPE.get("mode"));
		// The unknown name "dbl" throws, and its message names "double".
		RuntimeException e = assertThrows(RuntimeException.class, () -> SimpleTypeConverter.getConverter("dbl", true));
		assertTrue(e.getMessage().contains("double"), e.getMessage());
	}
}
