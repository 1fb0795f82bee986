/*
 * Checks that the static serialize methods of a line serializer and an XML serializer record which
 * serializer class wrote an object, so that deserialize can rebuild it from text or an element
 * alone. Both test serializers turn int Pairs into "a,b" text and parse them back.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** Serializers, round trips of plain objects and maps */
class SerializationTest {

	/** a line-wise serializer of int pairs, found again by its class name */
	public static class IntPairSerializer extends Serializer.LinewiseSerializer {
		public boolean check(Object o) {
			return o instanceof Pair;
		}
		protected String serialize_object(Object o) {
			Pair<?, ?> p = (Pair<?, ?>) o;
			return p.getFirst() + "," + p.getSecond();
		}
		/**
		 * The parentheses are added back because the line form "3,4" drops them.
		 */
		protected Object deserialize_object(String s) {
			return Pair.parseIntPair("(" + s + ")");
		}
	}

	/** an XML serializer of int pairs */
	public static class IntPairXmlSerializer extends XmlSerializer {
		public boolean check(Object o) {
			return o instanceof Pair;
		}
		protected void serialize_object(Element e, Object o) {
			e.setAttribute("pair", o.toString());
		}
		protected Object deserialize_object(Element e) {
			return Pair.parseIntPair(e.getAttributeValue("pair"));
		}
	}

	@Test
	void linewiseAndXmlSerializers() {
		String line = Serializer.LinewiseSerializer.serialize(IntPairSerializer.class, Pair.create(3, 4));
		// The serializer class name follows "$$", so deserialize needs only the line.
		assertEquals("3,4$$" + IntPairSerializer.class.getName(), line);
		assertEquals(Pair.create(3, 4), Serializer.LinewiseSerializer.deserialize(line));

		Element e = new Element("obj");
		XmlSerializer.serialize(e, IntPairXmlSerializer.class, Pair.create(5, 6));
		// The round trip goes through pretty-printed XML text, not the same element.
		Element back = XMLUtils.makeElement(XMLUtils.prettyXML(e));
		assertEquals(Pair.create(5, 6), XmlSerializer.deserialize(back));
		// Once the attribute names a class that is not a serializer, deserialize throws.
		back.setAttribute(XmlSerializer.SERIALIZER_ATTRIB, "java.lang.String");
		assertThrows(RuntimeException.class, () -> XmlSerializer.deserialize(back));
	}
}
