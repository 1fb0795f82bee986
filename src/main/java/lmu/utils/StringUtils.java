/*
 * Provides string helpers: suffix and prefix matching, splitting, trimming and joining, number
 * parsing of delimited text, gzip-aware decoding of byte arrays, and a small token search. The
 * search path runs from text through split, which cuts it into letter-or-digit regions with their
 * offsets. search_sequences then slides a query of term sets over consecutive regions and returns
 * the offsets of the first run that matches. Queries and search configurations go to and from JDOM
 * elements through SearchTerm, searchToXML, xmlToSearch and the config methods. Both enums
 * register each constant by name with EnumGetter as it is built, and their get methods look names
 * up there.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.jdom.Element;

public class StringUtils {



	/**
	 * Delegates with minLen 0, so the prefix is s minus only the matched suffix.
	 */
	public static UPair<String> getMatchingSuffix(String s, Collection<String> suffixes){
		return getMatchingSuffix(s,0,suffixes);
	}
	/**
	 * returns the maximal suffix matching. result is in the form (prefix, maximal_suffix)
	 */

	public static  UPair<String> getMatchingSuffix(String s, int minLen, Collection<String> suffixes){
		// Starting at -1 lets an empty suffix still count as a match of length 0; -1 left over
		// means nothing matched and null is returned.
		int max_len =-1;
		String max_suf = null;
		for (String suffix : suffixes){
			// Strict greater-than keeps the first of two equal-length matches, so ties follow the
			// collection's iteration order.
			if (s.endsWith(suffix) && suffix.length() > max_len){
				max_len = suffix.length();
				max_suf =suffix;
			}
		}
		// The prefix drops minLen more characters than the suffix: for "walking", suffixes
		// {"ing","g"} and minLen 1, the longest match is "ing" and the pair is ("wal", "ing").
		// substring throws if max_len plus minLen exceeds the length of s.
		return max_len< 0 ? null :  UPair.createU(s.substring(0,s.length()-max_len-minLen), max_suf);
	}

	public static Vector<String> getStringRange (UPair<Integer> range){
		return ObjectGetter.mapIndex(range.getFirst(), range.getSecond() +1,i -> i + "");
	}

	/**
	 * Splits at the first c only: prefix true keeps the part before it, false the part after it,
	 * so "a:b:c" with ':' gives "a" or "b:c". A string without c comes back unchanged.
	 */
	public static String chomp(String str, char c, boolean prefix){
		int i = str.indexOf(c);
		if (i < 0) return str;
		return prefix ? str.substring(0,i) : str.substring(i+1);
	}


	public static StringBuffer initBuffer(int n){
		StringBuffer buff = new StringBuffer();
		ObjectGetter.apply(IteratorUtils.getIntIterator(0, n),i-> buff.append(' '));
		return buff;
	}
	/**
	 * A times of zero or less gives an empty string.
	 */
	public static String multiply(String s, int times){
		StringBuffer buff = new StringBuffer();
		ObjectGetter.apply(IteratorUtils.getIntIterator(0, times),i-> buff.append(s));
		return buff.toString();
	}

	/**
	 * Counts matching characters of a and b, stepping from a_0 and b_0 by offset and stopping at
	 * the first mismatch or when either index leaves its string. Offset 1 measures a common prefix
	 * and -1 a common suffix; "abcx" and "abcy" from 0,0 with step 1 give 3. With offset 0 and
	 * equal start characters the loop never ends.
	 */
	public static int cp(String a, String b, int a_0, int b_0, int offset){
		int eq_len=0;
		int a_i= a_0;
		int b_i= b_0;
		int a_l = a.length();
		int b_l = b.length();
		while(true){
			// Bounds are checked before charAt, so a start index out of range, such as -1 for an
			// empty string in lcs, yields 0 instead of throwing.
			if (a_i < 0 || b_i < 0) break;
			if (a_i >= a_l || b_i >= b_l) break;
			if (a.charAt(a_i) != b.charAt(b_i)) break;
			a_i += offset;
			b_i +=  offset;
			eq_len++;
		}
		return eq_len;

	}
	public static Vector<String> slice(String[] a, int from){
		return slice(a,from,a.length);
	}
	/**
	 * A negative end counts back from the array's end, with the end index exclusive: slice(a, 1,
	 * -1) on five elements keeps indexes 1 to 3.
	 */
	public static Vector<String> slice(String[] a, int from, int i){
		if (i < 0) i=  a.length +i;
		return ObjectGetter.map(IteratorUtils.getIntIterator(from,i),j -> a[j]);
	}



	public static String lcp (String a, String b){
		return a.substring(0,cp(a,b,0,0,1));
	}
	/** longest common suffix */
	public static String lcs(String a, String b){
		// Both scans start at the last index and step by -1, and the matched length is cut from
		// the end of a: "running" and "sing" give "ing".
		return a.substring( a.length()  - cp(a,b,a.length()-1,b.length()-1,-1) );
	}


	/**
	 * Locates the part of b that differs from a as a start and end offset into b, built from the
	 * common prefix and suffix of the two strings.
	 */
	public static Pair<Integer,Integer> getEditedPart(String a, String b){
		String pa1 = lcp(a,b);
		// Also covers a equal to b, which gives the empty edit (len, len); for a "ab" and b "abXY"
		// the edit is b's tail (2,4).
		if (pa1.length() == a.length())
			return new Pair<>(a.length(),b.length());
		// Reached only when a is not wholly a prefix of b; if a is wholly a suffix, b gained a
		// head, so a "bc" and b "XYbc" give (0,2).
		String sa1 = lcs(a,b);
		if (sa1.length() == a.length())
			return new Pair<>(0, b.length()-a.length());
		// Prefix and suffix together span b exactly, so the edit starts at the prefix end and
		// covers only what b gained over a; it is empty when nothing was inserted in b.
		if (pa1.length() + sa1.length() == b.length())	{
			return new Pair<>(pa1.length(), pa1.length() + Math.max(0, b.length() - a.length()));
		}
		// Prefix and suffix may overlap when a repeats around the edit; the suffix is cut so
		// that both fit into the shorter string.
		int sl = Math.min(sa1.length(), Math.min(a.length(), b.length()) - pa1.length());
		// For a "abc" and b "abXc": the prefix is "ab" and the suffix "c", sl is 1, and the edit
		// is (2,3), which covers "X".
		return new Pair<>(pa1.length(), b.length() - sl);
	}
	public static HashSet<Character> buildChrSet(String a){
		return buildChrSet(a.toCharArray());
	}
	/**
	 * Duplicates collapse, so "aab" gives a two-element set.
	 */
	public static HashSet<Character> buildChrSet(char ... a){
		HashSet<Character> b= new HashSet<Character>();
		for (char x: a)
			b.add(x);
		return b;
	}
	public static HashSet<String> buildSet(String ... a){
		HashSet<String> s = new HashSet<String>();
		for(String x: a){
			s.add(x);
		}
		return s;
	}


	/**
	 * A first pass sums the lengths to size the result exactly; a second copies each array in
	 * argument order. A null array among the arguments throws.
	 */
	public static String[] concatArrays(String[] ... a){
		int tot_len = 0;
		for (String[] local_a: a)
			tot_len += local_a.length;
		String[] b = new String[tot_len];
		int pos = 0;
		for (String[] local_a: a)
			for (int i=0;i < local_a.length; i++,pos++)
				b[pos] = local_a[i];
		return b;
	}
	/**
	 * A null a counts as empty, so concatArrays(null, "x") gives {"x"}; the varargs follow a's
	 * elements.
	 */
	public static String[] concatArrays(String[] a, String ... y){
		String[] z = new String[(a == null ? 0 :a.length) + y.length];
		if (a  != null)
			for (int i=0; i < a.length; i++){
				z[i] = a[i];
			}
		int pos = (a == null ? 0 :a.length);
		for (int i =  0; i<  y.length ; i++,pos++){
			z[pos]= y[i];
		}
		return z;
	}

	public static String cutPrefix(String a, String b){
		return cutPrefix(a,b,true);
	}

	/**
	 * rem_prefix decides whether the matched term itself is dropped or kept at the start of the
	 * result.
	 */
	public static String cutPrefix(String a, String prefix, boolean rem_prefix){
		return trim(a,prefix,true,rem_prefix);
	}
	public static String cutSuffix(String a, String b){
		return cutSuffix(a,b,true);
	}
	public static String cutSuffix(String a, String prefix, boolean rem_pre){
		return trim(a,prefix,false,rem_pre);
	}
	/**
	 * Cuts at the first occurrence of trim_term, and a missing term returns a unchanged.
	 * trim_front drops the text before the term, otherwise the text after it goes; rem_trim also
	 * drops the term. For "key=val" and "=", front with removal gives "val", back with removal
	 * "key", back without removal "key=".
	 */
	public static String trim(String a, String trim_term, boolean trim_front, boolean rem_trim){
		int cut_pos = a.indexOf(trim_term);
		if (cut_pos < 0){
			return a;
		}
		if (trim_front)
			return a.substring(rem_trim ? cut_pos + trim_term.length() : cut_pos);
		else
			return a.substring(0,rem_trim ? cut_pos :cut_pos+ trim_term.length() );
	}



	public static Vector<String> toVector(String ... a){
		Vector<String> v = new Vector<>();
		for (String y: a)
			v.add(y);
		return v;
	}
	/**
	 * Returns the varargs array itself, which lets convert2 to convert4 build fixed-size arrays
	 * from separate arguments.
	 */
	public static String[] convert(String ... a){
		return a;
	}
	public static String[] convert2(String a, String b){
		return convert(a, b);
	}
	public static String[] convert3(String a, String b, String c){
		return convert(a, b, c);
	}
	public static String[] convert4(String a, String b, String c, String d){
		return convert(a, b, c, d);
	}
	/**
	 * Fills an array sized from size() in the collection's iteration order.
	 */
	public static String[] convert(Collection<String> js){
		String ds[]  = new String[js.size()];
		int i =0;
		for (String d: js){
			ds[i++] = d;
		}
		return ds;
	}
	public static String join(String delim, String a[], int start){
		return join(delim,new CollectionIterator(a, start));
	}
	public static String join(String delim, String a[], int start, int end){
		return join(delim, new CollectionIterator(a, start,end));
	}
	public static String joinObjects(String delim,  Collection js){
		return joinObjects(delim, js, (String) null);
	}
	/**
	 * With a format each element goes through String.format, otherwise through concatenation, so
	 * null elements print as "null".
	 */
	public static String joinObjects(String delim,  Collection a, String format){
		Vector<String> sd = new Vector<>();
		for (Object i : a)	sd.add (format == null  ? (i +""): String.format(format, i))	;
		return join(delim, sd);
	}
	public static <A> String joinObjects(String delim,  Collection<A> a, ObjectGetter.MapGetter<A, String>fn){
		return join(delim,  ObjectGetter.map(a,fn));
	}
	public  static String join(String delim,  Object ... a){
		Vector<String> s = new Vector<>();
		for (Object i: a){
			s.add(i + "");
		}
		return join(delim, s);

	}
	public static String join(String delim,  String ...  a){
		return join(delim,new CollectionIterator(a));
	}
	public static String join(String delim,  Collection<String>  string_list){
		return join(delim, new CollectionIterator(string_list));
	}
	/**
	 * The join overloads feed this loop. The delimiter goes before each element but the first, so
	 * an empty iterator gives "" and a single element gives itself alone.
	 */
	public static String join(String delim,  Iterator  i){
		StringBuffer buff = new StringBuffer();
		boolean first= true;
		while(i.hasNext()){
			if (!first) buff.append ( delim);
			first  = false;
			buff.append(i.next() + "");
		}
		return buff.toString();

	}

	/**
	 * A null input gives an empty string instead of throwing.
	 */
	public static String join(String delim,  Vector<Integer>  ints){
		if (ints == null) return "";
		return join (delim, new CollectionIterator(ints));
	}
	public static String join(String delim,  int[]  ints){
		if (ints == null) return "";
		return join (delim, CollectionIterator.getIterator(ints));
	}
	public static String join(String delim,  double[]  d){
		if (d == null) return "";
		return join(delim, CollectionIterator.getIterator(d));
	}

	public static Vector<Integer> convert_int_vector(String a, String delim) {
		return ObjectGetter.toVector(convert_int(a, delim));
	}
	public static Vector<Integer> convert_int_vector(String a, Pattern delim) {
		return ObjectGetter.toVector(convert_int(a, delim));
	}

	public static int[] convert_int(String a, Pattern delim){
		String[] f = delim.split(a);
		return convert_int(f);
	}

	public static int[] convert_int(String a, String delim){
		String[] f = a.split(delim);
		return convert_int(f);
	}
	/**
	 * Splitting an empty string yields one empty field, which is read as no numbers, so
	 * convert_int("", ",") gives an empty array. Any other field that is not an integer, including
	 * an empty one between two delimiters, makes parseInt throw NumberFormatException.
	 */
	public static int[] convert_int(String[] f){
		if (f.length ==1 && f[0].length() == 0){
			return new int[0];
		}
		int[] g= new int[f.length];
		for (int i=0; i < g.length; i++)
			g[i]= Integer.parseInt(f[i]);
		return g;

	}
	/**
	 * Same empty-input rule as convert_int, with Float.parseFloat for each field.
	 */
	public static float[] convert_float(String[] f){
		if (f.length ==1 && f[0].length() == 0){
			return new float[0];
		}
		float[] g= new float[f.length];
		for (int i=0; i < g.length; i++)
			g[i]= Float.parseFloat(f[i]);;
		return g;

	}
	public static double[] convert_double(String[] f){
		if (f.length ==1 && f[0].length() == 0){
			return new double[0];
		}
		double[] g= new double[f.length];
		for (int i=0; i < g.length; i++)
			g[i]= Double.parseDouble(f[i]);;
		return g;

	}
	/**
	 * Each field goes through Long.parseLong; an empty field, including the one from splitting an
	 * empty string, throws NumberFormatException.
	 */
	public static long[] convert_long(String[] f){
		long[] g= new long[f.length];
		for (int i=0; i < g.length; i++)
			g[i]= Long.parseLong(f[i]);;
		return g;

	}
	/**
	 * An N of zero or less gives an empty string.
	 */
	public static String repeat(String x, int N){
		StringBuffer b = new StringBuffer();
		for (int i=0; i < N; i++){
			b.append(x);
		}
		return b.toString();
	}
	public static String repeat(char x, int N){
		StringBuffer b = new StringBuffer();
		for (int i=0; i < N; i++){
			b.append(x);
		}
		return b.toString();
	}
	/**
	 * Fills the table with the 26 lowercase letters by their offset from 'a', then draws from it.
	 */
	public static String generateRandomString(int len){
		char[] a =new char[26];
		for (char b='a'; b <= 'z'; b++){
			a[b- 'a']= b;
		}
		return generateRandomString(len,a);
	}
	/**
	 * Each character is picked uniformly from alp through Math.random, so results differ between
	 * runs; an empty alp with a positive len throws ArrayIndexOutOfBoundsException.
	 */
	public static String generateRandomString(int len, char[] alp){
		StringBuffer buff = new  StringBuffer();
		for (int i=0; i < len;i++){
			buff.append(alp[(int) (Math.random() * alp.length)]);
		}
		return buff.toString();
	}
	public static String reverse(String b){
		StringBuffer buff = new StringBuffer();
		buff.append(b);
		return buff.reverse().toString();
	}
	public static String readString(byte[] data_arr, boolean from_gzip){
		return readString(data_arr, 0,data_arr.length, from_gzip);
	}

	/**
	 * Decodes arr_len bytes from arr_offset, inflating them first when from_gzip is set, in the
	 * platform default charset since no charset is given. Characters are read one at a time until
	 * end of stream. An I/O failure, including a bad gzip header caught when the stream is built,
	 * is rethrown as FRuntimeException with the message and the flag.
	 */
	public static String readString (byte[] data_arr, int arr_offset, int arr_len, boolean from_gzip){
		InputStream is = new ByteArrayInputStream(data_arr,arr_offset,arr_len);
		try{
			if (from_gzip)
				is = new GZIPInputStream(is);
			StringBuffer buff = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			int b =-1;
			while((b =  br.read()) !=-1){
				buff.append((char) b);
			}
			return buff.toString();
		}
		catch(IOException e){
			throw new FRuntimeException("i/o error: %s while reading from data zipped: %s",e,new Object[]{e.getMessage(), from_gzip});
		}
	}
	/**
	 * Character.isLetter and isDigit also accept non-ASCII letters and digits, so accented letters
	 * are kept.
	 */
	public static String removeNonAlphaNumeric(String s ){
		StringBuffer buff = new StringBuffer();
		for (int i=0; i < s.length(); i++){
			char b = s.charAt(i);
			if (Character.isDigit(b) || Character.isLetter(b))
				buff.append(b);
		}
		return buff.toString();

	}
	/**
	 * Splits on each character that is neither a letter nor a digit and drops empty pieces: "a,
	 * b1" gives "a" and "b1". The loop runs one step past the end, where the index counts as a
	 * separator so the last token is flushed; '*' only avoids calling charAt there.
	 */
	public static Vector<String> splitNonAlphaNumeric(String s ){
		Vector<String> a =new Vector<>();
		int last_pos =0;
		for (int i=0; i <= s.length(); i++){
			char b = i < s.length() ? s.charAt(i) : '*';
			if (i >= s.length() ||  !(Character.isDigit(b) || Character.isLetter(b)))
			{
				if (i != last_pos)
					a.add(s.substring(last_pos, i) );
				last_pos = i +1;
			}
		}
		return a;

	}
	/**
	 * Walks in from both ends past characters that are neither letters nor digits, so "--ab!"
	 * gives "ab". With none at all, start_index reaches the length and end_index 0, and the max
	 * makes the result empty instead of throwing.
	 */
	public static String trimNonAlphaNumeric(String s ){
		int end_index = s.length();
		int start_index =0;
		StringBuffer buff = new StringBuffer();
		for (int i=0; i < s.length(); i++){
			char b = s.charAt(i);
			if (Character.isDigit(b) || Character.isLetter(b))
				break;
			else
				start_index = i+1;
		}
		for (int i=end_index; i > 0; i--){
			char b = s.charAt(i-1);
			if (Character.isDigit(b) || Character.isLetter(b))
				break;
			else
				end_index = i-1;
		}
		return s.substring(start_index,Math.max(start_index, end_index));
	}

	/**
	 * A null b returns -1 at once and null entries in a are skipped; otherwise the first equal
	 * index, or -1.
	 */
	public static int getIndex(String[] a, String b){
		if (b== null) return -1;
		for (int i=0; i < a.length; i++)
			if (a[i] != null && a[i].equals(b)) return i;
		return -1;
	}
	public static <A extends Number>String joinDoubleCollection(String delim, Collection<A> s, String pattern){
		return join(delim, formatDoubleCollection(s, pattern));
	}
	/**
	 * Each number becomes a double before formatting, so the pattern needs a floating conversion
	 * such as "%.2f"; "%d" throws IllegalFormatConversionException.
	 */
	public static <A extends Number>Vector<String> formatDoubleCollection( Collection<A> s, String pattern){
		return ObjectGetter.map(s, i -> String.format(pattern,i.doubleValue()));
	}
	public static <A extends Number>Vector<String> fmt(Collection<A> s, String pattern){
		return formatDoubleCollection(s,pattern);
	}
	public static <A> String join(String delim, Collection<A> s, StringFormatter<A> fmt ){
		return joinObjects(delim, ObjectGetter.map(s, i -> fmt.getStr(i)));
	}
	public interface  StringFormatter<A> {
		public String getStr(A s);
	}





	/**
	 * Sorts by char value: "banana" gives "aaabnn".
	 */
	public static String getSorted(String s){

		Vector<Character> v	= ObjectGetter.toVector(s.toCharArray());
		Collections.sort(v);
		StringBuffer buff = new StringBuffer();
		ObjectGetter.apply(v,c -> buff.append(c));
		return buff.toString();
	}

	/**
	 * check maps each constant to startsWith, endsWith, contains or equals on a token.
	 */
	public static enum SearchType{
		PREFIX,SUFFIX,INFIX,EXACT;

		/**
		 * Registers each constant under its own name, so get("INFIX") returns INFIX.
		 */
		private SearchType() {
			EnumGetter.add(this + "", this);
		}
		public static SearchType get(String name){
			return (SearchType) EnumGetter.get(name);
		}
	}
	/**
	 * One alternative a token may match: the term text, the match type and whether case counts.
	 * toElem and fromXML use the attributes type, term and cs; a null term is written as the text
	 * "null".
	 */
	public static class SearchTerm{
		public SearchType st =  SearchType.EXACT;
		boolean case_sensitive = true;
		String term;
		public SearchTerm(String term, SearchType st, boolean cs){
			this.term = term;this.st =st;case_sensitive = cs;}
		public Element toElem(){
			Element elem= new Element("term");
			elem.setAttribute( "type",  this.st + "");
			elem.setAttribute( "term",  this.term + "");
			elem.setAttribute( "cs",  case_sensitive+ "");
			return elem;
		}
		public static SearchTerm fromXML(Element e){
			String term = XMLUtils.getAttrib(e, "term", null,  true);
			SearchType st = SearchType.get(XMLUtils.getAttrib(e, "type", null,  true));
			boolean c = XMLUtils.getBooleanAttrib(e, "cs",true);
			return new SearchTerm(term,st,c);
		}
		public String toString(){
			return String.format("%s (%s casesens: %s)", term, st, case_sensitive);
		}
	}
	/**
	 * Writes one set child per query position in order, holding one term child per alternative.
	 */
	public static Element searchToXML(Vector<HashSet<SearchTerm>> search){
		Element search_elem= new Element("search")	;
		for (int i=  0; i< 	search.size(); i++){
			Element search_set= new Element("set");
			search_elem.addContent(search_set);
			for (SearchTerm term: search.get(i)){
				search_set.addContent(term.toElem());
			}
		}
		return search_elem;
	}
	/**
	 * Reads back the shape searchToXML writes, each set child becoming one HashSet of
	 * alternatives.
	 */
	public static Vector<HashSet<SearchTerm>> xmlToSearch(Element search_elem){
		Vector<HashSet<SearchTerm>> search = new Vector<>();
		for ( Element search_set: XMLUtils.getChildren(search_elem, "set")){
			search.add(ObjectGetter.mapToSet(XMLUtils.getChildren(search_set,"term"), i-> SearchTerm.fromXML(i)));
		}
		return search;
	}
	/**
	 * splits the string into regions of consecutive characters accepted by the filter
	 */
	public static Vector<Region1D<String>> split(String s, ObjectGetter.Filterer<Character> is_token_char){
		// last_pos marks where the current token began; it starts at the first accepted character,
		// or -1 when there is none.
		int last_pos =-1;
		for (int i=0; i < s.length(); i++){
			if (is_token_char.filter(s.charAt(i))){
				last_pos = i;
				break;
			}
		}
		Vector<Region1D<String>> a =new Vector<>();
		for (int i=0; i <= s.length(); i++){
			// Index s.length() counts as a separator, so a token running to the end is recorded
			// before the loop breaks.
			boolean identify  = !(i < s.length() && is_token_char.filter(s.charAt(i)));

			if (identify ){
				if (last_pos >=0  && i - last_pos  > 0)
					a.add(new Region1D<String>(last_pos,i, s.substring(last_pos,i))) ;
			}
			if (identify)
				last_pos = i +1;
			if (i >= s.length() ) break;
		}
		return a;
	}
	/**
	 * Any case folding has already been done by the caller; the comparison itself is exact.
	 */
	static boolean check(StringUtils.SearchType st, String s, String t ){
		switch(st){
		case PREFIX: return s.startsWith(t);
		case SUFFIX: return s.endsWith(t);
		case INFIX: return s.contains(t);
		case EXACT: return s.equals(t);
		default: return false;
		}
	}


	/**
	 * Pairs hold start and exclusive end offsets into text, as search_sequences returns them.
	 */
	public static Vector<Region1D<String>> toRegions(String text, Vector<UPair<Integer>> pos ){
		return ObjectGetter.map(pos, i-> new Region1D<String> (i.getFirst(), i.getSecond(),text.substring(  i.getFirst(), i.getSecond())));
	}
	public static class SearchQuery{
		/**
		 * One set of alternative terms per consecutive token to match.
		 */
		public Vector<HashSet<StringUtils.SearchTerm>> terms = new Vector<>();
	}
	public static Vector<UPair<Integer>> search_sequences(String text, SearchQuery query){
		return search_sequences(text, query.terms);
	}
	public static Vector<UPair<Integer>> search_sequences(String text, Vector<HashSet<StringUtils.SearchTerm>> query ){
		// Tokens are maximal runs of letters or digits, so spaces and punctuation only separate
		// them and never match.
		return search_sequences(split(text, i ->   Character.isLetterOrDigit(i)  ),query);
	}
	public static Vector<UPair<Integer>> search_sequences(Vector<Region1D<String>> regions, SearchQuery query){
		return  search_sequences(regions, query.terms);
	}

	public static Vector<Pair<Integer, Vector<UPair<Integer>>>> search_multi_sequences(Vector<String> texts, SearchQuery query){
		return search_multi_sequences(texts, query.terms);
	}

	/**
	 * Pairs each text that has a match with its index in texts and the offsets of its first match;
	 * texts without one are left out, and when none match the result is null, not an empty vector.
	 */
	public static Vector<Pair<Integer, Vector<UPair<Integer>>>> search_multi_sequences(Vector<String> texts, Vector<HashSet<StringUtils.SearchTerm>> query ){
		Vector<Pair<Integer,Vector<UPair<Integer>>>> match_pos = new Vector<>();
		for (int i=0; i< texts.size();i++){
			Vector<UPair<Integer>> m = search_sequences(texts.get(i), query);
			if (m!= null)
				match_pos.add(Pair.create(i,m));
		}
		return match_pos.size() == 0? null : match_pos;
	}
	/**
	 * At each start i, query position j must match region i + j by at least one term of its set,
	 * and the first full match wins. Tokens "new", "york", "city" with query [{york PREFIX}, {city
	 * EXACT}] fail at start 0 and return the offsets of "york" and "city" from start 1. An empty
	 * query returns an empty vector; a query longer than the regions gives null.
	 */
	public static Vector<UPair<Integer>> search_sequences(Vector<Region1D<String>> regions_0, Vector<HashSet<StringUtils.SearchTerm>> query ){
		Vector<UPair<Integer>> m_pos = new Vector<>();
		// Lowercase copies are made once, so case-insensitive terms don't lowercase the same token
		// again at each start.
		Vector<String> lower_case_regions =  ObjectGetter.map(regions_0, i-> i.getObject().toLowerCase())	;
		for (int i=0; i<= regions_0.size()-query.size(); i++){
			boolean match = true;
			for (int j=0; j< query.size(); j++){
				boolean pattern_match = false;
				for (StringUtils.SearchTerm st: query.get(j)){
					// For case-insensitive terms both sides are lowercased with the default
					// locale.
					pattern_match  = check(st.st, st.case_sensitive ? regions_0.get(i + j).getObject() : lower_case_regions.get(i + j), st.case_sensitive ?  st.term : st.term.toLowerCase());
					if (pattern_match)
						break;
				}
				if (!pattern_match){
					match = false;
					break;
				}
			}
			if (match){
				return ObjectGetter.map(IteratorUtils.getIntIterator(i,i+query.size()), k-> UPair.createU(regions_0.get(k).getX1(),  regions_0.get(k).getX2()));
			}
		}
		return null;
	}


	static Element serializeSearch(Vector<HashSet<StringUtils.SearchTerm>> terms){
		return null;
	}
	static Vector<HashSet<StringUtils.SearchTerm>> deserializeSearch(Element serialized_search){
		return null;
	}


	/**
	 * A positive offset drops that many leading characters, zero or negative drops trailing ones:
	 * ("hello", -2) gives "hel" and 0 the whole text.
	 */
	public static String substring(String text, int offset){
		return offset >0 ? text.substring(offset) : text.substring(0, text.length()+offset);
	}
	public static String substring(String text, Region1D pos){
		return text.substring(pos.getX1(),pos.getX2());
	}
	public static String substring(String text, UPair<Integer> pos){
		return text.substring(pos.getFirst(),pos.getSecond());
	}





	/**
	 * Each constant is registered under its lowercase name, which getSearchConfigElement also
	 * writes as the flag attribute, so get("add") returns ADD.
	 */
	public static enum EXTENDFLAG{
		ADD("add"), INTERSECT("intersect"), MINUS("minus");
		String name = "";
		EXTENDFLAG(String name){
			this.name = name;
			EnumGetter.add(name, this);
		}
		public static EXTENDFLAG get(String name){
			return (EXTENDFLAG) EnumGetter.get(name);
		}
	}


	public static Vector<Pair<EXTENDFLAG,Vector<HashSet<SearchTerm>>>> readSearchConfigFromXML(File f){
		return readSearchConfigFromXML(XMLUtils.getRootElement(f));
	}
	/**
	 * Each item child becomes a pair of the flag named by its flag attribute and the query read
	 * from its search child.
	 */
	public static Vector<Pair<EXTENDFLAG,Vector<HashSet<SearchTerm>>>> readSearchConfigFromXML(Element configElem){
		Vector<Pair<EXTENDFLAG,Vector<HashSet<SearchTerm>>>> config = new Vector<>();
		for(Element item: XMLUtils.getChildren(configElem, "item")){
			EXTENDFLAG flag= EXTENDFLAG.get( XMLUtils.getAttrib(item, "flag", null, true));
			Vector<HashSet<SearchTerm>> search_query = xmlToSearch(item.getChild("search"));
			config.add(Pair.create(flag, search_query));
		}
		return config;
	}

	/**
	 * Writes the shape readSearchConfigFromXML reads: one item per pair, holding the flag's
	 * lowercase name and the query as a search child.
	 */
	public static Element getSearchConfigElement (Vector<Pair<EXTENDFLAG,Vector<HashSet<SearchTerm>>>> config){

		Element configElem= new Element("searchconfig");
		for (Pair<EXTENDFLAG,Vector<HashSet<SearchTerm>>> p:  config){
			Element item = new Element("item");
			item.setAttribute("flag",p.getFirst().name + "");
			item.addContent(searchToXML(p.getSecond()));
			configElem.addContent(item);
		}
		return configElem;
	}
	/**
	 * Prints a sample configuration with one ADD item whose single query position accepts either
	 * of two case-insensitive terms.
	 */
	public static void main(String[] args) {
		System.out.printf("%s\n",XMLUtils.prettyXML(getSearchConfigElement(ObjectGetter.toVector(Pair.create(EXTENDFLAG.ADD, ObjectGetter.toSingleVector(ObjectGetter.toSet(new SearchTerm("D." , SearchType.PREFIX, false),new SearchTerm("_vs_D.", SearchType.INFIX, false))))))));
	}


}
