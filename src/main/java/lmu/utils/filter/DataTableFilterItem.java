/*
 * Filters objects by evaluating an expression on the DataTable row each object was built from. The
 * constructor indexes every row by the key that mg derives from it, and both filter methods look
 * objects up in that index before testing their row.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.VectorUtils;

public class DataTableFilterItem<A> {

	HashMap<A,Integer> obj2idx = new HashMap<A,Integer>();
	ObjectGetter.MapGetter<ObjectGetter,A> mg;
	DataTable dt;
	boolean include_null=false;
	
	public DataTableFilterItem(DataTable dt, ObjectGetter.MapGetter<ObjectGetter, A> mg) {
		this.dt = dt;
		this.mg = mg;
		for (int i=0;i<dt.getSize();i++) {
			A current = mg.get(dt.getDataAt(i));
			Integer idx = obj2idx.get(current);
			// Keys must be unique, since each object can point to only one row; a second row with
			// the same key stops construction.
			if (idx != null) throw new FRuntimeException("multiple entry to same obj: %s in table:\n1: %s\n2: %s\n", current, dt.getDataAt(idx), dt.getDataAt(i));
			obj2idx.put(current,i);
		}
	}
	
	public static DataTableFilterItem<String> getFilterOnString(DataTable dt, String key) {
		return new DataTableFilterItem<String>(dt, gett -> gett.getString(key));
	}
	
	public FilterItem<A> getFilterItem(String label, String name, Vector<VarFilter> filters) {
		return new FilterItem<A>(label,name,filters,(filters_,data,rejected) -> filter(filters_, data,rejected));
	}
	
	public VFilterer<A> getFilter(String expression) {
		return (filters,data,rejected) -> filter(expression, data, rejected);
	}
	
	Logger log = LogConfig.getLogger();
	
	Vector<A> filter(String expression, Vector<A> data, Vector<A> rejected) {
		// A blank expression returns the input vector itself and adds nothing to rejected.
		if (expression == null || expression.trim().length() == 0) return data;
		Vector<A> res = new Vector<A>();
		log.info("expression: %s on %d data\n", expression, data.size());
		DataTable.ExpBuilder eb = dt.buildExpression(expression, include_null);
		int c=0;
		for (A x : data) {
			Integer idx = obj2idx.get(x);
			// Only the first ten objects without a row are logged per call.
			if (c < 10 && idx == null) {
				log.info("no idx found for obj: >%s<(%s) obj keys: %s", x, x.getClass(), VectorUtils.slice(ObjectGetter.toVector(obj2idx.keySet()), 0, 10));
				c++;
			}
			
			// Objects without a row are rejected along with those whose row fails the expression,
			// so rejected must not be null.
			if (idx != null && eb.filter(dt.getDataAt(idx))) {
				res.add(x);
			} else 
				rejected.add(x);
		}
		
		return res;
	}
	
	Vector<A> filter(Vector<VarFilter> filters, Vector<A> data, Vector<A> rejected) {
		// Only set filters contribute, joined with && into one expression.
		Vector<VarFilter> wfilters = ObjectGetter.filter(filters, f -> f.isSet());
		String expression = StringUtils.joinObjects(" && ", wfilters, f -> f.getFilterExpression());
		return filter(expression,data,rejected);
	}
}
