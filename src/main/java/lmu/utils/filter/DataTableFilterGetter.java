/*
 * Builds filter items for the columns of a DataTable, keyed by objects that myMapGetter derives
 * from each row. Each non-ignored column with a non-null value gets an item with a filter matching
 * its type, and a combined expression-based item over all recorded variables is placed first. All
 * items filter through one shared DataTableFilterItem, which maps objects back to their rows.
 */
package lmu.utils.filter;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.SimpleTypeConverter.SIMPLETYPE;

public class DataTableFilterGetter<A> {

	Vector<FilterItem<A>> filterItems = new Vector<FilterItem<A>>();
	DataTableFilterItem<A> dfi;
	DataTable dt;
	Vector<Pair<String,SIMPLETYPE>> variables;
	
	public final static String COMBINED = "combined";
	
	public DataTableFilterGetter(DataTable dt, ObjectGetter.MapGetter<ObjectGetter,A> myMapGetter, HashSet<String> ignore) {
		variables = new Vector<Pair<String,SIMPLETYPE>>();
		this.dt = dt;
		dfi = new DataTableFilterItem<A>(dt,myMapGetter);
		for (String attr : dt.header.getHeaderNames()) {
			if (ignore != null && ignore.contains(attr)) continue;
			Vector<Object> vals = dt.getColumn(attr,false);
			// A column's type comes from its first non-null value; columns holding only nulls are
			// skipped and offer no variable.
			vals = ObjectGetter.filter(vals, o -> o != null);
			if (vals.size() == 0) continue;
			SIMPLETYPE type = SimpleTypeConverter.get(vals.get(0));
			Pair<String,SIMPLETYPE> filter = Pair.create(attr, type);
			variables.add(filter);
			switch (type) {
			case INT:
			case LONG:
				add(dfi.getFilterItem(attr, attr, ObjectGetter.toVector(new IVarFilter<A>(null, attr))));
				break;
			case FLOAT:
			case DOUBLE:
				add(dfi.getFilterItem(attr, attr, ObjectGetter.toVector(new DVarFilter<A>(null, attr))));
				break;
			case BOOLEAN:
				add(dfi.getFilterItem(attr, attr, ObjectGetter.toVector(new BVarFilter<A>(null, attr))));
				break;
			case STRING:
			case CHAR:
				add(dfi.getFilterItem(attr, attr, ObjectGetter.toVector(new StringVarFilter<A>(null, attr))));
				break;
			// Other types are still listed in variables, so the combined expression can name them,
			// but they get no item of their own.
			default:
			}
		}
		// Inserted at index 0 so the combined item comes before the per-column ones.
		filterItems.insertElementAt(new FilterItem<A>(COMBINED, COMBINED, expr -> dfi.getFilter(expr), variables), 0);

	}
	
	public Vector<Pair<String,SIMPLETYPE>> getVariables() {
		return variables;
	}
	
	public DataTable getTable() {
		return dt;
	}
		
	public Vector<FilterItem<A>> getFilterItems() {
		return filterItems;
	}
	
	void add(FilterItem<A> it) {
		filterItems.add(it);
	}
		
	public static DataTableFilterGetter<String> getOnString(DataTable table, String key) {
		// Rows are keyed by the text in the key column, and that column is left out as a filter
		// variable.
		return new DataTableFilterGetter<String>(table, getter -> getter.getString(key), ObjectGetter.toSet(key));
	}
	
	public static DataTableFilterGetter<ObjectGetter> getOnIdMapping(DataTable table) {
		// Each row's getter is its own key, and no column is ignored.
		return new DataTableFilterGetter<ObjectGetter>(table, getter -> getter, new HashSet<String>());
	}
	
	/**
	 * Reads a tab-separated table and prints each detected variable with its type; the id option
	 * defaults to id.
	 */
	public static void main(String[] args) {
		SimpleOptionParser parser = new SimpleOptionParser("table","id");
		parser.setFile("table");
		parser.setDefault("id", "id");
		if (!OptionParser.parseParams(args, true, false, true, true, parser)) return;
		DataTable table = DataTable.readFile(parser.getFile("table"), "\t");
		DataTableFilterGetter<String> mgs = getOnString(table,parser.getValue("id"));
		
		for (Pair<String,SIMPLETYPE> p : mgs.variables) {
			System.out.printf("VAR: %s\n", p);
		}
	}
}
