/*
 * Reads a file of lines listing (name,position) points and records the largest position for each
 * name. It then builds a PartialOrderRegionGraph with one region source per name, adds every
 * point, merges the consecutive points of each line and prints the node order. Blank lines, lines
 * starting with '#' and malformed lines are skipped.
 */
package lmu.utils.partialorder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;

public class PORangeTest {

	static Pattern pointP = Pattern.compile("\\(([^,]+),(\\d+)\\)");    // (name,position)
	/**
	 * Matches a whole line such as "[(a,3), (b,5)]": one or more points, separated by comma and
	 * space, inside brackets.
	 */
	static Pattern matchP = Pattern.compile(String.format("\\[%s(, %s)*?\\]", pointP.pattern(),pointP.pattern()));
	public static void main(String args[]) {
		System.out.println(matchP.pattern());
		Iterator<String> i = FileUtils.getLineIterator(new File(args[0]));
		Vector<Vector<Pair<String, Integer>>> data = new Vector<Vector<Pair<String, Integer>>>();
		
		HashMap<String, Integer> max_this = new HashMap<String, Integer>();
		
		while (i.hasNext()) {
			String l = i.next();
			if (l.length() == 0  || l.charAt(0) == '#')  {				
				continue;
			}
			
			System.out.println("l: " + l);
			
			if (!matchP.matcher(l).matches()) {
				System.out.println("unexpected line:  " + l);
				continue;
			}
			
			Vector<Pair<String, Integer>> vecs = new Vector<Pair<String, Integer>>();
			
			Matcher m = pointP.matcher(l);
			int offset = 0;
			// Each search resumes where the previous point ended.
			while (m.find(offset)) {
				Pair<String, Integer> v = Pair.create(RegexUtils.getString(m, 1), RegexUtils.getInt(m, 2));
				Integer j = max_this.get(v.getFirst());
				// A name seen for the first time starts from 0.
				max_this.put(v.getFirst(), Math.max( j == null ? 0 : j , v.getSecond()  ) );
				
				vecs.add(v);
				offset = m.end();
			}
			
			data.add(vecs);
			System.out.println("l: " + l  + " => " + vecs);
		}
		PartialOrderRegionGraph<String> graph = new PartialOrderRegionGraph<String>();
		
		for (Map.Entry<String,Integer> e : max_this.entrySet()) {
			// Each source's size exceeds that name's largest listed position by 10.
			graph.addRegionSource(e.getKey(), e.getValue()+10);
		}
		
		for (Vector<Pair<String, Integer>>  vecs : data) {
			for (Pair<String, Integer> v : vecs) {
				graph.addPoint(v.getFirst(), v.getSecond());
			}
			for (int j = 1; j < vecs.size(); j++) {
				// Only neighbouring points of one line are merged, in the order they are listed.
				graph.graph.merge(vecs.get(j-1), vecs.get(j));
			}
		}
		System.out.println(ObjectGetter.toVector(graph.graph.iterator()));
		
	}
}
