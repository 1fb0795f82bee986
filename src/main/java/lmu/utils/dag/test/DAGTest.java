/*
 * Command-line driver that loads three DAGs from one obo file, reads a gene-to-term table and
 * attaches each term to the first of three mappers that accepts it. It then prints the counts,
 * optionally builds an overlap graph over random significant gene sets, and finally evaluates one
 * fixed set expression through MultiDAGQuery. The nested classes model a graph of DAG entries
 * linked by overlap, explanations built as ordered add/subtract steps over those entries, and a
 * score computed from set membership.
 */
package lmu.utils.dag.test;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;
import lmu.utils.dag.LiftingDAGOverlapCalculator;
import lmu.utils.dag.MultiDAGQuery;

public class DAGTest {
	
	public interface ExplanationScoreCalculator<A> {
		/**
		 * @return how it is estimated, that a will improve the score
		 */
		double estimateEffect( A a );
		
		/**
		 * calculates score
		 */
		double score( Collection<A> explaination );
	}
	
	public enum SETOPERATION {
		ADD,SUBSTRACT
	}
	
	/**
	 * Scores strings only by their membership in four sets. Callers may replace these sets, as
	 * getExplanation does.
	 */
	public static class SetBasedExplanationScorer implements ExplanationScoreCalculator<String> {
		double pos_effect = 2;
		double neg_effect = -0.1;
		/**
		 * if unclear but ignore strategy
		 */
		double unclear_ingore_effect = 0.05;
		
		
		/**
		 * Used in IGNORING for a significant string that has not been explained yet.
		 */
		double ignore_signif_score = -0.05;
		
		/**
		 * getExplanation sets this to -0.1 per significant, so 20 significants give -2.
		 */
		double SET_OPERATION_PUNISHMENT = - 0.01;
		
		STRATEGY strat = STRATEGY.EXPLAINING ;
		
		HashSet<String> significants = new HashSet();
		HashSet<String> nonchanging = new HashSet();
		HashSet<String> explained = new HashSet();
		HashSet<String> ignored = new HashSet();
		
		@Override
		public double estimateEffect( String s ){
			// In EXPLAINING, a significant string is worth 2, or 1 if it is already explained. An
			// ignored string is worth 0, and anything else -0.1. The significant check comes
			// first, so a string that is both significant and ignored takes the significant value.
			switch( strat ){
			case EXPLAINING:
				if( significants.contains(s)){
					if( explained.contains(s) )
						return ((double)1/2)*pos_effect;
					return pos_effect;
				}
				if( ignored.contains(s))
					return 0;
				return neg_effect;
			// In IGNORING, a nonchanging string earns pos_effect, and a string found in no set
			// earns 0.05. An unexplained significant string costs 0.05.
			case IGNORING:
				if( significants.contains(s)){
					if( explained.contains(s) )
						return 0;
					return ignore_signif_score;
				}
				if( ignored.contains(s))
					return 0;
				if( nonchanging.contains(s))
					return pos_effect;
				return unclear_ingore_effect;
			}
			// Reached only for a strategy constant that neither case above handles.
			return 0;
		}
		
		@Override
		public double score( Collection<String> coll ){
			// With n strings of which m are significant, the score is 2m - 0.1(n-m). For example,
			// 10 strings with 3 significants give 6 - 0.7 = 5.3.
			int n = coll.size();
			int m = 0;
			for( String s: coll){
				if( !significants.contains(s)) continue;
				m++;
			}
			return pos_effect*m + neg_effect*(n-m); 
		}		
	}
	
	/**
	 * Pairs an entry with the mapper it came from. addOverlaps fills edges with the nodes linked
	 * to it.
	 */
	static class DAGEntryNode<A> {
		DAGEntryMapper mapper;
		DAGEntry entry;
		Vector<DAGEntry> edges = new Vector();
		public DAGEntryNode( DAGEntry de, DAGEntryMapper mapper){
			this.entry = de;
			this.mapper = mapper;
		}
		
		public Vector<A> getEntries(){
			Vector ret = new Vector();
			// Passes false as the direct flag, so the node's entries follow the mapper's
			// non-direct view.
			Iterator it = mapper.getEntries( entry, false );
			while( it.hasNext() )
				ret.add( it.next() );
			return ret;
		}
	}
	
	static class DAGEntryGraph<A> {
		Vector<DAGEntryMapper> mapper = new Vector();
	
		int nedges = 0;
		
		HashMap<DAGEntry,DAGEntryNode<A>> nodes = new HashMap();
	
		/**
		 * Nodes are keyed by entry alone, so the mapper passed with an entry's first appearance is
		 * the one the node keeps.
		 */
		DAGEntryNode getOrCreate( DAGEntryMapper mapper, DAGEntry entry ){
			DAGEntryNode node = nodes.get( entry );
			if( node == null ){
				nodes.put( entry, node = new DAGEntryNode(entry, mapper) );
			}
			return node;
		}
	
		public void calcAllOverlaps(){
			calcAllOverlaps( null );
		}
		
		/**
		 * calculate all overlaps and store in nodes list
		 * @param excluded_elements passed on to the overlap calculator
		 */
		public void calcAllOverlaps( Collection excluded_elements ){
			// j starts at i, so each unordered pair of mappers, including each mapper with itself,
			// is processed once. Three mappers give six calculators.
			for( int i=0;i<mapper.size();i++ ){
				for( int j=i;j<mapper.size();j++ ){
					LiftingDAGOverlapCalculator c = 
						new LiftingDAGOverlapCalculator( mapper.get(i), mapper.get(j), false, excluded_elements );
					addOverlaps( mapper.get(i), mapper.get(j), c.getOverlappingSets() );
				}
			}
		}
		
		/** 
		 * store pair<dag1,dag2> overlaps in nodes list
		 */
		public void addOverlaps( DAGEntryMapper mapper1, DAGEntryMapper mapper2, Iterator<Pair<DAGEntry,DAGEntry>> overlaps ){
			// Each pair links both nodes to each other and counts once in nedges. A pair seen
			// twice adds its edges twice.
			while( overlaps.hasNext() ){
				Pair<DAGEntry,DAGEntry> pair = overlaps.next();
				DAGEntryNode n1 = getOrCreate( mapper1, pair.getFirst() );
				DAGEntryNode n2 = getOrCreate( mapper2, pair.getSecond() );
				nedges++;
				n1.edges.add( n2 );
				n2.edges.add( n1 );
			}
		}
	
	}
	
	/**
	 * An explanation is an ordered list of (operation, node) steps that starts with ADD of one
	 * node.
	 */
	public static class Explanation<A> {
		
		SETOPERATION firstop = SETOPERATION.ADD;
		
		double complication_punishment;
		
		double calced_score;
		
		DAGEntryGraph graph;
		ExplanationScoreCalculator<A> scorer;
		
		Vector<Pair<SETOPERATION,DAGEntryNode>> explanation = new Vector();
		
		int num_signif = 0;
		int num_other;
		
		/**
		 * Replays the steps in order, starting from an empty set. Order matters: ADD a then
		 * SUBSTRACT b drops b's elements, while SUBSTRACT b then ADD a keeps those that a holds.
		 */
		void score(){
			HashSet<A> current = new HashSet();
			for( Pair<SETOPERATION,DAGEntryNode> pair: explanation ){
				Vector entry_ele = pair.getSecond().getEntries();
				switch( pair.getFirst()){
				case ADD:
					for( Object a: entry_ele )
						current.add( (A)a );
					break;
				case SUBSTRACT:
					for( Object a: entry_ele )
						current.remove( (A)a );
					break;
				}
			}
			calced_score = scorer.score( current );
		}
		
		/**
		 * initial explanation with node
		 */
		public Explanation( DAGEntryNode n1, DAGEntryGraph graph, ExplanationScoreCalculator<A> scorer ){
			explanation.add( new Pair(SETOPERATION.ADD,n1) );
			this.graph = graph;
			this.scorer = scorer;
		}
		
		/**
		 * extends ex_old by node combined with op
		 */
		public Explanation( Explanation ex_old, DAGEntryNode node, SETOPERATION op ){
			// Copies the old steps into this object's own Vector, so extending an explanation
			// leaves ex_old's list as it was.
			explanation.addAll( ex_old.explanation );
			explanation.add( new Pair(op,node) );
			graph = ex_old.graph;
			scorer = ex_old.scorer;
		}
		
	}
	
	public enum STRATEGY {
		EXPLAINING, IGNORING
		
	}
	
	/**
	 * Fills a SetBasedExplanationScorer with the strategy and the four membership sets.
	 */
	static Explanation getExplanation( STRATEGY s, DAGEntryGraph graph, HashSet significants, HashSet nonchanging, HashSet ignored, HashSet explained ){		
		LogConfig.getLogger();
		SetBasedExplanationScorer ex_scorer = new SetBasedExplanationScorer();
		ex_scorer.SET_OPERATION_PUNISHMENT = -0.1*significants.size();
		ex_scorer.strat = s;
		ex_scorer.significants = significants;
		ex_scorer.nonchanging = nonchanging;
		ex_scorer.ignored = ignored;
		ex_scorer.explained = explained;
		return null;
	}
	
	public static void explainTest( Vector<DAGEntryMapper> mappers, Vector genes ){
		Logger log = LogConfig.getLogger();
		
		//test explanation algo
		double per_signi = 0.05; //prozent an signifs
		double per_noch = 0.2; //prozent an nonchanging
		double space_random = 0.1; //random spread added to the signifs
		
		// With 1000 genes, signifs targets 50 plus up to 100 more (50 to 149), and nonchanging
		// targets 200 plus up to 499 more.
		HashSet signifs = getRandomSignifs(  genes, (int)(genes.size()*per_signi), (int)(genes.size()*space_random));
		HashSet nonchanging = getRandomSignifs(   genes, (int)(genes.size()*per_noch), (int)(genes.size()*0.5));
		
		HashSet ignored = new HashSet();
		HashSet explained = new HashSet();
		
		// Removing significant genes from nonchanging makes the two sets disjoint before their
		// sizes are logged.
		for( Object o: signifs ){
			nonchanging.remove( o );
		}
		
		log.info( "start explain test with %d mappers %d genes, " 
			+ " %d signifs %d nonchanges", mappers.size(), genes.size(), signifs.size(), nonchanging.size() );
		
		//build overlap graph
		DAGEntryGraph graph = new DAGEntryGraph();
		graph.mapper.addAll( mappers );
		// The significant genes go to every overlap calculation as its excluded elements.
		graph.calcAllOverlaps( signifs );
		
		log.info( "inited explanation got %d nodes and %d edges", graph.nodes.size(), graph.nedges );
		
	}
		
	public static HashSet getRandomSignifs( Vector genes, int base, int range ){
		// Draws genes with replacement until the set holds rand distinct genes, so more draws than
		// rand may be needed.
		int rand = base + (int)(range*Math.random());
		HashSet ret = new HashSet();
		while( ret.size() < rand )
			ret.add( genes.get( (int)(Math.random()*genes.size())) );
		return ret;
		
	}

	public static void main (String[] args){
		
		// logcon configures logging and is also passed to the parser, so its options are parsed
		// together with sop's.
		LogConfig logcon = new LogConfig();
		logcon.configureLog( logcon );
		logcon.suppressLongHelp( true );
		
		SimpleOptionParser sop = new SimpleOptionParser( 
				"go","mapping", "d","nl","sigtests","expltest" );

		// go and mapping take file arguments, and the other four names are plain switches.
		sop.setFile( "go", "mapping" );
		sop.setSwitches( "d", "nl", "sigtests", "expltest" );
		
		// Stops main when parameter parsing reports failure.
		if( !OptionParser.parseParams( args, true, false, true, new OptionParser[]{ sop, logcon } ))
			return;

		Vector genes = new Vector();

		File obofile = sop.getFile( "go" );
		boolean make_dot = sop.isSet("d");
		boolean no_levels = sop.isSet("nl");
		boolean sigtests = sop.isSet( "sigtests" );
		boolean explain_test = sop.isSet( "expltest" );
		
		Logger log = LogConfig.getLogger();
		
		log.info( "start loading obo(s)");
		// All three DAGs are read from the same obo file, each under a different namespace name.
		DAG biological_process = DAG.readFromObo( "biological process", "go", 
			obofile, "biological_process" );
		DAG cellular_component = DAG.readFromObo( "cellular component", "go",
			obofile, "cellular_component" );
		DAG molecular_function = DAG.readFromObo( "molecular function", "go", 
			obofile, "molecular_function" );
		
		log.info( "start mapping(s)");
		
		// Keeps the two columns selected by 2 and 4 from tab-separated lines, with comments marked
		// by '!'. entries[0] is then taken as the gene and entries[1] as its term.
		Vector genetable = FileUtils.readCols( sop.getFile( "mapping" ), FileUtils.buildComments('!'), "\t", 2,4);
		HashMap<String,Vector<String>> gene_info = new HashMap();
		int total_mapping = 0;
		
		for( String[] entries: ((Vector<String[]>)genetable) ){
			String g = entries[0];
			// Rows without a gene are skipped and not counted in total_mapping.
			if( g == null ){
				continue;
			}
		
			Vector<String> v = gene_info.get( g );
			if( v == null ){
				gene_info.put( g, v = new Vector());
			}
			// Repeated gene-term rows are kept, so they count more than once in total_mapping.
			v.add( entries[1] );
			total_mapping++;
		}
		
		System.out.printf( "read %d genes and %d mappings\n", gene_info.size(), total_mapping );
		
		Vector flat_genes = new Vector();
		flat_genes.addAll( gene_info.keySet() );
		// All three mappers share the same gene vector.
		DAGEntryMapper map1 = new DAGEntryMapper( biological_process, "mapping", flat_genes, true );
		DAGEntryMapper map2 = new DAGEntryMapper( cellular_component, "mapping", flat_genes, true );
		DAGEntryMapper map3 = new DAGEntryMapper( molecular_function, "mapping", flat_genes, true );
		Vector<DAGEntryMapper> vmaps = new Vector();
		vmaps.add( map1 );
		vmaps.add( map2 );
		vmaps.add( map3 );
		int n_mapping = 0;
		for( Map.Entry<String,Vector<String>> en: gene_info.entrySet()){
			int check = 0;
			Vector<String> s = en.getValue();
			String g = en.getKey();
			for( String term: s ){
				// The break attaches each term to at most one mapper, so check counts terms added,
				// and it can be compared with the gene's term count.
				for( DAGEntryMapper m: vmaps ){
					if( m.addMappingByTerm( g, term, true )){
						check++;
						break;
					}
				}
			}
			if( check != s.size())
				System.out.printf("gene: %s added only %d/%d terms\n", g, check, s.size() );
			n_mapping += check;
		}
		
		System.out.printf("total %d/%d mappings are loaded\n",n_mapping, total_mapping);

		if( explain_test )
			explainTest( vmaps, flat_genes );
		
		// The query knows the mappers by their DAG. dag2m is a separate local lookup used only by
		// the print loop below.
		MultiDAGQuery query = new MultiDAGQuery();
		query.addMapper( map1 );
		query.addMapper( map2 );
		query.addMapper( map3 );
		HashMap<DAG,DAGEntryMapper> dag2m = new HashMap();
		dag2m.put( biological_process, map1 );
		dag2m.put( molecular_function, map3 );
		dag2m.put( cellular_component, map2 );
		
		
		
		DAGEntry de[] = {
			biological_process.getByName( "response to stress" ),
			molecular_function.getByName( "binding" ),
			molecular_function.getByName( "amide binding" ),
			cellular_component.getByName( "protein complex"),
			cellular_component.getByName( "macromolecular complex")
		};
		
		for( DAGEntry d: de ){
			DAGEntryMapper m = dag2m.get(d.dag);
			Vector v = m.getEntryVector(d,false);
			System.out.println( "de: " + d + " term: " + d.getTerm() + " v: " + v.size() );
		}
		{
			// The numbers in the expression name the five entries by argument order, so 0 is
			// response to stress and 4 is macromolecular complex. ^ is intersection, and the
			// resulting indices come back as entity objects.
			Set res = query.query( "(0 ^ 1 ) - (2 + (3-4))", 
					biological_process.getByName( "response to stress" ),
					molecular_function.getByName( "binding" ),
					molecular_function.getByName( "amide binding" ),
					cellular_component.getByName( "protein complex"),
					cellular_component.getByName( "macromolecular complex")
					);
			System.out.printf( "result (%d): %s\n", res.size(), res );
		}
		
		
	}
}
