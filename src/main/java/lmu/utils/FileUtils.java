/*
 * Static helpers for reading and writing delimited text, whole files, binary data, URL content,
 * tar archives and property files. Reading goes through getInputStream, which tries gzip, then
 * commons-compress format detection, then plain bytes. getReader, LineIterator and
 * FileFieldSetIterator build on that stream. FileFieldSetIterator turns each non-comment line into
 * a field array using a RecordIterator, a compiled regex, or no split at all. The readCols family
 * picks chosen columns out of those arrays, and the map, set and pair readers convert the picked
 * strings with StringConverter objects. HeaderedReader resolves header names to column positions
 * once through init, then serves typed values for each record passed to setRecord.
 */
package lmu.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.jdom.Element;

public class FileUtils {

	/**
	 * Shared zero-length array handed to toArray, which then allocates a String[] of the right
	 * size.
	 */
	final static String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * The separator is matched as a literal substring through indexOf, not as a regex, so "|" or
	 * "." split where they literally occur.
	 */
	public static StringSplitter getRecordSplitter(String sep) {
		return new RecordIterator(sep);
	}
	/**
	 * Every character of skip acts as a separator, and runs of separators collapse, so no empty
	 * tokens are produced.
	 */
	public static StringSplitter getTokenizer(String skip) {
		return new Tokenizer(skip);
	}
	/**
	 * Example: with skip " ," the line "a, b,,c" yields ["a","b","c"], because each separator
	 * flushes the buffer only when it holds text.
	 */
	public static class Tokenizer implements StringSplitter {
		HashSet<Character> skipper = new HashSet<Character>();
		Tokenizer(String skip) {
			for (int i = 0; i < skip.length(); i++)
				skipper.add(skip.charAt(i));
		}
		@Override public String[] split(final String line) {
			Vector<String> parts = new Vector<String>();
			StringBuffer buf = new StringBuffer();
			// The loop runs one step past the end, and that step counts as a separator so the last
			// token gets flushed.
			for (int i = 0; i <= line.length(); i++) {
				if (i == line.length() || skipper.contains(line.charAt(i))) {
					if (buf.length() > 0)
						parts.add(buf.toString());
					buf.setLength(0);
				} else {
					buf.append(line.charAt(i));
				}
			}
			return parts.toArray(new String[0]);
		}
	}
	/**
	 * Cursor over one line: pos and next_pos bracket the current field, and next moves past one
	 * separator. A non-null sepstr (a literal string) takes precedence over the single char sep.
	 */
	public static class RecordIterator implements StringSplitter {
		String line = null;
		/**
		 * index starts at -1 and is bumped on each successful next, so the first field has index
		 * 0.
		 */
		int pos, index = -1;
		public RecordIterator() {
			this('\t');
		}
		/**
		 * Only sepstr is set here, and next checks sepstr before the default tab sep.
		 */
		public RecordIterator(String sepstr) {
			this.sepstr = sepstr;
		}
		public RecordIterator(char sep) {
			setSeparator(sep);
		}
		/**
		 * Resets the cursor so one instance can be reused line after line. next_pos = -1 marks
		 * "before the first field" for next.
		 */
		public void setLine(String line) {
			this.line = line;
			index = -1;
			pos = 0;
			record = null;
			next_pos = -1;
		}
		/**
		 * Collects the fields from the current cursor position onward; right after setLine that is
		 * every field of the line.
		 */
		public Vector<String> getFieldVector() {
			Vector<String> res = new Vector<String>();
			while (next()) res.add(getRecord());
			return res;
		}
		public String[] getFields() {
			return getFieldVector().toArray(EMPTY_STRING_ARRAY);
		}
		public static String[] split(String sepstr, String line) {
			return new RecordIterator(sepstr).split(line);
		}
		public static String[] split(char sep, String line) {
			return new RecordIterator(sep).split(line);
		}
		/**
		 * Reuses this instance's cursor, so one instance works through one line at a time.
		 */
		@Override public String[] split(String line) {
			setLine(line);
			return getFields();
		}
		public Vector<String> splitVector(String line) {
			setLine(line);
			return getFieldVector();
		}
		public void setSeparator(char c) { this.sep = c; }
		public int getRecordIndex() { return index; }
		public double getDoubleRecord() { return Double.parseDouble(getRecord()); }
		public int getIntRecord() { return Integer.parseInt(getRecord()); }
		String record = null;
		/**
		 * Valid only after next returned true; it cuts the text between the current field start
		 * and the following separator.
		 */
		public String getRecord() {
			return line.substring(pos, next_pos);
		}
		char sep = '\t';
		String sepstr = null;
		int next_pos = -1;
		/**
		 * Trace with sep tab on "a\t\tb": pos 0 and next_pos 1 give "a"; pos 2 and next_pos 2 give
		 * an empty field; pos 3 runs to the end for "b"; pos 5 is at least the length 4, so the
		 * call returns false. A trailing separator yields no final empty field, and an empty line
		 * yields no fields at all.
		 */
		public boolean next() {
			// The cursor skips the whole separator, which is one char or sepstr.length() chars
			// long.
			pos = next_pos < 0 ? 0 : next_pos + (sepstr == null ? 1 : sepstr.length());
			if (line == null) return false;
			if (pos >= line.length()) { record = null; return false; }
			if (sepstr != null) next_pos = line.indexOf(sepstr, pos);
			else next_pos = line.indexOf(sep, pos);
			// When no further separator exists, the field runs to the end of the line.
			next_pos = next_pos < 0 ? line.length() : next_pos;
			index++;
			return true;
		}

		public Vector<String> getRecords() {
			Vector<String> rv = new Vector<String>();
			while (next())
				rv.add(getRecord());
			return rv;
		}

		/**
		 * Same walk as getRecords, but repeated field values are stored only once.
		 */
		public HashSet<String> getRecordSet() {
			HashSet<String> rv = new HashSet<String>();
			while (next())
				rv.add(getRecord());
			return rv;
		}

	}
	// splits at any of the given characters; index walks over the sorted split positions
	public static class MultiSplitRecordIterator extends RecordIterator {
		/**
		 * Characters that each end a field.
		 */
		char[] splitters = null;
		/**
		 * Sorted end positions of all fields; after setLine its last entry is the line length.
		 */
		Vector<Integer> splits = new Vector<>();
		public MultiSplitRecordIterator(char ...splitters) {
			this.splitters = splitters;
		}
		/**
		 * Collects every occurrence of each splitter and sorts them, so the order of the splitters
		 * does not matter. Example: splitters ',' and ';' on "a,b;c" give [1,3,5], and the fields
		 * are "a", "b", "c".
		 */
		@Override public void setLine(String line) {
			super.setLine(line);
			splits.clear();
			int len = line == null ? 0 : line.length();
			// Here index counts entries of splits rather than fields returned, so it starts at 0
			// instead of the parent's -1.
			index = 0;
			if (len == 0) return;
			for (char c : splitters) {
				for (int p = line.indexOf(c); p >= 0; p = line.indexOf(c, p + 1))
					splits.add(p);
			}
			// The line length acts as the end of the last field. Because of this a trailing
			// splitter does give a final empty field: "a," gives splits [1,2] and fields "a" and
			// "".
			splits.add(line.length());
			Collections.sort(splits);
		}
		/**
		 * next_pos is -1 after setLine, so the first field starts at 0. Later fields start one
		 * char past the previous split, which relies on single-char splitters.
		 */
		@Override public boolean next() {
			if (index >= splits.size()) return false;
			pos = next_pos + 1;
			next_pos = splits.get(index++);
			return true;
		}
	}
	/**
	 * Works on the absolute path, so a relative file still gets a directory. Example: "data/a.txt"
	 * read from /home/u gives "/home/u/data".
	 */
	public static String toContainingDir(File file) {
		String path = file.getAbsolutePath();
		return path.substring(0, path.lastIndexOf(File.separator));
	}
	public static File toContainingDirFile(File file) {
		return new File(toContainingDir(file));
	}
	/**
	 * A rel that starts with the separator is taken as absolute and ignores base. Otherwise it is
	 * resolved against base when base is given.
	 */
	public static File getPathFromBase(File base, String rel) {
		return rel.startsWith(File.separator) ? new File(rel) : (base == null ? new File(rel) : new File(base, rel));
	}

	/**
	 * Example: base /a/b and file /a/b/c/d.txt give "c/d.txt". Both arguments are required.
	 */
	public static String getRelativePath(File base, File file) {
		if (base == null) throw new FRuntimeException("base is null!");
		if (file == null) throw new FRuntimeException("relative is null!");
		String bpath = base.getAbsolutePath();
		String fpath = file.getAbsolutePath();
		// base must be a whole leading directory of file ("/a/b" is none of "/a/bc/f"); when it is
		// not, the absolute path comes back.
		return fpath.startsWith(bpath + File.separator) ? fpath.substring(bpath.length() + 1) : fpath;
	}
	/**
	 * File.listFiles returns null when dir is not a readable directory.
	 */
	public static File[] getFiles(File dir, Pattern p) {
		return dir.listFiles(new FileNamePatternFilter(p));

	}
	public static File[] getFiles(File dir, String regexp) {
		return dir.listFiles(new FileNamePatternFilter(regexp));

	}

	/**
	 * Each char becomes a one-char prefix string, the form FileFieldSetIterator checks with
	 * startsWith to skip comment lines.
	 */
	public static HashSet<String> buildComments(char ...cs) {
		HashSet<String> comments = new HashSet<String>();
		for (char c : cs)
			comments.add("" + c);
		return comments;
	}
	/**
	 * ss alternates header name and printf format, so it needs an even length, and every format
	 * must start with '%'. Example: sep "\t" with "id","%d","score","%.2f" gives "id\tscore\n" and
	 * "%d\t%.2f\n".
	 */
	public static Pair<String, String> getHeaderAndFormat(String sep, String ...ss) {
		StringBuffer buf = new StringBuffer();
		StringBuffer mat = new StringBuffer();
		for (int i = 0; i < ss.length; i+= 2) {
			if (buf.length() > 0) {
				buf.append(sep);
				mat.append(sep);
			}
			buf.append(ss[i]);
			String f = ss[i+1];
			if (f.length() == 0 || f.charAt(0) != '%')
				throw new RuntimeException("invalid format: " + f + " for header: " + ss[i]);
			mat.append(f);
		}
		buf.append('\n');
		mat.append('\n');
		// return header and corresponding format
		return new Pair<String, String>(buf.toString(), mat.toString());
	}

	/**
	 * Prints the header line and returns the matching row format, ready for out.printf on each
	 * data row. A null writer returns null before anything is checked.
	 */
	public static String writeHeader(PrintWriter out, String sep, String ...ss) {
		if (out == null)
			return null;
		// get header collection string and format print statement
		Pair<String, String> headerAndFormat = FileUtils.getHeaderAndFormat(sep, ss);
		out.print(headerAndFormat.getFirst());
		return headerAndFormat.getSecond();
	}
	public static PrintWriter getWriter(File file) { return getWriter(file, false); }
	public static PrintWriter getWriter(File file, boolean append) { return getWriter(file, append, false); }
	/**
	 * These overloads chain down to the full variant with the platform charset, overwrite mode and
	 * no gzip unless they are asked for.
	 */
	public static PrintWriter getWriter(File file, boolean append, boolean gz) { return getWriter(file, null, append, gz);}
	/**
	 * Asking for gz together with append throws.
	 */
	public static PrintWriter getWriter(File file, Charset charset, boolean append, boolean gz) {
		if (charset == null) charset = Charset.defaultCharset();
		if (file == null) return null;
		try {
			if (gz) {
				if (append)
					throw new RuntimeException("Cannot append to gz");
				return new PrintWriter(new BufferedWriter(new OutputStreamWriter(
								 new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))), charset)));
			}
			return new PrintWriter(new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(file, append), charset)));
		} catch (FileNotFoundException e) {
			// FileOutputStream throws FileNotFoundException when the parent directory is missing
			// or the file cannot be opened for writing.
			throw new RuntimeException("cannot create file " + file.getAbsolutePath() + " for writing, path non existing!", e);
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while creating writer for %s", e, e.getMessage(),
										file.getAbsolutePath());
		}
	}
	public static PrintWriter getWriter(String template, Object ...args) {
		return getWriter(null, template, args);
	}
	/**
	 * Example: getWriter(dir, "part-%03d.txt", 7) opens dir/part-007.txt. With a null dir the name
	 * is relative to the working directory.
	 */
	public static PrintWriter getWriter(File dir, String template, Object ...args) {
		String fname = String.format(template, args);
		return getWriter(dir == null ? new File(fname) : new File(dir, fname));
	}


	/**
	 * Each row's chosen column is split again with the regex newsep. A row lacking that column
	 * adds null, so result positions stay aligned with data rows.
	 */
	public static Vector<String[]> readMultiFieldCol(File f, String sep, int col, String newsep) {
		Pattern p = Pattern.compile(newsep);
		Vector<String[]> data = FileUtils.readCols(f, sep, col);
		Vector<String[]> ret = new Vector<String[]>();
		for (String[] sp : data) {
			if (sp[0] == null) ret.add(null);
			else ret.add(p.split(sp[0]));
		}
		return ret;
	}
	/**
	 * Same null rule as readMultiFieldCol. Other values go through conv and are stored as whatever
	 * objects it returns.
	 */
	public static Vector readConvertedCol(File f, String sep, int col, StringConverter conv) {
		Vector<String[]> data = FileUtils.readCols(f, sep, col);
		Vector<Object> ret = new Vector<Object>();
		for (String[] sp : data) {
			if (sp[0] == null) ret.add(null);
			else ret.add(conv.convert(sp[0]));
		}
		return ret;
		
	}

	public static Vector readSimpleConvertedCol(File f, String sep, int col, String type) {
		return readConvertedCol(f, sep, col, SimpleTypeConverter.getConverter(type, false));
	}
	public static Vector<Integer> readIntCol(File f, String sep, int col) {
		return readSimpleConvertedCol(f, sep, col, "int");
	}
	public static Vector<Double> readDoubleCol(File f, String sep, int col) {
		return readSimpleConvertedCol(f, sep, col, "double");
	}
	public static Vector<Float> readFloatCol(File f, String sep, int col) {
		return readSimpleConvertedCol(f, sep, col, "float");
	}
	public static Vector<Long> readLongCol(File f, String sep, int col) {
		return readSimpleConvertedCol(f, sep, col, "long");
	}
	/**
	 * Lines too short for col give null entries rather than being skipped.
	 */
	public static Vector<String> readCol(File f, String sep, int col) {
		Vector<String[]> data = FileUtils.readCols(f, sep, col);
		Vector<String> ret = new Vector<String>();
		for (String[] sp : data) 
			ret.add(sp[0]);
		return ret;
	}
	public static HashMap readMap(File f, String sep, int keyCol, int valueCol, String key, String value) {
		return readMap(f, sep, keyCol, valueCol,
				SimpleTypeConverter.getConverter(key, true),
				SimpleTypeConverter.getConverter(value, true));
	}
	/**
	 * HashMap.put means a key that appears on several lines keeps its last value.
	 */
	public static HashMap readMap(File f, String sep, int keyCol, int valueCol, 
					StringConverter keyConv, StringConverter valConv) {
		Vector<String[]> data = FileUtils.readCols(f, sep, keyCol, valueCol);
		HashMap ret = new HashMap();
		for (String[] sp : data) 
			ret.put(keyConv.convert(sp[0]), valConv.convert(sp[1]));
		return ret;

	}
	public static HashMap readMap(File f, String sep, int keyCol, int valueCol, String key, String value,
			boolean header) {
		return readMap(f, sep, keyCol, valueCol,
				SimpleTypeConverter.getConverter(key, true),
				SimpleTypeConverter.getConverter(value, true),
				header);
	}
	/**
	 * With header set, readCols drops the first field set before the pairs are built.
	 */
	public static HashMap readMap(File f, String sep, int keyCol, int valueCol, 
					StringConverter keyConv, StringConverter valConv, boolean header) {
		Vector<String[]> data = FileUtils.readCols(header, f, sep, keyCol, valueCol);
		HashMap ret = new HashMap();
		for (String[] sp : data) 
			ret.put(keyConv.convert(sp[0]), valConv.convert(sp[1]));
		return ret;
	}
	/**
	 * Values are turned into text by string concatenation, so a null value is written as "null".
	 */
	public static <A> void writeMap(File f, String sep, HashMap<String, A> map) {
		 writeMap(f, sep, map, obj -> ("" + obj));
	}
	public static <A> void writeMap(File f, String sep, HashMap<String, A> map,
			EntryConverter<A> valConv) {
		writeMap(f, sep, map, str -> str, valConv);
	}
	/**
	 * Writes one "key sep value" line per entry, in HashMap iteration order, replacing any
	 * existing file.
	 */
	public static <A,B> void writeMap(File f, String sep, HashMap<A,B> map,
			EntryConverter<A> keyConv,
			EntryConverter<B> valConv) {
		PrintWriter pw = getWriter(f);
		ObjectGetter.apply(map.entrySet(), e -> pw.printf("%s%s%s\n", keyConv.convert(e.getKey()), sep, valConv.convert(e.getValue())));
		pw.close();
	}


	/**
	 * Stricter than the converter overloads: values are first grouped per key, and a key whose
	 * group holds more than one entry throws instead of being overwritten.
	 */
	public static HashMap<String,String> readMap(File f, String sep, int keyCol, int valueCol) {
		HashMap<String, Vector<String>> mm = readMultiMap(f, sep, keyCol, valueCol);
		HashMap<String, String> ret = new HashMap<String,String>();
		for (Map.Entry<String, Vector<String>> e : mm.entrySet()) {
			if (e.getValue().size() > 1) 
				throw new RuntimeException("map is not well defined in " + f.getAbsolutePath() + 
						" got values: " + e.getValue() + " for " + e.getKey());
				
			ret.put(e.getKey(), e.getValue().get(0));
		}
		return ret;
	}
	/**
	 * Column values are read as plain strings and grouped by the first element of each pair.
	 */
	public static HashMap<String,Vector<String>> readMultiMap(File f, String sep, int keyCol, int valCol) {
		StringConverter sc = SimpleTypeConverter.getConverter("string", false);
		return ObjectGetter.getMultiLookup(readPairs(f, sep, keyCol, valCol, sc, sc),
					"getFirst()",
					"getSecond()");
	}
	/**
	 * Fields are indexed directly, so a line shorter than keyCol or valCol throws
	 * ArrayIndexOutOfBoundsException instead of yielding null as the readCols family does.
	 */
	public static HashMap<String, HashSet<String>> readMultiMapSet(File f, String sep, int keyCol, int valCol) {
		HashMap<String, HashSet<String>> map = new HashMap<>();
		ObjectGetter.apply(getFieldSetIterator(f, sep), fs -> MapBuilder.update(map, fs[keyCol], fs[valCol]));
		return map;
	}

	/**
	 * Only the first value grouped under each key is split with the regex pat; any further values
	 * for that key are not used.
	 */
	public static HashMap<String,String[]> readMultiMapMultiFieldCol(File f, String sep, 
					int keyCol, int valueCol, String pat) {
		StringConverter sc = SimpleTypeConverter.getConverter("string", false);
		HashMap<String, Vector<String>> mm = ObjectGetter.getMultiLookup(readPairs(f, sep, keyCol, valueCol, sc, sc),
					"getFirst()",
					"getSecond()");
		HashMap ret = new HashMap();
		Pattern p = Pattern.compile(pat);
		for (String key : mm.keySet()) {
			ret.put(key, p.split(mm.get(key).get(0)));
		}
		return ret;
	}

			
	/**
	 * The column list is keyCol followed by valCol. Each key maps to an Object[] of the raw value
	 * strings, with null for columns missing on that line.
	 */
	public static HashMap readMap(File f, String sep, int keyCol, boolean header, Integer ...valCol) {
		int[] cols = new int[valCol.length + 1];
		cols[0] = keyCol;
		for (int i = 0; i < valCol.length; i++)
			cols[i+1] = valCol[i];
		Vector<String[]> data = readCols(header, f, sep, cols);
		HashMap ret = new HashMap();
		for (String[] sp : data) {
			Object key = sp[0];
			Object[] vals = new Object[sp.length - 1];
			for (int i = 1; i < sp.length; i++) 
				vals[i-1] = sp[i];
			ret.put(key, vals);
		}
		return ret;
	}

	/**
	 * Shared string converter used when readPairs is called without converters.
	 */
	static StringConverter DEFAULT_CONVERTER = SimpleTypeConverter.getConverter("string", false);
	/**
	 * Each line is taken as one path; relative lines resolve against the working directory, or
	 * against dir in the next overload.
	 */
	public static Vector<File> readPaths(File file) {
		return ObjectGetter.map(getLines(file), line -> new File(line));
	}
	public static Vector<File> readPaths(File dir, File file) {
		return ObjectGetter.map(getLines(file), line -> new File(dir, line));
	}

	/**
	 * Every whole line becomes one element, including empty lines.
	 */
	public static HashSet<String> readSet(Reader r) {
		return ObjectGetter.toSet(getLineIterator(new BufferedReader(r)));
	}
	/**
	 * Keeps the first whitespace-separated token of each line. Pattern.split keeps a leading empty
	 * field, so a line that starts with whitespace contributes "".
	 */
	public static HashSet<String> readSet(File file) {
		return readSet(file, "\\s+", 0);
	}
	public static HashSet<String> readSet(File file, String sep, int col) {
		return (HashSet<String>) readSet(file, sep, col, (StringConverter) null);
	}

	public static HashSet readSet(File file, String sep, int col, String type) {
		return readSet(file, sep, col, SimpleTypeConverter.getConverter(type, true));
	}
	/**
	 * A null conv keeps the raw strings. Lines without the column add null, which HashSet accepts.
	 */
	public static HashSet readSet(File file, String sep, int col, StringConverter conv) {
		Vector<String[]> data = readCols(file, sep, col);
		HashSet ret = new HashSet();
		for (String[] fs : data) {
			if (conv == null) ret.add(fs[0]);
			else ret.add(conv.convert(fs[0]));
		}
		return ret;
	}
	public static Vector<Pair> readPairs(File file, String sep, int col1, int col2) {
		return readPairs(file, sep, col1, col2, DEFAULT_CONVERTER, DEFAULT_CONVERTER);
	}
	/**
	 * A missing column passes null into the converter.
	 */
	public static Vector<Pair> readPairs(File file, String sep, int col1, int col2,
			StringConverter conv1, StringConverter conv2) {
		Vector<String[]> vs = readCols(file, sep, col1, col2);
		Vector<Pair> ret = new Vector<Pair>();
		for (String[] arr : vs)
			ret.add(new Pair(conv1.convert(arr[0]), conv2.convert(arr[1])));
		return ret;
	}

	/**
	 * colsAndConverters alternates an Integer column with either a StringConverter or a type name,
	 * e.g. 0, "int", 3, "double".
	 */
	public static Vector<Object[]> readConvertedCols(File file, String sep, Object ...colsAndConverters) {
		return readConvertedCols(file, null, sep, colsAndConverters);
	}
	public static Vector<Object[]> readConvertedCols(File file, HashSet<String> comments, String sep, Object ...colsAndConverters) {
		Vector<Integer> cols = new Vector<Integer>();
		Vector<StringConverter> carr = new Vector<StringConverter>();
		for (int i = 0; i < colsAndConverters.length; i+= 2) {
			cols.add((Integer) colsAndConverters[i]);
			Object conv = colsAndConverters[i + 1];
			if (conv instanceof StringConverter) {
				carr.add((StringConverter) conv);
			} else if (conv instanceof String) {
				carr.add(SimpleTypeConverter.getConverter((String) conv, true));
			} else
				throw new RuntimeException("don't know how to use this as a converteR: " + conv);
		}
		int[] iarr = new int[cols.size()];
		for (int i = 0; i < cols.size(); i++)
			iarr[i] = cols.get(i);
		Vector<String[]> vs = readCols(file, comments, sep, iarr);
		Vector<Object[]> ret = new Vector<Object[]>();
		for (int i = 0; i < vs.size(); i++) {
			try {
				String[] arr = vs.get(i);
				Object[] oarr = new Object[arr.length];
				for (int k = 0; k < arr.length; k++) {
					// Converters pair up by position with the requested columns, since readCols
					// returns the columns in request order.
					oarr[k] = carr.get(k).convert(arr[k]);
				}
				ret.add(oarr);
			} catch (Exception e) {
				// i counts data rows after comment filtering, not physical lines of the file.
				throw new RuntimeException("error:" + e.getMessage() + " at data: " + i + " "
						+ StringUtils.join(" ", vs.get(i)) + "  et reading file: " + file.getAbsolutePath(),
						e);
			}
		}
		return ret;
	}


	/**
	 * Counts lines through getLineIterator, so a compressed file is counted after decompression.
	 */
	public static int getNumLines(File f) {
		Integer num = 0;
		ClosableIterator<String> it = getLineIterator(f);
		while (it.hasNext()) {
			long tmp = num++;
			it.next();
		}
		it.close();
		return (int) num;
	}
	/**
	 * Returns null at the end of the stream.
	 */
	public static String getLine(BufferedReader br) {
		try {
			return br.readLine();
		} catch (IOException e) {
			throw new FRuntimeException("i/o error while reading next line");
		}
	}
	public static ClosableIterator<String> getLineIterator(File f) { return getLineIterator(f, false); }
	/**
	 * Passing a RecordIterator makes sep a literal string, and a trailing empty field is dropped.
	 * The Pattern overload below keeps empty fields.
	 */
	public static ClosableIterator<String[]> getMemoryMappedFieldSetIterator(File f, String sep) {
		return new FileFieldSetIterator(f, null, MemoryMappedFileUtils.getLineIterator(f), sep, new RecordIterator(sep));
	}
	/**
	 * Maps each element of another closable iterator while routing close back to that source, so
	 * the underlying file can still be released.
	 */
	static class TransformedClosableIterator<A,B> implements ClosableIterator<B> {
		ClosableIterator<A> it;
		Iterator<B> tit;
		public TransformedClosableIterator(ClosableIterator<A> it, ObjectGetter.MapGetter<A,B> map) {
			this.it = it;
			tit = ObjectGetter.getTransformedIterator(it, a -> map.get(a));
		}
		public void close() { it.close(); }
		public boolean hasNext() { return tit.hasNext(); }
		public B next() { return tit.next(); }
	}
	public static Vector<String> getLines(File f, int offset, int upTo, boolean memoryMapped) {
		ClosableIterator<String> it = getLineIterator(f, memoryMapped);
		Vector<String> rows = ObjectGetter.mapIndex(upTo, j -> { return it.next(); });
		it.close();
		return VectorUtils.slice(rows, offset, rows.size());
	}
	/**
	 * Relies on getLines returning exactly one entry for the range line to line + 1.
	 */
	public static String getLine(File file, int line, boolean memoryMapped) {
		return getLines(file, line, line + 1, memoryMapped).get(0);
	}
	/**
	 * Lines are split at sep, keeping empty fields.
	 */
	public static ClosableIterator<String[]> getMemoryMappedFieldSetIterator(File f, Pattern sep) {
		return new TransformedClosableIterator<>(getLineIterator(f, true), s -> sep.split(s, -1));
	}
	/**
	 * Each Matcher is created but not yet run, so callers must call find or matches themselves.
	 */
	public static Iterator<Matcher> getMemoryMappedRegexpMatchIterator(File f, Pattern p) {
		StringSplitter splitter = getRecordSplitter("\t");
		return ObjectGetter.getTransformedIterator(getLineIterator(f, true), 
				s -> p.matcher(s));
	}
	public static ClosableIterator<String> getMemoryMappedLineIterator(File f) {
		return MemoryMappedFileUtils.getLineIterator(f);
	}
	 public static ClosableIterator<String> getLineIterator(File f, boolean memoryMapped) { 
		 // The reader comes from getReader, so gzip and other compressed input is decoded
		 // transparently.
		 return memoryMapped ? getMemoryMappedLineIterator(f) : new LineIterator(getReader(f));
	 }
	 /**
	  * Decodes the stream with the platform default charset.
	  */
	 public static ClosableIterator<String> getLineIterator(InputStream istream) {
		return getLineIterator(new BufferedReader(new InputStreamReader(istream)));
	}
	public static ClosableIterator<String> getLineIterator(BufferedReader br) {
		return new LineIterator(br);
	}
	/**
	 * Runs a FileFieldSetIterator with no separator and no comment prefixes, so each field set is
	 * a one-element array holding the whole line. After the end, next returns null and drops the
	 * inner iterator.
	 */
	public static class LineIterator implements ClosableIterator<String> {
		FileFieldSetIterator fake;
		public LineIterator(File f) {
			// The File form reads through FileFieldSetIterator's own File constructor, which pulls
			// from another LineIterator over getReader.
			this.fake = new FileFieldSetIterator(f, null, (String) null);
		}
		public LineIterator(BufferedReader br) {
			this.fake = new FileFieldSetIterator(null, null, br, (String) null, null);
		}
		@Override public boolean hasNext() {
			return fake != null && fake.hasNext();
		}
		/**
		 * At the end of input the inner iterator is closed and dropped, so later calls return null
		 * instead of throwing.
		 */
		@Override public String next() {
			if (fake == null) return null;
			String[] fields = fake.next();
			if (fields == null) {
				if (fake != null) {
					fake.close();
					fake = null;

				}
				return null;
			}
			return fields[0];
		}
		@Override
		public void remove() {
			if (fake == null) return;
			fake.remove();
		}
		@Override
		public void close() {
			if (fake == null) return;
			fake.close();
		}
		
	}

	/**
	 * Uses a plain FileReader, so unlike getReader no decompression is done. The size check comes
	 * before readLine, so no extra line is consumed once num lines are held.
	 */
	public static Vector<String> readNLines(File file, int num) {
		Vector<String> ret = new Vector<String>();
		try {
			BufferedReader bfr = new BufferedReader(new FileReader(file));
			for (String line = null; num > ret.size() && null != (line = bfr.readLine()); ret.add(line));
		} catch (IOException e) {
			throw new FRuntimeException("error: %s at reading %d lines from %s", e,
										e.getMessage(), num, file.getAbsolutePath());
		}
		return ret;
	}

	public static Iterator<String[]> getNLineIterator(File file, int n) {
		return new NLineIterator(file, n);
	}
	/**
	 * Returns groups of n consecutive lines. The same array is refilled on every next, so callers
	 * must copy it before advancing. A final short group is padded with null, which LineIterator
	 * returns past the end.
	 */
	public static class NLineIterator implements Iterator<String[]> {
		int n;
		String[] ret;
		Iterator<String> it;
		public NLineIterator(File file, int n) {
			this.it = getLineIterator(file);
			this.n = n;
			ret = new String[n];
		}
		@Override public boolean hasNext() {
			return it.hasNext();
		}
		@Override public String[] next() {
			for (int i = 0; i < n; i++) 
				ret[i] = it.next();
			return ret;
		}
	}
	public static Vector<String> getLines(File f) { return getLines(f, false); }
	public static <A> Iterator<A> getConvertedHrIterator(File f, HeaderedReader prototype, boolean header, Function<HeaderedReader, A> func) {
		return getConvertedHrIterator(f, prototype, header, func, false);
	}
	/**
	 * func runs once per data record, on the HeaderedReader positioned at that record.
	 */
	public static <A> Iterator<A> getConvertedHrIterator(File f, HeaderedReader prototype, boolean header, 
														 Function<HeaderedReader, A> func, boolean memory) {
		Iterator<A> it = ObjectGetter.getTransformedIterator(getHrIterator(f, prototype, header, memory),
				hr -> func.apply(hr));
		return it;
	}
	public static Iterator<HeaderedReader> getHrIterator(File f, HeaderedReader prototype) {
		return getHrIterator(f, prototype, false);
	}
	public static Iterator<HeaderedReader> getHrIterator(File f, HeaderedReader prototype, boolean header) {
		return getHrIterator(f, prototype, header, false);
	}
	/**
	 * Unless the prototype was built with cloning, every element is the prototype itself
	 * re-pointed at a new record, so values must be read before advancing.
	 */
	public static Iterator<HeaderedReader> getHrIterator(File f, HeaderedReader prototype, boolean header, boolean memory) {
		Iterator<String> it = getInitedIterator(f, prototype, memory);
		return ObjectGetter.getTransformedIterator(it, s -> prototype.setRecord(s));
	}
	public static Iterator<String> getInitedIterator(File f, HeaderedReader prototype) {
		return getInitedIterator(f, prototype, false);
	}
	/**
	 * Blank lines are filtered out, and the first non-blank line is consumed as the header. Any
	 * failure, including a header name that init cannot find, is rethrown with the file path.
	 */
	public static Iterator<String> getInitedIterator(File f, HeaderedReader prototype, boolean memory) {
		Iterator<String> it = ObjectGetter.filterIterator(getLineIterator(f, memory), line -> line.length() > 0);
		try {
			String header = it.next();
			prototype.init(header);
			return it;
		} catch (Exception e) {
			throw new FRuntimeException("error: %s while reading %s", e, e.getMessage(), f.getAbsolutePath());
		}
	}
	/**
	 * Reading to the end also closes the reader, because FileFieldSetIterator closes its
	 * BufferedReader when the input runs out.
	 */
	public static Vector<String> getLines(File f, boolean memory) {
		Iterator<String> it = getLineIterator(f, memory);
		Vector<String> ret = new Vector<String>();
		while (it.hasNext())
			ret.add(it.next());
		return ret;
	}

	/**
	 * Without doCare, both line and word are lowercased, and the lowercased line is what gets
	 * returned. wordOnly first uses indexOf as a quick filter, then requires a match on word
	 * boundaries. Example: "cat" keeps "concat cat" but drops "concat".
	 */
	public static Vector<String> getGrepLines(File file, String word, boolean doCare, boolean wordOnly) {
		Iterator<String> it = getLineIterator(file);
		Vector<String> ret = new Vector<String>();
		while (it.hasNext()) {
			String s = it.next();
			if (!doCare) {
				s = s.toLowerCase();
				word = word.toLowerCase();
			}
			if (s.indexOf(word) != -1) {
				if (wordOnly) {
					Pattern p = Pattern.compile("\\b" + Pattern.quote(word) + "\\b");
					Matcher m = p.matcher(s);
					if (m.find())
						ret.add(s);
				} else {
					ret.add(s);
				}
			}
		}
		return ret;
	}


	/**
	 * Checks every word in muss against each line, so a line matching two words is added twice.
	 */
	public static Vector<String> getGrepLines(File file,  boolean doCare, Vector<String> muss, boolean wordOnly) {
		Iterator<String> it = getLineIterator(file);
		Vector<String> ret = new Vector<String>();
		while (it.hasNext()) {
			String s = it.next();
			if (!doCare) {
				s = s.toLowerCase();
			}
			for(String word: muss) {

				if (!doCare) {
					word = word.toLowerCase();
				}
				if (s.indexOf(word) != -1) {
					if (wordOnly) {
						Pattern p = Pattern.compile("\\b" + Pattern.quote(word) + "\\b");
						Matcher m = p.matcher(s);
						if (m.find())
							ret.add(s);
					} else {
						ret.add(s);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Keys are zero-based line numbers.
	 */
	public static HashMap<Integer, String> getNumberedLines(File f) {
		Iterator<String> it = getLineIterator(f);
		int num = 0;
		HashMap<Integer, String> ret = new HashMap<Integer, String>();
		while (it.hasNext()) {
			String line = it.next();
			ret.put(num, line);
			num++;
		}
		return ret;
	}
	public static Vector<String[]> readCols(File f, String sep, int ...col) {
		return readCols(f, null, sep, col);
	}
	public static Vector<String[]> readCols(boolean header, File f, String sep, int ...col) {
		return readCols(header, f, null, sep, col);
	}

	/**
	 * Comment prefixes are applied while the lines are read, before the columns are picked.
	 */
	public static Vector<String[]> readCols(File f, HashSet<String> comments, String sep, int ...col) {
		return readCols(getFieldSetIterator(f, comments, sep), comments, sep, col);
	}
	public static Vector<String[]> readCols(boolean hasHeader, File f, HashSet<String> comments, String sep, int ...col) {
		return readCols(hasHeader, getFieldSetIterator(f, comments, sep), comments, sep, col);
	}
	/**
	 * When notEmpty is true, the first field set is consumed and dropped; this is how the header
	 * flag of the readCols overloads skips a header row. Requested columns beyond a row's length
	 * become null. Example: columns {0,2} over ["a","b"] give ["a",null].
	 */
	public static Vector<String[]> readCols(boolean notEmpty, Iterator<String[]> it, HashSet<String> comments, String sep, int ...col) {
		Vector<String[]> ret = new Vector<String[]>();
		if (notEmpty)
			it.next();
		while (it.hasNext()) {
			String[] sp = it.next();
			String[] rsp = new String[col.length];
			for (int i = 0; i < col.length; i++) {
				if (col[i] >= sp.length)
					rsp[i] = null;
				else
					rsp[i] = sp[col[i]];
			}
			ret.add(rsp);
		}
		return ret;
	}

	public static Vector<String[]> readCols(Iterator<String[]> it, HashSet<String> comments, String sep, int ...col) {
		Vector<String[]> ret = new Vector<String[]>();
		while (it.hasNext()) {
			String[] sp = it.next();
			String[] rsp = new String[col.length];
			for (int i = 0; i < col.length; i++) {
				if (col[i] >= sp.length)
					rsp[i] = null;
				else
					rsp[i] = sp[col[i]];
			}
			ret.add(rsp);
		}
		return ret;
	}

	/**
	 * The first row is read as a header, and each name in cols is found by exact string equality.
	 * Example: header "id\tname\tscore" with cols ["score","id"] picks columns [2,0]. An unknown
	 * name throws; an empty file returns no rows.
	 */
	public static Vector<String[]> readCols(File file, HashSet<String> comments, String sep,
									 Collection<String> cols) {
		Iterator<String[]> it = getFieldSetIterator(file, comments, sep);
		int[] icols = new int[cols.size()];
		if (it.hasNext()) {
			String[] sp = it.next();
			int i = 0;
			for (String col : cols) {
				boolean found = false;
				for (int j = 0; j < sp.length; j++)
					if (sp[j].equals(col)) {
						found = true;
						icols[i] = j;
						break;
					}
				if (!found)
					ExceptionManager.throwRuntimeException("unable to match header name " + col);
				i++;
			}
		}
		return readCols(it, comments, sep, icols);
	}

	
	public static Iterator<String[]> getFieldSetIterator(Reader reader, String sep) { return getFieldSetIterator(reader, null, sep); }
	/**
	 * The "unknown" File only serves error messages, since the data comes from reader.
	 */
	public static Iterator<String[]> getFieldSetIterator(Reader reader, HashSet<String> comments, RecordIterator sep) {
		return new FileFieldSetIterator(new File("unknown"), comments, new BufferedReader(reader), null, sep);
	}
	/**
	 * A one-char sep goes through a RecordIterator and is matched literally, so "|" needs no
	 * escaping. Longer strings are compiled as a regex, for example "\\s+". The RecordIterator
	 * takes precedence over the pattern inside FileFieldSetIterator.
	 */
	public static Iterator<String[]> getFieldSetIterator(Reader reader, HashSet<String> comments, String sep) {
		RecordIterator rec = null;
		String p = null;
		if (sep.length() != 1) 
			p = sep;
		else 
			rec = new RecordIterator(sep.charAt(0));
		return new FileFieldSetIterator(new File("unknown"), comments, new BufferedReader(reader), sep, rec);
	}
	/**
	 * Walks the tree breadth-first with a queue and returns only regular files; directories are
	 * expanded, never returned.
	 */
	public static Vector<File> getRecursive(File dir) {
		Vector<File> files = new Vector<File>();
		LinkedList<File> q = new LinkedList<File>();
		q.add(dir);
		while (!q.isEmpty()) {
			File file = q.poll();
			if (file.isFile())
				files.add(file);
			else
				for (String sub : file.list())
					q.add(new File(file, sub));
		}
		return files;
	}

	/**
	 * Indexes the files under dir by bare file name. On duplicates the first file found in
	 * breadth-first order wins, and later ones are only reported on stderr.
	 */
	public static class FileLookup {
		HashMap<String, File> m2f = new HashMap<>();
		public FileLookup(File dir) {
			Vector<File> files = getRecursive(dir);
			File f2;
			for (File f : files) {
				if ((f2 = m2f.get(f.getName())) != null) {
					System.err.println("name: " + f.getName() + " is multiple used in dir: " + dir
							+ " old: " + f2.getAbsolutePath() + " new: " + f.getAbsolutePath());
					continue;
				}
				m2f.put(f.getName(), f);
			}
			System.out.printf("%s found %d files\n", dir.getName(), m2f.size());
		}
		public File get(String name) { return m2f.get(name); }
	}

	public static Iterator<File> getFilePathIterator(File f) { return getFilePathIterator(f, "\t", 0); }
	/**
	 * Each row's column col becomes a File; relative paths resolve against the working directory.
	 */
	public static Iterator<File> getFilePathIterator(File f, String sep, int col) {
		return new FilePathIterator(getFieldSetIterator(f, sep), col);
	}
	/**
	 * Here sep is always compiled as a regex, even a single char, unlike the Reader overload.
	 */
	public static Iterator<String[]> getFieldSetIterator(File f, String sep) { return new FileFieldSetIterator(f, sep); }
	/**
	 * Every call to iterator() opens and reads the file again from the start.
	 */
	public static Iterable<String[]> getFieldSetsIterable(File f, String sep) { return () -> getFieldSetIterator(f, sep); }
	public static Vector<String[]> getFieldSets(File f, String sep) { return ObjectGetter.toVector(getFieldSetIterator(f, sep)); }
	public static Vector<String[]> getFieldSets(File f, HashSet<String> comments, RecordIterator rit) { return ObjectGetter.toVector(getFieldSetIterator(f, comments, rit)); }
	public static Iterator<String[]> getFieldSetIterator(File f, HashSet<String> comments, RecordIterator sep) { return new FileFieldSetIterator(f, comments, sep); }
	public static Iterator<String[]> getFieldSetIterator(File f, HashSet<String> comments, String sep) { return new FileFieldSetIterator(f, comments, sep); }
	public static BufferedReader getReader(File f) {return getReader(f, Charset.defaultCharset()); }
	public static BufferedReader getReader(File f, Charset cs) {
		// getInputStream decides whether the bytes are decompressed before decoding with cs.
		return new BufferedReader(new InputStreamReader(getInputStream(f), cs));
	}

	/**
	 * Writes each element on its own line by string concatenation; the writer is neither flushed
	 * nor closed here.
	 */
	public static void writeSet(PrintWriter pw, Set set) {
		for (Iterator it = set.iterator(); it.hasNext();) {
			pw.println("" + it.next());
		}
	}

	/**
	 * Replaces dst by a copy of src.
	 */
	public static void copy(File src, File dst) {
		try {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException("error: " + e.getMessage() + " while copy binary data from file: " + src.getAbsolutePath() + " => " + dst.getAbsolutePath(), e);
		}
	}

	public static void binCopy(File f1, File f2) {
		copy(f1, f2);
	}
	public static File createTmpFile(File dir, String prefix, String postfix) {
		return createTmpFile(dir, prefix, postfix, false);		
	}
	/**
	 * File.createTempFile uses the system temp directory when dir is null, and rejects prefixes
	 * shorter than three chars.
	 */
	public static File createTmpFile(File dir, String prefix, String postfix, boolean deleteOnExit) {
		try {
			File tmp = File.createTempFile(prefix, postfix, dir);
			if (deleteOnExit) tmp.deleteOnExit();
			return tmp;
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while creating tmpfile in %s", e, e.getMessage(), dir);
		}
	}

	/**
	 * Replaces the file's content with exactly content; no newline is appended.
	 */
	public static void writeString(String content, File file) {
		PrintWriter pw = getWriter(file);
		pw.print(content);
		pw.close();
	}
	/**
	 * The old file is deleted first because RandomAccessFile in "rw" mode does not truncate, so a
	 * shorter array would otherwise leave the old tail bytes in place.
	 */
	public static void writeBinaryToFile(byte[] ba, File file) {
		try {
			if (file.exists()) file.delete();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.write(ba);
			raf.close();
		} catch (IOException e) {
			throw new RuntimeException("error: " + e.getMessage() + " while writing binary data to file: " + file.getAbsolutePath(), e);
		}
	}

	public static byte[] getURLBinary(String url) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			InputStream is = new URL(url).openStream();
			DataInputStream dis = new DataInputStream(is);
			byte[] buffer = new byte[1024];
			// read starts at 0, so the first pass writes nothing, then each pass copies what was
			// read until read returns -1.
			for (int read = 0; 0 <= read; read = dis.read(buffer)) {
				baos.write(buffer, 0, read);
			}
			is.close();
			baos.close();
		} catch (MalformedURLException e) {
			throw new RuntimeException("mailformed url: " + url);
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while reading from url: " + url, e);
		}
		return baos.toByteArray();
	}
	/**
	 * Each line is re-terminated with '\n', so CR LF input comes out as LF, and a final newline is
	 * added even if the source lacked one.
	 */
	public static StringBuffer getURLBuffer(String url) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream is = new URL(url).openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			for (String l = null; null != (line = br.readLine());) {
				sb.append(line);
				sb.append('\n');
			}
			br.close();
		} catch (MalformedURLException e) {
			throw new RuntimeException("mailformed url: " + url);
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while reading from url: " + url, e);
		}
		return sb;
	}

	/**
	 * Decodes with the platform default charset and uses the same '\n' rule as getURLBuffer.
	 */
	public static StringBuffer getContentBuffer(byte[] ba) {
		ByteArrayInputStream bais = new ByteArrayInputStream(ba);
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(bais));
			for (String line; null != (line = br.readLine()); ) {
				sb.append(line);
				sb.append('\n');
			}
			br.close();
		} catch (IOException e) {
			throw new RuntimeException("error: " + e.getMessage() + " while reading content from bytes (" + ba.length + ")", e);
		}
		return sb;
	}
	/**
	 * Closes r when done.
	 */
	public static StringBuffer getContentBuffer(Reader r) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(r);
			for (String line; null != (line = br.readLine()); ) {
				sb.append(line);
				sb.append('\n');
			}
			br.close();
		} catch (IOException e) {
			throw new RuntimeException("error: " + e.getMessage() + " while reading content", e);
		}
		return sb;
	}

	/**
	 * Goes through getReader, so a gzip file yields its decompressed text.
	 */
	public static StringBuffer getContentBuffer(File file) {
		return getContentBuffer(getReader(file));
	}

	/**
	 * Reads the raw bytes with no decompression, sizing the buffer from file.length().
	 */
	public static byte[] getBinaryData(File file) {
		try {
			byte[] buffer = new byte[(int) file.length()];
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			raf.readFully(buffer);
			raf.close();
			return buffer;
		} catch (IOException e) {
			throw new RuntimeException("error: " + e.getMessage() + " while reading binary data from file: " + file.getAbsolutePath(), e);
		}
	}
	/**
	 * The first attempt is gzip. GZIPInputStream reads the header in its constructor and throws an
	 * IOException on non-gzip data.
	 */
	public static InputStream getInputStream(File f) {
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			is = new GZIPInputStream(new BufferedInputStream(is));
			return is;
		} catch (IOException e) {
			// The gzip probe has already consumed header bytes, so the stream is closed and the
			// file reopened for the next attempt.
			if (is != null) try { is.close(); } catch (IOException e4) {}
			is = null;
			// CompressorStreamFactory detects the format through mark and reset, which the
			// BufferedInputStream supports. It throws CompressorException when no known format
			// matches.
			try {
				is = new BufferedInputStream(new FileInputStream(f));
				is = new CompressorStreamFactory().createCompressorInputStream(is);
				return is;
			} catch (CompressorException e2) {
				if (is != null) try {is.close(); } catch (IOException e3) {}
			} catch (IOException e2) {
			}
			// The last resort is the raw bytes. A missing file fails in all three attempts, and
			// only this one reports the error.
			try {
				is = new BufferedInputStream(new FileInputStream(f));
				return is;
			} catch (IOException e3) {
				throw new RuntimeException("error:" + e3.getMessage() + " while getting input stream from " + f.getAbsolutePath(), e3);
			}
		}
	}

	/**
	 * Turns one column of each field set into a File. remove is passed through, and
	 * FileFieldSetIterator's remove throws.
	 */
	public static class FilePathIterator implements Iterator<File> {
		Iterator<String[]> ffsi;
		int col = 0;
		public FilePathIterator(Iterator<String[]> ffsi, int col) {
			this.ffsi = ffsi;
			this.col = col;
		}
		@Override
		public boolean hasNext() {
			return ffsi.hasNext();
		}
		@Override
		public void remove() {
			ffsi.remove();
		}
		@Override
		public File next() {
			String[] sl = ffsi.next();
			return new File(sl[col]);
		}
	}

	public static interface StringSplitter {
		public String[] split(String s);
	}

	/**
	 * Reads one step ahead: readNext fills next in the constructor and after each next(), so
	 * hasNext only checks for null. A BufferedReader source takes precedence over a line iterator.
	 * Lines are split by the RecordIterator if given, else by the pattern, else kept whole.
	 */
	public static class FileFieldSetIterator implements ClosableIterator<String[]> {
		File f;
		StringSplitter sp = null;
		Iterator<String> lineIt = null;
		BufferedReader bfr;
		String line;
		RecordIterator rit = null;
		Pattern pattern;
		HashSet<String> comments = null;
		/**
		 * Fields of the prefetched line, or null once the input is exhausted.
		 */
		String[] next;
		/**
		 * One-slot array reused for unsplit lines; next() hands out clones, so callers never share
		 * it.
		 */
		String[] dummy  = new String[1];
		Vector<String> records = new Vector<String>();
		/**
		 * Counts every line read, comment lines included, and is used in error messages.
		 */
		int ln = 0;
		@Override
		public void close() {
			if (bfr == null) return;
			try { 
				bfr.close(); 
				bfr = null;
			} catch (IOException e) {
				throw new RuntimeException("error:" + e.getMessage() + " while closing file: " + f.getAbsolutePath(), e);
			}
		}

		public FileFieldSetIterator(File f, String sep) {
			this(f, null, sep);
		}

		public FileFieldSetIterator(File f, RecordIterator rit) {
			this(f, null, rit);
		}
		public FileFieldSetIterator(File f, HashSet<String> comments, String sep) {
			this(f, comments, FileUtils.getLineIterator(f), sep, null);
		}
		public FileFieldSetIterator(File f, HashSet<String> comments, RecordIterator rit) {
			this(f, comments, FileUtils.getLineIterator(f), null, rit);
		}
		/**
		 * The first line is read during construction, so comment lines before the first data line
		 * are skipped right away.
		 */
		public FileFieldSetIterator(File f, HashSet<String> comments, 
				Iterator<String> lineIt,
				String sep, RecordIterator rit) {
			this.f = f;
			this.comments = comments;
			if (rit != null)
				this.rit = rit;
			else
				pattern = sep == null ? null : Pattern.compile(sep);
			this.lineIt = lineIt;
			readNext();
		}
		public FileFieldSetIterator(File f, HashSet<String> comments, 
				BufferedReader bfr,
				String sep, RecordIterator rit) {
			this.f = f;
			this.comments = comments;
			if (rit != null)
				this.rit = rit;
			else
				pattern = sep == null ? null : Pattern.compile(sep);
			this.bfr = bfr;
			readNext();
		}
		void readNext() {
			// Both sources are dropped at end of input, which makes later calls return at once.
			if (bfr == null && lineIt == null) return;
			next = null;
			try {
				while (next == null) {
					// A null from the line iterator is treated like end of file.
					line = bfr != null ? bfr.readLine() : lineIt.next();
					if (line == null) {
						if (bfr != null) {
							bfr.close();
							bfr = null;
						}
						if (lineIt != null) 
							lineIt = null;
						return;
					} else
						ln++;
					// A line is skipped when it starts with any of the prefixes. Empty lines are
					// not skipped: a Pattern turns one into [""], while a RecordIterator gives a
					// zero-length array.
					if (comments != null) {
						boolean go2next = false;
						for (String c : comments) {
							if (line.startsWith(c)) {
								go2next = true;
								break;
							}
						}
						if (go2next)
							continue;
					}
					// Pattern.split without a limit drops trailing empty fields, so "a\t\t" split
					// on tab gives ["a"].
					if (rit != null)
						next = rit.split(line);
					else if (pattern == null)
						next =  getDummy(line);
					else
						next = pattern.split(line);
				}
			} catch (IOException e) {
				throw new RuntimeException("I/O error: " + e.getMessage() + " at line: " 
									+ ln + " from file " + f.getAbsolutePath(), e);
			}
		}

		private String[] getDummy(String line) {
			dummy[0] = line;
			return dummy;
		}

		public boolean hasNext() {
			return next != null;
		}
		/**
		 * At the end it returns null rather than throwing NoSuchElementException. The clone keeps
		 * the reused dummy array away from callers.
		 */
		public String[] next() {
			if (!hasNext()) return null;
			String[] ret = next.clone();
			readNext();
			return ret;
		}
		public void remove() { throw new RuntimeException("not implemented!"); }
	}

	public static String getPartialPath(File file, int start) { return getPartialPath(file, start, null); }
	/**
	 * Splits the absolute path at the separator. On Unix "/home/u/x.txt" gives components ["",
	 * "home", "u", "x.txt"], and start and end index into that array before the rejoin.
	 */
	public static String getPartialPath(File file, int start, Integer end) {
		String path = file.getAbsolutePath();
		String[] pc = path.split(Pattern.quote(File.separator));
		return StringUtils.join(File.separator, StringUtils.slice(pc, start, end == null ? pc.length : end.intValue()));
	}

	/**
	 * Wraps one record's String[] and reads typed values by field index. set returns this so a
	 * bind can be chained with a read.
	 */
	public static class Converter {
		String[] sp;
		public String getSlice(String sep, int from, int to) {
			return StringUtils.join(sep, StringUtils.slice(sp, from, to));
		}
		public String[] getRaw() { return sp; }
		public Converter set(String[] sp) {
			this.sp = sp;
			return this;
		}
		public <A> A convert(String[] sp, ObjectGetter.MapGetter<Converter, A> c) {
			return c.get(set(sp));
		}
		
		public int length() { return sp.length; }
		/**
		 * An index past the end yields null rather than throwing.
		 */
		public String toString(int i) { return i >= sp.length ? null : sp[i]; }
		public int toInt(int i) { return toInt(i, null); }
		/**
		 * A negative index returns def; HeaderedReader passes -1 for aliases it does not know.
		 */
		public int toInt(int i, Integer def) {
			return i < 0 ? def : SimpleTypeConverter.toInt(sp[i], def, true, ">%s< is not an integer!", sp[i]);
		}
		public long toLong(int i) { return toLong(i, null); }
		/**
		 * def is returned for a negative index or a value that fails to parse; without def the
		 * parse error propagates.
		 */
		public long toLong(int i, Long def) {
			if (i < 0 && def != null) return def;
			try {
				return Long.parseLong(sp[i]);
			} catch (NumberFormatException e) {
				if (def != null) return def;
				throw e;
			}
		}
		public boolean toBoolean(int i) { return toBoolean(i, null); }
		/**
		 * Boolean.parseBoolean yields true only for "true" in any case; every other value, null
		 * included, gives false.
		 */
		public boolean toBoolean(int i, Boolean def) {
			try {
				return Boolean.parseBoolean(sp[i]);
			} catch (NumberFormatException e) {
				if (def != null) return def;
				throw e;
			}
		}
		public static double toDbl(String[] sp, int i) { return SimpleTypeConverter.toDouble(sp[i]); }
		public double toDbl(int i) { return SimpleTypeConverter.toDouble(sp[i]); }
		/**
		 * Any failure, a bad index included, falls back to def.
		 */
		public double toDbl(int i, Double def) {
			if (def != null && i < 0) return def;
			try {
				return SimpleTypeConverter.toDouble(sp[i]);
			} catch (Exception e) {
				return def;
			}
		}


	}
	/**
	 * Shared instance; whatever record was bound last is visible to every user of it.
	 */
	public static Converter converter = new Converter();

	/**
	 * name2alias lists header names with the alias each is read under, and n2info maps aliases to
	 * column positions. Use add, then init with the header line, then setRecord for each row, then
	 * the typed getters by alias. With cloning, setRecord returns a fresh copy per record so
	 * records can be kept.
	 */
	public static class HeaderedReader {
		/**
		 * Starts at -1 and is bumped once per record, so the first record has number 0.
		 */
		int counter = -1;
		Vector<UPair<String>> name2alias = new Vector<>();
		StringSplitter splitter = null;
		public Converter conv = new Converter();
		HashMap<String, Integer> n2info = new HashMap<>();
		boolean cloning = false;
		String src = null;

		/**
		 * Shares the maps and splitter by reference but gets its own Converter, so each copy holds
		 * its own record. cloning and src stay at their defaults.
		 */
		public HeaderedReader(HeaderedReader orig) {
			splitter = orig.splitter;
			n2info = orig.n2info;
			name2alias = orig.name2alias;
			counter = orig.counter;
		}
		public HeaderedReader(String sep) { this(sep, false); }
		/**
		 * A null sep leaves no splitter; then only the String[] forms of init and setRecord work.
		 */
		public HeaderedReader(String sep, boolean cloning) {
			this.cloning = cloning;
			if (sep == null) return;
			splitter = FileUtils.getRecordSplitter(sep);
		}
		/**
		 * Positions come straight from list order, with each name as its own alias, so init is not
		 * needed.
		 */
		public HeaderedReader setHeaderNames(Vector<String> cols) {
			for (int i = 0; i < cols.size(); i++) {
				String name = cols.get(i);
				name2alias.add(UPair.createU(name, name));
				n2info.put(name, i);
			}
			return this;
		}
		public HeaderedReader setSrc(String src) {
			this.src = src;
			return this;
		}
		/**
		 * Registers the first variant found in header under alias. It returns null when none
		 * match, so chained calls then fail.
		 */
		public HeaderedReader addOneVariant(String alias, Vector<String> header, String ...variants) {
			for (String variant : variants) {
				if (header.indexOf(variant) >= 0)
					return add(variant, alias);
			}
			return null;
		}
		public HeaderedReader add(String ...fields) {
			for (int i = 0; i < fields.length; i++) {
				add(fields[i]);
			}
			return this;
		}
		public HeaderedReader add(String field) {
			return add(field, field);
		}
		/**
		 * field is the header text to find, and to is the alias the getters use. The position is
		 * resolved only in init.
		 */
		public HeaderedReader add(String field, String to) {
			name2alias.add(UPair.createU(field, to));
			return this;
		}
		public int getRecordNo() { return counter; }
		public HashMap<String, String> getMap() {
			return ObjectGetter.buildMap(n2info.keySet(), s -> getString(s) );
		}
		public String[] split(String line) {
			if (splitter == null) throw new FRuntimeException("no splitter configured, cannot split header for %s", src);
			return splitter.split(line);
		}
		public void init(String line) {
			if (splitter == null) throw new FRuntimeException("no splitter configured, cannot split header for %s", src);
			init(splitter.split(line));
		}
		/**
		 * Fixes a position directly, bypassing header lookup.
		 */
		public HeaderedReader add(int pos, String name) {
			n2info.put(name, pos);
			return this;
		}
		/**
		 * Every registered name must occur in the header, or init throws. Two names sharing an
		 * alias leave the later one's position.
		 */
		public void init(String[] line) {
			for (UPair<String> pair : name2alias) {
				int pos = StringUtils.getIndex(line, pair.getFirst());
				if (pos < 0) throw new FRuntimeException("header: >%s< not found in %s!", pair.getFirst(), src);
				n2info.put(pair.getSecond(), pos);
			}
		}
		/**
		 * With cloning, the copy is made before the original's counter is bumped and is bumped
		 * again in its own setRecord, so both end with the same record number.
		 */
		public HeaderedReader setRecord(String rec) {
			if (splitter == null) throw new FRuntimeException("no splitter configured, cannot split line for %s", src);
			if (rec == null) return null;
			HeaderedReader hd = cloning ? new HeaderedReader(this) : this;
			if (cloning) counter++;
			return hd.setRecord(splitter.split(rec));
		}
		public HeaderedReader setRecord(String[] ss) {
			counter++;
			conv.set(ss);
			return this;
		}
		int getIdx(String key) { return getIdx(key, null); }
		/**
		 * ret2 is the fallback for an unknown key. The numeric getters pass -1, which Converter
		 * turns into their default; for example getInt("x", 5) with x unknown returns 5. Without a
		 * fallback, the error lists the known aliases.
		 */
		int getIdx(String key, Integer ret2) {
			Integer ret = n2info.get(key);
			if (ret == null && ret2 != null) return ret2;
			if (ret == null)
				throw new FRuntimeException("unknown alias '%s' for %s. known aliases: %s n2infos: %s", key, src,
						ObjectGetter.map(name2alias, p -> p.getSecond()), n2info.keySet() );
			return ret;
		}
		public File getFile(String key) { return getFile(key, null); }
		/**
		 * A relative path in the record resolves against dir when given.
		 */
		public File getFile(String key, File dir) {
			String path = getString(key);
			return dir != null ? new File(dir, path) : new File(path);
		}
		
		public int getInt(String key) { return getInt(key, null); }
		public long getLong(String key, Long def) { return conv.toLong(getIdx(key, -1), def); }
		public long getLong(String key) { return getLong(key, null); }
		public int getInt(String key, Integer def) {
			return conv.toInt(getIdx(key, -1), def);
		}
		
		public double getDbl(String key) { return getDbl(key, null); }
		public double getDbl(String key, Double def) {
			return conv.toDbl(getIdx(key, -1), def);
		}
		public boolean getBool(String key) {
			return conv.toBoolean(getIdx(key));
		}
		public String getString(String key) {
			return conv.toString(getIdx(key));
		}
		/**
		 * def applies only to an unknown alias; a known alias on a short row still gives null.
		 */
		public String getString(String key, String def) {
			Integer ret2 = n2info.get(key);
			return ret2 == null ? def : conv.toString(ret2);
		}

	}

	public static Vector<String> getHeaders(File f) { return getHeaders(f, "\t"); }
	public static Vector<String> getHeaders(File f, String sep) { return getHeaders(f, sep, false); }
	/**
	 * Uses String.split, so sep is a regex and trailing empty names are dropped. An empty file
	 * comes back from getLines as a single null line, hence the null check.
	 */
	public static Vector<String> getHeaders(File f, String sep, Boolean memoryMapped) {
		Vector<String> header = getLines(f, 0, 1, memoryMapped);
		if (header.size() == 0 || header.get(0) == null) return new Vector<>();
		return ObjectGetter.toVector(header.get(0).split(sep));
	}

	public static HeaderedReader getHeaderedReader(String sep, File f) {
		return getHeaderedReader(sep, f.getAbsolutePath());
	}
	public static HeaderedReader getHeaderedReader(String sep) { return getHeaderedReader(sep, (String) null); }

	/**
	 * src is only used to name the input in error messages.
	 */
	public static HeaderedReader getHeaderedReader(String sep, String f) {
		HeaderedReader hr = new HeaderedReader(sep);
		if (f != null) hr.setSrc(f);
		return hr;
	}
	public static <A> Vector<A> convertHeadered(File f, HeaderedReader hr,
				ObjectGetter.MapGetter<HeaderedReader, A> getter) {
		return convertHeadered(getLineIterator(f), hr, getter);
	}
	/**
	 * The first element must be the header. Because hr is re-pointed at each line, getter has to
	 * extract its values before returning.
	 */
	public static <A> Vector<A> convertHeadered(Iterator<String> it, HeaderedReader hr,
								ObjectGetter.MapGetter<HeaderedReader,A> getter) {
		hr.init(it.next());
		return ObjectGetter.map(it, line -> {
			hr.setRecord(line);
			return getter.get(hr);
		});
	}
	
	/**
	 * Bytes are read lazily from the shared archive stream, which holds this entry's data only
	 * while it is the current entry. getData must run before the iterator moves on; its result is
	 * then cached.
	 */
	public static class TarEntry {
		TarArchiveInputStream stream;
		TarArchiveEntry tae;
		ByteArrayInputStream bais = null;
		byte[] bytes = null;
		String fullname;
		String name;
		TarEntry(TarArchiveInputStream stream, TarArchiveEntry tae) {
			this.stream = stream;
			this.tae = tae;
			fullname = tae.getName();
			// Tar entry names use '/' on every platform, so the short name is the text after the
			// last '/'.
			int idx = fullname.lastIndexOf('/');
			name = idx < 0 ? fullname : fullname.substring(idx + 1);
		}
		public String getFullName() { return fullname; }
		public String getName() { return name; }
		public int getSize() { return (int) tae.getSize(); }
		/**
		 * The first call reads the entry's full size from the stream and caches it; later calls
		 * return the same array.
		 */
		public byte[] getData() {
			if (bytes != null) return bytes;
			bytes = new byte[(int) tae.getSize()];
			try {
				stream.readNBytes(bytes, 0, bytes.length);
			} catch (IOException e) {
				throw new FRuntimeException("error at reading %d bytes from tar entry: %s: %s", e, bytes.length, getName(), e.getMessage());
			}
			return bytes;
		}
		public InputStream getInputStream() {
			return new ByteArrayInputStream(getData());
		}
		public Reader getReader() {
			// Decodes the entry with the platform default charset.
			return new InputStreamReader(getInputStream());
		}
		public Iterator<String> getLineIterator() {
			return FileUtils.getLineIterator(new BufferedReader(getReader()));
		}
		public Element toXML() {
			return XMLUtils.getRootElement(getReader(), getName());
		}
	}

	/**
	 * Compression is chosen by file suffix: ".gz", ".bz2", or none. Only regular file entries are
	 * returned. hasNext moves the archive forward, which ends access to the previous entry's
	 * bytes.
	 */
	static class TarIterator implements Iterator<TarEntry> {
		TarArchiveInputStream tarArchiveInputStream;
		File tar;
		TarEntry nextEntry;
		public TarIterator(File tar) {
			this.tar = tar;
			try {
				FileInputStream fis = new FileInputStream(tar);
				GZIPInputStream gzipInputStream = null;
				BZip2CompressorInputStream bzip2InputStream = null;
				if (tar.getName().endsWith(".gz")) {
					gzipInputStream = new GZIPInputStream(fis);
				}
				if (tar.getName().endsWith(".bz2")) {
					bzip2InputStream = new BZip2CompressorInputStream(fis);
				}
				tarArchiveInputStream = new TarArchiveInputStream(
						gzipInputStream != null ? gzipInputStream : (bzip2InputStream != null ? bzip2InputStream : fis));
			} catch (IOException e) {
				throw new FRuntimeException("i/o error: %s while opening tarfile: %s", e, e.getMessage(), tar.getAbsolutePath());
			}
			readNext();
		}
		public TarIterator(GZIPInputStream gzipinputStream) {
			tarArchiveInputStream = new TarArchiveInputStream(gzipinputStream);
			readNext();
		}
		@Override
		public boolean hasNext() { return null != nextEntry || null != readNext(); }
		@Override
		public TarEntry next() {
			// Calling next without hasNext still advances; at the end of the archive it returns
			// null rather than throwing.
			TarEntry ret = nextEntry != null ? nextEntry : readNext();
			nextEntry = null;
			return ret;
		}
		TarEntry readNext() {
			try {
				for (TarArchiveEntry tae = null; null != (tae = tarArchiveInputStream.getNextTarEntry());) {
					if (tae.isFile())
						return nextEntry = new TarEntry(tarArchiveInputStream, tae);
				}
			} catch (IOException e) {
				throw new FRuntimeException("i/o error: %s while reading next entry from tarfile: %s", e, e.getMessage(), tar.getAbsolutePath());
			}
			return null;
		}
	}
	/**
	 * Copies the parsed properties into a plain HashMap. Properties.load(Reader) uses the reader's
	 * own decoding.
	 */
	public static HashMap<String, String> readProperties(Reader r, String source) {
		Properties prop = new Properties();
		try {
			prop.load(r);
		} catch (IOException e) {
			throw new FRuntimeException("error : %s while reading properties from %s", e, e.getMessage(), source);
		}
		return ObjectGetter.buildMap(prop.stringPropertyNames(), 
				s -> prop.getProperty(s));
	}
	/**
	 * Reads through getReader, so a compressed properties file works and text is decoded with the
	 * platform charset.
	 */
	public static HashMap<String, String> readProperties(File f) {
		return readProperties(getReader(f), f.getAbsolutePath());
	}
	public static Iterator<TarEntry> getTarIterator(File tar) {
		return new TarIterator(tar);
	}
	public static interface EntryWriter {
		public void write(PrintWriter pw);
	}
	/**
	 * Turns a key or value into the text writeMap prints.
	 */
	public static interface EntryConverter<A> {
		public String convert(A a);
	}
	/**
	 * close frees the source early; the reader-based iterators also release it when the input runs
	 * out.
	 */
	public static interface ClosableIterator<A> extends Iterator<A> {
		public void close();
	}
}
