/*
 * Tests three kinds of expression over Gene objects: Expression, whose ${field} placeholders read
 * each object's values; TestExpression, which evaluates after substitution; and ScriptExpression,
 * which calls a named JavaScript function through Nashorn.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;

/** ${var} expressions, BeanShell tests and JavaScript functions */
class ExpressionsTest {

	public static class Gene {
		public String name;
		public int len;
		public double score;
		public Gene(String name, int len, double score) {
			this.name = name;
			this.len = len;
			this.score = score;
		}
		public String getName() {
			return name;
		}
	}

	static Vector<Gene> genes() {
		return new Vector<Gene>(Arrays.asList(new Gene("a", 10, 0.5), new Gene("b", 300, 2.0), new Gene("c", 50, -1.0)));
	}

	@Test
	void expressionEvalAndFilter() {
		// Only b has len above 20 and a positive score; c has len 50 but a score of -1.
		Vector<?> hits = new Expression("${len} > 20 && ${score} > 0").filter(genes());
		assertEquals(1, hits.size());
		assertEquals("b", ((Gene) hits.get(0)).name);
		// len times score gives a 5, b 600 and c -50, so a and c are below 10.
		assertEquals(2, Expression.quickFilter("${len} * ${score} < 10", genes()).size());
		// With extra arguments the numbers in the text act as indices into them: 0 + 1 becomes 3 +
		// 5 = 8, and 0 > 1 becomes 5 > 3.
		assertEquals(8.0, ((Number) Expression.quickEval("0 + 1", 3, 5)).doubleValue());
		assertEquals(Boolean.TRUE, Expression.quickEval("0 > 1", 5, 3));
		// $filter yields the matching elements themselves
		Vector<Gene> gs = genes();
		assertEquals(Arrays.asList(gs.get(1), gs.get(2)), new Expression("$filter(, ${len} > 20)").eval(gs));
		// a call chain applies to its own reference of a named variable only
		HashMap<String, ReflectedObject> vars = new HashMap<String, ReflectedObject>();
		vars.put("s", new ReflectedObject(true));
		Expression named = new Expression("${s}.length() > 2 && ${s} == \"abc\"", vars);
		// assign sets the value behind ${s} before eval, and both references in the text see abc.
		named.assign("s", "abc");
		assertEquals(Boolean.TRUE, named.eval());
	}

	@Test
	void beanShellTestExpression() {
		TestExpression te = new TestExpression("${len} % 2 == 0 && \"${name}\".length() > 0");
		// % 2 == 0 holds for 10, 300 and 50, and every name is non-empty, so all three genes pass.
		assertEquals(3, te.filter(genes(), true).size());
		Vector<?> longOnes = TestExpression.filter("${len} >= 50", genes(), true);
		assertEquals(2, longOnes.size());
		// getExpression shows the text after substitution but before evaluation.
		assertEquals("10*2", new TestExpression("${len}*2").getExpression(genes().get(0)));
		assertEquals(20, new TestExpression("${len}*2").eval(genes().get(0)));
	}

	@Test
	void javaScriptThroughNashorn() {
		// Fails early when no Nashorn engine is on the class path.
		assertNotNull(new ScriptEngineManager().getEngineByName("nashorn"));
		HashMap<String, Object> b = new HashMap<String, Object>();
		b.put("offset", 100);
		ScriptExpression se = new ScriptExpression("f", "function f(a, b) { return a * b + offset; }", b);
		// 3 * 4 plus offset from the bindings gives 112.
		assertEquals(112.0, ((Number) se.run(3, 4)).doubleValue());
		// The script defines f but run asks for g, so the result is null.
		assertNull(new ScriptExpression("g", "function f() { return 1; }").run());
	}
}
