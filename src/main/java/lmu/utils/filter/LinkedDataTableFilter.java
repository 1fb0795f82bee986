/*
 * Filters a collection of keys by aggregates over the table rows linked to each key. A linker
 * function maps every row of a table to the keys it belongs to. setFilteredTable inverts this into
 * a key-to-rows index, and filterLinkedTable may narrow each key's rows by a row expression. The
 * constructor publishes a count variable and min, max and avg variables for each numerical
 * variable of the given filter getter, each backed by a getter in field2getter that reduces a
 * key's row list to a number, plus a combined item taking a free expression. Filtering evaluates
 * the expression per key on its row list, so setFilteredTable must run first or every key sees an
 * empty list.
 */
package lmu.utils.filter;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.TestExpression;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * A is the key type: the linker's sets and the vectors handed to filter hold values of this type.
 */
public class LinkedDataTableFilter<A>{
	
	//linked table is the table linked with the filtered table
	ObjectGetter.MapGetter<ObjectGetter, HashSet<A>> linker;
	Logger log = LogConfig.getLogger();
	/**
	 * Full index from each key to every row linking to it, rebuilt by setFilteredTable;
	 * filterLinkedTable reads it so repeated narrowing always starts from all rows, not from the
	 * previous result.
	 */
	HashMap<A, Vector<ObjectGetter>> obj2linked = new HashMap<A, Vector<ObjectGetter>>();
	/**
	 * Rows per key that filter actually evaluates; filterLinkedTable replaces its entries with new
	 * filtered lists.
	 */
	HashMap<A, Vector<ObjectGetter>> obj2filteredlinked = new HashMap<A, Vector<ObjectGetter>>();
	/**
	 * Passed both to the row expression builder and to each aggregate test; false by default and
	 * not changed by any method here.
	 */
	boolean include_null = false;
	/**
	 * Set by setFilteredTable; filterLinkedTable compiles its row expression against this table,
	 * so calling it first fails on a null table.
	 */
	DataTable linkedTable;
	DataTable filteredLinkedTable;
	

	/**
	 * Rebuilds both indexes from scratch, discarding any earlier narrowing. Example: with the
	 * reverse linker, a gene row whose id maps to {T1, T2} is added under both T1 and T2, so one
	 * row can appear under several keys.
	 */
	public void setFilteredTable(DataTable f_tab){
		obj2linked.clear();
		obj2filteredlinked.clear();
		linkedTable = f_tab;
		
		log.info("will setup filtered obj2linked from %d items\n", f_tab.getSize());
		for(int i = 0; i < f_tab.getSize(); i++){
			//obj is the obj that is linked to other objects
			ObjectGetter obj = f_tab.getDataAt(i);
    		// With the reverse linker this is null when the row's id never appears in the link
    		// table.
    		HashSet<A> links = linker.get(obj);
    		ObjectGetter.apply(links, (l)->{
    			MapBuilder.updateV(obj2linked, l, obj);
    		});
    	}
		// Shallow copy: the values are the same Vector instances as in obj2linked, so both maps
		// agree until filterLinkedTable swaps entries.
		obj2filteredlinked.putAll(obj2linked);
	}
	
	
	/**
	 * Each call starts from the full lists in obj2linked, so a second call replaces the first
	 * narrowing instead of adding to it.
	 */
	public void filterLinkedTable(String exp){
		DataTable.ExpBuilder builder = linkedTable.buildExpression(exp, include_null);
		
		for(Map.Entry<A, Vector<ObjectGetter>> e:obj2linked.entrySet()){
			// check if the table filter matches
			obj2filteredlinked.put(e.getKey(), ObjectGetter.filter(e.getValue(), (o)->builder.filter(o)));
		}
	}
	
	/**
	 * Objects with no linked rows, or whose list was emptied by filterLinkedTable, are tested on
	 * the empty list, so an expression accepting a count of 0 keeps them.
	 */
	Vector<A> filter(String exp, Vector<A> to_filter, Vector<A> removed){
    	log.info("filter linked table on %d data exp: >%s<\n", to_filter.size(), exp);
    	// A null or blank expression keeps every input, returns the caller's own vector and leaves
    	// removed untouched.
    	if (exp == null || exp.trim().length() == 0)
    		return to_filter;
    	log.info("got expression: >%s< fields: %s", exp, field2getter.keySet());
    	// Each ${name} is resolved through field2getter, whose getters receive a key's whole row
    	// list rather than a single row.
    	TestExpression te = new TestExpression(exp, field2getter);
    	Vector<A> kept = new Vector<A>();
    	for(A obj:to_filter){
    		Vector<ObjectGetter> links = obj2filteredlinked.get(obj);
    		// a null result (e.g. the max of no rows) fails while include_null is off
    		if (te.filter((Object) (links == null ? new Vector<ObjectGetter>() : links), !include_null)){
    			kept.add(obj);
    		}else{
    			removed.add(obj);
    		}
    	}
    	return kept;
	}
	
	
	/**
	 * Variable name to a function of a key's row list, filled once by the constructor, e.g.
	 * "test.count" or "test.n1.max".
	 */
	HashMap<String, ReflectedObject> field2getter = new HashMap<String, ReflectedObject>();
    
    /**
     * After construction: the combined item at index 0, then the count item, then the min, max and
     * avg items of each numerical variable.
     */
    Vector<FilterItem<A>> filterItems = new Vector<FilterItem<A>>();
    DataTableFilterGetter<ObjectGetter> filterGetter;
    
    //variable name to the type of the variable
    Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> variables = new Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>>();
	
    /**
     * The constructor iterates values(), so each variable's items come out in MIN, MAX, AVG order.
     */
    enum AggrType{
		MIN("min"), MAX("max"), AVG("avg");
		
		String n;
		AggrType(String n){
			this.n = n;
		}
		
		/**
		 * With prefix "test" and column "n1", MAX gives "test.n1.max".
		 */
		public String getVarName(String pref, String f){
			return pref + "." + f + "." + n;
		}
		
		/**
		 * Each getter reads column f as a double from every linked row and reduces the list; a
		 * null list yields null.
		 */
		public ReflectedObject getGetter(String f){
			switch(this){
			case MAX:
				return new ReflectedObject((Vector<ObjectGetter> v)->{
					if (v == null)
						return null;
					Double res = NumUtils.max(v, (o)->o.getDouble(f));
					System.out.printf("WILL GET MAX for %s FROM: >%s< \nRES: %s\n\n", f, v, res);
					return res;
				});
			case MIN:
				return new ReflectedObject((Vector<ObjectGetter> v)->{
					if (v == null)
						return null;
					return NumUtils.min(v, (o)->o.getDouble(f));
				});
			case AVG:
				return new ReflectedObject((Vector<ObjectGetter> v)->{
					if (v == null)
						return null;
					return NumUtils.mean(v, (o)->o.getDouble(f));
				});


			default:
				throw new FRuntimeException("aggrtype: " + this + " not yet implemented!");
			}
		}
	}
    
    
    
    /**
     * Inverts a link table: each row adds its f_main_tab_id value to the set under its
     * link_tab_main_keyid value. Example: rows (tr=T1, gene=G1) and (tr=T2, gene=G1), keyed by
     * "gene" and collecting "tr", give G1 -> {T1, T2}. The returned linker reads main_tab_mainid
     * from a main-table row and looks it up, yielding null for ids absent from the link table.
     */
    public static ObjectGetter.MapGetter<ObjectGetter, HashSet<String>> getReverseLinker(
    		DataTable tab, 
    		String f_main_tab_id, String link_tab_main_keyid, String main_tab_mainid
    		){
    	System.out.printf("reverse link. Main key in link table: %s link key id field: %s main_table_key: %s\n", f_main_tab_id, link_tab_main_keyid, link_tab_main_keyid);
    	System.out.printf("headers: %s\n", tab.header.getHeaderNames());
    	// Built once here and captured by the returned lambda, so later changes to tab are not
    	// seen.
    	final HashMap<String, HashSet<String>> implicit_linked = new HashMap<String, HashSet<String>>();

    	// setup linker
    	for(int i = 0; i < tab.getSize(); i++){
    		ObjectGetter obj = tab.getDataAt(i);
    		String g = obj.getString(f_main_tab_id);
    		MapBuilder.update(implicit_linked, obj.getString(link_tab_main_keyid), g);
    	}
    	return (o)->implicit_linked.get(o.getString(main_tab_mainid));
    }
    
    /**
     * linked_getter only supplies variable names and types; the rows come from the table later
     * given to setFilteredTable, which must have a linked_tab_mainid column.
     */
    public static LinkedDataTableFilter<String> getReverseLinkerFilter(DataTable tab, String f_main_tab_id, String link_tab_main_keyid, DataTableFilterGetter linked_getter, String linked_tab_mainid, String linked_prefix){
    	return new LinkedDataTableFilter<String>(getReverseLinker(tab, f_main_tab_id, link_tab_main_keyid, linked_tab_mainid), linked_prefix, linked_getter);
    }
    
    /**
     * Each row contributes to the single key in its link_tab_main_keyid column, so the keys are
     * that column's values.
     */
    public static LinkedDataTableFilter<String> getLinkerFilter(DataTableFilterGetter linked_getter, String link_tab_main_keyid, String linked_prefix){
    	//sets the filter to work on the column which defines the linker table, it thus assumes an unrestricted 1:n relation!
    	return new LinkedDataTableFilter<String>((o)->ObjectGetter.toSet(o.getString(link_tab_main_keyid)), linked_prefix, linked_getter);
    }
    
    /**
     * Only numerical variables of filter_getter get aggregates, each as three DOUBLE variables;
     * the count is INT.
     */
    public LinkedDataTableFilter(ObjectGetter.MapGetter<ObjectGetter, HashSet<A>> linker, String prefix, DataTableFilterGetter filter_getter){
    	//Main_Objs are linked to linked_obj_getter
    	this.linker = linker;
    	//filter on linked obj
    	String f_count = prefix + ".count";
    	add(getFilterItem(f_count, f_count,				
    			ObjectGetter.toVector(new IVarFilter(null, f_count))
    			));
    	
    	// Counts a key's current rows, narrowed or not; a null list counts as 0.
    	field2getter.put(f_count, new ReflectedObject((Vector<ObjectGetter> o)->(o == null ? 0 : o.size())));
    	variables.add(Pair.create(f_count, SimpleTypeConverter.SIMPLETYPE.INT));
    	//repackage filter
    	for(int i = 0; i < filter_getter.variables.size(); i++){
    		Pair var = (Pair) filter_getter.variables.get(i);
    		// Non-numerical variables are skipped because the aggregate getters read doubles.
    		if (!((SimpleTypeConverter.SIMPLETYPE) var.getSecond()).isNumerical()){
    			continue;
    		}
    		String linked_varname = (String) var.getFirst();
    		for(AggrType a:AggrType.values()){
    			String ff = a.getVarName(prefix, linked_varname);
    			
    			add(getFilterItem(ff, ff,	
    					ObjectGetter.toVector(new DVarFilter(null, ff))));
    			
    			field2getter.put(ff, a.getGetter(linked_varname));
    			variables.add(Pair.create(ff, SimpleTypeConverter.SIMPLETYPE.DOUBLE));
    		}
    	}
    	// Added last but inserted at index 0 so it leads the list; it receives the variables
    	// filled above, every name an expression may reference.
    	filterItems.insertElementAt(new FilterItem<A>(prefix + ".combined", prefix + ".combined", (o)->this.getFilter(o), variables), 0);
    }
    
    public Vector<FilterItem<A>> getFilterItems(){
    	return this.filterItems;
    }
    
    /**
     * The VarFilter vector given to the returned VFilterer is ignored; the expression is fixed
     * when this is called.
     */
    public VFilterer<A> getFilter(final String exp){
    	//normally depends on the variables of the filtered table (which in this case is the linked table)
    	return (v, to_filter, removed)->{
    		return filter(exp, to_filter, removed);
    	};
    }
    
    /**
     * The VarFilters are ANDed into one expression at each filter call, so a later set on them
     * takes effect next time; with none, getAndExp gives null and everything is kept.
     */
    public FilterItem<A> getFilterItem(String name, String descr, Vector<VarFilter> vf){
    	return new FilterItem<A>(name, descr, vf, (vf_, to_filt, removed)->filter(VarFilter.getAndExp(vf_), to_filt, removed));
    }
    
    
    void add(FilterItem<A> fi){
    	this.filterItems.add(fi);
    }
    
	/**
	 * Standard normal and a normal with standard deviation 2, used for the synthetic n1 and n2
	 * columns.
	 */
	static NormalDistribution nd1 = new NormalDistribution(0, 1);
	static NormalDistribution nd2 = new NormalDistribution(0, 2);
	
	/**
	 * Synthetic main object: an id like tb0007 for i = 7, two random values and its attached
	 * TestLinked rows.
	 */
	static class TestBase{
		String id;
		Double n1;
		Double n2;
		Vector<TestLinked> linked = new Vector<TestLinked>();
		
		public TestBase(int i){
			this.id = String.format("tb%04d", i);
			this.n1 = nd1.sample();
			this.n2 = nd2.sample(); 
		}
	}

	static class TestLinked{
		String base_id;
		String link_id;
		Double n1;
		Double n2;
		
		/**
		 * Also appends itself to base.linked, which main_old uses to compute expected results
		 * directly.
		 */
		TestLinked(TestBase base, int i){
			this.base_id = base.id;
			this.link_id = String.format("lnk%04d", i);
			this.n1 = nd1.sample();
			this.n2 = nd2.sample(); 
			base.linked.add(this);
 		}
		
	}
	
    /**
     * Needs two tab-separated files: args[0] a link table with tr and gene columns, args[1] a gene
     * table with id and num_introns columns. Selects genes with num_introns > 3, then keeps the
     * transcripts linked to at least one of them via genes.count > 0.
     */
    public static void main(String args[]){
    	DataTable tab_links = DataTable.readFile(new File(args[0]), "\t");
    	DataTable tab_genes = DataTable.readFile(new File(args[1]), "\t");
      	DataTableFilterGetter<String> propG = DataTableFilterGetter.getOnString(tab_genes, "id");
    	LinkedDataTableFilter<String> fl = getReverseLinkerFilter(tab_links, "tr", "gene", propG, "id", "genes");
    	//FilterItem lincrna, num_introns > 3

    	FilterItem lincrna_item = ObjectGetter.filterOne(propG.getFilterItems(), (f)->f.filtername.startsWith("num_introns"));
    	
    	((VarFilter)(lincrna_item.getFilters().get(0))).set("3", ">");
    	Vector<String> gene_ids = tab_genes.getColumn("id", false);
    	// Maps each gene id to its position in the id column, so filterByIdx restricts the gene
    	// table to the selected genes' rows.
    	HashMap<String,Integer> id2int = ObjectGetter.buildIndexMap(gene_ids);
    	Vector<String> sel_ids = lincrna_item.filter(gene_ids, new Vector<String>());
    	System.out.printf("got %d/%d lincrna genes\n", sel_ids.size(), gene_ids.size());
    	fl.setFilteredTable(tab_genes.filterByIdx(
    			ObjectGetter.mapToSet(sel_ids, (p)->id2int.get(p))));
    	System.out.printf("filters: %s\n", ObjectGetter.map(fl.getFilterItems(), (fi)->fi.filtername));
    	//> 0 genes
    	FilterItem<String> gene_count_item = ObjectGetter.filterOne(fl.getFilterItems(), (f)->f.filtername.equals("genes.count"));
    	((VarFilter)(gene_count_item.getFilters().get(0))).set("0", ">");
    	Vector<String> all_lnc = tab_links.getColumn("tr", false);
    	// Transcripts linked to no selected gene have no entry, count as 0 and land in the
    	// discarded vector.
    	Vector<String> f_lnc = gene_count_item.filter(all_lnc, new Vector<String>());
    	System.out.printf("got %d/%d filtered\n", f_lnc.size(), all_lnc.size());
    }
    
    /**
     * Self-check on synthetic data: 20 base objects with 0 to 9 links each, since
     * (int)(Math.random()*10) is at most 9. Each test prints the filter's kept and removed counts
     * beside a count computed directly from the objects.
     */
    public static void main_old(String args[]){
    	Vector<TestBase> all_base = new Vector<TestBase>();
    	Vector<TestLinked> all_links = new Vector<TestLinked>();
    	int link_i = 0;
    	for(int i = 0; i <20; i++){
    		TestBase base = new TestBase(i);
    		all_base.add(base);
    		int n_links = (int)(Math.random()*10);
    		for(int j = 0; j < n_links; j++){
    			all_links.add(new TestLinked(base, link_i++));
    		}
    	}
    	DataTable tab_base = DataTable.buildTable(all_base, DataTable.buildHeader("id", (TestBase t)->t.id)
    			.add("n1", (t)->t.n1)
    			.add("n2", (t)->t.n2));
    	DataTable tab_links = DataTable.buildTable(all_links, DataTable.buildHeader("baseid", (TestLinked t)->t.base_id)
    			.add("id", (t)->t.link_id)
    			.add("n1", (t)->t.n1)
    			.add("n2", (t)->t.n2));

     	//define filter
    	String filter_prefix = "test";
    	DataTableFilterGetter<String> tab_base_p = DataTableFilterGetter.getOnString(tab_base, "id");
    	DataTableFilterGetter tab_links_p = DataTableFilterGetter.getOnString(tab_links, "id");
    	// Links are keyed by baseid, so each base id's list holds exactly its own TestLinked rows.
    	LinkedDataTableFilter<String> ldtf = new LinkedDataTableFilter<String>((o)->ObjectGetter.toSet(o.getString("baseid")), filter_prefix, tab_links_p);
    	
    	ldtf.setFilteredTable(tab_links);
    	// Copying the items into tab_base_p lets them be looked up beside the base table's own
    	// filters.
    	ObjectGetter.apply(ldtf.filterItems, (f)->{
    		tab_base_p.add(f);
    	});
     	//end define filter
    	System.out.printf("filters: %s\n", ObjectGetter.map(tab_base_p.filterItems, (fi)->fi.filtername));
    	FilterItem combined = ObjectGetter.filterOne(tab_base_p.filterItems, (fi)->fi.filtername.startsWith(filter_prefix) && fi.filtername.endsWith("combined"));
    	FilterItem fil_count = ObjectGetter.filterOne(tab_base_p.filterItems, (fi)->fi.filtername.startsWith(filter_prefix + ".count"));
    	((VarFilter)(fil_count.varfilters.get(0))).set("4", ">");
    	Vector<String> ids = tab_base.getColumn("id", false);
    	Vector<String> test_rem = new Vector<String>();
    	Vector<String> kept = fil_count.filter(ids, test_rem);
    	//test with normal filter
    	System.out.printf("test1: %d, %d check: %d (%d)\n", kept.size(), test_rem.size(), ObjectGetter.filteredSize(all_base, (b)->b.linked.size() > 4), all_base.size());
    	// Same condition as test1, but through the combined item's free expression.
    	combined.setExpression("${" + filter_prefix + ".count} > 4");
    	test_rem.clear();
    	Vector<String> kept2 = combined.filter(ids, test_rem);
    	System.out.printf("test2: %d, %d check: %d (%d)\n", kept2.size(), test_rem.size(), ObjectGetter.filteredSize(all_base, (b)->b.linked.size() > 4), all_base.size());
    	
    	FilterItem fil_size = ObjectGetter.filterOne(tab_base_p.filterItems, (fi)->fi.filtername.startsWith(filter_prefix + ".n1.max"));
    	((VarFilter)(fil_size.varfilters.get(0))).set("2.0", ">");
    	test_rem.clear();
    	Vector<String> kept3 = fil_size.filter(ids, test_rem);
    	System.out.printf("test3: %d, %d check: %d (%d)\n", kept3.size(), test_rem.size(), 
    			ObjectGetter.filteredSize(all_base, (b)->{
    				// Bases without links count as failing in the expected value.
    				if (b.linked.size() == 0)
    					return false;
    				return NumUtils.max(b.linked, (l)->l.n1) > 2.0;
    			}), all_base.size());
    }

}
