package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * A table of rows (DataRow, an ObjectGetter holding one value per column) with typed columns
 * described by header (DataHeaderInfos). Tables are read from text files (DataFile), built from
 * objects or tuples, filtered by ${column} expressions (TestExpression) and written as tab
 * separated text, xml or into a database.
 * The view (getDataAt, getFilteredData, getFilteredSize) holds the rows passing the current
 * filter in their current sort order; data always holds all rows in load order.
 */
public class DataTable<A> {

	Logger log = LogConfig.getLogger();

	public DataHeaderInfos header = new DataHeaderInfos();
	public Vector<DataRow<A>> data = new Vector<DataRow<A>>();

	ObjectGetter.ObjectGetterHeader<A> rowheader = new ObjectGetter.ObjectGetterHeader<A>();
	Vector<DataRow<A>> view = new Vector<DataRow<A>>();
	FilterSet filterset = new FilterSet();
	Vector<DataFilterListener> listeners = new Vector<DataFilterListener>();
	Vector<String> comment_signs = new Vector<String>();

	/** a row of a table: one value per column, plus the object it was built from (if any) */
	public static class DataRow<A> extends ObjectGetter<A> {
		DataRow(ObjectGetter.ObjectGetterHeader<A> h, Vector values, A obj) {
			this.header = h;
			this.data = values;
			this._in_data = obj;
			this.idx = h.data.size();
			h.data.add(this);
		}
	}

	/** value of one column for an object of type B */
	public static interface Getter<B> extends ReflectedObject.Getter<B> {
	}

	/** the columns (name and getter, in insertion order) of a table built from objects */
	public static class HeaderGetterManager<B> {
		Vector<String> names = new Vector<String>();
		Vector<Getter<B>> getters = new Vector<Getter<B>>();

		public HeaderGetterManager<B> add(String name, Getter<B> g) {
			names.add(name);
			getters.add(g);
			return this;
		}
	}

	/** the filter expressions that define the current view */
	public static class FilterSet {
		public Vector<String> expressions = new Vector<String>();

		public String toString() {
			return StringUtils.join(" && ", expressions);
		}
	}

	public static interface DataFilterListener {
		public void filterChanged(FilterSet fs, int new_size);
	}

	public static interface TupleGetter {
		public Tuple get(int row);
	}

	/**
	 * A compiled filter expression on rows. ${col} stands for the value of column col; string
	 * values are inserted as quoted literals. Besides java (beanshell) syntax, a string literal
	 * on the right side may be compared by == and != (equals), .= (starts with), =. (ends with),
	 * .=. (contains) and ~ (regular expression found in the value).
	 * A row on which a used value is null passes if include_null is set.
	 */
	public static class ExpBuilder implements ObjectGetter.Filterer<ObjectGetter> {
		String expr;
		TestExpression te;
		boolean include_null;

		static Pattern STRING_OP = Pattern.compile("(\\$\\{[^\\}]+\\})\\s*(\\.=\\.|\\.=|=\\.|~|==|!=)\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");

		static String rewrite(String expr) {
			Matcher m = STRING_OP.matcher(expr);
			StringBuffer sb = new StringBuffer();
			while(m.find()) {
				String v = "(\"\"+" + m.group(1) + ")";
				String s = m.group(3);
				String r;
				switch(m.group(2)) {
					case ".=.": r = v + ".contains(" + s + ")"; break;
					case ".=": r = v + ".startsWith(" + s + ")"; break;
					case "=.": r = v + ".endsWith(" + s + ")"; break;
					case "~": r = "java.util.regex.Pattern.compile(" + s + ").matcher(" + v + ").find()"; break;
					case "==": r = v + ".equals(" + s + ")"; break;
					default: r = "!" + v + ".equals(" + s + ")";
				}
				m.appendReplacement(sb, Matcher.quoteReplacement(r));
			}
			m.appendTail(sb);
			return sb.toString();
		}

		static Object quote(Object o) {
			if(!(o instanceof String)) return o;
			String s = (String) o;
			return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
		}

		public ExpBuilder(String expr, DataHeaderInfos header, boolean include_null) {
			this.expr = expr;
			this.include_null = include_null;
			HashMap<String, ReflectedObject> vars = new HashMap<String, ReflectedObject>();
			for(Map.Entry<String, ReflectedObject> e : header.getReflectedObjectLookup().entrySet()) {
				final ReflectedObject ro = e.getValue();
				vars.put(e.getKey(), new ReflectedObject((Object row) -> quote(ro.get(row))));
			}
			te = new TestExpression(rewrite(expr), vars);
		}

		@Override
		public boolean filter(ObjectGetter row) {
			Object res = te.eval(row);
			if(res == null) return include_null;
			if(!(res instanceof Boolean)) throw new FRuntimeException("expression >%s< gives no boolean but %s on %s", expr, res, row);
			return (Boolean) res;
		}

		public String toString() {
			return expr;
		}
	}

	public DataTable() {
	}

	// ------------------------------------------------------------------ construction

	/** sets up the columns (all rows are dropped) */
	void initColumns(Collection<String> names) {
		data.clear();
		rowheader = new ObjectGetter.ObjectGetterHeader<A>();
		int i = 0;
		for(String n : names) {
			rowheader.addField(n, i++);
		}
		header.clear();
		if(i > 0) {
			rowheader.updateHeaders();
			header.init(rowheader);
		}
		resetView();
	}

	DataRow<A> addRow(Vector values, A obj) {
		DataRow<A> r = new DataRow<A>(rowheader, values, obj);
		data.add(r);
		return r;
	}

	void resetView() {
		view = new Vector<DataRow<A>>(data);
		filterset = new FilterSet();
	}

	Vector<String> getAllHeaderNames() {
		return ObjectGetter.map(header.headers, (DataHeader h) -> h.getName());
	}

	public void setCommentSigns(String... signs) {
		for(String s : signs) comment_signs.add(s);
	}

	public void readDataFile(File f, boolean csv, boolean containsHeader, String sep) {
		readDataFile(f, csv, containsHeader, sep, -1);
	}

	/**
	 * Reads a text table (sep null: detected from the file); columns are typed by DataFile.
	 * peak: maximal number of data lines read, -1 for all.
	 */
	public void readDataFile(File f, boolean csv, boolean containsHeader, String sep, int peak) {
		DataFile<A> df = new DataFile<A>();
		df.setCSV(csv);
		df.setContainsHeader(containsHeader);
		df.setSeparator(sep);
		df.setPeakSize(peak);
		if(comment_signs.size() > 0) df.addCommentSigns(comment_signs.toArray(new String[0]));
		Vector<ObjectGetter<A>> rows = df.read(f);
		initColumns(df.getHeaders() == null ? new Vector<String>() : ObjectGetter.toVector(df.getHeaders()));
		for(ObjectGetter<A> og : rows) {
			addRow(og.getDataVector(), null);
		}
		resetView();
		log.debug("read %d rows with headers %s from %s", data.size(), header.getHeaderNames(), f);
	}

	public static DataTable readFile(File f) {
		return readFile(f, null);
	}

	public static DataTable readFile(File f, String sep) {
		DataTable dt = new DataTable();
		dt.readDataFile(f, false, true, sep);
		return dt;
	}

	public static <B> HeaderGetterManager<B> buildHeader(String name, Getter<B> g) {
		return new HeaderGetterManager<B>().add(name, g);
	}

	/** one row per object, one column per getter of m */
	public static <B> DataTable<B> buildTable(Collection<B> objs, HeaderGetterManager<B> m) {
		DataTable<B> dt = new DataTable<B>();
		dt.initColumns(m.names);
		for(B o : objs) {
			Vector values = new Vector();
			for(Getter<B> g : m.getters) values.add(g.get(o));
			dt.addRow(values, o);
		}
		dt.resetView();
		return dt;
	}

	/** column i holds the i-th value of each tuple */
	public static DataTable buildFromTuples(Collection<? extends Tuple> tuples, String... colNames) {
		DataTable<Tuple> dt = new DataTable<Tuple>();
		dt.initColumns(ObjectGetter.toVector(colNames));
		for(Tuple t : tuples) {
			Vector values = new Vector();
			for(int i = 0; i < colNames.length; i++) values.add(t.get(i));
			dt.addRow(values, t);
		}
		dt.resetView();
		return dt;
	}

	// ------------------------------------------------------------------ access

	public int getSize() {
		return data.size();
	}

	public int getNumHeaders() {
		return header.headers.size();
	}

	/** i-th row of the current (filtered and sorted) view */
	public DataRow<A> getDataAt(int i) {
		return view.get(i);
	}

	public int getFilteredSize() {
		return view.size();
	}

	/** the rows of the current view; sorting it changes the view */
	public Vector<DataRow<A>> getFilteredData() {
		return view;
	}

	/** values of a column, one per row (all rows in load order, or the rows of the view) */
	public Vector getColumn(String col, boolean filteredOnly) {
		DataHeader h = header.getHeader(col);
		Vector res = new Vector();
		for(DataRow<A> r : (filteredOnly ? view : data)) res.add(h.get(r));
		return res;
	}

	public Vector getFieldVector(String col, boolean filteredOnly) {
		return getColumn(col, filteredOnly);
	}

	public Vector getFieldVector(String col) {
		return getColumn(col, false);
	}

	/** appends column col with one value per row (in load order), each passed through fx if given */
	public ReflectedObject addData(String col, ReflectedObject fx, Vector values) {
		ReflectedObject acc = rowheader.addData(col, fx, values);
		header.addHeader(col, acc);
		return acc;
	}

	public TupleGetter getTupleGetter(String... cols) {
		Vector<DataHeader> hs = ObjectGetter.map(cols, (String c) -> header.getHeader(c));
		return (row) -> {
			DataRow<A> r = data.get(row);
			Object[] values = new Object[hs.size()];
			for(int i = 0; i < values.length; i++) values[i] = hs.get(i).get(r);
			return new Tuple(values);
		};
	}

	/** a table with the same columns and the rows (by load order index) in rowIdx */
	public DataTable<A> filterByIdx(Collection<Integer> rowIdx) {
		DataTable<A> dt = new DataTable<A>();
		dt.initColumns(getAllHeaderNames());
		for(int i = 0; i < data.size(); i++) {
			if(!rowIdx.contains(i)) continue;
			DataRow<A> r = data.get(i);
			dt.addRow(new Vector(r.getDataVector()), r.getInData());
		}
		dt.resetView();
		return dt;
	}

	/**
	 * Joins the rows of this table with the rows of other whose value in otherKey equals the
	 * value in key; other's columns are appended (a column named like one of this table gets the
	 * suffix "_2", otherKey is left out when it is named like key). With onlyMatched rows without
	 * partner are dropped, otherwise they are kept with nulls in other's columns.
	 */
	public DataTable<A> filterAndExtend(DataTable other, String key, String otherKey, boolean onlyMatched) {
		Vector<String> names = getAllHeaderNames();
		Vector<DataHeader> other_cols = new Vector<DataHeader>();
		for(Object o : other.header.headers) {
			DataHeader oh = (DataHeader) o;
			String n = oh.getName();
			if(n.equals(otherKey) && n.equals(key)) continue;
			other_cols.add(oh);
			names.add(names.contains(n) ? n + "_2" : n);
		}
		HashMap<Object, Vector<DataRow>> lookup = new HashMap<Object, Vector<DataRow>>();
		DataHeader okh = other.header.getHeader(otherKey);
		for(Object o : other.data) {
			Object k = okh.get(o);
			if(k != null) MapBuilder.updateV(lookup, k, (DataRow) o);
		}
		DataHeader kh = header.getHeader(key);
		DataTable<A> dt = new DataTable<A>();
		dt.initColumns(names);
		for(DataRow<A> r : data) {
			Object k = kh.get(r);
			Vector<DataRow> partners = k == null ? null : lookup.get(k);
			if(partners == null) {
				if(onlyMatched) continue;
				Vector values = new Vector(r.getDataVector());
				for(int i = 0; i < other_cols.size(); i++) values.add(null);
				dt.addRow(values, r.getInData());
				continue;
			}
			for(DataRow p : partners) {
				Vector values = new Vector(r.getDataVector());
				for(DataHeader oh : other_cols) values.add(oh.get(p));
				dt.addRow(values, r.getInData());
			}
		}
		dt.resetView();
		return dt;
	}

	// ------------------------------------------------------------------ filter

	public ExpBuilder buildExpression(String expr, boolean include_null) {
		return new ExpBuilder(expr, header, include_null);
	}

	/** filters all rows (clearFirst) or the rows of the current view by expr */
	public void quickFilter(String expr, boolean clearFirst) {
		ExpBuilder eb = buildExpression(expr, false);
		Vector<DataRow<A>> res = new Vector<DataRow<A>>();
		for(DataRow<A> r : (clearFirst ? data : view)) {
			if(eb.filter(r)) res.add(r);
		}
		if(clearFirst) filterset = new FilterSet();
		filterset.expressions.add(expr);
		view = res;
		fireFilterChanged();
	}

	public void clearFilter() {
		resetView();
		fireFilterChanged();
	}

	public void addDataFilterListener(DataFilterListener l) {
		listeners.add(l);
	}

	void fireFilterChanged() {
		for(DataFilterListener l : listeners) l.filterChanged(filterset, getFilteredSize());
	}

	// ------------------------------------------------------------------ text and xml

	static String toText(Object o) {
		if(o == null) return "";
		String s = "" + o;
		// DataFile reads exponents with sign only
		if(o instanceof Double && s.contains("E") && !s.contains("E-")) s = s.replace("E", "E+");
		return s;
	}

	/** writes the visible columns of the rows in the view, tab separated with a header line */
	public void writeCSV(File f) {
		Vector<DataHeader> hs = header.getVisibleHeaders();
		PrintWriter pw = FileUtils.getWriter(f);
		pw.println(StringUtils.joinObjects("\t", hs, (DataHeader h) -> h.getName()));
		for(DataRow<A> r : view) {
			pw.println(StringUtils.joinObjects("\t", hs, (DataHeader h) -> toText(h.get(r))));
		}
		pw.close();
	}

	/** the simple type of a column, from its first non-null value (STRING if unknown) */
	SimpleTypeConverter.SIMPLETYPE getColumnType(DataHeader h) {
		for(DataRow<A> r : data) {
			Object o = h.get(r);
			if(o == null) continue;
			SimpleTypeConverter.SIMPLETYPE t = null;
			try {
				t = SimpleTypeConverter.get(o, false);
			}
			catch(RuntimeException e) {
				t = null;
			}
			return (t == null || t == SimpleTypeConverter.SIMPLETYPE.CHAR) ? SimpleTypeConverter.SIMPLETYPE.STRING : t;
		}
		return SimpleTypeConverter.SIMPLETYPE.STRING;
	}

	static Object toType(SimpleTypeConverter.SIMPLETYPE t, Object o) {
		if(o == null || t != SimpleTypeConverter.SIMPLETYPE.STRING) return o;
		return "" + o;
	}

	/** adds an element datatable (columns with name and type, rows of values) to parent */
	public void writeXML(Element parent) {
		Element e = new Element("datatable");
		Vector<SimpleTypeConverter.SIMPLETYPE> types = new Vector<SimpleTypeConverter.SIMPLETYPE>();
		for(DataHeader h : header.headers) {
			SimpleTypeConverter.SIMPLETYPE t = getColumnType(h);
			types.add(t);
			Element c = new Element("column");
			c.setAttribute("name", h.getName());
			c.setAttribute("type", t.getName());
			e.addContent(c);
		}
		for(DataRow<A> r : data) {
			Element re = new Element("row");
			for(int i = 0; i < header.headers.size(); i++) {
				Element v = new Element("v");
				Object o = header.headers.get(i).get(r);
				if(o != null) v.setAttribute("value", "" + o);
				re.addContent(v);
			}
			e.addContent(re);
		}
		parent.addContent(e);
	}

	public static DataTable readFromXML(Element e) {
		Vector<String> names = new Vector<String>();
		Vector<StringConverter> convs = new Vector<StringConverter>();
		for(Element c : (List<Element>) e.getChildren("column")) {
			names.add(c.getAttributeValue("name"));
			convs.add(SimpleTypeConverter.getConverter(c.getAttributeValue("type"), true));
		}
		DataTable dt = new DataTable();
		dt.initColumns(names);
		for(Element re : (List<Element>) e.getChildren("row")) {
			Vector values = new Vector();
			List<Element> vs = re.getChildren("v");
			for(int i = 0; i < vs.size(); i++) {
				String s = vs.get(i).getAttributeValue("value");
				values.add(s == null ? null : convs.get(i).convert(s));
			}
			dt.addRow(values, null);
		}
		dt.resetView();
		return dt;
	}

	// ------------------------------------------------------------------ database

	static String getDataTableName(String prefix) {
		return prefix + "_dtdata";
	}

	static String getHeaderTableName(String prefix) {
		return prefix + "_dtheader";
	}

	static String getSQLType(SimpleTypeConverter.SIMPLETYPE t) {
		switch(t) {
			case INT: return "int";
			case LONG: return "bigint";
			case DOUBLE: return "double";
			case FLOAT: return "float";
			case BOOLEAN: return "boolean";
			default: return "text";
		}
	}

	static int getSQLTypeCode(SimpleTypeConverter.SIMPLETYPE t) {
		switch(t) {
			case INT: return Types.INTEGER;
			case LONG: return Types.BIGINT;
			case DOUBLE: return Types.DOUBLE;
			case FLOAT: return Types.FLOAT;
			case BOOLEAN: return Types.BOOLEAN;
			default: return Types.VARCHAR;
		}
	}

	/** drops the tables holding the table saved under prefix */
	public static void dropTables(Connection con, String prefix) throws SQLException {
		try(Statement st = con.createStatement()) {
			st.execute("drop table if exists " + getDataTableName(prefix));
			st.execute("drop table if exists " + getHeaderTableName(prefix));
		}
	}

	/**
	 * Saves the table into the tables <prefix>_dtheader (column index, name and type) and
	 * <prefix>_dtdata (row index and one column c<i> per column); existing ones are replaced.
	 * With tmpdir (a directory the database server reads as well) the rows are bulk loaded
	 * from a temporary file there (MySQL/MariaDB load data infile), else inserted by batches.
	 */
	public void saveToDb(Connection con, String prefix, File tmpdir) throws SQLException {
		dropTables(con, prefix);
		Vector<SimpleTypeConverter.SIMPLETYPE> types = ObjectGetter.map(header.headers, (DataHeader h) -> getColumnType(h));
		StringBuffer cols = new StringBuffer("row_idx int not null primary key");
		for(int i = 0; i < types.size(); i++) cols.append(", c" + i + " " + getSQLType(types.get(i)));
		try(Statement st = con.createStatement()) {
			st.execute("create table " + getHeaderTableName(prefix) + " (col_index int not null primary key, name text, type varchar(16))");
			st.execute("create table " + getDataTableName(prefix) + " (" + cols + ")");
		}
		try(PreparedStatement ps = con.prepareStatement("insert into " + getHeaderTableName(prefix) + " (col_index, name, type) values (?, ?, ?)")) {
			for(int i = 0; i < types.size(); i++) {
				ps.setInt(1, i);
				ps.setString(2, header.headers.get(i).getName());
				ps.setString(3, types.get(i).getName());
				ps.addBatch();
			}
			ps.executeBatch();
		}
		if(tmpdir != null) {
			File tmp = null;
			try {
				tmp = File.createTempFile("datatable_", ".tsv", tmpdir);
				tmp.setReadable(true, false);
			}
			catch(IOException e) {
				throw new FRuntimeException("i/o error: %s while creating temporary file in %s", e, e.getMessage(), tmpdir);
			}
			PrintWriter pw = FileUtils.getWriter(tmp);
			for(int ri = 0; ri < data.size(); ri++) {
				StringBuffer sb = new StringBuffer("" + ri);
				for(int i = 0; i < types.size(); i++) {
					Object o = toType(types.get(i), header.headers.get(i).get(data.get(ri)));
					sb.append('\t');
					if(o == null || (o instanceof Double && ((Double) o).isNaN())) sb.append("\\N");
					else if(o instanceof Boolean) sb.append((Boolean) o ? "1" : "0");
					else sb.append(("" + o).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
				}
				pw.println(sb);
			}
			pw.close();
			try(PreparedStatement ps = con.prepareStatement("load data infile ? into table " + getDataTableName(prefix))) {
				ps.setString(1, tmp.getAbsolutePath());
				ps.execute();
			}
			finally {
				tmp.delete();
			}
			return;
		}
		StringBuffer q = new StringBuffer("insert into " + getDataTableName(prefix) + " values (?");
		for(int i = 0; i < types.size(); i++) q.append(", ?");
		q.append(")");
		try(PreparedStatement ps = con.prepareStatement(q.toString())) {
			for(int ri = 0; ri < data.size(); ri++) {
				ps.setInt(1, ri);
				for(int i = 0; i < types.size(); i++) {
					Object o = toType(types.get(i), header.headers.get(i).get(data.get(ri)));
					if(o == null) ps.setNull(i + 2, getSQLTypeCode(types.get(i)));
					else types.get(i).getSQLConverter().set(ps, i + 2, o);
				}
				ps.addBatch();
				if(ri % 1000 == 999) ps.executeBatch();
			}
			ps.executeBatch();
		}
	}

	/** reads a table saved by saveToDb under prefix */
	public static DataTable readFromDb(Connection con, String prefix) throws SQLException {
		Vector<String> names = new Vector<String>();
		Vector<SimpleTypeConverter.SIMPLETYPE> types = new Vector<SimpleTypeConverter.SIMPLETYPE>();
		try(Statement st = con.createStatement()) {
			try(ResultSet rs = st.executeQuery("select name, type from " + getHeaderTableName(prefix) + " order by col_index")) {
				while(rs.next()) {
					names.add(rs.getString(1));
					types.add(SimpleTypeConverter.SIMPLETYPE.get(rs.getString(2)));
				}
			}
			DataTable dt = new DataTable();
			dt.initColumns(names);
			try(ResultSet rs = st.executeQuery("select * from " + getDataTableName(prefix) + " order by row_idx")) {
				while(rs.next()) {
					Vector values = new Vector();
					for(int i = 0; i < types.size(); i++) {
						Object o = types.get(i).getSQLConverter().get(rs, i + 2);
						values.add(rs.wasNull() ? null : o);
					}
					dt.addRow(values, null);
				}
			}
			dt.resetView();
			return dt;
		}
	}

}
