/*
 * Renders a DataTable as an HTML page whose sorting, paging and filtering run in the browser
 * through jQuery and the DataTables plugin. The static create methods read the library file
 * locations once from an XML config and build an instance; callers then attach a table, add range
 * or flag filters and detail writers, and emit output with writeHead followed by writeTable.
 * Filters must be added before writeHead, because writeScript runs there and turns each filter
 * into JavaScript inside one row-search callback. A random tableref string ties the table id, the
 * JavaScript variable names and the filter input ids together.
 */
package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import org.jdom.Element;

/** writes a DataTable to a html file with interactive sorting, filtering, etc. by using 
	 * the javascript library jquery datatable (the paths of the library files are read from the config file htmltable.config) 
   
	 * To decouple the DataTable write and the general HTML framework the html header is written only once 
	 * (through writeHead) and the table itself is written through writeTable*/

  public class HtmlDataTable 
	{
  	
  	FileRef jq_f;
  	FileRef dt_f;
  	FileRef css_f;
  	
  	/**
  	 * Reference to one library file. With copy set, the file is copied next to the HTML page and
  	 * linked by bare file name; otherwise it is linked as urlpref plus separator plus file name,
  	 * and the url field stays null when copy is set.
  	 */
  	static class FileRef
  		{
  		File f;
  		String url;
  		boolean  copy, css;
  		public FileRef(File f, boolean copy, String urlpref, boolean css) {
			super();
			this.f = f;
			this.copy=copy;
			this.css=css;
			if(copy==false) this.url=urlpref+File.separator+f.getName();
		}
  		
  		/**
  		 * htmlf is the directory of the HTML page, not the page itself; the copy keeps the source
  		 * file name.
  		 */
  		void docopy(File htmlf)
  			{
  			if(this.copy==false) return;
  			FileUtils.copy(f, new File(htmlf,f.getName()));
  			}
  		
  		String getRef()
  			{
  			if(this.copy) return f.getName();
  			return this.url;
  			}
  		
  		/**
  		 * The css flag selects a stylesheet link tag; otherwise a script tag is produced.
  		 */
  		public String getLink()
  			{
  			if(css) return  String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/>",getRef());
  			return String.format("<script src=\"%s\"></script>",getRef());
  			}
  		};
  	
  	DataTable dt;
  	public static interface DetailWriter
  		{
  		public void writeDetail(PrintWriter pw, DataTable dt, ObjectGetter record);
  		}
  	public HtmlDataTable(File jq_f,File dt_f,File css_f, String urlpref, boolean copy)
  		{
  		this.jq_f=new FileRef(jq_f, copy, urlpref, false);
  		this.dt_f=new FileRef(dt_f, copy, urlpref, false);
  		this.css_f=new FileRef(css_f, copy, urlpref, true);
  		}
  	public  DataTable getTable() {return dt;};
  	
  	/**
  	 * A null value yields null, which printf's %s then prints as the text null. Example: a<b & "c"
  	 * becomes a&lt;b &amp; &quot;c&quot;.
  	 */
  	private static String escapeHtml(Object value)
  		{
  		if(value==null) return null;
  		String s=value.toString();
  		StringBuilder sb=new StringBuilder(s.length());
  		for(int i=0;i<s.length();i++)
  			{
  			char c=s.charAt(i);
  			switch(c)
  				{
  				case '&': sb.append("&amp;"); break;
  				case '<': sb.append("&lt;"); break;
  				case '>': sb.append("&gt;"); break;
  				case '"': sb.append("&quot;"); break;
  				case '\'': sb.append("&#39;"); break;
  				default: sb.append(c);
  				}
  			}
  		return sb.toString();
  		}
  	public HtmlDataTable setTable(DataTable dt) 
  		{
  		this.dt=dt;
  		return this;
  		}
	/**
	 * Random prefix for the table element id, the generated JavaScript variables (tableref+"sa",
	 * tableref+"tbl") and every filter input id, so it is fixed once per instance.
	 */
	String tableref=StringUtils.generateRandomString(20);
  	
  	
  	/**
  	 * file is the output directory that library files are copied into; copying still happens when
  	 * pw is null, which allows copying files without writing anything. The library links are
  	 * printed before writeScript because the script uses jQuery and DataTable at load time.
  	 */
  	public  void writeHead(PrintWriter pw, File file, boolean html, boolean body)
  		{
  		if(pw!=null && html) pw.printf("<html><head>\n");
  		
  		Vector<FileRef> frefs=ObjectGetter.toVector(jq_f,dt_f,css_f);
  		
  		for(FileRef fileref:frefs)
  			{
  			fileref.docopy(file);
  			if(pw==null) continue;
  			pw.println(fileref.getLink());  			
  			}
  		if(pw==null) return;
  		writeScript(pw);
  		if(body)
  			{
  			pw.printf("</head><body>\n");
  			}	
  		}
  	
  	/**
  	 * Writes a complete page; writeTable is called with tableonly set, so the writer is closed at
  	 * the end.
  	 */
  	public  void write(File file, String filename)
  		{
  		
  		PrintWriter pw=FileUtils.getWriter(file, filename);
  		
  		writeHead(pw, file,true,true);
		writeTable(pw, true);
  		}

  	/**
  	 * Filter inputs are printed above the table: flag filters one after another, then all range
  	 * filters side by side in one table row.
  	 */
  	public  void writeTable(PrintWriter pw, boolean tableonly)
			{
			// the filters (top)
			for(FlagFilter ff:flagfilters) {ff.writeInput(pw);}
			pw.printf("<table><tr>");
			for(RangeFilter rf:rangefilters) {pw.printf("<td>");rf.writeInput(pw); pw.printf("</td>");}
			pw.printf("</tr></table>\n");
  	
  		// table itself	
  			
  		_writeTable(pw);
  		// Closing the page also closes pw, so nothing can be written to it afterwards.
  		if(tableonly) 
  			{
  			pw.printf("</body></html>\n"); 
  			pw.close();
  			}
  		}
  	
  	
  	/**
  	 * Each entry adds one extra column after the data columns; its header is the map key, and its
  	 * writer fills the cell for each record.
  	 */
  	HashMap<String, DetailWriter> detail_writers=new HashMap<String, DetailWriter>();
  	public  void  addDetailWriter(String name, DetailWriter detailwriter)			
  		{
  		this.detail_writers.put(name, detailwriter);
  		}
  		
  	
		/**
		 * Shared counter for range and flag filters, so no two filters receive the same index;
		 * e.g. a range filter then a flag filter get indices 0 and 1.
		 */
		int fidx=0;
  	static class  TableFilter
	  {
	  String tableref;
		public TableFilter(String tableref) {
			super();
			this.tableref = tableref;
		} 
	  }
  	static class  RangeFilter extends TableFilter
  		{
  		
  		int filter_idx;
  		String field;
  		boolean upper, lower;
  		
  		public RangeFilter(String tableref) {
				super(tableref);
			}

			void writeInput(PrintWriter pw)
  			{
  			pw.printf("<table border=0 cellpadding=5>");
  			pw.printf("<tr><th colspan=100> %s</th></tr>\n",escapeHtml(this.field));
  			if(upper) pw.printf("<tr><td>max:</td><td><input id='filt.%s%d.max' type='text' cols='5'></td></tr>\n",tableref,filter_idx);
  			if(lower) pw.printf("<tr><td>min:</td><td><input id='filt.%s%d.min' type='text' cols='5'></td></tr>\n",tableref,filter_idx);
  			pw.printf("</table>\n");
  			}
  		
  		/**
  		 * Emits JavaScript for the row-search callback, where data holds the row's cell texts and
  		 * tableref+"sa" looks up the column index by header text. A non-numeric cell counts as 0.
  		 * An empty or non-numeric min or max box gives NaN and does not filter. Example: min 5 and
  		 * a cell of 3 gives 5 > 3, so the row is hidden.
  		 */
  		void writeFilter(PrintWriter pw)
  			{
  			pw.printf("var val = parseFloat(data["+tableref+"sa('"+this.field+"')])  || 0\n");
  			if(lower) 
  				{
  				pw.printf("\nvar min=parseFloat($('input[id=\"filt.%s%d.min\"]').val());\n",tableref,filter_idx);
  	  			pw.printf("if ( !isNaN( min ) && min > val) return false;\n");
  				}
  			if(upper) 
  				{
  				pw.printf("\nvar max=parseFloat($('input[id=\"filt.%s%d.max\"]').val());\n",tableref,filter_idx);
  	  			pw.printf("if ( !isNaN( max ) && max < val) return false;\n");
  				}
  			}
  		
  		}
  	
  	static class FlagFilter  extends TableFilter
  		{
  		int filter_idx;
  		String classname;
  		int data_idx;
  		Vector<String> flags;
  		String header;
  		String splitter;
  		boolean positive;
  		boolean negative;
  		
  		
  		public FlagFilter(String tableref) 
  			{
				super(tableref);
			}
  		
  		void writeInput(PrintWriter pw)
  			{
  			pw.printf("<table border=0 cellpadding=5>");
  			pw.printf("<tr><th colspan=100> %s</th></tr>\n",escapeHtml(this.classname));
  			
  			if(positive)
  				{
  				pw.printf("<tr><td>include:</td><td>");
  				for(int i=0;i<flags.size();i++)
  					{
  					pw.printf("\n\t<label><input type='checkbox' id='filt%s%d.pos.%d' rel='%s'/>%s</label>\n",tableref,filter_idx,i,escapeHtml(flags.get(i)),escapeHtml(flags.get(i)));
  					}
  				pw.printf("</td></tr>");
  				}
  			if(negative)
					{
					pw.printf("<tr><td>exclude:</td><td>");
					for(int i=0;i<flags.size();i++)
						{
						pw.printf("\n\t<label><input type='checkbox' id='filt%s%d.neg.%d' rel='%s'/>%s</label>\n",tableref,filter_idx,i,escapeHtml(flags.get(i)),escapeHtml(flags.get(i)));
						}
					pw.printf("</td></tr>");
					}
  			pw.printf("</table>\n");			
  			}
  		
  		void writeGetIndex(PrintWriter pw)
    			{
    			pw.printf("var filt%s%d_idx = %ssa('%s');\n",tableref, filter_idx,tableref, header);	
    			}
  		
  		/**
  		 * Each cell is split by splitter. Every checked include box must have its rel value among
  		 * the parts, and any checked exclude box whose value is present hides the row. Example:
  		 * for cell a,b, include a keeps the row and exclude b hides it.
  		 */
  		void writeFilter(PrintWriter pw)
  			{  	  			
  			pw.printf("\nvar pt = $(document).find(\"input:checked[id*='filt%s%d.pos']\");\n",tableref,filter_idx);
  	  	pw.printf("for(var pi = 0; pi < pt.length; pi++) \n");
  	  	pw.printf("{ \n      var check = $(pt[pi]).attr('rel');\n       var sp = data[%ssa('"+header+"')].split('"+splitter+"');\n        if (sp.indexOf(check) < 0) return false; \n     }\n",tableref);
  	  	pw.printf("\nvar pt = $(document).find(\"input:checked[id*='filt%s%d.neg']\");\n",tableref,filter_idx);
  	  	pw.printf("for(var pi = 0; pi < pt.length; pi++) \n");
  	  	pw.printf("{ \n      var check = $(pt[pi]).attr('rel');\n       var sp = data[%ssa('"+header+"')].split('"+splitter+"');\n        if (sp.indexOf(check) >= 0) return false; \n     }\n",tableref);
  			}
  		}
  	
  	Vector<FlagFilter> flagfilters=new Vector<FlagFilter>();
  	Vector<RangeFilter> rangefilters=new Vector<RangeFilter>();
  	
  	public  void addRangeFilter(String attr_name, boolean upper, boolean lower)
  		{
  		RangeFilter rf=new RangeFilter(this.tableref);
  		rf.filter_idx=fidx++;
  		rf.field=attr_name;
  		rf.upper=upper;
  		rf.lower=lower;
  		rangefilters.add(rf);
  		}
  	
  
  	/**
  	 * The flags list is stored as given, not copied; header names the column whose text is split,
  	 * and filtername is only the caption shown above the checkboxes.
  	 */
  	public  void addFlagFilters(String filtername, Vector<String> flags, String header, String splitter,  boolean positive, boolean negative )
			{
  		FlagFilter ff=new FlagFilter(this.tableref);
  		ff.filter_idx=fidx++;
  		ff.flags=flags;
  		ff.classname=filtername;
  		ff.header=header;
  		ff.splitter=splitter;
  		ff.positive=positive;
  		ff.negative=negative;
  		flagfilters.add(ff);			
  		}
  	
	 	void _writeTable(PrintWriter pw)
	  	{
	  
	  
	  	pw.printf("<table id='%s' class='display' cellspacing='0' width='100%%'>\n",tableref);
	  	
	  	// header
	  	pw.printf("<thead>\n\t<tr>");
	  
	  	// Hidden columns are skipped, and each th id keeps the header's original index, so ids can
	  	// have gaps. The column positions in the browser count only visible columns, which is what
	  	// the header-text lookup in the script works against.
	  	for(int i=0;i<this.dt.header.headers.size();i++)
	  		{
	  		DataHeader h=this.dt.header.headers.get(i);
	  		if(h.visible==false) continue;	
	  		pw.printf("\t\t<th id='dh_%d'>%s</th>\n",i,escapeHtml(h.name));
	  		}
	  	// The detail names are taken once and reused for every row, so the cell order always
	  	// matches the header order whatever order the HashMap yields.
	  	Vector<String> l=ObjectGetter.toVector(this.detail_writers.keySet());
	  	for(String name:l)
  			{
	  		pw.printf("\t\t<th>%s</th>\n",escapeHtml(name));
  			}
  	  
	  	pw.printf("\n\t</tr>\n</thead>\n<tbody>");
  		
	  	// body
  		for(int ir=0;ir<this.dt.getSize();ir++)
  			{
  			pw.printf("\t<tr>\n");
  			ObjectGetter o=this.dt.getDataAt(ir);
  			
  			for(int ih=0;ih<this.dt.header.headers.size();ih++)
  				{
  				DataHeader dh=this.dt.header.headers.get(ih);
  				if(dh.visible==false) continue;
  				
  				pw.printf("\n\t\t<td>%s</td>\n",escapeHtml(dh.getFormatted(o)));
  				}
  			for(String detailname:l)
    			{
    			pw.printf("\n\t\t<td>");
    			this.detail_writers.get(detailname).writeDetail(pw, dt, o);
    			pw.printf("\n</td>\n");		
    			}
  			pw.printf("\t</tr>\n");
  			}
  	 
	  	pw.printf("</tbody>\n</table>\n");
	
	
  	}
	  	
  	int page_size=10;
	  /**
	   * -1 in DataTables page-length lists stands for all rows.
	   */
	  Vector<Integer> page_sizes=ObjectGetter.toVector(10,20,50,-1);	
  	static final String CONFIGFILE_NAME="htmltable.config";
  	
  	public void setPageSize(int s) 
  		{
  		this.page_size=s;
  		
  		}
  	/**
  	 * The lookup function scans this table's thead cells for an exact innerHTML match and returns
  	 * -1 when none is found. The ready handler creates the DataTable with page_size and redraws it
  	 * on every text keyup and checkbox click anywhere in the document, which reruns the pushed
  	 * search callback. That callback returns false as soon as any filter rejects a row and true
  	 * otherwise.
  	 */
  	void  writeScript(PrintWriter pw)
  		{
  		String sa=this.tableref+"sa";
  		String tbl=this.tableref+"tbl";
  		pw.printf(			
  				"<script>"+

		              "      var "+sa+"=function searchheader(a)  \n" +
		                     "                   {   \n" +
		                         "                       var elems=$(document).find('#"+this.tableref+" thead th');  \n"+
		                         "                       for(var i=0; i<elems.length; i++) \n"+
		                         "                       { if(a!=elems[i].innerHTML) continue; return i;}  \n"+
		                      "                    return -1;};   \n" +
		               "$(document).ready( \n        function() \n            {       \n"+
		               "               var "+tbl+" = $('#"+tableref+"').DataTable({'pageLength': "+this.page_size+"}); \n" +
		               "               $(document).find(\"input:text\").on('keyup', function(){"+tbl+".draw();});"+
		               "                $(document).find(\"input:checkbox\").on('click', function(){"+tbl+".draw();});"+	               
		              "              });\n"

		              );

  		for(FlagFilter  ff:flagfilters) ff.writeGetIndex(pw);
		       
  		pw.printf( 
  				"     $.fn.dataTable.ext.search.push( " + 
  																					"                                                                "+
  				 "function( oSettings, data, iDataIndex ) " +
  				 "             {   ");	  		
  		for(FlagFilter  ff:flagfilters) ff.writeFilter(pw);	  			
  		for(RangeFilter  rf:rangefilters) rf.writeFilter(pw);
  		pw.printf("     return true; \n}              );  </script> ");
  		
  		}
  	
		static String[] jfiles={"jquery","jdatatable","datatable_css"};
  	/**
  	 * Name-to-file cache loaded from the config on the first create call and reused by every later
  	 * call.
  	 */
  	static HashMap<String,File> n2f=null;
  	public static  HtmlDataTable create(DataTable table, String urlpref, boolean copy)
  		{
  		if(n2f==null)
  			{ 
  			File conf=null;
  			// A missing config surfaces only as a null file, which the next line turns into a
  			// runtime exception.
  			try{ conf=ConfigFileGetter.getConfigFile(CONFIGFILE_NAME);} catch(ConfigFileGetter.ConfigFileNotFound ex){};
  			if(conf==null) throw new FRuntimeException("cannot find config file (%s) for the javascript file pathes for interactive html tables", CONFIGFILE_NAME);
  			Element e = XMLUtils.getResolvedRootElement(conf);
  			n2f= new HashMap<String, File>();
  			Vector<Element> l=new Vector<Element>(XMLUtils.getChildren(e, "path"));
  			// Each path element's name attribute becomes the key, and the resolved path becomes
  			// the value.
  			ObjectGetter.apply(l, x-> n2f.put(XMLUtils.getAttrib(x, "name", null, true),  XMLUtils.readPath(x))); 
  			}
  		HtmlDataTable html=null;
  		// jfiles order decides the constructor arguments: jquery, then the DataTables script, then
  		// its stylesheet.
  		Vector<File> files= ObjectGetter.map(jfiles, x->n2f.get(x));
  		if(ObjectGetter.filter(files, x->x==null).size()>0)
  			 throw new FRuntimeException("some path to"
  					 						+ "javascript files missing (in config file (%s)= for interactive html tables "
  					 						+ "looked for: %s", CONFIGFILE_NAME, ObjectGetter.toVector(jfiles));
  		
  		html=new HtmlDataTable(files.get(0), files.get(1), files.get(2), urlpref,copy);
  	
  		html=(table==null)?html:html.setTable(table);
  		return html;
  		}
  	public static  HtmlDataTable create(String urlpref, boolean copy)
		{
		return create(null, urlpref,copy);
		}
  	
  	public static void main(String[] args)
  		{
  		SimpleOptionParser sop= new SimpleOptionParser("i","od", "ranges","flags");
  		sop.setFile("i");
  		sop.setDir("od");
  		sop.setOptional("ranges","flags");
  		if(OptionParser.parseParams(args, true, false, true, sop)==false) return;
  		File f=sop.getFile("i");
			String name=f.getName();
			int idx=name.lastIndexOf('.');
			String name_=name;
			if(idx>=0) name_=name.substring(0,idx);
			DataTable dt=DataTable.readFile(f);
  		File of=new File(sop.getFile("od"),name_+".html");

  		// copy is true and urlpref null, so the library files are copied into the output directory
  		// and linked by bare name.
  		HtmlDataTable hdt=HtmlDataTable.create(dt, null, true);
  		if(sop.isOptionSet("ranges"))
  			{
  			String[] names=sop.getValue("ranges").split(",");
  			for(String s: names)
  				{
  				hdt.addRangeFilter(s, true, true);
  				}
  			}
  		if(sop.isOptionSet("flags"))
  		{
  			// each filter: name|flag1,flag2,...|header
  			String[] filters=sop.getValue("flags").split(";");
  			// Each filter spec must have three parts separated by |. For example Type|a,b|types
  			// makes a filter named Type with flags a and b on the column types, split by commas.
  			for(String filter:filters )
  				{
  				String[] parts=filter.split("\\|");
  				String name_filter=parts[0];
  				Vector<String> flags=StringUtils.toVector(parts[1].split(","));
  				String header=parts[2];
  				hdt.addFlagFilters(name_filter, flags, header, ",",	 true, true);
  				}
  		}
  		
  		// Output is the input name without its last extension plus .html; e.g. data.tsv gives
  		// data.html in the od directory.
  		hdt.write(of.getParentFile(),of.getName());	
  		}


	}
