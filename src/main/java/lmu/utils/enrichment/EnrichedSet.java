/*
 * Records one set's enrichment result: the set object, its size, two counts, a p-value and an FDR
 * value. toTable turns a vector of these records into a DataTable, one column per registered
 * getter.
 */
package lmu.utils.enrichment;

import java.util.Vector;
import java.util.function.Consumer;

import lmu.utils.DataTable;

public class EnrichedSet<A>{
	A obj;
	int setsize;
	int num_sig;
	int num_overlap;
	double pval;
	/**
	 * Stays 1 until setFDR is called, so a record that was never corrected counts as not
	 * significant.
	 */
	double fdr = 1;
	
	public EnrichedSet(A obj, int setsize, int num_sig, int num_overlap, double pval){
		this.obj = obj;
		this.setsize = setsize;
		this.num_sig = num_sig;
		this.num_overlap = num_overlap;
		this.pval = pval;
	}
	
	public void setFDR(double fdr){
		this.fdr = fdr;
	}
	
	public double getFDR(){
		return this.fdr;
	}
	public double getPval(){
		return this.pval;
	}
	
	public static <A> DataTable toTable(Vector<EnrichedSet<A>> sets, Consumer<DataTable.HeaderGetterManager<EnrichedSet<A>>> configure){
		DataTable.HeaderGetterManager<EnrichedSet<A>> manager =  new DataTable.HeaderGetterManager<>();
		
		// The caller's configure callback runs before the fixed columns are added, so its columns
		// come first in the table.
		configure.accept(manager);
		
		manager
			.add("setsize", (es)->es.setsize)
			.add("num_sig", (es)->es.num_overlap)
			.add("pval", (es)->es.pval)
			.add("fdr", (es)->es.fdr);
			
		return DataTable.buildTable(sets, manager);
	}

}
