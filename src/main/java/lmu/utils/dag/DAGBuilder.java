/*
 * Builds a named DAG whose nodes each hold a subset of one shared data vector, then turns those
 * node-to-data assignments into a DAGEntryMapper. Nodes are created by name, by category or
 * threshold expressions evaluated on each object, or by a boolean filter that splits the data in
 * two. Every created node is recorded in the name-keyed entries map together with its subset.
 * setSubCategory needs both names to be in that map already, so nodes must be added before they
 * are linked, and getEntryMapper reads the map as it stands when called.
 */
package lmu.utils.dag;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.TestExpression;

public class DAGBuilder
<A> {Logger log = LogConfig.getLogger(); 
	class DAGEntryMapping<A>
	{
		
		/**
		 * A node and the data objects assigned to it; data is null when a node was added without
		 * data, and such a node yields no mappings.
		 */
		DAGEntry entry; Vector<A> data;
		
		/**
		 * empty data constructor
		 * @param entry
		 */
		public DAGEntryMapping(DAGEntry entry)
		{
			this.entry =  entry;
			this.data = new Vector<A>();
		}
		
		public DAGEntryMapping(DAGEntry entry, Vector<A> data)
		{
			this.entry =  entry;
			this.data = data;
		}
	}
		
	DAG dag;
	Vector<A> data;
	/**
	 * Node name to its mapping; the add methods register here, and setSubCategory, setData and
	 * getEntryMapper look names up here.
	 */
	HashMap<String,DAGEntryMapping<A>> entries;

	
	public DAGBuilder(String name, String namespace,Vector<A> data) 
	{
		entries = new HashMap<String,DAGBuilder<A>.DAGEntryMapping<A>>();
		dag = new DAG(name, namespace);
		this.data = data;
		
	}	
	
	public DAG getDAG()
	{
		return dag;
	}
	
	
	
	public DAGEntryMapper getEntryMapper()
	{
		log.info("start building the entry mapper");
		DAGEntryMapper em = new DAGEntryMapper<A>(dag,"user",data,true);
		
		for (DAGEntryMapping me: entries.values())
		{log.info("next mapping: " + me.entry.getName() + " null?: " + (data == null) + " data: " + (data == null?0:data.size()));
		    // Nodes added through addEntry(boolean, String) carry null data and are skipped here
		    // rather than failing in the loop below.
		    if (me.data == null) continue;
			for (Object o: me.data)
				em.addMapping(o, me.entry);
		}
		log.info("building entry mapper ready");
		return em;
	}
	
	
	
	/**
	 * set childName is part of parentName
	 * @param parentName
	 * @param childName
	 */
	public void setSubCategory(String parentName, String childName)
	{
		// Both names are looked up before linking, so an unknown name throws with a message
		// instead of failing on a null mapping.
		DAGEntryMapping parent = entries.get(parentName);		
		if (parent == null) 
			throw new RuntimeException("parent node:" + parentName + " not yet specified!");
		DAGEntryMapping child = entries.get(childName);
		if (child == null) 
			throw new RuntimeException("child node:" + childName + " not yet specified!");
		parent.entry.addChild(child.entry);
	}
	
	
	public DAGEntry addEntry(boolean directly_regd, String name)
	{
		// Delegates with null data; data must be attached later through setData, or the node
		// yields no mappings.
		return addEntry(directly_regd,name,null);
	}
	
	

@SuppressWarnings("unchecked")	
    public HashMap addEntiesByCategories( boolean direct, String filterCatData, String namePrefix)
{
		
	    long start = System.currentTimeMillis();
	    
		Expression e = new Expression(filterCatData);
		
		HashMap<Object,DAGEntryMapping> tmp = new HashMap();
		HashMap added_nodes = new HashMap();
		
		DAGEntryMapping n;
		
		// Groups objects by the value the expression returns. The first object with a new value
		// creates node namePrefix+value, with a null prefix treated as empty, and later objects
		// with an equal value join it. For example, values "x", "y", "x" give two nodes holding
		// two objects and one object; null objects and null results are left out.
		for (Object o: data)
		{
			if (o == null) continue;
			Object cat =  e.eval(o);
			if (cat == null) continue;
			n  = tmp.get(cat);
			if (n == null)
			{
			     String namePrefix1 = namePrefix == null?"":namePrefix;	
				 DAGEntry de = dag.addDAGEntry(direct, namePrefix1 + cat,null);
				 added_nodes.put(cat,de); 
				 tmp.put(cat, n = new DAGEntryMapping(de));
				 entries.put(de.getName(), n);
			}
			n.data.add(o);
		}
		{
		    System.out.println("result of category filter: " + filterCatData );
			for (Map.Entry me: tmp.entrySet())
				System.out.printf("%s got %d entries\n",me.getKey()+"",((DAGEntryMapping)me.getValue()).data.size());
		}
		// Keyed by the raw category value, not by the node name.
		return added_nodes;
	}


	
@SuppressWarnings({ "unchecked", "rawtypes" })
public Vector<DAGEntry> addCategoriesByTresholds(String group, String filterCatData, 
		                                         String nameFormat, double[] tresholds, 
		                                         String namePrefix, boolean smallest2highest)
{
	Vector<DAGEntryMapping> categories = new Vector<DAGEntryMapping>();
	for (int i=0; i< tresholds.length; ++i)
	{		
		// One node per threshold; for example prefix "age", format "%.0f", threshold 18 and
		// ascending mode give "age>=18". Nodes are directly registered only when group is null.
		String childName = namePrefix + (smallest2highest ?">=":"<=") + String.format(nameFormat, tresholds[i]);
		DAGEntry child = dag.addDAGEntry(group == null,childName,null);
		DAGEntryMapping em = new DAGEntryMapping(child);
		categories.add(em);
		entries.put(childName, em);
	}
	
	Expression e = new Expression(filterCatData);
	
	for (Object o: data)
	{
		if (o == null) continue;
		Object d =  e.eval(o);
		if (d == null) continue;
		// The expression result must be a Number, or this cast throws.
		double dd = ((Number) d).doubleValue();
		// Categories are cumulative. With thresholds {1,5}, ascending mode puts a value of 3 in
		// ">=1" only and a value of 7 in both nodes; descending mode puts 3 in "<=5" only. The
		// negated comparisons also send NaN into every category.
		if (smallest2highest)
		{
			for (int i=tresholds.length - 1; i >= 0; --i)
				if (!(dd < tresholds[i]))
					categories.get(i).data.add(o);
		}
		else
		for (int i=0; i< tresholds.length; ++i)
		    if (!(dd > tresholds[i]))
		    {
			categories.get(i).data.add(o);
		    }
		
	}
	
	Vector<DAGEntry> addedChilds = new Vector();
	log.info("expr " + filterCatData + " added nodes: ");
	for (DAGEntryMapping m: categories)
	{		
		addedChilds.add(m.entry);
		log.info("%s -> %d entries",  m.entry.getName(),m.data.size());
	}
	return addedChilds;
}


	
	public Pair<DAGEntry,DAGEntry> addEntryPairByFilter(boolean directly_regd, 
			                                        String name_a1, String name_a2,
			                                        String dag_category_filter,
			                                        boolean runtime_math_expr)
	{	
		System.out.println("add entry pair by filter expr: " + dag_category_filter + " direct: " + runtime_math_expr);
		Vector pos = new Vector();
		Vector neg = new Vector();
		
		
		long start = System.currentTimeMillis();
		// Either a parsed Expression or a ReflectedObject accessor decides, and the accessor's
		// result must be a Boolean. Objects that pass go to the first node, and all other non-null
		// objects go to the second.
		if (!runtime_math_expr)
		
		{
			log.info("no direct expr: " + dag_category_filter);
			
			Expression e = new Expression(dag_category_filter);
			
			for (Object o: data)
						{
							if (o == null) continue;
							if (e.filter(o,true)) pos.add(o); else neg.add(o);

			    		}
			log.info("no direct expr ready: " + dag_category_filter);
		
		}
		else
			
		{
			ReflectedObject ro  = new ReflectedObject(dag_category_filter);

			for (Object o: data)
				if (o != null)
				if(((Boolean) ro.get(o)).booleanValue()) pos.add(o); else neg.add(o);		
		}
		
		long finish = System.currentTimeMillis();
		
		
		
		log.debug("filter: %s took: %2.3f pos: %d neg: %d\n", dag_category_filter, (((double)(finish - start))/1000), pos.size(), neg.size());
		System.out.printf("filter: %s took: %2.3f pos: %d neg: %d\n", dag_category_filter, (((double)(finish - start))/1000), pos.size(), neg.size());
		
		// Both names go through addEntry, so a name already in use throws; if the second call
		// throws, the first node stays registered.
		DAGEntry log_DAGEntry_a1 = addEntry(directly_regd,name_a1, pos);
		DAGEntry log_DAGEntry_a2 = addEntry(directly_regd,name_a2, neg);
		
		return new Pair(log_DAGEntry_a1,log_DAGEntry_a2);
		
	}

	public DAGEntry addEntryByFilter(boolean directly_regd, 
			                          String name, 
			                          String dag_category_filter)
	{
		return addEntry(directly_regd,name, TestExpression.filter(dag_category_filter, data,true) );
	}

	public DAGEntry addEntry(boolean directly_regd, String nodeName, Vector<A> data)
	{
		// A name already present in entries throws before anything is added to the DAG.
		DAGEntryMapping<A> na = (DAGEntryMapping<A>) entries.get(nodeName);
		if (na != null) 
			throw new RuntimeException("node is already specified!");
		DAGEntry added = dag.addDAGEntry(directly_regd, nodeName,null);		
		log.info("set " + (data == null ? "null":data.size()) + " data to " + nodeName); 
		DAGEntryMapping<A> mapping = new DAGEntryMapping<A>(added, data);
		entries.put(nodeName,mapping);
		return added;
		
	}
	
	
	public void setData(DAGEntry node, Vector<A> data)
    {
		   setData(node.getName(), data);
		   
    }	
	
	
	
	public void setDataAsFilter(String node, String dag_category_filter)
    {
		   setData(node, TestExpression.filter(dag_category_filter, data,true));		   
    }
	
	/**
	 * Replaces the node's whole data vector rather than appending to it; an unknown name throws.
	 */
	public void setData(String node, Vector<A> data)
	{
		DAGEntryMapping<A> na = entries.get(node);
		if (na == null) throw new RuntimeException("node not yet specified!");
		log.debug("set " + (data == null ? "null":data.size()) + " data to " + node); 
		na.data = data;		
	}

}
