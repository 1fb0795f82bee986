/*
 * Reads a delimited text file, or a given Reader, into one list of strings per column, then infers
 * each column's type, converts its values and returns them as rows built through
 * ObjectGetter.ObjectGetterHeader. The setters must be called before read. read picks a separator
 * if none is set and uses either CsvReader or plain line splitting. Column names come from a
 * header row, from the caller, or are generated as "fieldN". Each column then goes through
 * TYPES.autodetect, and the detected types are kept in header2type, which is rebuilt on each read.
 */
package lmu.utils;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataFile<A> {
	Logger log = LogConfig.getLogger();

	/**
	 * Used with matches(), so only a whole cell of "true" or "false", in any case, counts as
	 * boolean.
	 */
	static Pattern BOOLE_PATTERN = Pattern.compile("(true|false)", Pattern.CASE_INSENSITIVE); 
	
	static {
		// to ensure . as separator //
		Locale.setDefault(Locale.UK);
	}
	/**
	 * Group 1 is the leading minus, 2 an inf token, 3 NA, 4 NaN, 6 a decimal part with dot or
	 * comma, 7 an exponent with optional sign ("1e5", "2e+5", "1.5E-3").
	 */
	static Pattern NUM_PATTERN = Pattern.compile("(-)?(?:([Ii][Nn][fF])|(NA)|(NaN)|(\\d+((?:\\.|,)\\d+)?([eE][-+]?\\d+)?))");
	@SuppressWarnings("unused")
	static Pattern EVAL_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}")  ;
	
	/**
	 * Type tags for a column; autodetect only ever produces INT, LONG, DOUBLE, BOOLEAN or STRING.
	 */
	enum TYPES {
		INT, LONG, DOUBLE, BOOLEAN, STRING, STRINGSET, DOUBLESET, LONGSET;
		
		/**
		 * Scans the cells once, collecting flags and the indexes of null, NaN and infinite cells.
		 * It then converts the whole column by the priority STRING, BOOLEAN, DOUBLE, then INT with
		 * a retry as LONG, and the result has one entry per cell. Example: "1", "2.5", "NA" sets
		 * gotNumber and gotDouble and marks index 2 as null, giving DOUBLE [1.0, 2.5, null]. A
		 * column whose cells are all null sets no flag and comes back as INT full of nulls.
		 */
		public static Pair<TYPES, Vector> autodetect(String header, Vector<String> data, String NULL_STRING) {
			Logger log = LogConfig.getLogger();
			boolean gotNumber = false;
			boolean gotDouble = false;
			boolean gotString = false;
			HashMap<Integer, Boolean> isInfinite = new HashMap<Integer, Boolean>();
			HashSet<Integer> isNull = new HashSet<Integer>();
			HashSet<Integer> isNan = new HashSet<Integer>();
			boolean gotBoolean = false;
			for(int di =  0 ; di < data.size(); di++) {
				String d = data.get(di);				
					// Null, empty and NULL_STRING cells take no part in typing and become null in
					// every result except STRING.
					if(d == null || d.length() == 0 || (NULL_STRING != null && NULL_STRING.equals(d))) {
						isNull.add(di);
						continue;
					}
					
					Matcher m_boole = BOOLE_PATTERN.matcher(d);
					if(m_boole == null || !m_boole.matches()) {}
					else {
						gotBoolean = true;
						continue;
					}
							
					Matcher m = NUM_PATTERN.matcher(d);
					// The first cell that is neither boolean nor numeric ends the scan, and the
					// column is returned as STRING with its original strings.
					if(m == null || !m.matches()) {
						gotNumber = false;
						gotString = true;
						log.trace(header + " is not a number due: " + d + " set is_string (i:" + di +")" );
						break;
					}
					else {
						if(di == 0)  {
							log.trace("found number: " + m.group() + " for " + header + "\n");
						}
						// NA is a null, not a number, so it does not keep a column from BOOLEAN
						gotNumber = gotNumber || null == m.group(3);
						// true marks "inf" and false marks "-inf"; these later become the MAX or
						// MIN value of the chosen integer width.
						if(m.group(2) != null) {
							isInfinite.put(di, null == m.group(1));
						}
						
						if(null != m.group(3)) {
							isNull.add(di);
						}
						if(null != m.group(4)) {
							gotDouble = true;
							isNan.add(di);
						}
						
						// A decimal part or an exponent is enough, so "1e5" and "1,5" both make
						// the column DOUBLE.
						if(null != m.group(6) || null != m.group(7)) {
							gotDouble = true;
						}								
					}
			}
			
			log.trace("header: %s after checking got number: %s decimal: %s got string: %s\n", header, "" +  gotNumber, "" + gotDouble, ""+ gotString);
			
			// a column mixing booleans and numbers ("true" and "1") is a string column
			if(gotString || (gotBoolean && gotNumber)) {
				return new Pair<TYPES, Vector>(STRING, data);
			}
			else if(gotBoolean) {
				Vector<Boolean> dv = new Vector<Boolean>();
				for(int di = 0; di < data.size(); di++) {
					// Null cells stay null; the others are "true" or "false" in some case and are
					// parsed after lowering.
					dv.add(isNull.contains(di) ? null : Boolean.parseBoolean(data.get(di).toLowerCase()));
				}
				return new Pair<DataFile.TYPES, Vector>(BOOLEAN, dv);
			}
			else if(gotDouble) {
				StringConverter sc  = SimpleTypeConverter.getConverter("double", false);
				Vector<Double> result = new Vector<Double>();
				for(int di = 0 ; di < data.size(); di++) {
					// NaN cells get Double.NaN, while NA, empty and null-string cells get null;
					// the rest go through the double converter.
					if(isNan.contains(di))
					{
						result.add(Double.NaN);
					}
					else if(isNull.contains(di)) {
						result.add(null);
					}
					else {
						result.add((Double) sc.convert(data.get(di)));
					}
				}
				return new Pair<DataFile.TYPES, Vector>(DOUBLE, result);
			}
			else {
				Vector dt_int = new Vector();
				Vector dt_long = new Vector();
				int last_tried = 0;
				// Pass 0 builds Integer values; if any parse throws, for example "3000000000"
				// beyond int range, the pass is repeated into dt_long. Example: "3", "Inf", "-inf"
				// gives INT [3, Integer.MAX_VALUE, Integer.MIN_VALUE].
				while(last_tried < 2) {
				try {
					
					for(int di = 0 ; di < data.size(); di++) {
						if(isNan.contains(di)) {
							dt_int.add(null);
						}
						if(isNull.contains(di)) {
							if(last_tried == 0) {
								dt_int.add(null);
							}
							else {
								dt_long.add(null);								
							}
							continue;
						}
						Boolean is_inf = isInfinite.get(di);
						if(is_inf == null) {
							if(last_tried == 0) {
								dt_int.add(Integer.parseInt(data.get(di)));
							}
							else {
								dt_long.add(Long.parseLong(data.get(di)));
							}
						}
						else {
							// add MAX or MIN ///
							if(last_tried == 0) {
								dt_int.add(is_inf ? Integer.MAX_VALUE : Integer.MIN_VALUE);
							}
							else {
								dt_long.add(is_inf ? Long.MAX_VALUE : Long.MIN_VALUE);
							}
						}
					}	
					if(last_tried == 0)  {
						return new Pair<DataFile.TYPES, Vector>(INT, dt_int);
					}
					else {
						return new Pair<DataFile.TYPES, Vector>(LONG, dt_long);
					}
				}
				catch(Exception e){
					log.trace(header + " is not int due to error: " + e.getMessage());
					last_tried ++;
				}
			}
			}
			
			// Reached only when the Long pass also fails, for example a value beyond long range;
			// read turns this null into an exception.
			return null;
		}

		public Object convert() {
			return null;
		}

		/**
		 * Parses d as an Integer for INT and a Double for DOUBLE; any other type gives null.
		 */
		public static Object convert(TYPES t, String d) {
			switch(t) {
			case INT:
				return Integer.parseInt(d);
			case DOUBLE:
				return Double.parseDouble(d);
			}
			
			return null;
		}
	}


	/**
	 * Column names, given by setHeaders, read from the header row or generated by initHeaders;
	 * they are kept between reads.
	 */
	String[] headers = null;
	Vector<TYPES> types = new Vector<DataFile.TYPES>();
	/**
	 * Used as a regex to split the header line, and by its first character as the CsvReader
	 * delimiter.
	 */
	String separator = null;
	boolean iscsv = false;
	boolean contains_header = true;
	Vector<Pattern> pos2setsep = new Vector<Pattern>();
	/**
	 * Limit on data lines for read.
	 */
	int peaksize = -1;
	
	public void setCSV(boolean iscsv) {
		this.iscsv = iscsv;
	}
	
	public String[] getHeaders() {
		return headers;
	}
	
	public void setSeparator(String separator) {
		// The word "tab", in any case, stands for the tab character.
		if(separator != null && separator.equalsIgnoreCase("tab")) {
			separator = "\t";
		}
		this.separator = separator;
	}
	
	public void setPeakSize(int s) {
		this.peaksize = s;
	}
	
	public void setHeaders(String[] headers) {
		this.headers = headers;
	}
	
	public void setContainsHeader(boolean contains_header) {
		this.contains_header = contains_header;
	}

	/**
	 * Acts only while no columns exist yet. If headers is missing it names the columns
	 * "field1".."fieldN" for the given size, then adds one empty string column per header. Later
	 * calls return at once, so a row with more fields never adds columns. If headers were preset,
	 * their count wins over size.
	 */
	void initHeaders(int size, Vector<Vector<String>> data) {
		if(data.size() > 0) {
			return;
		}
		if(headers == null) {
			headers = new String[size];
			for(int fi = 0; fi < size; fi++) {
				headers[fi] = "field" + (fi+1);
			}
		}
		for(int fi = 0; fi < headers.length; fi++) {
			data.add(new Vector<String>());
		}
	}
	
	public static String auto_detect_separator(File file) {
		return auto_detect_separator(file, (Vector<String>) null);
	}
	
	public static String auto_detect_separator(File file, String...  comment_signs) {
		return auto_detect_separator(file, ObjectGetter.toVector(comment_signs));
	}
	
	/**
	 * Reads the first two non-comment lines and tries tab, comma, semicolon and space, in that
	 * order. It takes the first separator that splits line one into more than one field and leaves
	 * line two's field count within one of it. Example: "a,b,c" and "1,2,3" reject tab (one field)
	 * and pick comma. With only one line, tab is taken at once; if nothing fits, "\\s+" is
	 * returned.
	 */
	public static String auto_detect_separator(File file, Collection<String> comment_signs) {
		String DEFAULT = "\t";
		try {

			BufferedReader r = FileUtils.getReader(file);
			String l1 = readNextLine(r, comment_signs);
			String l2 = readNextLine(r, comment_signs);
			r.close();

			// Splitting on the empty regex yields the four one-character candidates.
			String[] seps = "\t,; ".split("");
			{
				String[] seps2 = seps;
				if (l2 != null) {
					if (seps2.length < seps.length) {
						seps = seps2;
					}
				}
			}

			CountUpdater seps2counts = new CountUpdater();
			for (int i = 0; i < seps.length; i++) {
				seps2counts.update(seps[i], 1);
			}
			seps2counts.getSortedCounts();
			
			String correct_sep = null;
			for (String s2c : seps) {
				String[] arr1 = null;
				String[] arr2 = null;
				
				try {
					arr1 = l1.split(s2c);
				} catch (PatternSyntaxException e) {
					continue;
				}
				
				if (l2 == null) {
					correct_sep = s2c;
					break;
				} else {
					arr2 = l2.split(s2c);
				}
				
				if(Math.abs(arr1.length-arr2.length) <= 1  && arr1.length != 1) {
					correct_sep = s2c;
					break;
				}
			}

			if (correct_sep == null) {
				correct_sep = "\\s+";
			}
			
			String printSep = correct_sep;

			if (Character.isWhitespace(correct_sep.charAt(0))
					&& correct_sep.length() == 1
					&& '\t' == correct_sep.charAt(0)) {
				printSep = "TAB";
			}
			
			return  correct_sep;

		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage()
					+ " while auto-detecting separator from : "
					+ file.getAbsolutePath(), e);
		}
	}
	
	/**
	 * Prints the header count and each header name to standard output. The separator is detected
	 * when null, and only its first character is passed to CsvReader.
	 */
	public static void printHeaderOverview(File csv_file, String sep) {
		if(sep == null) {
			sep = auto_detect_separator(csv_file);
		}
		if(sep.equalsIgnoreCase("tab")) {
			sep = "\t";
		}
		try {
			CsvReader cr = new CsvReader(new FileReader(csv_file), sep.charAt(0));
			if(!cr.readHeaders()) {
				throw new RuntimeException("could not read csv headers from file: " + csv_file.getAbsolutePath());
			}
			System.out.printf("read csv headers: %d\n", cr.getHeaderCount());
			String[] rfn = new String[cr.getHeaderCount()];
			for(int i = 0 ; i <cr.getHeaderCount(); i++) {
				rfn[i] = cr.getHeader(i);
				System.out.printf("csv header[%d] = %s\n", i, rfn[i]);
			}
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while creating header overview for " + csv_file.getAbsolutePath());
		}
	}
	
	
	/**
	 * In line mode, rows shorter than the header are padded with nulls instead of failing.
	 */
	boolean fillup_with_null = true;

	public void setFillUpWithNull(boolean fillup_with_null) {
		this.fillup_with_null = fillup_with_null;
	}
	
	/**
	 * Cell text that autodetect treats as null, in addition to empty cells.
	 */
	String nullstr  = null;

	public void setNullString(String nullstr) {
		this.nullstr = nullstr;
	}
	
	/**
	 * Line prefixes that mark comments; in CSV mode only the first character of a single sign is
	 * used.
	 */
	HashSet<String> comment_signs = new HashSet<String>();
	
	public void addCommentSigns(String ...  signs) {
		ObjectGetter.apply(signs, each -> comment_signs.add(each));
	}
	
	public Vector<ObjectGetter<A>> read(File fin) {
		return read(fin,  null);
	}
	
	static boolean isComment(String line, Collection<String> comment_signs) {
		// A null line is not a comment, so readNextLine passes end of input through as null.
		if(comment_signs == null || line == null || comment_signs.size() == 0) return false;
		for(String cs : comment_signs) {
			if(line.startsWith(cs)) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the next line that starts with no comment sign, or null at end of input.
	 */
	static String readNextLine(BufferedReader r, Collection<String> comment_signs) throws IOException {
		while(true) {
			String l = r.readLine();
			if(isComment(l, comment_signs)) continue;
			return l;
		}
	}
	
	/**
	 * Detected type per column name, cleared and refilled by each read.
	 */
	HashMap<String, TYPES> header2type = new HashMap<String, TYPES>();

	/**
	 * Fills one string vector per column, then converts each column and appends its typed values
	 * to the rows, so each row holds its values in header order.
	 */
	public Vector<ObjectGetter<A>> read(File fin, Reader _reader) {
		log.debug("will read %s comments: %s", fin,  comment_signs);
		
		// Auto-detection needs a file; with a Reader the separator must already be set.
		if(separator == null && _reader == null) {
			separator = auto_detect_separator(fin,  comment_signs);
		}
		
		CsvReader cr = null;
		Pattern sep_pat = null;
		
		if(_reader == null) {
			sep_pat = Pattern.compile(separator);
		}
		
		
		Vector<Vector<String>> data = new Vector<Vector<String>>();
		
		try {
			
		
		log.debug("will read from %s csv: %s headeR: %s sep: >%s<\n", fin == null ? null : fin.getAbsolutePath(), iscsv, contains_header, separator);
		
		// A given Reader is always parsed with CsvReader, whatever iscsv says.
		if(_reader != null) {
			cr = new CsvReader(_reader, separator.charAt(0));
			cr.setCaptureRawRecord(false);
		}
		if(cr == null && iscsv) {
			
				cr = new CsvReader(FileUtils.getReader(fin), separator.charAt(0));
				cr.setCaptureRawRecord(false);
				{
					// CsvReader takes a single comment character, so with several signs it is
					// dropped and the file is read line by line.
					if(comment_signs.size() == 1) {
						cr.setComment(comment_signs.iterator().next().charAt(0));
						cr.setUseComments(true);
						
					}
					else if(comment_signs.size() > 1) {
						cr = null;
					}
				}
				
			}
		
		
			BufferedReader r = null; 
			if(cr == null) {
				r = FileUtils.getReader(fin);
			}
			
			String header_line = null;	
			
			if(contains_header) {
				
				if(cr != null) {
					if(!cr.readHeaders()) {
						throw new RuntimeException("could not read csv headers from file: " + fin.getAbsolutePath());
					}
					headers = new String[cr.getHeaderCount()];
					for(int i = 0; i < cr.getHeaderCount(); i++) {
						headers[i]= cr.getHeader(i);
					}
					initHeaders(headers.length, data);
				}
				else {
					header_line = readNextLine(r, comment_signs);
					// A "#Format: " prefix is removed together with everything from the first '(';
					// for example "#Format: a\tb(x)" leaves "a\tb".
					if(header_line.startsWith("#Format: ") ) {
						// strip the postfix starting at '('
						int idx_ = header_line.indexOf('(');
						if(idx_ < 0 )  idx_ = header_line.length();
						header_line = header_line.substring("#Format: ".length(), idx_);
					}
					headers = sep_pat.split(header_line);
					// If the separator does not split the header, single spaces are tried instead.
					if(headers.length == 1) {
						headers = header_line.split(" ");
					}
					initHeaders(headers.length, data);
				}
			}
			
			// Data lines are split by this RecordIterator, while the header line above was split
			// with sep_pat.
			FileUtils.RecordIterator recit  = new FileUtils.RecordIterator(separator);
			String line = null;
			
			int lc = 0;
			while(true) {
				if(cr == null) {
					if(null == (line = readNextLine(r, comment_signs))) break;
					// Empty lines are skipped and not counted in lc.
					if(line.length()== 0) continue;
					 String [] sdata = recit.split(line);
					 // Without a header row, the field count of the first data line sets the
					 // column count.
					 initHeaders(sdata.length, data); /* if headers have been exist, no new fields are added! */
					 
					 
					 String [] sdata2 = sdata;
					 
					if(fillup_with_null && sdata.length < headers.length) {
						sdata2 = new String[headers.length];
						for(int i = 0 ; i < sdata.length; i++) {
							sdata2[i] = sdata[i];
						}
						sdata = sdata2;
					}
					
					
					// A row longer than the header, or shorter when padding is off, aborts the
					// read with a per-index dump of each header and field.
					if(sdata.length != headers.length) {
						BufferPrintWriter bpw = new BufferPrintWriter();
						for(int i = 0 ; i < Math.max(sdata.length, headers.length); i++) {
							String header_str = headers.length > i ? headers[i] : null;
							String data_str = sdata.length > i ? sdata[i] : null;
							bpw.printf("\t[%d] header: %s data: %s\n", i, header_str, data_str);
						}
						throw new RuntimeException("invalid line : " + line + " field num (" + sdata.length + ")" + " does not match to header num (" +  headers.length + ")"   + ":\n" +  header_line + "\n" + bpw.getBuffer());
					}
					
					// Column di receives field di; a padded slot adds null.
					for(int di = 0 ; di < headers.length; di++) {
						data.get(di).add(sdata[di]);
					}
					lc++;
					// Stops after peaksize data lines; zero or negative means no limit.
					if(peaksize > 0 && lc >= peaksize) break;
					// Progress is logged every 10000 stored lines.
					if(lc % 10000 == 0) {
						log.info("read %d entries from %s", lc, fin.getName());
					}
					
				
				}
				else {
					if(cr.readRecord()) {
						// without a header row the first record's field count sets the headers
						initHeaders(cr.getColumnCount(), data);
						lc++;
						// Fields beyond the header count are ignored.
						for(int di = 0 ; di < headers.length; di++) {
							data.get(di).add(cr.get(di));
						}
						if(peaksize > 0 && lc >= peaksize) break;
					}
					else {
						break;
					}
					
				}
				
				
			
		}
			
		
		
		
		// One row per stored line is created before any values, so each column's values can be
		// appended row by row below.
		ObjectGetter.ObjectGetterHeader doh  = new ObjectGetter.ObjectGetterHeader();
		doh.headers = headers;
		for(int i = 0 ; i < lc; i++) {
			doh.addData();
		}
		
		
		header2type.clear();
		for(int fi = 0 ; fi < headers.length; fi++) {	
		doh.addField(headers[fi], fi);
		
		// Each column is typed on its own; a null result, which happens only when Long parsing
		// fails, aborts the read.
		Pair<TYPES, Vector> t_ = TYPES.autodetect(headers[fi], data.get(fi), nullstr);
		if(t_ == null)  {
			throw new RuntimeException("could not detect type for " + headers[fi] + " in file " + fin.getAbsolutePath());
		}
		
		header2type.put(headers[fi], t_.getFirst());
		Vector dt = t_.getSecond();
		
		// dt has one entry per stored line, so row di gets this column's value at index di.
		for(int di = 0; di < dt.size(); di++) {
			doh.getData(di).add(dt.get(di));
		}
		
		}

		
		
				
		if(cr == null) {	
			r.close();
		}
		else {
			cr.close();
		}
		
		
		return doh.getAllData();
		
		}
		catch(IOException e) {
			// I/O errors are rethrown unchecked, with the file named in the message.
			throw new RuntimeException("error: " + e.getMessage() + " by parsing " + fin);
		}
	}

	
	/**
	 * Command-line check: reads the file given by -i with the given options and prints the
	 * detected type of each column. CSV mode is on unless -nocsv is given, and -1 rows means no
	 * limit.
	 */
	public static void main(String args[]) {
		SimpleOptionParser clp = new SimpleOptionParser("i", "noheader", "sep", "nocsv", "maxdatalines2read", "commentsigns");
		clp.setFile("i");
		clp.setDefault("sep", "tab");
		clp.setSwitches("nocsv", "noheader");
		clp.setInt("maxdatalines2read");
		clp.setDefault("maxdatalines2read", "-1");
		clp.setDefault("commentsigns", "");
		
		if(!OptionParser.parseParams(args, true, false, true, true, clp)) {
			return;
		}
		
		String sep = clp.getValue("sep");
		if(sep.equals("tab")) {
			sep = "\t";
		}
		
		DataFile<Object> df = new DataFile<Object>();
		
		df.setContainsHeader(!clp.isSet("noheader"));
		df.setCSV(!clp.isSet("nocsv"));
		df.setSeparator(sep);
		df.setPeakSize(clp.getInt("maxdatalines2read"));
		
		// Several comment signs are given separated by ";"; empty parts are skipped.
		String []  csigns =  clp.getValue("commentsigns").split(";");
		for(String csign : csigns) {
			if(csign.length() == 0) continue;
			df.addCommentSigns(csign);
		}
				
		df.read(clp.getFile("i"), null);
		
		// Output follows HashMap order, not column order.
		for(Map.Entry<String, TYPES> h2t : df.header2type.entrySet()) {
			System.out.printf("header: %s type: %s\n", h2t.getKey(), h2t.getValue());
		}
	}
		

}
