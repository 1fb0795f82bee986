/*
 * Tests the JDOM helpers on a config file whose vardef variables and basepath entries are resolved
 * when it is read, then XML writing, gzip round trips and BitSet encoding, and the JSON helpers
 * for parsing, pretty printing and building arrays.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;
import static lmu.utils.TestIO.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;

import javax.json.JsonObject;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XML (JDOM) and JSON helpers */
class XmlJsonTest {

	@Test
	void xmlReadWritePathsParams(@TempDir Path dir) throws Exception {
		File f = write(dir, "conf.xml", "<conf><vardef name='root' value='data'/><vardef name='sub' value='${root}/x'/>"
				+ "<basepath name='b' path='" + dir + "'/>"
				+ "<db><param name='host' value='${sub}'/><port>3306</port><file relative='b' path='in.txt'/></db>"
				+ "<a xmlref='db' extra='1'/></conf>");
		Element root = XMLUtils.getResolvedRootElement(f);
		// host's value ${sub} expands to ${root}/x and then to data/x, so a variable may refer to
		// an earlier one.
		assertEquals("data/x", XMLUtils.getParam(root, "host", null));
		// getParam finds a value either by param name or by a dotted path of element names.
		assertEquals("3306", XMLUtils.getParam(root, null, "db.port"));
		assertEquals("3306", XMLUtils.getTextValueByPath(root, "db", "port"));
		// relative='b' resolves in.txt against basepath b, giving an absolute path inside dir.
		assertEquals(new File(dir.toFile(), "in.txt").getAbsolutePath(), XMLUtils.getByPath(root, "db", "file").getAttributeValue("path"));
		assertEquals(3306, XMLUtils.getIntAttrib(new Element("p").setAttribute("v", "3306"), "v"));

		File out = dir.resolve("out.xml").toFile();
		XMLUtils.writeXML(root, out);
		Element back = XMLUtils.getRootElement(out);
		// Written and reread, the document prints the same; the next check shows two-space
		// indentation.
		assertEquals(XMLUtils.prettyXML(root), XMLUtils.prettyXML(back));
		assertTrue(XMLUtils.prettyXML(back).contains("\n  <db>"));
		assertEquals(XMLUtils.prettyXML(root), XMLUtils.prettyXML(XMLUtils.fromGZipped(XMLUtils.getGZipped(root))));

		BitSet bs = new BitSet();
		bs.set(3);
		// Bit 64 lies past the first 64-bit word.
		bs.set(64);
		assertEquals(bs, XMLUtils.decodeBitSet(XMLUtils.encodeBitSet(bs)));
		// encoded data is read back as a BitSet only
		assertThrows(FRuntimeException.class, () -> XMLUtils.decodeObject(XMLUtils.encodeObject(new java.util.Date(0))));
	}

	@Test
	void json() {
		JsonObject o = JsonUtils.toJson("{\"a\":1,\"b\":[\"x\",\"y\"]}");
		assertEquals(1, o.getInt("a"));
		String pretty = JsonUtils.toPrettyJson("{\"a\":1}");
		assertTrue(pretty.contains("\n"), pretty);
		// The pretty output parses back to the same value.
		assertEquals(1, JsonUtils.toJson(pretty).getInt("a"));
		assertEquals("[\"x\",\"y\"]", JsonUtils.toArray(Arrays.asList("x", "y")).build().toString());
		assertEquals("[1,2]", JsonUtils.toIntArray(Arrays.asList(1, 2)).build().toString());
	}
}
