/*
 * Checks that SimpleXmlSerializer writes values into a JDOM element and reads them back unchanged,
 * also after printing and reparsing the XML, and that it rejects an object type it does not
 * handle.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Vector;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** SimpleXmlSerializer round trips of plain values and maps (its DataTable part is tested with DataTable) */
class SimpleXmlSerializerTest {

	@Test
	void simpleXmlSerializerRoundTrips() {
		SimpleXmlSerializer ss = new SimpleXmlSerializer();
		HashMap<Object, Object> m = new HashMap<Object, Object>();
		// Keys of three types and a non-ASCII value must come back with their types.
		m.put(5, "fünf");
		m.put("pi", 3.14);
		m.put(true, new int[] {1, 2});
		Vector<String> words = new Vector<String>();
		words.add("a");
		words.add("b");
		m.put("words", words);
		Element e = new Element("test");
		ss.serialize(e, m);
		// Printing and reparsing shows the element survives text; XmlSerializer.deserialize reads
		// what SimpleXmlSerializer wrote.
		HashMap<?, ?> o = (HashMap<?, ?>) XmlSerializer.deserialize(XMLUtils.makeElement(XMLUtils.prettyXML(e)));
		assertEquals("fünf", o.get(5));
		assertEquals(3.14, o.get("pi"));
		assertArrayEquals(new int[] {1, 2}, (int[]) o.get(true));
		assertEquals(words, o.get("words"));
		// Arrays are compared through deepToString, because array equals tests identity; the
		// Object[] wrapper lets primitive arrays print too.
		for (Object x : new Object[] {"s", 7, 2.5, false, new double[] {1.5}, new String[] {"x", "y"}, new String[] {"a b", "", "c\\s"}, new Vector<String>(java.util.List.of("x y", "")), new Vector<Integer>(java.util.List.of(1, 2)), new Vector<Double>(java.util.List.of(0.5, 2.0))}) {
			Element a = new Element("a");
			ss.serialize(a, x);
			Object y = ss.deserialize_object(a);
			if (x.getClass().isArray()) assertEquals(java.util.Arrays.deepToString(new Object[] {x}), java.util.Arrays.deepToString(new Object[] {y}));
			else assertEquals(x, y);
		}
		// A plain Object has no supported form.
		assertThrows(RuntimeException.class, () -> ss.serialize(new Element("x"), new Object()));
	}
}
