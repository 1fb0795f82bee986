/*
 * Command-line tool that reads the two data tables named by the t and t2 options, checks that both
 * have the same set of header names, and writes every row of the first table and then every row of
 * the second to the o file as CSV. The columns of the output follow the header order of the first
 * table, and each column is read through one getter per header name.
 */
package lmu.utils;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable.DataRow;
import lmu.utils.DataTable.Getter;
import lmu.utils.DataTable.HeaderGetterManager;

public class DataTableCmd {
	public static void main(String[] args) {
		SimpleOptionParser sop=new SimpleOptionParser("t","t2","concat","o");
        sop.setFile("t","t2");
        sop.setSwitches("concat");
        if (!OptionParser.parseParams(args, true, false, true, true, sop))
			return;
        DataTable t=DataTable.readFile(sop.getFile("t"));
        DataTable t2=DataTable.readFile(sop.getFile("t2"));
        HashSet headers1=ObjectGetter.toSet(t.header.getHeaderNames());
        HashSet headers2=ObjectGetter.toSet(t2.header.getHeaderNames());
        // The sets are equal only when the sizes match and the intersection keeps every element;
        // for example {a,b} and {a,c} both have size 2 but intersect to {a}, so the run stops
        // here.
        if (headers1.size()!=headers2.size()||headers1.size()!=SetInfo.intersect(headers1, headers2).size()){
        	SetInfo si=new SetInfo(headers1,headers2,15);
        	throw new FRuntimeException("the headers of the data tables are not the same: only in %s: %s only in %s: %s\n", sop.getFile("t").getName(),si.exl_set1,sop.getFile("t2").getName(),si.exl_set2 );
        }

        HeaderGetterManager<DataRow> hg_m=new HeaderGetterManager<DataRow>();
        for (final String header:t.header.getHeaderNames()){
        	// Each getter captures its own final header string, so row values are looked up by
        	// name, and rows of t2 fill the same columns as rows of t.
        	hg_m.add(header,new Getter<DataRow>(){
				@Override
				public Object get(DataTable.DataRow o) {
					return o.get(header);
				}
        	});
        }
        // Rows keep their input order, all of t and then all of t2, and duplicate rows stay in.
        Vector<DataRow> data=new Vector<DataRow>();
        data.addAll(t.data);
        data.addAll(t2.data);
        DataTable.buildTable(data, hg_m).writeCSV(sop.getFile("o"));
	}

}
