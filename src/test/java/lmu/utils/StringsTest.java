/*
 * Checks the string helpers: common prefix and common part, the edited span between two strings,
 * joining, and splitting into positioned tokens. It also covers word-sequence search over sets of
 * search terms, including its XML config round trip, the regex findAll variants with a per-match
 * mapper, null-aware formatting, and CRC32 over normalized text. The expected CRC values come from
 * java.util.zip.CRC32 computed in the test itself, so only the normalization belongs to the code
 * under test.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import lmu.utils.StringUtils.SearchTerm;
import lmu.utils.StringUtils.SearchType;

/** String, regex, format and CRC helpers */
class StringsTest {

	@Test
	void stringUtils() {
		assertEquals("inter", StringUtils.lcp("internal", "interval"));
		assertEquals("ing", StringUtils.lcs("running", "jogging"));
		// The strings share "ca" and "t", so the pair (2,3) marks the inserted "r" in the longer
		// string.
		assertEquals(Pair.create(2, 3), StringUtils.getEditedPart("cat", "cart"));
		// the common prefix and suffix meet or overlap
		assertEquals(Pair.create(2, 3), StringUtils.getEditedPart("aba", "abba"));
		// Prefix "aa" and suffix "aa" overlap in "aaa", so the span starts after the prefix and is
		// as long as the length difference: 5-3=2 gives (2,4), just as "aba"/"abba" gives 1 and
		// (2,3).
		assertEquals(Pair.create(2, 4), StringUtils.getEditedPart("aaa", "aabaa"));
		assertEquals("a,b,c", StringUtils.join(",", "a", "b", "c"));
		// The int[] overload joins numbers with the same separator rule.
		assertEquals("1;2", StringUtils.join(";", new int[] {1, 2}));
		// Splits on the given separator and parses each piece to Integer.
		assertEquals(new Vector<Integer>(Arrays.asList(4, 5)), StringUtils.convert_int_vector("4 5", " "));
		// Tokens are the maximal runs where the predicate holds, so spaces, the hyphen and the
		// comma all break; "p53-gene" yields "p53" and "gene".
		Vector<Region1D<String>> tokens = StringUtils.split("  the p53-gene, ok", Character::isLetterOrDigit);
		assertEquals("[the, p53, gene, ok]", ObjectGetter.map(tokens, r -> r.getObject()).toString());
		// "p53" starts at 6: two leading spaces plus "the " come before it.
		assertEquals(6, tokens.get(1).getX1());
	}

	@Test
	void searchSequences() {
		// Each set holds the terms allowed for one word position, in order. "GEN" with false
		// matches "gene", while "expression" with true rejects "Expression", as the null on the
		// next lines shows.
		Vector<HashSet<SearchTerm>> q = new Vector<HashSet<SearchTerm>>();
		q.add(new HashSet<SearchTerm>(Arrays.asList(new SearchTerm("GEN", SearchType.PREFIX, false))));
		q.add(new HashSet<SearchTerm>(Arrays.asList(new SearchTerm("expression", SearchType.EXACT, true))));
		String text = "gene regulation; gene expression data";
		// The hit skips "gene regulation" because the second word must be "expression". Each UPair
		// holds one word's start and end, so the first start to the last end spans the phrase.
		Vector<UPair<Integer>> hit = StringUtils.search_sequences(text, q);
		assertEquals("gene expression", text.substring(hit.get(0).getFirst(), hit.get(1).getSecond()));
		assertNull(StringUtils.search_sequences("gene Expression", q));

		// the search config survives its XML form
		Vector<Pair<StringUtils.EXTENDFLAG, Vector<HashSet<SearchTerm>>>> conf = new Vector<>();
		conf.add(Pair.create(StringUtils.EXTENDFLAG.MINUS, q));
		// getSearchConfigElement turns the flag/query pairs into XML, and readSearchConfigFromXML
		// parses them back.
		Vector<Pair<StringUtils.EXTENDFLAG, Vector<HashSet<SearchTerm>>>> back = StringUtils.readSearchConfigFromXML(StringUtils.getSearchConfigElement(conf));
		assertEquals(StringUtils.EXTENDFLAG.MINUS, back.get(0).getFirst());
		// The parsed query must find the same word positions as the original.
		assertEquals(hit, StringUtils.search_sequences(text, back.get(0).getSecond()));
	}

	@Test
	void regexFormatCrc() {
		// Each array holds the capture groups of one match, without the whole match: the second
		// match "2I" gives {"2","I"}.
		Vector<String[]> ops = RegexUtils.findAll(Pattern.compile("([0-9]+)([MID])"), "10M2I5D");
		assertEquals(3, ops.size());
		assertArrayEquals(new String[] {"2", "I"}, ops.get(1));
		// an empty match moves the search on, so no position is reported twice
		HashSet<Integer> starts = new HashSet<Integer>();
		// On "a12b", \d* matches "" at 0, "12" at 1, "" at 3 and "" at 4; the assert inside the
		// mapper fails if any start repeats.
		Vector<String> all = RegexUtils.findAll(Pattern.compile("\\d*"), "a12b", m -> {
			assertTrue(starts.add(m.start()), "again at " + m.start());
			return m.group();
		});
		assertEquals(Arrays.asList("", "12", "", ""), all);
		// The argument fills %s before compiling, giving (\d+)-(\d+).
		java.util.regex.Matcher m = RegexUtils.compile("(\\d+)%s(\\d+)", "-").matcher("12-30");
		assertTrue(m.matches());
		// getIntPair parses groups 1 and 2 as ints.
		assertEquals(Pair.create(12, 30), RegexUtils.getIntPair(m, 1, 2));
		assertEquals("30", RegexUtils.getString(m, 2));

		// A null value gives the fallback text; otherwise the result equals String.format.
		assertEquals("n/a", FormatUtils.fmtDbl("%.2f", null, "n/a"));
		assertEquals(String.format("%.2f", 1.5), FormatUtils.fmtDbl("%.2f", 1.5, "n/a"));
		// The cast picks the Collection overload; a null collection counts as size 0.
		assertEquals(0, FormatUtils.formatSize((java.util.Collection) null));

		// As asserted, case is folded and the hyphen and space are dropped.
		assertEquals("ab1", CRCCalculator.normalize("A-b 1"));
		CRC32 c = new CRC32();
		c.update("ab1".getBytes());
		assertEquals(c.getValue(), CRCCalculator.getCrc32("ab1"));
		// The normalized CRC equals the plain CRC of "ab1", the normalized form of "A-b 1".
		assertEquals(c.getValue(), CRCCalculator.getNormalizedCrc32("A-b 1"));
	}
}
