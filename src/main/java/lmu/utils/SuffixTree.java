package lmu.utils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

/**
 * Suffix tree over s, built in linear passes from a suffix array and its LCP array rather than by
 * online insertion.
 */
public class SuffixTree {
	

	
	class Node {
		int depth=0; // pos in s until which we have to go
		/**
		 * A node's depth is the length of the path label from the root; for a leaf built from
		 * suffix spos it is s.length()-spos.
		 */
		int start, end; // link starts at start+p.depth in s [inclusive] and ends at end [exclusive] and is end-start+depth_node==depth long
		HashMap<Character,Node> links=null;
		Node parent;
		
		Integer minstart = null;
		Integer maxstart = null;
		
		/**
		 * largest start of all suffixes in this subtree (cached)
		 * @return the largest start position
		 */
		public int getMaxStart() {
			// The result is cached on first call, so the tree must not change after getMaxStart or
			// getMinStart has run.
			if ( maxstart != null )
				return maxstart;
			if ( links == null )
				return maxstart=start;
			
			int max=start;
			
			for ( Node l : links.values() )
				max = Math.max(max,l.getMaxStart());
			
			return maxstart=max;
		}
		
		/**
		 * smallest start of all suffixes in this subtree (cached)
		 * @return the smallest start position
		 */
		public int getMinStart() {
			if ( minstart != null )
				return minstart;
			// A leaf's only suffix is its own start; inner nodes also count their own start, which
			// is copied from the leaf that caused the split.
			if ( links == null )
				return minstart=start;
			
			int min=start;
			
			for ( Node l : links.values() )
				min = Math.min(min,l.getMinStart());
			
			return minstart=min;
		}		

		int getLinkStartPos() {
			// The edge label begins after the parent's path, so it is offset by the parent's
			// depth; the root has no parent and uses 0.
			return start + (parent==null?0:parent.depth);
		}
		
		String getLinkString() {
			return s.substring(getLinkStartPos(), getLinkStartPos()+getLinkLength());
		}
		
		Node() {
		}
		
		Node(int spos) {
			this.start=spos;
			end = s.length();
			depth=end-spos;
		}
		
		int getLinkLength() {
			return depth-(parent==null?0:parent.depth);
		}
		
		char getFirstChar() {
			return s.charAt(getLinkStartPos());
		}
		
		@Override
		public String toString() {
			return String.format("%d-%d depth: %d ms: %d link:  <%s> suffix[%d-]: %s",getLinkStartPos(),end,depth,minstart,getLinkString(),start,s.substring(start));
		}
		
		void printTree(String padding) {
			System.out.printf("%s%s\n",padding,this);
			if ( links == null )
				return;
			
			String newpadding = "---"+padding;
			
			for ( Character c : ObjectGetter.toSortedVector(links.keySet(), true) )
				links.get(c).printTree(newpadding);
		}

		void addChild(Node nn) {
			nn.parent = this;
			if ( this.links == null)
				this.links = new HashMap<Character,SuffixTree.Node>();
			
			// Children are keyed by the first character of their edge, so adding a child with the
			// same first char replaces the old one.
			this.links.put(nn.getFirstChar(), nn);
		}
	}
	
	Node root = new Node();
	String s;
	boolean debug=false;
	
	public SuffixTree(String s) {
		this(s,false);
	}
	
	public SuffixTree(String s, boolean debug) {
		this.debug=debug;
		
		SuffixArray sar = new SuffixArray(s);

		init(s,sar.SA,sar.calcLCP());
	}
	
	
	/**
	 * builds the tree from a given suffix array and its LCP array
	 * @param s
	 * @param SA
	 * @param LCP
	 */
	public SuffixTree(String s, int SA[], int LCP[]) {
		init(s,SA,LCP);
	}
	
	Vector<Node> nodes = new Vector<SuffixTree.Node>();

	/**
	 * Suffixes are added in suffix array order, so each new leaf attaches on the rightmost path of
	 * the tree built so far; lastnode is the end of that path.
	 */
	private void init(String s, int SA[], int LCP[]) {
		this.s=s;
		
		int slen = s.length();
		
		
		Node lastnode = root;
		
		for ( int i = 0 ; i < slen ; i++ ) {

			if ( debug )
				System.out.printf("\n\nADD NEXT: %d-%d >%s<\n",SA[i],s.length(),s.substring(SA[i]));

		
			Node currentnode = lastnode;
			
			Node nn = new Node(SA[i]);
			nodes.add(nn);
			lastnode=nn;
			
			
			// no common prefix with the previous suffix: hangs directly below the root
			if ( LCP[i] == 0 ) { 

				root.addChild(nn);

				if ( debug) {
					System.out.printf("tree after new node\n");
					root.printTree("  ");
				}
				
				
				continue;
			}
				

			// we need to find the correct parent node
			
			Node sibling=currentnode;
			
			int requiredDepth = LCP[i];
			
			if ( debug ) {
				System.out.printf("search for parent node for %s LCP: %d\n",nn,LCP[i]);
				System.out.printf("req depth: %d last node: %s\n",requiredDepth,lastnode);
			}

			// Climb from the previous leaf until a node no deeper than the LCP is reached; sibling
			// is the last node passed, whose edge may need splitting.
			while (  currentnode != null && requiredDepth <  currentnode.depth ) {
				sibling = currentnode;
				currentnode = currentnode.parent;
			}
			
			if ( debug ) {
				System.out.printf("parent found: %s\n",currentnode);
				System.out.printf("suc found: %s\n",sibling);
			}

			
			// The LCP ends exactly on a node, so the new leaf joins it without a split.
			if ( currentnode.depth == requiredDepth ) {
				
				currentnode.addChild(nn);
				
				if ( debug) {
					System.out.printf("tree after adding exact lcp hit\n");
					root.printTree("  ");
				}
				
				continue;
			}

			
			// split the path between currentnode and sibling
			
			
			Node splitnn = new Node();
			nodes.add(splitnn);
			// The split node takes the new leaf's start, so its edge label, start+parent depth,
			// points into text shared with both children.
			splitnn.start=nn.start;
			splitnn.end=nn.end;
			splitnn.depth=requiredDepth;
			
			// re-wire the stuff
			if ( sibling != currentnode ) {
				// Re-adding sibling under splitnn changes its parent depth, so its edge start
				// shifts to begin after the split point.
				splitnn.addChild(sibling);
			}
			
			// insert splitnode in path
			
			splitnn.addChild(nn);
			// currentnode's entry for this first char is replaced by splitnn, dropping the direct
			// link to sibling.
			currentnode.addChild(splitnn);
			lastnode=nn;

			if ( debug) {
				System.out.printf("have to split path\n");

				System.out.printf("will create: %s\n",splitnn);
				System.out.printf("will update p: %s with char: %c :: %s\n",currentnode,splitnn.getFirstChar(),splitnn);
				System.out.printf("will update nn: %s with char: %c :: %s\n",splitnn,nn.getFirstChar(),nn);

				System.out.printf("tree after new node\n");
				root.printTree("  ");
				
			}
			
			
		}
	}
	
	/**
	 * 
	 * @param spos where to start in main
	 * @param qpos where to start in q
	 * @param step how to walk thru the strings
	 * @param length maximal number of chars to check
	 * @return
	 */
	public static int cp(String main, String q, int spos, int qpos, int step, int length) {
		int mlen = main.length();
		int qlen = q.length();
		int correct = 0;

		for ( int i = 0; i < length; i++, spos+=step, qpos+=step ) {
			if ( spos < 0 || qpos < 0 )
				return correct;
			if ( spos >= mlen || qpos >= qlen )
				return correct;
			
			
			if ( main.charAt(spos) != q.charAt(qpos) )
				return correct;
			correct++;
		}

		return correct;
	}
	
	/**
	 * finds the longest common prefix of q (starting at qp) with the suffixes in the tree, bounded by muststart
	 * @param q
	 * @return {start of the suffix, length of the common prefix}
	 */
	public int[] max_cp_at_maxstart(int muststart, String q, int qp, boolean debug) {

		// {-1,0} is returned when even the root cannot be entered, i.e. no suffix qualifies.
		int[] cache = {-1,0};
		
		// walk from node to node, comparing every character on the way
		Node n = root;
		int alreadycp=0; // if once something is > 0, we have a hit in p.links
		
		int qlen = q.length();
		
		while ( n != null ) {
			int minstart = n.getMinStart();

			int pos = minstart+alreadycp;

			// Once the smallest start plus matched length passes muststart, no suffix below can
			// extend the match within bounds.
			if ( pos > muststart )
				return cache;
			
			// pos > muststart is to keep ourselve reasoning withing main text oe
			int freesteps = Math.min(Math.min(n.getLinkLength(), qlen-qp-alreadycp),muststart-(pos));

			int cp = 0 ;
			int mpos = n.getLinkStartPos();
			int qpos = qp+alreadycp;

			for ( int i=0; i < freesteps ; i++,mpos++,qpos++ ) {
				if ( s.charAt(mpos) != q.charAt(qpos) ) 
					break;
				cp++;
			}
			
			alreadycp += cp;
			
			cache[0] = minstart;
			cache[1] = alreadycp;
			
			// A shortened or mismatched edge ends the walk; the child can only be chosen after the
			// full edge has matched.
			if ( cp < n.getLinkLength() )
				return cache;
			
			if ( qp+alreadycp == qlen ) {
				return cache;
			}
			
			n = n.links==null?null:n.links.get(q.charAt(qp+alreadycp));
		}
		
		return cache;
	}
	
	/**
	 * finds the longest cp between the query and any suffix in the tree
	 * 
	 * @param q
	 * @return
	 */
	public int max_cp(String q) {

		System.out.printf("CHECK MAXCP: >%s<\n",q);
		
		Node n = root;
		int alreadycp=0; // if once something is > 0, we have a hit in p.links
		
		int qlen = q.length();
		
		while ( n != null ) {
			int freesteps = Math.min(n.getLinkLength(), qlen-alreadycp);
			
			// Query offset starts at alreadycp, so q is always matched from its first char.
			int cp = Math.min(freesteps, cp(s, q, n.getLinkStartPos(), alreadycp, 1, freesteps));
			
			System.out.printf("\tNODE: %s cp: %d/%d \n",n,cp,freesteps);
			
			
			alreadycp += cp;
			
			
			// mismatch inside the link
			if ( cp < n.getLinkLength() )
				return alreadycp;
			
			if ( alreadycp == qlen )
				return alreadycp;
			
			n = n.links==null?null:n.links.get(q.charAt(alreadycp));
		}
		
		return alreadycp;
	}
	
	// brute force: longest common prefix of q with any suffix of main
	static int maxcp_bf(String main, String q){
		int ml=0;
		for ( int i = 0 ; i < main.length() ; i++ )
			ml=Math.max(ml, cp(main, q, i, 0, 1, q.length()));

		return ml;
	}
	
	static String getRndAB(int len) {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0 ; i < len ; i++ ) {
			sb.append( Math.random() < 0.5 ? 'a' : 'b');
		}
		return sb.toString();
	}
	
	/**
	 * Reference for max_cp_at_maxstart: each start p below muststart has its match clipped to
	 * muststart-p.
	 */
	public static int[] getLongestCPBF(String main, int muststart,String repeatthis, int qp) {

		int[] maxcp = {-1,0};
		int mlen = main.length();
		
		for ( int p = 0 ;p<muststart ; p++ ) {
			int len = cp(main, repeatthis, p, qp, 1,mlen);
			
			int maxlen = Math.min(len, muststart-p);
			
			if ( maxlen > maxcp[1] ) {
				maxcp[0]=p;
				maxcp[1]=maxlen;
			}
		}
		
		return maxcp;
	}
	
	
	public static void testBoundedMAXCP(int m) {
		long tsa=0,tbf=0;
		
		// For m=0 the text is 5000 chars, doubling per step; each run compares every mustStart
		// against the O(n) brute force, so cost grows quadratically.
		int slen = (int)(Math.pow(2, m)*5000);
		int minstart = 5;
		
		long modbuild=0;
		long modtsa=0;
		
		Vector factors = new Vector();
		
		for ( int t=0 ; t < 10 ; t++ ) {

			long ctsa = 0, ctmodtsa=0;
			
			String s = getRndAB(slen+(int)(Math.random()*minstart));
			
			long b4 = System.currentTimeMillis();
			int ott0=0;
			SuffixTree st = new SuffixTree(s);
			
			long afterbuild = System.currentTimeMillis();
			
			modbuild += afterbuild-b4;
			
			tsa+=afterbuild-b4;
			ctsa+=afterbuild-b4;
			
			long ot=System.currentTimeMillis();
			// Fills the min-start caches up front so their cost is timed apart from the queries.
			st.root.getMinStart();
			modtsa+=System.currentTimeMillis()-ot;
			
			
			
			for ( int mustStart = 1 ; mustStart < s.length() ; mustStart++ ) {

				String pattern = s;
				
				int sp=mustStart;
				
				int mlen = Math.min(s.length()-sp,sp+sp);

				b4 = System.currentTimeMillis();
				int[] lcp = st.max_cp_at_maxstart(mustStart, pattern, sp, false);
				afterbuild = System.currentTimeMillis();
				
				int[] lcpbf = getLongestCPBF(s, mustStart,pattern , sp);
				long aftertbf = System.currentTimeMillis();
				
				
				tsa+=afterbuild-b4;
				tbf+=aftertbf-afterbuild;
				ctsa+=afterbuild-b4;
				ctmodtsa+=aftertbf-afterbuild;
				
				if ( mustStart%10000 == 0 )
					System.out.printf("test %d/%d completed so far: %.2f (SA wo init: %.2f minstart: %.2f) %.2f (BF) factor: %.2f\n",t+1,mustStart,(tsa)/1000.,(tsa-modbuild)/1000.,modtsa/1000.,tbf/1000.,(0.+tbf)/tsa);

				// Only lengths are compared, since several starts can give the same longest match.
				if ( lcp[1] != lcpbf[1] ) {// results correct?
					st.root.printTree("  ");
					st.max_cp_at_maxstart(mustStart, pattern, sp, true);
					String msg = String.format("error at: %d got %d,%d vs %d,%d\ns: %s %s\nq: %s\n",mustStart,lcp[0],lcp[1],lcpbf[0],lcpbf[1],s.substring(0,mustStart),s.substring(mustStart),pattern.substring(mustStart));
					System.out.printf("TREE BUILDING\n");
					new SuffixTree(s,true);
					throw new FRuntimeException(msg);
				}
			}
		
			double factor=(0.+ctmodtsa)/(ctsa);
			
			System.out.printf("test %d completed so far: %.2f (SA) %.2f (BF) factor: %.2f test[%d] factor: %.2f\n",t+1,tsa/1000.,tbf/1000.,(0.+tbf)/tsa,t,factor);
			
			factors.add(factor);
		}

		System.err.printf("pot: %d minslength: %d factors: %s\n", m, slen, NumUtils.getNumInfo(factors).getInfoWithQ());
			
	}
	
	public static int[] getMaxRepeatLengthsBF( String s ) {
		

		int len = s.length();
		
		int[] lengths = new int[len];
		
		for ( int i = 0 ; i < len ; i++ ) {
			// Candidate repeat lengths are kept below half the remaining text.
			int maxrep = (int) (0.5*(len-i));
			
            for ( int reps=1 ; reps < maxrep ; reps++ ) {
            	
				boolean rep = false;
				
				for ( int j = i+reps ; j <= len-reps ; j++ ) {
					boolean differ=false;
					for ( int p = 0 ; p < reps ; p++ ) {
						if ( s.charAt(i+p) != s.charAt(j+p) ) {
							differ=true;
							break;
						}
					}
					
					if ( differ == false ) {
						rep=true;
					}
				}
				
				String pre = s.substring(i, i+reps);
				boolean exists = s.indexOf(pre,i+reps)>=0;
				
				// The hand loop and indexOf must agree on whether the prefix occurs again at or
				// after i+reps.
				if ( rep != exists ) throw new FRuntimeException("%d,%d valid: %s %s : %s\n%s\n\n",i,reps,rep,pre,exists,s);

				
				if ( rep  ) 
					lengths[i] = reps;
			}
		}
		
		return lengths;
	}

	
	public static void main(String[] args) {
		
		
		if ( args.length>0) {
			testBoundedMAXCP(Integer.parseInt(args[0]));
			return ;
		}		
		

		String s ="ababaa";
		
		SuffixArray sar = new SuffixArray(s);
		sar.calcLCP();
		sar.printFull(new PrintWriter(System.out));

		SuffixTree st = new SuffixTree(s,sar.SA,sar.LCP);
		st.root.printTree(" ");			
		
		for ( int i = 0 ; i < s.length() ; i++ ) {
			String suffix = s.substring(i);
			int maxcp = st.max_cp(s.substring(i));
			System.out.printf("%s maxcp: %d check: %d\n", suffix,maxcp,maxcp_bf(s, suffix));
		}
		
		int slen=200;
		int qlen=30;
		
		for ( int j = 0 ; j < 100 ; j++ ) {
			String rnd = getRndAB(slen);
			SuffixTree rst = new SuffixTree(rnd);
			// get rnd strings
			
			
			for ( int i = 0 ; i < 100 ; i++ ) {
				String str = getRndAB(qlen);
				int maxcp = rst.max_cp(str);
				int check = maxcp_bf(rnd,str);

				if ( maxcp == check ) {
					System.out.printf("%d/%d PASSED\n",j,i);
				} else {
					System.out.printf("%d/%d FAIL (%d vs %d)\n",j,i,maxcp,check);
				}
			}
		}
		
	}
}
