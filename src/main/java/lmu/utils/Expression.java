/*
 * Parses and evaluates a small expression language over Java objects: ${name} variable references,
 * optionally followed by chained .method(...) calls, $func(...) aggregator calls, quoted or bare
 * constants, and infix operators for booleans, numbers, comparisons, text and regex matching, and
 * sets. Tokenizator splits the text into operator tokens, constant nodes and reference nodes. init
 * then turns parenthesized spans into nested Expressions and repeatedly folds the operator with
 * the lowest priority value into an ExprNode tree held in root. Before evaluation, eval, apply,
 * assign or setOrder-routed arguments push values into the reference nodes as constants, and
 * root.getValue() walks the tree. Constant text is parsed by its parent operator on first use.
 * Built-in operators and aggregators register themselves in static maps keyed by symbol or name,
 * while per-instance overloads are looked up on the outermost expression, root_expr.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Expression {
    /**
     * Outermost expression of a nested tree. Parenthesized parts and aggregator bodies point here,
     * so overloads registered on the top-level instance are found from any node; a top-level
     * instance points to itself.
     */
    Expression root_expr;
    Logger log = LogConfig.getLogger();

    public static interface EvalInterface {
        Object eval(Object o1, Object o2);
    }

    /**
     * Per-instance operator overloads by symbol, filled by registerOperator. ExprNode.init reads
     * only the map of root_expr, and only for symbols the tokenizer can produce, which are those
     * in the static symbol2op.
     */
    HashMap<String, Vector<Operator>> overload_symbol2op = new HashMap<String, Vector<Operator>>();

    /**
     * Built-in operators by symbol. It is declared before the static operator instances below
     * because each one registers itself here during class initialization, which runs in textual
     * order. A later instance with the same symbol replaces an earlier one.
     */
    static HashMap<String, Operator> symbol2op = new HashMap<String, Operator>();

    /**
     * Built-in aggregators by name, filled by the AggregatorFunction constructor; like symbol2op
     * it must be initialized before maxA, minA and countA are created.
     */
    static HashMap<String, AggregatorFunction> symbol2aggregator = new HashMap<String, AggregatorFunction>();

    /**
     * Per-instance aggregator overloads by name, consulted by AggratorExpression.getValue of the
     * Expression whose tokenizer created the call. The first overload whose _type accepts the
     * class of the collection's first element is used.
     */
    HashMap<String, Vector<AggregatorFunction>> overload_aggregators = new HashMap<String, Vector<AggregatorFunction>>();

    /**
     * Placeholder for the parentheses. It is registered in symbol2op so the tokenizer emits "("
     * and ")" as tokens, and init consumes both while grouping, so it is never evaluated.
     */
    public static class FakeOperator extends Operator {
        FakeOperator(String symbol) {
            super(0, 0, 0, symbol);
        }

        public Object eval(Object y, Object z) {
            return null;
        }

    }

    static class OverloadedOperator {
        Class leftOperandType;
        Class rightOperandType;

        Operator op;
    }

    /**
     * Adds an overload for operator.symbol to this instance. Nodes look overloads up on root_expr,
     * so register on the top-level Expression. Registration must happen before a node first
     * evaluates, because ExprNode.init picks the operator only once. Build the operator with the
     * public constructor taking operand types; that constructor leaves symbol2op untouched.
     */
    public void registerOperator(Operator operator) {
        Vector<Operator> ops = this.overload_symbol2op.get(operator.symbol);
        if (ops == null) {
            this.overload_symbol2op.put(operator.symbol, ops = new Vector<Operator>());
        }
        ops.add(operator);
        log.debug("register " + operator.symbol + " to operands: " + operator.leftOperandType + " "
                + operator.rightOperandType);
        log.debug("overload_symbol2op: " + overload_symbol2op);
    }

    static FakeOperator OPEN_PAR = new FakeOperator("(");
    static FakeOperator CLOSE_PAR = new FakeOperator(")");

    public static abstract class AggregatorFunction {
        String name;
        Class _type = null;

        public AggregatorFunction(String name) {
            this.name = name;
            symbol2aggregator.put(name, this);
        }

        public abstract Object eval(Collection coll);
    }

    /**
     * Single pass that keeps both extremes through compareTo and returns the requested one.
     * Example: for [3, null, 7, 5], max ends at 7 and min at 3. Null elements are skipped, an
     * empty or all-null collection yields null, and a non-null element that is not Comparable
     * throws.
     */
    static Object getMinMax(Collection coll, boolean is_min) {
        Comparable max = null;
        Comparable min = null;
        for (Object _o : coll) {
            if (_o == null)
                continue;
            if (!(_o instanceof Comparable)) {
                throw new RuntimeException("cannot apply " + (is_min ? "min" : "max") + " on type: " + _o.getClass().getName());
            }
            Comparable o = (Comparable) _o;

            if (max == null) {
                max = o;
            }
            else {
                if (o.compareTo(max) > 0)
                    max = o;
            }

            if (min == null || o.compareTo(min) < 0)
                min = o;
        }
        return is_min ? min : max;
    }

    public static class MaxAggregator extends AggregatorFunction {
        MaxAggregator() {
            super("max");
        }

        public Object eval(Collection coll) {
            return getMinMax(coll, false);
        }

    }

    /**
     * The instance is kept only for its registration under "max" in the constructor; aggregator
     * calls find it by name through symbol2aggregator. The same holds for minA and countA.
     */
    static MaxAggregator maxA = new MaxAggregator();

    public static class MinAggregator extends AggregatorFunction {
        MinAggregator() {
            super("min");
        }

        public Object eval(Collection coll) {
            return getMinMax(coll, true);
        }
    }

    static MinAggregator minA = new MinAggregator();

    public static class CountAggregator extends AggregatorFunction {
        CountAggregator() {
            super("count");
        }

        public Object eval(Collection coll) {
            // A null collection counts as 0, so $count over a missing collection yields 0.
            return coll == null ? 0 : coll.size();
        }
    }

    static CountAggregator countA = new CountAggregator();

    /**
     * Base of all operators. nl and nr tell init how many fields to the left and right the
     * operator consumes; built-ins use 0 or 1, and init reads only the adjacent field on each
     * side. Lower priority values are folded first, so they bind tighter.
     */
    public static abstract class Operator implements EvalInterface {
        int priority;
        int nl;
        int nr;
        String symbol;
        Logger log = LogConfig.getLogger();

        /**
         * Builds an overload candidate whose operand types ExprNode.init matches against runtime
         * classes. Unlike the private constructor, it does not register the symbol in symbol2op.
         */
        public Operator(int prio, int argl, int argr, String symbol, Class leftOperandType, Class rightOparandType) {
            this.leftOperandType = leftOperandType;
            this.rightOperandType = rightOparandType;
            this.priority = prio;
            this.nl = argl;
            this.nr = argr;
            this.symbol = symbol;
        }

        Class leftOperandType;
        Class rightOperandType;

        /**
         * Used by every built-in operator. Registering here is what makes the symbol known to
         * parseToken and getFirstIndex, and so to the tokenizer.
         */
        private Operator(int prio, int argl, int argr, String symbol) {
            this.priority = prio;
            this.nl = argl;
            this.nr = argr;
            this.symbol = symbol;
            symbol2op.put(symbol, this);
        }

        /**
         * Default has no short-cut. getValue asks this after computing only the left value;
         * returning true skips the right operand entirely.
         */
        public boolean canEvalShortCut(Object value) {
            return false;
        }

        public Object evalShortCut(Object value) {
            return null;
        }

        public int getPriority() {
            return priority;
        }

        public int getNumLeftOperands() {
            return nl;
        }

        public int getNumRightOperands() {
            return nr;
        }

        public abstract Object eval(Object o1, Object o2);

        /**
         * Turns constant text next to this operator into a value. ExprNode.init calls it once per
         * constant operand, so each operator decides how its neighbouring literals are read. The
         * base version returns null.
         */
        public Object parse(String string) {
            return null;
        }

        /**
         * Returns the smallest position at which any registered symbol occurs in s, or s.length()
         * when none does; -1 is returned only for null. Example: for "ab<=c" it returns 2.
         * parseOperators uses it to cut a bare word off before the next operator.
         */
        static int getFirstIndex(String s) {
            if (s == null)
                return -1;
            int r = s.length();
            for (String str : symbol2op.keySet()) {

                int i = s.indexOf(str);
                if (i < 0) {
                    continue;
                }
                else {
                    r = Math.min(i, r);
                }
            }
            return r;
        }

        public static Operator getOperator(String s) {
            return symbol2op.get(s);
        }

        /**
         * Picks the longest registered symbol that s starts with. For example, ">=5" yields >=
         * rather than >, and ".=.x" yields .=. rather than .=. Returns null when none matches.
         */
        static Operator parseToken(String s) {
            Operator ret = null;
            for (Operator o : symbol2op.values()) {
                if (s.startsWith(o.symbol)) {
                    if (ret == null || ret.symbol.length() < o.symbol.length()) {
                        ret = o;
                    }
                }
            }
            return ret;
        }

        public String toString() {
            return "OP[" + symbol + " prio: " + priority + "]";
        }
    }

    public static abstract class BoolOperator extends Operator {
        public BoolOperator(int prio, int argl, int argr, String symbol) {
            super(prio, argl, argr, symbol);

        }

        /**
         * Boolean.parseBoolean yields true only for "true", ignoring case; any other text becomes
         * false, and "null" becomes null.
         */
        public Object parse(String str) {
            if (str == null || str.equals("null"))
                return null;
            return Boolean.parseBoolean(str);
        }
    }

    public static class AndOperator extends BoolOperator {
        public AndOperator() {
            super(11, 1, 1, "&&");
        }

        /**
         * A false left side decides the result, so the right subtree is not evaluated. The cast
         * requires the left value to be a Boolean.
         */
        public boolean canEvalShortCut(Object value) {
            return !(Boolean) value;
        }

        public Object evalShortCut(Object value) {
            if ((Boolean) value) {
                throw new RuntimeException("program error, AND shortcut only works for false left operand!");
            }
            return false;
        }

        @Override
        public Object eval(Object o1, Object o2) {
            return (Boolean) o1 && (Boolean) o2;
        }

    }

    static AndOperator andOp = new AndOperator();

    public static class OrOperator extends BoolOperator {
        public OrOperator() {
            super(12, 1, 1, "||");
        }

        /**
         * A true left side decides the result, so the right subtree is not evaluated. The cast
         * requires the left value to be a Boolean.
         */
        public boolean canEvalShortCut(Object value) {
            return (Boolean) value;
        }

        public Object evalShortCut(Object value) {
            if (!(Boolean) value) {
                throw new RuntimeException("program error, OR shortcut only works for true left operand!");
            }
            return true;
        }

        @Override
        public Object eval(Object o1, Object o2) {
            return (Boolean) o1 || (Boolean) o2;
        }

    }

    static OrOperator orOp = new OrOperator();

    public static class NotOperator extends BoolOperator {
        public NotOperator() {
            // With no left operand, init folds it with only the field to its right, and o1 is null
            // in eval. Priority 2 is the lowest value among evaluating operators, so !${a} && ${b}
            // becomes (!a) && b.
            super(2, 0, 1, "!");
        }

        @Override
        public Object eval(Object o1, Object o2) {
            return !((Boolean) o2);
        }

    }

    static NotOperator notOp = new NotOperator();

    public static abstract class NumberBasedOperator extends Operator {

        public NumberBasedOperator(int prio, int argl, int argr, String symbol) {
            super(prio, argl, argr, symbol);
        }

        /**
         * When set, which == and != do, parse keeps non-numeric text as a String, and
         * CompareOperator falls back to comparing text.
         */
        boolean accept_string = false;

        @Override
        public Object parse(String str) {
            if (str == null || str.equals("null"))
                return null;
            try {
                return Integer.parseInt(str);
            }
            catch (NumberFormatException nfe) {
            }

            try {
                return Short.parseShort(str);
            }
            catch (NumberFormatException nfe) {
            }

            try {
                return Long.parseLong(str);
            }
            catch (NumberFormatException nfe) {
            }
            String num = str.replaceAll(",", ".");
            try {
                return Double.parseDouble(num);
            }
            catch (NumberFormatException nfe) {
            }
            try {
                return Float.parseFloat(num);
            }
            catch (NumberFormatException nfe) {
            }
            if (this.accept_string) {
                return str;
            }
            throw new RuntimeException("cannot parse numeric value from >" + str + "<");
        }

    }

    /**
     * .= tests whether the left text starts with the right text; parse keeps constants as plain
     * strings.
     */
    public static class PrefixMatchOperator extends Operator {
        public PrefixMatchOperator() {
            super(4, 1, 1, ".=");
        }

        public Object parse(String s) {
            if (s == null || s.equals("null"))
                return null;
            return s;
        }

        @Override
        public Object eval(Object l, Object _r) {
            String st = getS(l);
            String opr = getS(_r);
            if (opr == null || opr.length() == 0)
                return true;
            if (st == null || st.length() == 0)
                return false;

            return st.startsWith(opr);
        }

    }

    /**
     * =. tests whether the left text ends with the right text, with the same empty-text rules as
     * .=.
     */
    public static class SuffixMatchOperator extends Operator {
        public SuffixMatchOperator() {
            super(4, 1, 1, "=.");
        }

        public Object parse(String s) {
            if (s == null || s.equals("null"))
                return null;
            return s;
        }

        @Override
        public Object eval(Object l, Object _r) {
            String st = getS(l);
            String opr = getS(_r);
            if (opr == null || opr.length() == 0)
                return true;
            if (st == null || st.length() == 0)
                return false;

            return st.endsWith(opr);
        }

    }

    /**
     * Text form used by the match operators; a null operand becomes the text "null" through string
     * concatenation.
     */
    static String getS(Object o) {
        return o instanceof String ? (String) o : "" + o;
    }

    /**
     * .=. tests whether the right text occurs anywhere in the left text; an empty right side
     * always matches.
     */
    public static class InfixMatchOperator extends Operator {
        public InfixMatchOperator() {
            super(4, 1, 1, ".=.");
        }

        public Object parse(String s) {
            if (s == null || s.equals("null"))
                return null;
            return s;
        }

        @Override
        public Object eval(Object l, Object _r) {
            String st = getS(l);
            String opr = getS(_r);
            if (opr == null || opr.length() == 0)
                return true;
            if (st == null || st.length() == 0)
                return false;

            return st.indexOf(opr) >= 0;
        }
    }

    /**
     * ~ searches for the regex anywhere in the other operand's text, using Matcher.find rather
     * than a full match.
     */
    public static class MatchOperator extends Operator {
        public MatchOperator() {
            super(4, 1, 1, "~");
        }

        /**
         * Text that is not a valid regex is compiled as a quoted literal, so "a(b" matches the
         * characters a(b literally.
         */
        public Object parse(String s) {
            if (s == null || s.equals("null"))
                return null;
            try {
                return Pattern.compile(s);
            }
            catch (Exception e) {
                System.out.printf(">%s<quoted: >%s<\n", s, Pattern.quote(s));
                return Pattern.compile(Pattern.quote(s));
            }

        }

        @Override
        public Object eval(Object l, Object _r) {
            // The Pattern may be on either side. The operand that is a Pattern is used, and the
            // other is matched as text, so one operand is expected to be a Pattern. Empty text
            // gives false.
            Pattern p = l instanceof Pattern ? (Pattern) l : (Pattern) _r;
            String r = getS((l == p ? _r : l));
            if (r == null || r.length() == 0)
                return false;
            Matcher m = p.matcher(r);
            return m.find();
        }
    }

    static MatchOperator matchOperator = new MatchOperator();

    /**
     * Picks the widest of Double, Float, Long and Integer present on either side, checked in that
     * order. For example, (Integer, Long) gives Long and (String, Double) gives Double.
     */
    static Class getMaxDetailNumber(Class o1, Class o2) {
        if (o1 == Double.class || o2 == Double.class)
            return Double.class;
        if (o1 == Float.class || o2 == Float.class)
            return Float.class;
        if (o1 == Long.class || o2 == Long.class)
            return Long.class;
        if (o1 == Integer.class || o2 == Integer.class)
            return Integer.class;
        // neither side is a Double, Float, Long or Integer
        return null;
    }

    static PrefixMatchOperator pmo = new PrefixMatchOperator();
    static SuffixMatchOperator smo = new SuffixMatchOperator();
    static InfixMatchOperator imo = new InfixMatchOperator();

    /**
     * Priority 6 by default and 7 for == and !=, so in ${a} < 3 == ${b} the < is folded first.
     * Subclasses only map the sign of compareTo to a Boolean.
     */
    abstract static class CompareOperator extends NumberBasedOperator {

        public CompareOperator(String sym) {
            this(sym, 6);
        }

        public CompareOperator(String sym, int prio) {
            super(prio, 1, 1, sym);
        }

        public abstract Object eval(int res);

        /**
         * Null sorts below every value: both null compare equal, null < 5 is true, and 5 < null is
         * false.
         */
        public Object eval(Object o1, Object o2) {
            if (o1 == null && o2 == null) {
                return eval(0);
            }
            if (o1 == null) {
                return eval(-1);
            }
            if (o2 == null) {
                return eval(1);
            }
            Object n1 = o1;
            Object n2 = o2;
            // Operands of different classes are converted to the widest of Double, Float, Long,
            // Integer on either side (text such as "10" is parsed); e.g. Integer 3 and Double 2.5
            // are both compared as Double. Other pairs stay as they are.
            if (o1.getClass() != o2.getClass()) {
                Class t = getMaxDetailNumber(o1.getClass(), o2.getClass());
                if (t != null) {
                    n1 = NumUtils.convertNumber(o1, t);
                    n2 = NumUtils.convertNumber(o2, t);
                }
            }
            // With accept_string, when a side could not be converted or the classes still differ
            // the raw values are compared as text, so "abc" == 5 compares "abc" with "5".
            if (this.accept_string && (n1 == null || n2 == null || n1.getClass() != n2.getClass())) {
                String s1 = "" + o1;
                String s2 = "" + o2;
                return eval(s1.compareTo(s2));
            }
            // Values of the same class, or values converted to a common type, use their natural
            // order. Any failure here, such as a non-Comparable value or classes still differing
            // without accept_string, is rethrown with the raw and converted values.
            try {
                return eval(((Comparable) n1).compareTo((Comparable) n2));
            }
            catch (Exception e) {
                throw new FRuntimeException("error: %s while comparing left: %s num: %s to right: %s : %s", e, e.getMessage(), o1, n1, o2,
                        n2);
            }
        }

    }

    public static class GTOperator extends CompareOperator {
        public GTOperator() {
            super(">");
        }

        @Override
        public Object eval(int res) {
            return res > 0;
        }
    }

    static GTOperator gotOp = new GTOperator();

    public static class GTEOperator extends CompareOperator {
        public GTEOperator() {
            super(">=");
        }

        @Override
        public Object eval(int res) {
            return res >= 0;
        }
    }

    static GTEOperator goteOp = new GTEOperator();

    public static class LTOperator extends CompareOperator {
        public LTOperator() {
            super("<");
        }

        @Override
        public Object eval(int res) {
            return res < 0;
        }
    }

    static LTOperator ltOp = new LTOperator();

    public static class LTEOperator extends CompareOperator {
        public LTEOperator() {
            super("<=");
        }

        @Override
        public Object eval(int res) {
            return res <= 0;
        }
    }

    static LTEOperator lteOp = new LTEOperator();

    public static class NEQOperator extends CompareOperator {
        public NEQOperator() {
            super("!=", 7);
            accept_string = true;
        }

        @Override
        public Object eval(int res) {
            return res != 0;
        }
    }

    static NEQOperator neqOp = new NEQOperator();

    public static class EQOperator extends CompareOperator {
        public EQOperator() {
            super("==", 7);
            accept_string = true;
        }

        @Override
        public Object eval(int res) {
            return res == 0;
        }
    }

    static EQOperator eqOp = new EQOperator();

    /**
     * Integer-only adder; the result stays an Integer, unlike PlusOperator, which always yields a
     * Double.
     */
    static class IntPlus implements EvalInterface {
        @Override
        public Object eval(Object o1, Object o2) {
            return ((Integer) o1) + ((Integer) o2);
        }
    }

    /**
     * Integer-only subtraction; both operands must be Integer.
     */
    static class IntMinus implements EvalInterface {
        @Override
        public Object eval(Object o1, Object o2) {
            return ((Integer) o1) - ((Integer) o2);
        }
    }

    /**
     * Double-only subtraction; both operands must be Double.
     */
    static class DoubleMinus implements EvalInterface {

        @Override
        public Object eval(Object o1, Object o2) {

            return ((Double) o1) - ((Double) o2);
        }

    }

    static class DoublePus implements EvalInterface {

        @Override
        public Object eval(Object o1, Object o2) {

            return ((Double) o1) + ((Double) o2);
        }

    }

    /**
     * Widens any Number to double; other values throw with the value in the message.
     */
    static double toDouble(Object d) {
        if (d instanceof Number)
            return dval(d);
        throw new RuntimeException("cannot convert to double: " + d);
    }

    /**
     * Accepts a Float or an Integer and returns it widened to double; any other value throws.
     */
    static double toFloat(Object d) {
        try {
            return (Float) d;
        }
        catch (ClassCastException e) {
            if (d instanceof Integer)
                return ((Integer) d).floatValue();
            throw new RuntimeException("cannot convert to double: " + d);
        }
    }

    public static class PlusOperator extends NumberBasedOperator {
        boolean inited = false;

        public PlusOperator() {
            super(4, 1, 1, "+");
        }

        void init(Object o1, Object o2) {
            if (this.inited)
                return;

        }

        @Override
        public Object eval(Object o1, Object o2) {
            // With a Set on the left, the result is a new HashSet holding the union, and both
            // inputs stay untouched; the right side must then be a Set too. Otherwise both sides
            // are widened to double, so 2 + 3 yields 5.0 as a Double.
            if (o1 instanceof Set) {
                HashSet res = new HashSet();
                res.addAll((Set) o1);
                res.addAll((Set) o2);
                return res;
            }
            return ((Number) o1).doubleValue() + ((Number) o2).doubleValue();
        }

    }

    static PlusOperator plusOp = new PlusOperator();

    public static class MinusOperator extends NumberBasedOperator {
        boolean inited = false;

        public MinusOperator() {
            super(4, 1, 1, "-");
        }

        void init(Object o1, Object o2) {
            if (this.inited)
                return;

        }

        @Override
        public Object eval(Object o1, Object o2) {
            // A new set holds the left elements that are not in the right set. For example,
            // {1,2,3} - {2} gives {1,3}.
            if (o1 instanceof Set) {
                HashSet res = new HashSet();
                Set s1 = (Set) o1;
                Set s2 = (Set) o2;
                res.addAll(s1);
                for (Object o : s2) {
                    res.remove(o);
                }
                return res;
            }
            // Numeric difference as a double; non-Number operands fail in dval.
            return dval(o1) - dval(o2);
        }
    }

    static MinusOperator minusOp = new MinusOperator();

    /**
     * Casts to Number, so any other value throws ClassCastException.
     */
    static double dval(Object d) {
        return ((Number) d).doubleValue();
    }

    public static class DivideOperator extends NumberBasedOperator {
        boolean inited = false;

        public DivideOperator() {
            super(3, 1, 1, "/");
        }

        void init(Object o1, Object o2) {
            if (this.inited)
                return;

        }

        @Override
        public Object eval(Object o1, Object o2) {
            // Double division, so 7 / 2 yields 3.5, and 1 / 0 yields Infinity instead of throwing.
            return dval(o1) / dval(o2);
        }
    }

    static DivideOperator divOp = new DivideOperator();

    public static class IntersectOperator extends Operator {
        public IntersectOperator() {
            super(3, 1, 1, "^");
        }

        @Override
        public Object eval(Object o1, Object o2) {
            // Iterates the smaller set and probes the larger one, so the cost follows the smaller
            // size; on equal sizes s2 is the one iterated. Both operands must be Sets.
            Set s1 = (Set) o1;
            Set s2 = (Set) o2;
            Set shorter = s1.size() < s2.size() ? s1 : s2;
            Set longer = shorter == s1 ? s2 : s1;
            HashSet ret = new HashSet();
            for (Object o : shorter) {
                if (longer.contains(o))
                    ret.add(o);
            }
            return ret;
        }
    }

    static IntersectOperator intersectOp = new IntersectOperator();

    public static class MultiplyOperator extends NumberBasedOperator {
        boolean inited = false;

        public MultiplyOperator() {
            super(3, 1, 1, "*");
        }

        void init(Object o1, Object o2) {
            if (this.inited)
                return;

        }

        @Override
        public Object eval(Object o1, Object o2) {
            // Product as a double, so 2 * 3 yields 6.0.
            return ((Number) o1).doubleValue() * ((Number) o2).doubleValue();
        }
    }

    static MultiplyOperator multOp = new MultiplyOperator();

    /**
     * Sublist view of this expression's token span, used in error messages and copied by reinit.
     */
    List tokens;

    /**
     * Tree built by init; eval returns its value.
     */
    ExprNode root = null;
    /**
     * Working list for init. It starts with the tokens, holds nested Expressions for parenthesized
     * spans, and ends with folded ExprNodes; toString prints it.
     */
    Vector expr_fields = new Vector();
    /**
     * Holds the reference nodes that eval, assign and setOrder write into. It is null on
     * sub-expressions built from a token span.
     */
    Tokenizator tokenizer = null;

    /**
     * Drops all parse state. setExpression must run again before eval, assign or setOrder, because
     * they dereference tokenizer and root.
     */
    public void reset() {
        this.tokenizer = null;
        expr_fields.clear();
        this.tokens = null;
        this.root = null;
    }

    /**
     * One-shot evaluation on a fresh Expression. The result is cast unchecked to the caller's
     * type, so a wrong target type fails only where the caller uses the value.
     */
    public static<A>  A quickEval(String pattern, Object ...vars)
    {
        return(A)new Expression().evalExpression(pattern,vars);
    }
    
    /**
     * Rewrites every digit run in pattern into a ${n} reference to vars[n], declares each used
     * index as a named variable, parses, assigns the values, then evaluates. Example: "0 + 1" with
     * two vars becomes "${0} + ${1}". Any digit run, including one meant as a number, is read as
     * an index.
     */
    public<A> A evalExpression(String pattern, Object... vars) {
        Matcher m = Expression.numPat.matcher(pattern);
        StringBuffer s = new StringBuffer();
        int curr = 0;
        HashMap<Integer, Object> is_an = new HashMap<Integer, Object>();
        while (m.find(curr)) {
            int i = Integer.parseInt(m.group());
            // An index is range-checked and stored on its first occurrence; later occurrences
            // reuse the stored value.
            if (is_an.get(i) == null) {
                if (i >= vars.length)
                    throw new FRuntimeException(
                            "invalid expression: >%s< it references variable: %d but only %d variables are given", pattern, i,
                            vars.length);
                is_an.put(i, vars[i]);
            }
            s.append(pattern.substring(curr, m.start()));
            s.append("${" + i + "}");
            curr = m.end();
        }
        s.append(pattern.substring(curr));

        // Declaring the indexes here makes the tokenizer put the ${n} nodes into named_refobjs,
        // where assign reaches them. Without this they would become default references fed from
        // eval's first argument.
        HashMap<String, ReflectedObject> namedvars = new HashMap<String, ReflectedObject>();
        for (Integer i : is_an.keySet()) {
            namedvars.put("" + i, new ReflectedObject(true));
        }

        // asure that the expression is okay
        // eval shall be called anyway later on

        setExpression(s.toString(), namedvars);
        // namedvars is a key point: assigning the patterns $0 ... $n to the values of the vars
        for (Entry<Integer, Object> nv : is_an.entrySet()) {
            this.assign("" + nv.getKey(), nv.getValue());
        }

        // eval with no arguments keeps the constants just assigned instead of overwriting them.
        return (A)this.eval();
    }

    public void setExpression(String expr) {
        setExpression(expr, null);
    }

    /**
     * Tokenizes expr and builds the tree over all of its tokens. namedvars decides which ${name}
     * references become named, set through assign or setOrder, rather than default ones fed from
     * eval's first argument.
     */
    public void setExpression(String expr, HashMap<String, ReflectedObject> namedvars) {
        this.tokenizer = new Tokenizator(expr, namedvars);
        Vector _tokens = this.tokenizer.tokens;
        log.info("expr: %s tokens: %s\n", expr, _tokens);
        init(_tokens, 0, _tokens.size() - 1);
    }

    /**
     * Creates an empty expression; setExpression, evalExpression or buildExpression must fill it
     * before use. It counts as an aggregator root, so its aggregator calls get wired into its
     * tokenizer.
     */
    public Expression() {
        this.root_expr = this;
        this.aggregator_root = true;
    }

    public Expression(String expr) {
        this(expr, null);
    }

    public Expression(String expr, HashMap<String, ReflectedObject> namedvars) {
        this(expr, namedvars, null, true);
    }

    String input_expression = null;

    /**
     * Aggregator bodies pass super_expr so they share root_expr and its operator overloads.
     * aggregator_root controls whether init merges the tokenizers of the aggregator calls found in
     * this tree.
     */
    public Expression(String expr, HashMap<String, ReflectedObject> namedvars, Expression super_expr, boolean aggregator_root) {
        this.input_expression = expr;
        this.root_expr = super_expr == null ? this : super_expr;
        this.aggregator_root = aggregator_root;
        log.info("will parse expr: >%s<\n", expr);
        setExpression(expr, namedvars);
    }

    public String getInputExpression() {
        return this.input_expression;
    }

    /**
     * Slot i feeds argument i of eval into its reference nodes, and a null slot ignores that
     * argument. It stays null until setOrder is called, and eval then feeds only default
     * references from its first argument.
     */
    Vector<Vector<ExprNode>> ordered_nodes = null;

    public void setOrder(String... params) {
        this.setOrder(new CollectionIterator(params));
    }

    public void setOrder(Vector<String> param) {
        this.setOrder(param.iterator());
    }

    /**
     * A null name maps its position to the default references, and an unknown name maps it to a
     * null slot. The slots hold the vectors of the current tokenizer, so call this after
     * setExpression, and again after any later setExpression.
     */
    public void setOrder(Iterator<String> param) {
        ordered_nodes = new Vector<Vector<ExprNode>>();
        while (param.hasNext()) {
            String s = param.next();
            if (s == null) {
                this.ordered_nodes.add(tokenizer.default_refobjs);
                continue;
            }
            Vector<ExprNode> v = this.tokenizer.named_refobjs.get(s);
            if (v == null) {
                this.ordered_nodes.add(null);
                continue;
            }
            this.ordered_nodes.add(v);
        }

    }

    /**
     * Sets every node of the named variable to the value its ReflectedObject derives from value. A
     * name declared in namedvars but absent from the text is ignored; any other unknown name
     * throws.
     */
    public void assign(String name, Object value) {
        Vector<ExprNode> refs = this.tokenizer.named_refobjs.get(name);
        if (refs == null) {
            if (this.tokenizer.namedvars.get(name) != null)
                return;
            throw new RuntimeException("unknown variable: " + name);
        }
        for (ExprNode v : refs) {
            v.setConstant(v.ref_obj.get(value));
        }
    }

    /**
     * Optionally filters the objects with a second expression, then evaluates expr once per
     * remaining object and returns the results in order. With one_time_array, duplicates are
     * removed through a HashSet, which also drops that order.
     */
    public static Vector quickApply(String expr, String filter, Collection objects, boolean one_time_array) {
        Collection filtered = filter == null ? objects : quickFilter(filter, objects);
        Expression expr_app = new Expression(expr);
        Vector apps = new Vector();
        apps.addAll(filtered);
        Vector result = expr_app.apply(apps, false);
        if (!one_time_array)
            return result;
        HashSet s = new HashSet();
        s.addAll(result);
        result.clear();
        result.addAll(s);
        return result;
    }

    public static Vector quickFilter(String expr, Collection objects) {
        return new Expression(expr).filter(objects);
    }

    /**
     * Keeps the objects whose evaluation, with the object as first argument, is true; a
     * non-Boolean result throws ClassCastException.
     */
    public Vector filter(Collection objects) {
        Vector returns = new Vector();
        for (Object o : objects) {
            boolean b = this.filter(o);
            if (b)
                returns.add(o);
        }
        return returns;
    }

    public Vector filter(Vector objects, HashMap<String, Vector> dyn_vars, HashMap<String, Object> static_vars) {
        return this.apply(objects, dyn_vars, static_vars, true);
    }

    public Vector apply(Vector objects, boolean filter_mode) {
        return this.apply(objects, null, null, filter_mode);
    }

    /**
     * static_vars are assigned once before the loop. For object i, every default reference is set
     * from the object, and every dyn_vars entry supplies its i-th element, so those vectors need
     * at least objects.size() elements. Filter mode returns the objects with a true result;
     * otherwise the results themselves are returned.
     */
    public Vector apply(Vector objects, HashMap<String, Vector> dyn_vars, HashMap<String, Object> static_vars, boolean filter_mode) {
        Vector returns = new Vector();
        if (static_vars != null)
            for (Entry<String, Object> me : static_vars.entrySet()) {
                this.assign(me.getKey(), me.getValue());
            }
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            for (ExprNode refo : this.tokenizer.default_refobjs) {
                refo.setConstant(refo.ref_obj.get(o));
            }
            if (dyn_vars != null) {
                for (Entry<String, Vector> me : dyn_vars.entrySet()) {
                    this.assign(me.getKey(), me.getValue().get(i));
                }
            }
            Object ret = this.eval();
            if (filter_mode) {
                if ((Boolean) ret)
                    returns.add(o);
            }
            else
                returns.add(ret);
        }
        return returns;
    }

    public boolean filter(Object... obj) {
        return (Boolean) this.eval(obj);
    }

    /**
     * Reports true when any reference would resolve to null for these arguments. It routes the
     * arguments as eval does but sets nothing. Default references without a ref_obj, which are
     * aggregator calls, count as null only when obj[0] itself is null. No arguments gives false.
     */
    public boolean check_null(Object... obj) {
        if (obj == null || obj.length == 0)
            return false;
        if (ordered_nodes != null) {

            for (int i = 0; i < obj.length; i++) {
                if (null != ordered_nodes.get(i)) {
                    for (ExprNode v : ordered_nodes.get(i)) {
                        if (v.ref_obj.get(obj[i]) == null)
                            return true;
                    }
                }
            }
            return false;
        }
        for (ExprNode v : tokenizer.default_refobjs) {
            if (v.ref_obj == null) {
                if (obj[0] == null)
                    return true; // null === yes
                continue;
            }
            if (v.ref_obj.get(obj[0]) == null)
                return true;
        }
        return false;
    }

    /**
     * Feeds the same object to every ordered position, so each name given to setOrder reads from
     * obj. setOrder must have been called first.
     */
    public Object evalOrdered(Object obj) {
        Object[] os = new Object[this.ordered_nodes.size()];
        ObjectGetter.applyIndex(os.length, i -> os[i] = obj);
        return this.eval(os);

    }

    public boolean filterOrdered(Object obj) {
        return (Boolean) this.evalOrdered(obj);
    }

    /**
     * With no arguments, the expression evaluates with the constants currently set. After
     * setOrder, argument i feeds slot i, and obj must not be longer than the order. Otherwise only
     * obj[0] is used: default references derive their value from it, and aggregator calls receive
     * obj[0] itself.
     */
    public Object eval(Object... obj) {
        if (obj == null || obj.length == 0)
            return root.getValue();
        if (ordered_nodes != null) {

            for (int i = 0; i < obj.length; i++) {
                if (null != ordered_nodes.get(i)) {
                    for (ExprNode v : ordered_nodes.get(i)) {
                        v.setConstant(v.ref_obj.get(obj[i]));
                    }
                }
            }
            return root.getValue();
        }
        for (ExprNode v : tokenizer.default_refobjs) {
            if (v.ref_obj == null) {
                v.setConstant(obj[0]);
                continue;
            }
            v.setConstant(v.ref_obj.get(obj[0]));
        }
        return root.getValue();

    }

    public String toString() {
        return "\n\tEXPR: >> " + this.expr_fields + " <<";
    }

    /**
     * True for expressions whose eval must also reach references inside aggregator bodies; init
     * then merges those bodies' tokenizers into this one.
     */
    boolean aggregator_root = false;

    /**
     * Builds a nested expression over tokens[i1..i2]. It has no tokenizer, so it is evaluated only
     * through the tree of the expression containing it.
     */
    public Expression(Vector tokens, int i1, int i2, Expression root_expr, boolean aggregator_root) {
        this.root_expr = root_expr;
        this.aggregator_root = aggregator_root;
        init(tokens, i1, i2);
    }

    /**
     * Adopts the parse of a lone parenthesized sub-expression, so ((a)) collapses to the inner
     * tree without an extra node.
     */
    void reinit(Expression e) {
        this.tokens = e.tokens;
        this.root = e.root;
        this.expr_fields = e.expr_fields;
    }

    /**
     * Works in two phases. First, parenthesized spans become nested Expressions sharing root_expr.
     * Then operators are folded into ExprNodes until none remain, leaving a single field as root.
     */
    void init(Vector tokens, int i1, int i2) {

        this.tokens = tokens.subList(i1, i2 + 1);

        for (int i = i1; i <= i2; i++) {
            if (tokens.get(i) == OPEN_PAR) {
                int j = i + 1;
                int open = 1;
                for (; j <= i2 && open > 0; j++) {
                    if (tokens.get(j) == OPEN_PAR) {
                        open++;
                    }
                    else if (tokens.get(j) == CLOSE_PAR) {
                        open--;
                        if (open == 0)
                            break;
                    }
                }
                if (open != 0) {
                    throw new RuntimeException("no close paranthesis found to expression: " + tokens.subList(i, i2));
                }
                // The nested span excludes both parentheses and is not an aggregator root.
                // Scanning then resumes after the matching ")".
                expr_fields.add(new Expression(tokens, i + 1, j - 1, this.root_expr, false));

                i += j - i;
            }
            else if (tokens.get(i) instanceof Operator) {
                expr_fields.add(tokens.get(i));
            }
            else {
                expr_fields.add(tokens.get(i));

            }
        }

        log.debug("after parsing got " + expr_fields.size() + " expr fields: " + expr_fields);
        int error_count = 0;

        // repeatedly combine the operator with the lowest priority value with its operands
        while (true) {
            Operator op = null;
            int arg = -1;
            for (int i = 0; i < expr_fields.size(); i++) {
                if (!(expr_fields.get(i) instanceof Operator)) {
                    continue;
                }

                Operator o = (Operator) expr_fields.get(i);
                // Strict > keeps the leftmost operator among equal priorities, so they associate
                // to the left: ${a} - ${b} - ${c} folds as (a - b) - c. In ${a} - ${b} * 2, the *
                // (priority 3) folds before the - (priority 4).
                if (op == null || op.getPriority() > o.getPriority()) {
                    op = o;
                    arg = i;
                }
            }
            if (op == null) {
                if (this.root == null) {

                    // A finished parse leaves exactly one field. More than one means operands with
                    // no operator between them.
                    if (this.expr_fields.size() == 1) {
                        if (this.expr_fields.get(0) instanceof Expression) {
                            this.reinit((Expression) this.expr_fields.get(0));
                        }
                        else
                            this.root = (ExprNode) this.expr_fields.get(0);
                        if (this.root instanceof AggratorExpression) {
                            AggratorExpression ae = (AggratorExpression) this.root;
                            if (ae.expr == null) // for aggregator root parts
                                ae.buildExpression(this.root_expr);
                        }

                    }
                    else
                        throw new RuntimeException("no operand found, expected constant or ref obj as expression got: " + this.tokens);
                }

                // Nested parts stop here. Aggregator roots collect the aggregator calls in their
                // tree and merge those calls' tokenizers, so one eval of this expression also
                // fills the references inside bodies such as $max(...).
                if (!this.aggregator_root)
                    return;

                HashSet<AggratorExpression> ags = new HashSet<AggratorExpression>();

                this.root.collectAggregatorExpressions(ags);
                for (AggratorExpression ae : ags) {
                    this.tokenizer.merge(ae.expr.tokenizer);
                }

                return;
            }
            if (!(arg >= op.getNumLeftOperands()))
                throw new RuntimeException("op: " + op + " needs x params but got only");

            if (!((expr_fields.size() - arg - 1) >= op.getNumRightOperands()))
                throw new RuntimeException("op: " + op + " needs x params but got only");

            // b..e is the span the new node replaces: the operator plus its operands. Example:
            // fields [a, -, b] with arg 1 give b=0 and e=2, and collapse to [node].
            int b = arg - op.getNumLeftOperands();
            int e = arg + op.getNumRightOperands();
            Object l = null;
            if (op.getNumLeftOperands() > 0)
                l = expr_fields.get(arg - 1);

            Object r = null;
            if (op.getNumRightOperands() > 0)
                r = expr_fields.get(arg + 1);
            ExprNode node;
            try {
                node = new ExprNode(op, l, r);
            }
            catch (Exception ex) {
                throw new FRuntimeException("error: %s at building node op: %s left: %s right: %s", ex.getMessage(), op, l, r);
            }
            // root always points to the latest folded node, which after the last fold is the whole
            // tree.
            this.root = node;
            Vector _v = new Vector();
            for (int i3 = 0; i3 < expr_fields.size(); i3++) {
                if (i3 == arg)
                    _v.add(node);
                if (i3 < b || i3 > e)
                    _v.add(expr_fields.get(i3));
            }
            expr_fields = _v;
        }
    }

    /**
     * A tree node in one of three roles. It is an operator with child nodes, a reference (ref_obj)
     * whose value is pushed in as a constant before evaluation, or a constant whose text
     * constant_def its parent operator parses on first evaluation.
     */
    class ExprNode {

        ExprNode leftOperand;
        ExprNode rightOperand;
        ReflectedObject ref_obj;
        /**
         * Once true, getValue returns constant and skips the operator, so the node acts as a leaf
         * from then on.
         */
        boolean constant_set = false;
        Object constant;
        String constant_def;
        Operator op;

        void setConstant(Object c) {
            this.constant = c;
            this.constant_set = true;
        }

        /**
         * Guards init so that constant parsing and the overload choice happen only once per node.
         */
        boolean inited = false;

        public ExprNode(ReflectedObject ro) {
            this.ref_obj = ro;
        }

        public ExprNode(String constant_def) {
            this.constant_def = constant_def;
        }

        public ExprNode() {

        }

        public void collectAggregatorExpressions(HashSet<AggratorExpression> agrs) {
            if (this instanceof AggratorExpression) {
                AggratorExpression ae = (AggratorExpression) this;

                // apply and filter calls are neither collected nor descended into. Their bodies
                // run per element through expr.eval(o), which sets their own references.
                if (ae.apply_refobj != null) {
                    return;
                }
                else {
                    agrs.add(ae);
                    ae.expr.root.collectAggregatorExpressions(agrs);

                }
            }
            else {
                if (this.leftOperand != null)
                    leftOperand.collectAggregatorExpressions(agrs);
                if (this.rightOperand != null)
                    rightOperand.collectAggregatorExpressions(agrs);
            }
        }

        /**
         * Maps one init field to a child node. A nested Expression yields its root, a
         * ReflectedObject a reference node, and bare text a constant node parsed later. An
         * aggregator call gets its body parsed now, against root_expr.
         */
        ExprNode createNode(Object l) {
            if (l == null)
                return null;
            if (l instanceof AggratorExpression) {
                AggratorExpression ex = (AggratorExpression) l;
                ex.buildExpression(Expression.this.root_expr);
                return ex;
            }

            if (l instanceof ExprNode) {
                return (ExprNode) l;
            }
            else if (l instanceof ReflectedObject) {
                return new ExprNode((ReflectedObject) l);
            }
            else if (l instanceof String) {
                return new ExprNode((String) l);
            }
            else if (l instanceof ExprNode) {
                return (ExprNode) l;
            }
            else if (l instanceof Expression) {
                return ((Expression) l).root;
            }
            throw new RuntimeException("unknown operand type: " + l.getClass().getName());
        }

        public ExprNode(Operator op, Object l, Object r) {
            this.op = op;

            this.leftOperand = createNode(l);
            this.rightOperand = createNode(r);

        }

        /**
         * Runs on the first getValue. Constant operand text is parsed by this node's operator, so
         * the same text depends on context: "5" next to > becomes Integer 5, next to && it becomes
         * false, and next to ~ it becomes a Pattern.
         */
        void init() {
            if (this.inited)
                return; // for op overload: try to find the best matching op
            this.inited = true;
            if (this.leftOperand == null && this.rightOperand == null)
                return; // allready set!
            if (this.leftOperand != null && this.leftOperand.constant_def != null) {

                leftOperand.setConstant(this.op.parse(this.leftOperand.constant_def));

            }
            if (this.rightOperand != null & this.rightOperand.constant_def != null) {
                rightOperand.setConstant(this.op.parse(this.rightOperand.constant_def));
            }

            // To choose an overload, the operands are evaluated once to learn their runtime
            // classes. The first registered overload whose declared types accept them wins; a null
            // declared type matches only when that operand is absent. The choice is kept for all
            // later evaluations.
            Vector<Operator> overloaded = Expression.this.root_expr.overload_symbol2op.get(this.op.symbol);
            if (overloaded == null || overloaded.size() == 0)
                return;
            Class cl = this.leftOperand == null ? null : this.leftOperand.getValue().getClass();
            Class cr = this.rightOperand == null ? null : this.rightOperand.getValue().getClass();
            for (Operator o : overloaded) {
                boolean match_left = cl == null ? true
                        : (o.leftOperandType != null && o.leftOperandType.isAssignableFrom(cl));
                if (!match_left)
                    continue;
                boolean match_right = cr == null ? true
                        : (o.rightOperandType != null && o.rightOperandType.isAssignableFrom(cr));
                if (!match_right) {
                    continue;
                }
                this.op = o;
                return;

            }
        }

        /**
         * Evaluation order is the left value, an optional short-cut, then the right value, then
         * the operator; reference and parsed constant nodes return their constant at once.
         */
        public Object getValue() {

            if (constant_set) {
                return this.constant;
            }
            this.init();
            if (this.op == null)
                throw new RuntimeException("invalid expression operator is null on:" + this);
            Object l;
            l = this.leftOperand == null ? null : this.leftOperand.getValue();
            if (this.op.canEvalShortCut(l))
                return this.op.evalShortCut(l);
            Object r = this.rightOperand == null ? null : this.rightOperand.getValue();
            return this.op.eval(l, r);
        }

        public String toString() {
            if (this.constant_set)
                return "constant: " + constant;
            if (ref_obj != null)
                return "ref obj: " + ref_obj.in_expr;
            return "op:" + op + " on " + (leftOperand != null) + " and " + (rightOperand != null);
        }

        /**
         * Indented dump of the tree, one tab per level. It shows constant_def and reference text
         * rather than current values.
         */
        public String print(String prefix) {
            StringBuffer sb = new StringBuffer();
            if (this.constant_def != null) {
                return prefix + " constant: " + this.constant_def + "\n";
            }
            if (this.ref_obj != null) {
                return prefix + " ref obj: " + ref_obj.in_expr + "\n";
            }
            sb.append(prefix + " op: " + this.op + "\n");
            if (this.leftOperand != null)
                sb.append(prefix + " left: \n" + leftOperand.print(prefix + "\t"));
            if (this.rightOperand != null)
                sb.append(prefix + " right: \n" + rightOperand.print(prefix + "\t"));
            return sb.toString();
        }

    }

    /**
     * Matches at the start either a word or a number. A word is a letter followed by letters,
     * digits, '.', '-', ':', ';', '_' or spaces. A number has an optional minus, fraction and
     * exponent, such as -1.48E-75. Since '-' may occur inside words, abc-5 stays one constant,
     * while a '-' before a letter is left for the operator parser.
     */
    static Pattern constantPattern = Pattern
            .compile("^((([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|[\\.\\-\\:\\;_\\ ])*)|(\\-?[0-9]+(\\.[0-9]+)?(?:(?:e|E)-?\\d+)?))");

    /**
     * Splits on whitespace outside double quotes and keeps each quoted span, quotes included, as
     * one token. For example, a == "x y" gives a, == and "x y". Quotes pair up in order, an odd
     * count throws, and there is no escaping. Leading whitespace in a segment yields an empty
     * token, which parseOperators skips.
     */
    static Vector<String> wsplit(String s) {
        int curr = 0;
        Vector<Integer> open_close = new Vector<Integer>();
        while (true) {
            int idx1 = s.indexOf('\"', curr);
            if (idx1 < 0) {
                if (open_close.size() % 2 != 0)
                    throw new FRuntimeException("stale '\"' in expression: %s (found %d)", s, open_close.size());

                Vector<String> res = new Vector<String>();
                int ls = 0;
                for (int i = 0; i < open_close.size(); i += 2) {
                    String _sub = s.substring(ls, open_close.get(i));
                    res.addAll(ObjectGetter.toVector(wsp.split(_sub)));
                    res.add(s.substring(open_close.get(i), open_close.get(i + 1) + 1));
                    ls = open_close.get(i + 1) + 1;
                }
                if (ls < s.length())
                    res.addAll(ObjectGetter.toVector(wsp.split(s.substring(ls))));
                return res;
            }
            open_close.add(idx1);
            curr = idx1 + 1;
        }
    }

    /**
     * Turns text without ${...} or $func( into operator tokens and constant nodes. Quoted tokens
     * become ready constants. Other tokens are consumed left to right, preferring a constant
     * match, then the longest operator, then the text up to the next operator. Example: 3<=4 gives
     * constant "3", operator <= and constant "4".
     */
    Vector parseOperators(String str) {
        Vector res = new Vector();
        str = str.trim();
        if (str.length() == 0)
            return res;

        Vector<String> toks = wsplit(str);
        for (int index = 0; index < toks.size(); index++) {
            String tok = toks.get(index);
            // Quoted text is set as a constant at once, so no operator's parse is applied to it,
            // and "5" stays the String 5.
            if (tok.length() > 0 && tok.charAt(0) == '\"') {
                String ref = tok.substring(1, tok.length() - 1);
                ExprNode node = new ExprNode(ref);
                node.setConstant(ref);
                res.add(node);
                continue;
            }
            while (tok.length() > 0) {
                Matcher match = constantPattern.matcher(tok);

                boolean find = match.find();
                log.trace("unconsumed: %s hit: %s", tok, find);
                if (find) {
                    log.trace("found at: %d >%s<", match.start(), match.group());
                }
                // constantPattern is anchored with ^, so a hit always starts at 0 and consumes the
                // longest word or number there.
                if (find && match.start() == 0) {
                    log.trace("add constant: %s", match.group());
                    res.add(new ExprNode(tok.substring(0, match.end())));
                    tok = tok.substring(match.end());
                }
                else {
                    Operator op = Operator.parseToken(tok);
                    if (op != null) {
                        log.trace("add operator: %s", op);
                        res.add(op);
                        tok = tok.substring(op.symbol.length());
                        continue;
                    }
                    // No constant and no operator starts here, so everything up to the next
                    // operator symbol, or the rest of the token, becomes one constant.
                    int idx = Operator.getFirstIndex(tok);
                    if (idx < 0)
                        idx = tok.length();
                    log.trace("add new expr node: %s", tok.substring(0, idx));
                    res.add(new ExprNode(tok.substring(0, idx)));
                    tok = tok.substring(idx);

                }

            }
        }
        return res;
    }

    /**
     * A $func(...) call inside an expression. For most names, funcname selects an
     * AggregatorFunction applied to the collection its body yields. apply and filter instead carry
     * a reference definition before the first comma and run the body per element. The node sits in
     * default_refobjs with a null ref_obj, so eval hands it the whole first argument as constant.
     */
    class AggratorExpression extends ExprNode {
        boolean filter = false;
        String funcname;
        Expression expr = null;
        String expr_def;
        ReflectedObject apply_refobj = null;
        AggregatorFunction agr_function = null;

        AggratorExpression(AggrMatcher m) {
            super();
            this.funcname = m.getFuncName();
            this.expr_def = m.getExpression();
            this.ref_obj = null;
            // Because of ||, filter is assigned only when the name is not apply. The text before
            // the first comma defines the reference, and a blank definition uses a ReflectedObject
            // built with true.
            if (this.funcname.equals("apply") || (filter = this.funcname.equals("filter"))) {
                int idx = expr_def.indexOf(',');
                if (idx < 0)
                    throw new RuntimeException("apply takes a ref object definition as param first!");
                String front = expr_def.substring(0, idx).trim();
                if (front.length() == 0)
                    this.apply_refobj = new ReflectedObject(true);
                else
                    this.apply_refobj = new ReflectedObject(front);
                this.expr_def = expr_def.substring(idx + 1);
            }

        }

        /**
         * The body shares super_expr's namedvars and root_expr. apply and filter bodies are
         * aggregator roots themselves, since they are evaluated separately per element.
         */
        void buildExpression(Expression super_expr) {
            this.expr = new Expression(this.expr_def, super_expr.tokenizer.namedvars, super_expr, this.apply_refobj != null);

        }

        public String toString() {
            return String.format("AGGR[%s]=%s", this.funcname, this.expr_def);
        }

        public Object getValue() {
            Object expr_vl = null;

            // For an ordinary aggregator, the body is evaluated without arguments. It relies on
            // references set by the outer eval through the merged tokenizer and must yield a
            // Collection or null.
            if (this.apply_refobj == null) {
                expr_vl = this.expr.eval();
                if (expr_vl != null && !(Collection.class.isAssignableFrom(expr_vl.getClass())))
                    throw new RuntimeException("cannot apply " + this.funcname + " on type: " + expr_vl.getClass().getName());
                Collection coll = (Collection) expr_vl;
                // The function chosen on the first non-empty evaluation is cached and reused, even
                // if later collections hold other element types.
                if (this.agr_function != null) {
                    return this.agr_function.eval(coll);
                }
                AggregatorFunction afn = symbol2aggregator.get(this.funcname);
                Vector<AggregatorFunction> overloads = Expression.this.overload_aggregators.get(this.funcname);
                if (afn == null && (overloads == null || overloads.size() == 0))
                    throw new RuntimeException("unknown aggregator type: " + this.funcname);
                // Empty or null collections skip overload matching. The built-in function gets
                // them, so count gives 0 and max and min give null; with no built-in, the result
                // is null.
                if (coll == null || coll.size() == 0) {
                    if (afn != null)
                        return afn.eval(coll);
                    return null;
                }
                // Overloads are matched only on the class of the first element.
                if (overloads != null && overloads.size() != 0) { // search best match
                    Object fst = coll.iterator().next();
                    for (AggregatorFunction afi : overloads) {
                        if (afi._type != null && afi._type.isAssignableFrom(fst.getClass())) {
                            this.agr_function = afi;
                            return afi.eval(coll);
                        }
                    }
                    if (afn == null)
                        throw new RuntimeException("unknown aggregator type: " + this.funcname);
                    this.agr_function = afn;
                    return afn.eval(coll);
                }
                // one time non overloable
                this.agr_function = afn;
                return afn.eval(coll);
            }
            else {
                // For filter, the reference picks the collection out of the input, and the body
                // keeps elements that test true. For apply, the input itself is the collection;
                // each element is mapped through the reference and the body's results are
                // collected. Null elements are skipped in both. In aggr_test,
                // $apply(,$count(${s1})) yields one body result per element of the input set.
                Object c = filter ? this.apply_refobj.get(this.constant) : this.constant;
                Collection coll = (Collection) c;
                Vector res = new Vector();

                for (Object o : coll) {
                    if (o == null)
                        continue;
                    Object _o = filter ? o : this.apply_refobj.get(o);
                    Object r_vl = this.expr.eval(_o);
                    if (filter && !((Boolean) r_vl))
                        continue;
                    res.add(filter ? o : r_vl);
                }
                return res;
            }
        }

        @Override
        public String print(String prefix) {
            return prefix + this;
        }

    }

    /**
     * Splits an expression string into tokens and records the reference nodes that need values.
     * Default references are fed from eval's first argument; named ones are kept per variable name
     * for assign and setOrder.
     */
    class Tokenizator {
        Vector<ExprNode> default_refobjs = new Vector<ExprNode>();
        HashMap<String, Vector<ExprNode>> named_refobjs = new HashMap<String, Vector<ExprNode>>();
        HashMap<String, ReflectedObject> namedvars = new HashMap<String, ReflectedObject>();
        Vector tokens = new Vector();

        /**
         * Adds another tokenizer's references to this one so that a single eval or assign reaches
         * them. When a name is new here, the other vector itself is stored, so both tokenizers
         * share it.
         */
        public void merge(Tokenizator other) {
            default_refobjs.addAll(other.default_refobjs);
            for (Entry<String, Vector<ExprNode>> me : other.named_refobjs.entrySet()) {
                Vector<ExprNode> nv = this.named_refobjs.get(me.getKey());
                if (nv == null) {
                    this.named_refobjs.put(me.getKey(), me.getValue());
                }
                else {
                    nv.addAll(me.getValue());
                }
            }
        }

        public Tokenizator(String expr, HashMap<String, ReflectedObject> namedvars) {
            if (namedvars != null) {
                this.namedvars = namedvars;
            }
            Matcher m = variable_pattern.matcher(expr);
            Matcher inv = invoke_pattern.matcher(expr);
            int curr = 0;
            AggrMatcher am = new AggrMatcher(expr);
            int aggr_cnt = 0;
            int aggregator_index = 0;
            while (true) {

                boolean mfind = m.find(curr);
                boolean mafind = am.find(curr);
                int idx = -1;

                // Whichever of the next ${var} and the next $func( comes first wins, with the
                // variable winning ties. aggr_pattern needs a word character after $, so ${ never
                // matches it. An aggregator match ends at its closing ")", so variables inside its
                // body are skipped here and tokenized later by the body's own Expression.
                if (mfind && (!mafind || am.getMatchStart() >= m.start()))
                    idx = 1;
                else if (mafind)
                    idx = 0;
                else
                    break;

                // next to parse: aggregator match
                if (idx == 0) {
                    tokens.addAll(parseOperators(expr.substring(curr, am.getMatchStart())));

                    AggratorExpression ae = new AggratorExpression(am);
                    this.default_refobjs.add(ae);
                    curr = am.getMatchEnd();

                    tokens.add(ae);
                    continue;
                }
                tokens.addAll(parseOperators(expr.substring(curr, m.start())));
                curr = m.end();
                // simple solution for an expression that might contain
                // $1.map(((2* asd)+4) -> simple counting of the brackets as long
                // we are inside brackets we assign no further variable

                int par_cnt = 1;
                Object namedvars1 = null;
                Object namedvars2 = null;
                // Swallows .method(...) calls that directly follow the variable, balancing nested
                // parentheses. For example, ${x}.get(1).size() ends after the last ")".
                // invoke_pattern allows whitespace around the dot.
                while (inv.find(curr) && inv.start() == curr) {
                    curr = inv.end();
                    int open_cnt = 1;
                    for (; curr < expr.length() && open_cnt > 0; curr++) {
                        if (expr.charAt(curr) == ')')
                            open_cnt--;
                        else if (expr.charAt(curr) == '(')
                            open_cnt++;
                    }
                }
                ReflectedObject _o;
                ExprNode obj;
                // Names given in namedvars share that ReflectedObject and are collected per name.
                // Every other name gets a fresh ReflectedObject and becomes a default reference.
                if (namedvars != null && null != (_o = namedvars.get(m.group(1)))) {
                    Vector<ExprNode> e = this.named_refobjs.get(m.group(1));
                    if (e == null) {
                        this.named_refobjs.put(m.group(1), e = new Vector<ExprNode>());
                    }
                    e.add(obj = new ExprNode(_o));
                }
                else {
                    this.default_refobjs.add(obj = new ExprNode(_o = new ReflectedObject(m.group(1))));
                }

                // str is the swallowed call chain. Its leading dot and spaces are stripped before
                // it becomes the second part of the chained ReflectedObject.
                String str = expr.substring(m.end(), curr);
                // the chain goes on this reference alone, not on the ReflectedObject its name shares
                if (str.length() > 0) {
                    obj.ref_obj = new ReflectedObject(_o, new ReflectedObject(str.replaceFirst("^\\s*\\.\\s*", "")));
                }
                tokens.add(obj);
            }
            // Parses the text after the last variable or aggregator call.
            tokens.addAll(parseOperators(expr.substring(curr)));
        }

    }

    /**
     * Whitespace separator for wsplit.
     */
    static Pattern wsp = Pattern.compile("\\s+");
    /**
     * "$name(" opening an aggregator call; group 1 is the function name.
     */
    public static Pattern aggr_pattern = Pattern.compile("\\$(\\w+)\\(");
    /**
     * ${...} reference; group 1 is everything up to the first "}".
     */
    public static Pattern variable_pattern = Pattern.compile("\\$\\{([^\\}]+)\\}");
    /**
     * Optional spaces, a dot, a method name and "(", as in " . size(".
     */
    public static Pattern invoke_pattern = Pattern.compile("\\s*\\.\\s*\\w+\\s*\\(");

    /**
     * Names of all ${...} references in order of appearance, duplicates included. No aggregator
     * handling happens here, so names inside aggregator bodies are listed as well.
     */
    public static Vector<String> getVariableReferences(String expr) {
        Vector<String> result = new Vector<String>();
        Matcher m = variable_pattern.matcher(expr);
        int curr = 0;
        while (m.find(curr)) {
            curr = m.end();
            result.add(m.group(1));
        }
        return result;
    }

    /**
     * Stateful finder for $name( calls. find fills the fields, and the getters throw unless the
     * last find succeeded.
     */
    static class AggrMatcher {
        String func_name = null;
        Integer match_start = null;

        Integer match_end = null;
        Integer subexpr_start = null;
        Integer subexpr_end = null;
        String expr;
        Matcher matcher = null;

        AggrMatcher(String expr) {
            Pattern aggr_pattern = Expression.aggr_pattern;
            this.expr = expr;
            this.matcher = aggr_pattern.matcher(expr);
        }

        String getExpression() {
            if (this.match_start == null)
                throw new RuntimeException("not in match state!");
            return expr.substring(subexpr_start, subexpr_end);
        }

        String getFuncName() {
            if (this.match_start == null)
                throw new RuntimeException("not in match state!");
            return func_name;
        }

        int getMatchStart() {
            if (this.match_start == null)
                throw new RuntimeException("not in match state!");
            return match_start;
        }

        int getMatchEnd() {
            if (this.match_end == null)
                throw new RuntimeException("not in match state!");
            return this.match_end;
        }

        /**
         * Each call clears the previous match first. Example: in "$count(${s1}) + 1" searched from
         * 0, func_name is count, the body is ${s1}, and match_end points just past the ")". Quotes
         * are not considered, so a parenthesis inside quoted text also counts.
         */
        boolean find(int curr) {
            this.func_name = null;
            this.match_start = null;
            this.match_end = null;
            this.subexpr_start = null;
            this.subexpr_end = null;
            if (!matcher.find(curr))
                return false;
            System.out.println("aggregator got hit: " + matcher.group());
            this.func_name = matcher.group(1);
            subexpr_start = matcher.end();
            this.match_start = matcher.start();
            int open = 1;
            this.match_end = matcher.end();
            // scan forward to the parenthesis closing the aggregator call
            while (open > 0 && this.match_end < expr.length()) {
                switch (expr.charAt(this.match_end)) {
                case ')':
                    open--;
                    break;
                case '(':
                    open++;
                    break;
                }
                Integer var = this.match_end;
                this.match_end++;
            }
            // subexpr_end excludes the closing ")". If the text ends first, open stays positive
            // and find throws.
            this.subexpr_end = this.match_end - 1;
            if (open != 0)
                throw new RuntimeException("unclosed paraenthesis: " + expr.substring(this.match_start));
            return true;
        }

    }

    /**
     * Random test set. Its target size is drawn from 1..size and its values from 0..5*size-1, a
     * range wide enough that the loop always reaches the target.
     */
    static HashSet<Integer> getSet(int size) {
        int n_max = Math.min(size, 1 + (int) (Math.random() * size));
        int key_r = size * 5;
        HashSet r = new HashSet<Integer>();
        while (r.size() < n_max) {
            r.add((int) (Math.random() * key_r));
        }
        return r;
    }

    /**
     * Test element with two random sets; toString prints them sorted so the output is readable.
     */
    static class TestO {
        public TestO(int i) {
            this.index = i;
            this.s1 = getSet(20);
            this.s2 = getSet(20);
        }

        public HashSet<Integer> s1 = new HashSet<Integer>();
        public HashSet<Integer> s2 = new HashSet<Integer>();
        int index;

        public String toString() {
            Vector<Integer> sv1 = new Vector<Integer>();
            sv1.addAll(this.s1);
            Collections.sort(sv1);
            Vector<Integer> sv2 = new Vector<Integer>();
            sv2.addAll(this.s2);
            Collections.sort(sv2);
            return String.format("testo %d set1(%d)=%s set2(%d)=%s\n", this.index, sv1.size(), sv1, sv2.size(), sv2);
        }
    }

    /**
     * Builds ten sets of four TestO each and evaluates, per set, $max over the per-element
     * $count(${s1}) plus $min over $count(${s2}). The final eval() without arguments reuses the
     * constants left by the last call.
     */
    static void aggr_test() {
        HashMap map = new HashMap();
        Vector t = new Vector();
        for (int i = 0; i < 10; i++) {
            HashSet set = new HashSet();
            for (int j = 0; j < 4; j++) {
                set.add(new TestO(i));
            }
            t.add(set);

        }
        Expression expr = new Expression("$max($apply(,$count(${s1}))) + $min($apply(,$count(${s2})))");
        for (int i = 0; i < t.size(); i++) {
            System.out.println("will eval on :" + t.get(i));
            System.out.println(expr.eval(t.get(i)));

        }
        System.out.println("eval: " + expr.eval());

    }

    static Pattern numPat = Pattern.compile("\\d+");

    /**
     * Does the same digit-to-variable rewrite as evalExpression, but on fe (a new Expression when
     * fe is null) and without evaluating, so the caller evaluates later. Unlike evalExpression, it
     * range-checks every occurrence of an index, not just the first.
     */
    public static <A> Expression buildExpression(Expression fe, String pattern, A... vars) {
        Logger log = LogConfig.getLogger();
        if (fe == null) {
            fe = new Expression();
        }
        StringBuffer s = new StringBuffer();
        int curr = 0;
        HashMap<Integer, Object> is_an = new HashMap<Integer, Object>();
        Matcher m = Expression.numPat.matcher(pattern);
        while (m.find(curr)) {
            int i = Integer.parseInt(m.group());
            if (i < 0 || i >= vars.length)
                throw new FRuntimeException("cannot resolve variable >%d< only %d input variables given", i, vars.length);

            if (is_an.get(i) == null) {
                is_an.put(i, vars[i]);
            }
            s.append(pattern.substring(curr, m.start()));
            s.append("${" + i + "}");
            curr = m.end();
        }
        s.append(pattern.substring(curr));

        HashMap<String, ReflectedObject> namedvars = new HashMap<String, ReflectedObject>();
        for (Integer i : is_an.keySet()) {
            namedvars.put("" + i, new ReflectedObject(true));
        }

        // asure that the expression is okay
        // eval shall be called anyway later on

        fe.setExpression(s.toString(), namedvars);
        // Logs the rewritten form, where each digit run has become ${n}.
        log.trace("converted expression: >%s<", s.toString());
        // namedvars is a key point: assigning the patterns $0 ... $n to the values of the vars
        for (Entry<Integer, Object> nv : is_an.entrySet()) {
            fe.assign("" + nv.getKey(), nv.getValue());
        }

        return fe;
    }

    public static class TestS {
        public int n = 4;
        Object o = new Object();

        public Integer getP(int n_add) {
            return this.n + n_add;
        }
    }

    public static class TestO2 {
        public TestO2() {
        }

        public TestS sub = null;

    }

    /**
     * A null expression lets every element through; otherwise each element is tested with
     * filterOrdered, so fe needs setOrder.
     */
    public static <A> Vector<A> efilt(Expression fe, Vector<A> elements) {
        return fe == null ? elements : ObjectGetter.filter(elements, a -> fe.filterOrdered(a));
    }

    /**
     * A null expression accepts the element; otherwise the element goes to every ordered position
     * of fe.
     */
    public static <A> boolean efilt(Expression fe, A elements) {
        return fe == null ? true : fe.filterOrdered(elements);
    }

    public static <A> boolean efiltV(Expression fe, A elements) {
        return fe == null ? true : fe.filterOrdered(elements);
    }

    /**
     * Parses and prints a sample expression. The printed form is expr_fields, which after parsing
     * holds only the folded root node.
     */
    public static void main(String[] args) throws Exception {

        Expression e = new Expression("(${c1} - ${c2}) - (${c3} - ${c4})");
        System.out.printf("%s\n", e);
    }

    /**
     * Timing comparison over 100000 random triples. The bounds check runs once through a Nashorn
     * script function and once through this class, and each pass prints its count and duration.
     */
    public static void main2(String[] args) throws Exception {
        ScriptEngineManager m = new ScriptEngineManager();
        ScriptEngine engine = m.getEngineByName("nashorn");
        Bindings bindings = engine.createBindings();
        engine.getContext();

        String s1 = "${pvalue.Stratil}<-1.4820880790419225E-75 && ${var} > 12";
        // Checks that a negative number with an exponent is read as one constant by
        // constantPattern.
        Matcher match = constantPattern.matcher("-1.4820880790419225E-75");
        System.out.println("constant found: " + match.find() + " at : " + match.group());
        Expression fexpr = new Expression(s1);
        System.out.println(fexpr.root);

        String expr2 = " (${cond1}<5 && ${cond1}> -5) && (${cond3}>3 || ${cond3}< -3)  ";
        String expr1 = "function ex(cond1, cond2, cond3){ return (Math.abs(cond1)<5) && Math.abs(cond3)<3; };";
        String f2 = "function matches(s){ return p.matcher(s).find(); };";
        bindings.put("p", Pattern.compile("[0-9]+"));
        System.out.println("se eval fn2: " + engine.eval(f2 + " matches('b123');", bindings));
        Invocable invocable = (Invocable) engine;
        bindings.put("v", "a123");

        System.out.println(engine.eval("p.matcher(v).find();", bindings));
        double[][] vals = new double[100000][3];
        int acc_1 = 0;
        Object ochecked = new Object[3];

        for (int i = 0; i < vals.length; i++) {
            for (int j = 0; j < 3; j++) {
                double d = 1 * (Math.random() * 10);
                if (Math.random() < 0.5)
                    d = -d;
                vals[i][j] = d;
            }
        }
        long start = System.currentTimeMillis();
        engine.eval(expr1);
        for (int i = 0; i < vals.length; i++) {
            ((Object[]) ochecked)[0] = vals[i][0];
            ((Object[]) ochecked)[1] = vals[i][1];
            ((Object[]) ochecked)[2] = vals[i][2];
            if ((Boolean) invocable.invokeFunction("ex", (Object[]) ochecked)) {
                acc_1++;
            }
        }
        long dur = System.currentTimeMillis() - start;
        System.out.printf("acc: %d took: %2.3f sec\n", acc_1, dur / 1000.0);
        int acc = 0;
        long start2 = System.currentTimeMillis();
        // cond1 to cond3 are declared as named variables so that setOrder can map array positions
        // 0 to 2 onto them.
        HashMap<String, ReflectedObject> namedvars = new HashMap<String, ReflectedObject>();
        namedvars.put("cond1", new ReflectedObject(true));
        namedvars.put("cond2", new ReflectedObject(true));
        namedvars.put("cond3", new ReflectedObject(true));

        Expression expr = new Expression(expr2, namedvars);
        expr.setOrder("cond1", "cond2", "cond3");

        for (int i = 0; i < vals.length; i++) {
            ((Object[]) ochecked)[0] = vals[i][0];
            ((Object[]) ochecked)[1] = vals[i][1];
            ((Object[]) ochecked)[2] = vals[i][2];
            // The array's three elements feed cond1, cond2 and cond3 in the order given to
            // setOrder.
            if ((Boolean) expr.eval((Object[]) ochecked)) {
                acc++;
            }
        }

        long dur2 = System.currentTimeMillis() - start2;
        System.out.printf("acc: %d took: %2.3f sec\n", acc, dur2 / 1000.0);
    }
}
