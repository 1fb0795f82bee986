/*
 * Keeps a relational catalogue of experiments, their conditions, differential-regulation analyses
 * ("diffregs") and ordered series of diffregs, and mirrors these rows in a classification DAG. The
 * constructor runs init, which creates the prefixed tables, prepares the shared statements, loads
 * or creates the "experiment classification" DAG with its default root entry, rebuilds the
 * per-taxid analysis handlers listed in tax2class, and fetches one entry mapper per EXP_TYPE.
 * Writes go through insertExperiment, saveSeries and saveDiffReg: each inserts a row, takes its
 * generated id, and adds a DAG entry with a term such as "exp:7" that the type's mapper ties back
 * to that id. Readers rebuild DiffRegAnalysis and DiffRegSeries objects from these rows and from
 * the data tables stored under each diffreg's dataprefix. The delete, clear and drop methods walk
 * the same tables, and cleanUpExpClassifDAG removes DAG entries whose rows no longer exist.
 */
package lmu.utils.experiment;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SQLUtils;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGHandlerDB;
import lmu.utils.dag.DAGMappingHandlerDB;
import lmu.utils.dag.DBBasedDAGEntryMapper;
import lmu.utils.tuple.Tuple3;

import org.jdom.Element;

public class ExperimentDBInfos
{
	/**
	 * Shared by every statement, query and DAG handler in this class, including the per-taxid
	 * handlers.
	 */
	public DbConnection con;
	Logger log =  LogConfig.getLogger();
	
	/**
	 * Guards init, so the methods that call init again before writing do not recreate tables or
	 * statements; clear sets it back to false to force a rebuild.
	 */
	boolean inited = false;
	
	/**
	 * Each definition is passed to con.create together with prefix, and the table name that call
	 * returns is kept in the matching *_tbl field.
	 */
	DbDefinition exp_table_def = new DbDefinition("experiment", true, new String[]{
			"dbid int auto_increment primary key",
			"name text",
			"title text",
			"technology text",
			"description text",
			"organism text",
			"taxid int",
			"value_type text",
			"num_conditions int",
			"num_samples int",
			"config_xml longtext"
	});
	
	DbDefinition expcond_table_def = new DbDefinition("expcondition", true, new String[]{
			"dbid int auto_increment primary key",
			"exp_id int",
			"name text",
			"description text",
			"num_replicates int"
	});
	
	/**
	 * The rep1, rep2 and fcrep fields hold comma-joined column names (see saveDiffReg and
	 * loadDiffRegConfig). dataprefix names the tables that hold the analysis data, and inseries is
	 * true for diffregs written by saveSeries. The entries after the KEYDEFS marker repeat
	 * existing column names instead of defining new ones.
	 */
	DbDefinition diffreg_table_def = new DbDefinition("diffreg", true, new String[]{
			"dbid int auto_increment primary key",
			"exp_id int",
			"entity_field char(255)",
			"cond1 text",
			"cond2 text",
			"fc_field text",
			"pvalue_field text",
			"mean1_field text",
			"mean2_field text",
			"rep1_field text",
			"rep2_field text",
			"fcrep_field text",
			"inseries boolean default false",
			"dataprefix text",
			"entity_type char(255) default \"MappedEntity\"",
			"mapping_src char(255) default \"Mapping\"",
			"KEYDEFS",
			"exp_id",
			"inseries"
	});
	
	/**
	 * One row per diffreg in a series; order_no is the diffreg's position in the series, taken
	 * from the loop index in saveSeries.
	 */
	DbDefinition series2diffreg_def = new DbDefinition("series2diffreg", true, new String[]{
			"series_id int",
			"diffreg_id int",
			"order_no int",
			"label text",
			"xvalue float",
			"KEYDEFS",
			"series_id",
			"order_no",
			"diffreg_id"
	});
	
	DbDefinition series_table_def = new DbDefinition("series", true, new String[]{
			"dbid int auto_increment primary key",
			"exp_id int",
			"name text",
			"description text",
			"KEYDEFS",
			"exp_id"
	});
	
	/**
	 * Records which taxids have an analysis handler and which table prefix that handler uses, so
	 * init can rebuild analysisDagHandlers on the next start.
	 */
	DbDefinition tax2class_def = new DbDefinition("tax2class", true, new String[]{
			"taxid int",
			"classprefix char(255)",
			"PRIMARY_KEYDEFS",
				"taxid",
				"classprefix",
			"KEYDEFS",
				"taxid"
	});
	
	
	/**
	 * Prepared once in init; callers pass each one through con.getStatement before binding
	 * parameters.
	 */
	PreparedStatement exp_inserter;
	PreparedStatement exp_getter;
	PreparedStatement exp_conf_getter;
	PreparedStatement cond_inserter;
	PreparedStatement diffreg_inserter;
	PreparedStatement series_inserter;
	PreparedStatement series_getter;
	PreparedStatement diffreg_getter;
	PreparedStatement diffregForExp_getter;
	PreparedStatement series2diffreg_inserter;
	PreparedStatement tax2class_inserter;
	
	
	/**
	 * Passed to con.create for every table and prepended to the prefixes of the DAG handlers.
	 */
	String prefix = "";
	
	String exp_tbl, exp2class_tbl, exp2diffreg_tbl, cond_tbl, diffreg_tbl, series_tbl, series2diffreg_tbl, tax2class_tbl;
	
	public static final String DEFAULT_EXP_CLASSIFICATION = "all experiments";
	public static final String DEFAULT_MAPPING_SRC = "auto";
	public static final String AUTO_ANALYSIS_PROVIDER = "auto classification";
	public static final String ANALYSIS_MAPPING_SRC = "analysis";

	/**
	 * The classification DAG over experiments, series and diffregs; its entries use the terms from
	 * EXP_TYPE.getTerm.
	 */
	DAG expDAG = null;
	DAGHandlerDB dagHandler = null;
	DAGMappingHandlerDB dagMappingHandler = null;
	DAGEntry DEFAULT_EXP_CLASS_ENTRY = null;
	/**
	 * Keyed by taxid. Entries are added lazily by getAnalysis and getExperimentAnalysis, and init
	 * reloads them from tax2class.
	 */
	HashMap<Integer,TaxAnalysisHandler> analysisDagHandlers = new HashMap<Integer, ExperimentDBInfos.TaxAnalysisHandler>();
	
	/**
	 * Holds one mapper per EXP_TYPE, each linking row ids of that type to expDAG entries; init
	 * fills it.
	 */
	HashMap<EXP_TYPE,DBBasedDAGEntryMapper> et2mapper = new HashMap<ExperimentDBInfos.EXP_TYPE, DBBasedDAGEntryMapper>();
	
	
	/**
	 * Passed to the per-taxid handlers and to DataTable.saveToDb. The main handlers built in init
	 * get null until setSqlNFSDir is called.
	 */
	File sql_tmp_dir = null;
	
	static final String PROVIDER="exp"; 
	/**
	 * Bundles the DAG handler and mapping handler for one taxid, both using their own table
	 * prefix.
	 */
	class TaxAnalysisHandler
	{
		int taxid;
		String tbl_prefix;
		DAGHandlerDB dagHandler;
		DAGMappingHandlerDB mappingHandler;
		TaxAnalysisHandler(int taxid)
		{
			// With prefix "x" and taxid 10, the tables get the prefix "x_tax_10_classification_".
			this(taxid, ExperimentDBInfos.this.prefix+"_tax_"+taxid+ "_classification_");
		}
		TaxAnalysisHandler(int taxid, String prefix)
		{
			this.taxid = taxid;
			this.tbl_prefix = prefix;
			dagHandler = new DAGHandlerDB(con, tbl_prefix, sql_tmp_dir);
			mappingHandler = new DAGMappingHandlerDB(con, tbl_prefix, sql_tmp_dir);
			// Every construction writes its (taxid, prefix) row. Because the statement is "insert
			// ignore", rebuilding a handler from an existing tax2class row in init leaves the
			// table unchanged and does not fail. init must prepare tax2class_inserter before any
			// handler is built.
			try
			{
				tax2class_inserter = con.getStatement(tax2class_inserter);
				tax2class_inserter.setInt(1, taxid);
				tax2class_inserter.setString(2, prefix);
				tax2class_inserter.execute();
			}
			catch(SQLException e)
			{
				throw new FRuntimeException("sql error: %s while inserting new analysis to taxonomy: %d", e, e.getMessage(), taxid);
			}
		}
		
		void clear()
		{
			dagHandler.clear();
			mappingHandler.clear();		
		}
		
		void drop()
		{
			dagHandler.drop();
			mappingHandler.drop();
		}
	}

	public DAGHandlerDB getDAGHandler()
	{
		return dagHandler;
	}	
	public DAGMappingHandlerDB getDAGMappingHandler()
	{
		return dagMappingHandler;
	}
	public DBBasedDAGEntryMapper getDAGMapper(EXP_TYPE et)
	{
		return et2mapper.get(et);
	}
	
    /**
     * The "get" overloads throw when no handler exists for the taxid. The "create" overloads build
     * one, and the three-argument create uses ANALYSIS_MAPPING_SRC as the mapping source.
     */
    public DBBasedDAGEntryMapper getAnalysis(String provider, String name, int taxid)
	{
		return getAnalysis(provider, name, DEFAULT_MAPPING_SRC, taxid);
	}
	public DBBasedDAGEntryMapper getAnalysis(String provider, String name, String mapping_src, int taxid)
	{
		return getAnalysis(provider, name, mapping_src, taxid, false);
	}
	public DBBasedDAGEntryMapper createAnalysis(String provider, String name, String mapping_src, int taxid)
	{
		return getAnalysis(provider, name, mapping_src, taxid, true);		
	}
	public DBBasedDAGEntryMapper createAnalysis(String provider, String name, int taxid)
	{
		return getAnalysis(provider, name, ANALYSIS_MAPPING_SRC, taxid, true);		
	}
	/**
	 * Resolves in three steps: the handler for the taxid, then the DAG by name and provider, then
	 * that DAG's mapping for mapping_src. The create flag is passed on to each step.
	 */
	public DBBasedDAGEntryMapper getAnalysis(String provider, String name, String mapping_src, int taxid, boolean create)
	{
		TaxAnalysisHandler xh = analysisDagHandlers.get(taxid);
		if(xh==null)
		{
			if(!create)throw new FRuntimeException("cannot find analysis %s:%s to taxid: %d in expdb (no analysis is saved for taxid %d)", provider, name, taxid, taxid);
			analysisDagHandlers.put(taxid, xh=new TaxAnalysisHandler(taxid));
		}
		DAG dag = xh.dagHandler.getDAG(name, provider, false, create);
		log.debug("got dag "+dag+" name: "+dag.name+" provider: "+dag.provider);
		DBBasedDAGEntryMapper mapping = xh.mappingHandler.getMapping(dag, mapping_src, create);
		return mapping;
		
	}
	
	/**
	 * The three kinds of object that get entries in the classification DAG. Each kind has its own
	 * term prefix.
	 */
	public static enum EXP_TYPE
	{
		EXPERIMENT("experiment"),
		SERIES("series"),
		DIFFREG("diffreg");
		public String name;
		/**
		 * Registering with EnumGetter lets get(String) find a constant by its lower-case name, for
		 * example "series".
		 */
		EXP_TYPE(String name)
		{
			this.name = name;
			EnumGetter.add(name, this);
		}
		
		public static EXP_TYPE get(String s)
		{
			return (EXP_TYPE) EnumGetter.get(s, true);
		}
		
		/**
		 * Builds the DAG term for a row id; for example, DIFFREG with id 12 gives "diff:12".
		 */
		public String getTerm(int id)
		{
			switch (this)
			{
			case EXPERIMENT:
				return "exp:"+id;
			case SERIES:
				return "series:"+id;
			case DIFFREG:
				return "diff:"+id;
			default:
				ExceptionManager.throwRuntimeException("unknown term rule for EXP_TYPE "+this);
			}
			// Required by the compiler, which cannot tell that the call in the default branch
			// throws.
			return null;
		}
		
		/**
		 * Reverses getTerm: "series:5" gives (SERIES, 5), and any unknown prefix gives null. A
		 * known prefix must be followed by ':' and an integer.
		 */
		public static Pair<EXP_TYPE, Integer> getFromTerm(String term)
		{
			String[] split = term.split(":");
			EXP_TYPE type = null;
			switch (split[0])
			{
			case "exp":
				type = EXPERIMENT;
				break;
			case "series":
				type = SERIES;
				break;
			case "diff":
				type = DIFFREG;
				break;
			}
			if (type==null)return null;
			
			return(Pair.create(type, Integer.parseInt(split[1])));
		}
	}
	
	/**
	 * Sends the directory to every handler that exists now. Handlers built later read it from
	 * sql_tmp_dir.
	 */
	public void setSqlNFSDir(File dir)
	{
		sql_tmp_dir = dir;
		dagHandler.setNFSDir(dir);
		dagMappingHandler.setNFSDir(dir);
		for (TaxAnalysisHandler x:analysisDagHandlers.values()){
			x.dagHandler.setNFSDir(dir);
			x.mappingHandler.setNFSDir(dir);
		}
				
	}
	
	
	/**
	 * Uses an empty table prefix.
	 */
	public ExperimentDBInfos(DbConnection con, File sql_tmp_dir)
	{
		this(con, "", sql_tmp_dir);
	}
	
	
	/**
	 * The tables, statements and DAGs are ready when this returns, because init runs here.
	 */
	public ExperimentDBInfos(DbConnection con, String prefix, File sql_tmp_dir)
	{
		this.con = con;
		this.prefix = prefix;
		this.sql_tmp_dir = sql_tmp_dir;
		log.debug("expdb got connection: "+con.getConnection());
		this.init();
	}
	
	/**
	 * The order matters: tables first, because the statements need their names; tax2class_inserter
	 * before the handler reload, because TaxAnalysisHandler uses it; expDAG before the mappers
	 * that refer to it.
	 */
	void init()
	{
		if(inited)return;
		inited = true;
		exp_tbl = con.create(exp_table_def, prefix);
		cond_tbl = con.create(expcond_table_def, prefix);
		diffreg_tbl = con.create(diffreg_table_def, prefix);
		series_tbl = con.create(series_table_def, prefix);
		series2diffreg_tbl = con.create(series2diffreg_def, prefix);
		tax2class_tbl = con.create(tax2class_def, prefix);
		
		
		exp_inserter = con.prepareStatement("insert into "+exp_tbl+" "+
				" (name, title, technology, description, organism, taxid, value_type, num_conditions, num_samples, config_xml) values "+
				" (?,     ?,        ?,        ?,             ?,       ?,      ? ,          ?,              ?,          ?); ");
		exp_getter = con.prepareStatement("select dbid from "+exp_tbl+" where name = ? and title = ?;");
		exp_conf_getter = con.prepareStatement("select config_xml from "+exp_tbl+" where dbid = ?;");
		cond_inserter = con.prepareStatement("insert into "+cond_tbl+" "+
				"  (exp_id, name, description, num_replicates) values "+
				"  (?,     ?,        ?,        ?            );");
		diffreg_inserter = con.prepareStatement("insert into "+diffreg_tbl+" "+
				" (exp_id, entity_field, cond1, cond2, fc_field, pvalue_field, mean1_field, mean2_field, rep1_field, rep2_field, fcrep_field, inseries, dataprefix, entity_type, mapping_src) values "+
				"  (?,          ?,         ?,    ?,        ?,      ?,                 ?,          ?,           ? ,     ?     ,       ?   ,       ?    ,      ?   ,       ?    ,      ?);");
		series_inserter = con.prepareStatement("insert into "+series_tbl+" "+
				" (exp_id, name, description) values "+
				" (   ?,    ?,      ? );");
		series_getter = con.prepareStatement("select dbid from "+series_tbl+" where name= ? ;");
		diffreg_getter = con.prepareStatement("select dr.dbid from "+diffreg_tbl+" dr, "+exp_tbl+" e where e.dbid=dr.exp_id and dr.cond1= ? and cond2= ? and e.name=? ;");
		diffregForExp_getter = con.prepareStatement("select dbid from "+diffreg_tbl+" where exp_id=?;");
		series2diffreg_inserter = con.prepareStatement("insert into "+series2diffreg_tbl+" "+
				" (series_id, diffreg_id, order_no, label, xvalue) values  "+
				" (?,              ?    ,   ?,    ?,      ? );");
		
		tax2class_inserter = con.prepareStatement("insert ignore into "+tax2class_tbl+
				"(taxid, classprefix) values (?, ?);");		
		
		
		dagHandler = new DAGHandlerDB(con, prefix+"_daghandler", null);
		dagMappingHandler = new DAGMappingHandlerDB(con, prefix+"_dagmapping", null);
		expDAG = dagHandler.createDAG("experiment classification", "lmu", false);		
		DEFAULT_EXP_CLASS_ENTRY = expDAG.getByName(DEFAULT_EXP_CLASSIFICATION);
		// A new root entry is added with the flag that addNodeAndMapping uses for entries without
		// a parent.
		if(DEFAULT_EXP_CLASS_ENTRY==null)DEFAULT_EXP_CLASS_ENTRY = expDAG.addDAGEntry(true, DEFAULT_EXP_CLASSIFICATION, DEFAULT_EXP_CLASSIFICATION);
		
		// Rebuilds one handler per stored row, using the stored prefix rather than the default
		// one.
		SQLUtils.apply(con.query("select taxid, classprefix from "+tax2class_tbl), a-> analysisDagHandlers.put(a.getInt(1),  new TaxAnalysisHandler(a.getInt(1), a.getString(2))));
		
		// Uses the constant name, not the name field, so the mapping sources are
		// "EXPERIMENT_auto", "SERIES_auto" and "DIFFREG_auto".
		for (EXP_TYPE et:EXP_TYPE.values()) et2mapper.put(et, dagMappingHandler.getMapping(expDAG, et.toString()+"_"+DEFAULT_MAPPING_SRC, true));
		// These statements are declared next to deleteSeries, which uses them.
		delSeriesOverview = con.prepareStatement("delete from "+series_tbl+" where dbid=?;" );
		delSeries2DiffReg = con.prepareStatement("delete from "+series2diffreg_tbl+" where series_id=?;");
		getSeries4DiffReg = con.prepareStatement("select series_id from "+series2diffreg_tbl+" where diffreg_id=?;"); 
		
	}
	
	/**
	 * Returns the dbid of the first row with this name and title. When no row matches, it returns
	 * null or, if requested, throws. LQ keeps the bound statement text for the error message.
	 */
	public Integer getExperiment(String name, String title, boolean throw_ex_if_not_in_table)
	{
		String LQ = "";
		try
		{
			PreparedStatement ps = con.getStatement(exp_getter);
			int CNT = 0;
			ps.setString(++CNT, name);
			ps.setString(++CNT, title);
			LQ = ""+ps;
			ResultSet r = ps.executeQuery();
			if(r.first())return r.getInt(1);
			if(throw_ex_if_not_in_table)throw new FRuntimeException("experiment with name: %s and title: %s not found in exp db!", name, title);
		}
		catch(SQLException e)
		{
			throw new FRuntimeException("sql error: %s while looking for experiment: name: %s title: %s last query: %s", e, e.getMessage(), name, title, LQ);
		}
		return null;
		
	}
	
	public ExperimentInfo getExperimentInfo(int expid)
	{
		return getExperimentInfo(expid, true);
	}
	/**
	 * With require false, a missing row leaves name null, so the result is null. A stored row
	 * whose name is null also gives null.
	 */
	public ExperimentInfo getExperimentInfo(int expid, boolean require)
	{
		ExperimentInfo e = new ExperimentInfo(expid, require);
		if(e.name==null)return null;
		return e;
	}
	public String getExperimentName(int eid)
	{
		return getExperimentInfo(eid).name;
	}
	
	/**
	 * Parses the XML that insertExperiment stored in config_xml. Returns null when no row matches
	 * or when the SQL error handler returns.
	 */
	public Element getExpConfig(int exp_id)
	{
		Element e = null;
		try
		{
			PreparedStatement ps = con.getStatement(exp_conf_getter);
			ps.setInt(1, exp_id);
			ResultSet r = ps.executeQuery();
			if(r.first())
				e = XMLUtils.makeElement(r.getString(1));
			
		}
		catch(SQLException ex)
		{
			ExceptionManager.handleSQLException(log, "unable to get config for experiment with id "+exp_id, ex);
		}
		
		return e;
	}
	
	/**
	 * Refuses a second experiment with the same name and title. After the insert, the experiment
	 * gets a DAG entry under the default classification entry; for example, generated id 7 gives
	 * the term "exp:7" and a mapping from 7 to that entry.
	 */
	public int insertExperiment(String name, String title, String description_doc, String technology, String description, String organism, int tax_id, String value_type, int num_conditions, int num_samples, Element config)
	{
		init();
		Integer eid = getExperiment(name, title, false);
		if(eid!=null)throw new FRuntimeException("experiment with name: %s and title: %s is already in db!", name, title);
		
		String lastquery=null;
		try
		{
			PreparedStatement ps = con.getStatement(exp_inserter);
			int CNT = 0;
			ps.setString(++CNT, name);
			ps.setString(++CNT, title);
			ps.setString(++CNT, technology);
			ps.setString(++CNT, description);
			ps.setString(++CNT, organism);
			ps.setInt(++CNT, tax_id);
			ps.setString(++CNT, value_type);
			ps.setInt(++CNT, num_conditions);
			ps.setInt(++CNT, num_samples);
			// Stored pretty-printed; getExpConfig parses it back into an Element.
			ps.setString(++CNT, XMLUtils.prettyXML(config));
			lastquery=""+ps;
			
			ps.execute();
			int id = SQLUtils.getGeneratedId(ps);
			addNodeAndMapping(DEFAULT_EXP_CLASS_ENTRY, id, name, EXP_TYPE.EXPERIMENT.getTerm(id), EXP_TYPE.EXPERIMENT);
			log.debug("adding exp DAGentry: "+name+" (exp:"+id+")");
			return id;
		}
		catch(SQLException e)
		{
			throw new FRuntimeException("sql error: %s while inserting experiment %s last query: %s", e, e.getMessage(), title, lastquery);
		}
		
	}
	
	public DiffRegDataTableConfig loadDiffRegConfig(int dbid)
	{
		return loadDiffRegConfig(dbid, null);
	}
	
	
	
	public DiffRegDataTableConfig loadDiffRegConfig(int dbid, Tuple3<Integer, String, String> infos)
	{
		return loadDiffRegConfig(dbid, infos, true);
	}
	/**
	 * When infos is given, it is filled with exp_id, cond1 and cond2 as output values. With
	 * require false, a missing row gives null instead of an error.
	 */
	public DiffRegDataTableConfig loadDiffRegConfig(int dbid, Tuple3<Integer,String,String> infos, boolean require)
	{
		String lastquery = null;
		try
		{
			
			lastquery = "select * from "+diffreg_tbl+" where dbid = "+dbid;
			ResultSet r = con.queryWithError(lastquery, require, "cannot find analysis with id: "+dbid+" in "+diffreg_tbl);
			if(!require && (!r.first()))return null;
			// Loads the analysis data from the tables that saveDiffReg wrote under this
			// dataprefix.
			DataTable dt = DataTable.readFromDb(con.getConnection(), r.getString("dataprefix"));
			if(infos!=null)
			{
				infos.set0(r.getInt("exp_id"));
				infos.set1(r.getString("cond1"));
				infos.set2(r.getString("cond2"));
			}


			String rep1 = r.getString("rep1_field"), rep2 = r.getString("rep2_field");
			String fcrep = r.getString("fcrep_field");
			String mapping_src = r.getString("mapping_src");
			String entity_type = r.getString("entity_type");
			// Reverses the join in saveDiffReg; for example, "r1,r2" gives [r1, r2], and a NULL
			// column gives null.
			Vector<String>
				rep1_fields  = rep1==null?null:ObjectGetter.toVector(rep1.split(",")),
				rep2_fields  = rep2==null?null:ObjectGetter.toVector(rep2.split(",")),
				fcrep_fields = fcrep==null?null:ObjectGetter.toVector(fcrep.split(","));
			
			return (new DiffRegDataTableConfig(dt, r.getString("entity_field"), r.getString("fc_field"), r.getString("pvalue_field"), r.getString("mean1_field"), r.getString("mean2_field"), rep1_fields, rep2_fields, fcrep_fields, entity_type, mapping_src));
		}
		catch(SQLException e)
		{
			throw new FRuntimeException("sql error: %s while fetching diffreg %d last query: %s", e, e.getMessage(), dbid, lastquery);
		}
		
		
		
	}
	
	/**
	 * Reads one row ahead: gotnext tells whether the current row has not yet been returned. Each
	 * call to next loads the full analysis and then advances the cursor, and it returns null once
	 * the rows are used up.
	 */
	class DiffRegIterator implements Iterator<DiffRegAnalysis>
	{
		ResultSet rs = null;
		boolean gotnext = false;
		public DiffRegIterator(String where_clause)
		{
			String query = "select dbid from "+diffreg_tbl;
			// The clause is inserted as raw SQL after "where".
			if(where_clause!=null) query+=" where "+where_clause;
			try
			{
				rs = con.query(query);
				gotnext = rs.next();				
	
			}
			catch(SQLException e)
			{
				throw new FRuntimeException("sql error: %s while getting data from analysis table, query was: %s", e, e.getMessage(), query);
			}
			
		}		
		
		@Override
		public boolean hasNext()
		{
			return gotnext;
		}

		@Override
		public DiffRegAnalysis next()
		{
			if(!hasNext())return null;
			DiffRegAnalysis x = null;
			try
			{
				x =loadDiffReg(rs.getInt(1));
				gotnext = rs.next();
				
			}
			catch (SQLException e)
			{
				throw new FRuntimeException("sql error: %s while getting next item  from diffreg table", e, e.getMessage());
			}
			return x;
		}
		
	}
	
	public Iterator<DiffRegAnalysis> getDiffRegs(String where_clause)
	{
		return new DiffRegIterator(where_clause);
	}
	/**
	 * Holds one series2diffreg row.
	 */
	public class SeriesAnalysisInfo
	{
		public int series_id, diffreg_id,  order;
		public String label;
		public Double xvalue;
		public SeriesAnalysisInfo(ResultSet r)
		{
			try
			{
				this.series_id = r.getInt("series_id");
				this.diffreg_id = r.getInt("diffreg_id");
				this.order = r.getInt("order_no");
				this.label = r.getString("label");
				// Under JDBC, getDouble returns 0 for SQL NULL, so a missing xvalue is read back
				// as 0.0.
				this.xvalue = r.getDouble("xvalue");
			}
			catch(SQLException e)
			{
				throw new FRuntimeException("sql error: %s while loading series analysis", e, e.getMessage());
			}
		}
		
	
	}
		
	public SeriesInfo getSeriesInfo(int dbid)
	{
		return getSeriesInfo(dbid, true);
	}
	/**
	 * With require false, a missing row gives null, as getExperimentInfo does.
	 */
	public SeriesInfo getSeriesInfo(int dbid, boolean require)
	{
		SeriesInfo i = new SeriesInfo(dbid, require);
		if(i.name==null)return null;
		return i;
	}
	
	public class SeriesInfo
	{
		public int dbid;
		public int expid;
		public String name, description;
		SeriesInfo(int dbid)
		{
			this(dbid, true);
		}
		SeriesInfo(int dbid, boolean require)
		{
			this.dbid = dbid;
			String query =  "select * from "+series_tbl+" where dbid = "+this.dbid+";";
			try
			{
				ResultSet r = con.queryWithError(query, require, "cannot find series with id: %d", dbid);
				// Returns with name still null, which getSeriesInfo uses as the "not found"
				// signal.
				if(!require && (!r.first()))return;
				expid = r.getInt("exp_id");
				name = r.getString("name");
				description = r.getString("description");
				
			}
			catch (SQLException e)
			{
				throw new FRuntimeException("sql error: %s while loading series: %d last query: %s",  e, e.getMessage(), dbid, query); 
			}
		}
		public Vector<SeriesAnalysisInfo> getAnalyses()
		{
			// Ordering by order_no gives the diffregs in the same order saveSeries wrote them.
			String query = "select * from "+series2diffreg_tbl+" where series_id="+dbid+" order by order_no asc"; 
			return SQLUtils.map(con.query(query), r -> new SeriesAnalysisInfo(r));
			
		}
	}
	
	/**
	 * When no condition matches, name and description stay null and nreplicates stays 0. The query
	 * string is used only in the error message; the lookup itself goes through a parameterised
	 * statement prepared on each call.
	 */
	public class ConditionInfo
	{
		public String name, description;
		public int nreplicates;
		ConditionInfo(int exp_id, String name)
		{
			String query = "select * from "+cond_tbl+" where exp_id = "+exp_id+" and name='"+name.replace("%", "%%")+"'";
			try
			{
				PreparedStatement ps = con.prepareStatement("select * from "+cond_tbl+" where exp_id=? and name=?;");

				ps.setInt(1,exp_id);
				ps.setString(2,name);
				ResultSet r = ps.executeQuery();
				if(r.next())
				{
					this.name = r.getString("name");
					this.description = r.getString("description");
					this.nreplicates = r.getInt("num_replicates");
				}
				
			}
			catch(SQLException e)
			{
				throw new FRuntimeException("sql error: %s while loading experiment condition: %s from experiment %d last query: %s", e, e.getMessage(), name, exp_id, query);
			}
			
		}
	}	
	public class ExperimentInfo
	{
		public int dbid;
		public String name, title, description, org;
		public int taxid;
		public ExperimentInfo(int dbid)
		{
			this(dbid, true);
		}
		public ExperimentInfo(int dbid, boolean require)
		{
			this.dbid = dbid;
			String query="";
			try
			{
				ResultSet r = con.queryWithError(query="select * from "+exp_tbl+" where dbid="+dbid+";", require, "cannot find experiment with id: %d", dbid);
				if(!require && (!r.first()))return;
				name = r.getString("name");
				title = r.getString("title");
				description = r.getString("description");
				org = r.getString("organism");
				taxid = r.getInt("taxid");
			}
			catch(SQLException e)
			{
				throw new FRuntimeException("sql error: %s while loading experiment: %d last query: %s", e, e.getMessage(), dbid, query);
			}
		}
		
		/**
		 * True when at least one row has this condition name. It also returns false when the SQL
		 * error handler returns.
		 */
		public boolean checkCondition(String cond_name)
		{
			String query = "select * from "+cond_tbl+" where exp_id = "+dbid+" and name='"+cond_name+"'";
			System.out.println(query);
			try
			{
				// the condition name is bound as a parameter instead of being spliced into the query
				PreparedStatement ps = con.prepareStatement("select * from "+cond_tbl+" where exp_id=? and name=?;");
				ps.setInt(1, dbid);
				ps.setString(2, cond_name);
				ResultSet r = ps.executeQuery();
				return r.next();
			}
			catch (SQLException e)
			{
				ExceptionManager.handleSQLException(log, "unable to check if condition exists", e);
			}
			return false;
			
		}
		
		public ConditionInfo getCondition(String cond_name)
		{
			return new ConditionInfo(dbid, cond_name);
		}
		
		/**
		 * Builds one SeriesInfo per series, and each of those runs its own query.
		 */
		public Vector<SeriesInfo> getSeries()
		{
			String query = "select dbid from "+series_tbl+" where exp_id="+dbid+"; ";
			return SQLUtils.map(con.query(query), rs -> new SeriesInfo(rs.getInt(1)));			
		}
		
		/**
		 * Leaves out diffregs that belong to a series; those are reached through getSeries and
		 * getAnalyses.
		 */
		public Vector<Integer> getDiffRegs()
		{
			String query = "select dbid from "+diffreg_tbl+" where exp_id="+dbid+" and NOT inseries ";
			return SQLUtils.map(con.query(query), rs -> rs.getInt(1));
		}
		/**
		 * Labels each diffreg. cond2 "control" gives only cond1, so ("heat","control") becomes
		 * "heat" and ("heat","cold") becomes "heat vs cold".
		 */
		public Vector<Pair<Integer,String>> getDiffRegsWithName(boolean w_inseries)
		{
			String query = null;
			if(w_inseries)query = "select dbid,cond1,cond2 from "+diffreg_tbl+" where exp_id="+dbid;
			else query = "select dbid,cond1,cond2 from "+diffreg_tbl+" where exp_id="+dbid+" and NOT inseries ";
			return SQLUtils.map(con.query(query), rs ->
			{
				if(rs.getString(3).equals("control"))return Pair.create(rs.getInt(1), rs.getString(2));
				return Pair.create(rs.getInt(1), rs.getString(2)+" vs "+rs.getString(3));
			});
		}
		public Vector<Pair<Integer,String>> getDiffRegsWithName()
		{
			return getDiffRegsWithName(false);
		}
	}
	
	/**
	 * A null tax_id lists every experiment.
	 */
	public Vector<ExperimentInfo> getExperiments(Integer tax_id)
	{
		String query = "select dbid from "+exp_tbl;
		if(tax_id!=null)query+=" where taxid="+tax_id+";";
		return SQLUtils.map(con.query(query), rs -> new ExperimentInfo(rs.getInt(1)));
	}
	
	public Vector<SeriesInfo> getSeries()
	{
		String query = "select dbid from "+series_tbl;
		return SQLUtils.map(con.query(query), rs -> new SeriesInfo(rs.getInt(1)));
		
	}
	
	/**
	 * Reads the diffreg row to get its experiment id and condition names, then loads that
	 * experiment and both conditions. A condition name with no matching row gives null name and
	 * description.
	 */
	public DiffRegAnalysis loadDiffReg(int dbid)
	{
		Tuple3<Integer, String, String> infos = Tuple3.create(0,"","");
		DiffRegDataTableConfig config = loadDiffRegConfig(dbid, infos);
		ExperimentInfo ei = new ExperimentInfo(infos.get0());
		log.debug("expeirmentinfos: "+infos);
		ConditionInfo ci1 = ei.getCondition(infos.get1()), ci2 = ei.getCondition(infos.get2());
		DiffRegAnalysis dra = new DiffRegAnalysis(ei.name, ei.description, ei.org, ei.taxid, ci1.name, ci1.description, ci2.name, ci2.description, config);
		dra.setId(dbid);
		return dra;
	}
	
	/**
	 * Finds a diffreg by its two condition names and the name of its experiment, and loads the
	 * first match. Returns null when nothing matches.
	 */
	public DiffRegAnalysis getDiffRegByName(String cond1, String cond2, String exp)
	{
		DiffRegAnalysis ret = null;
		try
		{
			PreparedStatement ps = con.getStatement(diffreg_getter);
			int CNT = 0;
			ps.setString(++CNT, cond1);
			ps.setString(++CNT, cond2);
			ps.setString(++CNT, exp);
			log.debug( ps.toString());
			ResultSet r = ps.executeQuery();
			if(r.first())
			{
				if(ret!=null)
					ExceptionManager.throwRuntimeException("diffreg with cond1 >%s<, cond2 >%s< in experiment >%s< is not unique!", cond1, cond2, exp);
				ret = loadDiffReg(r.getInt(1));
			}
		}
		catch(SQLException e)
		{
			ExceptionManager.handleSQLException(log, "unable to get series by name", e);
		}
		
		return ret;
	}
	
		
	
	/**
	 * Unlike ExperimentInfo.getDiffRegs, this also includes diffregs that belong to series.
	 */
	public Vector<DiffRegAnalysis> getDiffRegForExp(int eid)
	{		
		Vector<DiffRegAnalysis> ret = new Vector<DiffRegAnalysis>();
		try
		{
			PreparedStatement ps = con.getStatement(diffregForExp_getter);
			ps.setInt(1,eid);
			ResultSet r = ps.executeQuery();
			while(r.next())
			{
				ret.add(loadDiffReg(r.getInt(1)));
			}
		}
		catch(SQLException e)
		{
			ExceptionManager.handleSQLException(log, "unable to load diffregs for exp with id "+eid, e);
		}
		return ret;
	}
	
	
	
	public boolean checkForSeries(String name)
	{
		try
		{
			PreparedStatement ps = con.getStatement(series_getter);
			ps.setString(1, name);
			ResultSet r = ps.executeQuery();
			return r.first();
		}
		catch(SQLException e)
		{
			ExceptionManager.handleSQLException(log, "unable to get series by name", e);
		}
		return false;
		
	}
	public SeriesInfo getSeriesByName(String name)
	{
		return getSeriesByName(name, true);
	}
	
	/**
	 * Names are looked up across all experiments. A missing name throws when require is true and
	 * gives null otherwise.
	 */
	public SeriesInfo getSeriesByName(String name, boolean require)
	{
		SeriesInfo ret = null;
		
		try
		{
			PreparedStatement ps = con.getStatement(series_getter);
			ps.setString(1, name);
			ResultSet r = ps.executeQuery();
			if(r.first())
			{
				if(ret!=null)
					ExceptionManager.throwRuntimeException("series with name "+name+" is not unique!");
				ret = new SeriesInfo(r.getInt(1));
			}
			else if(require)ExceptionManager.throwRuntimeException("series with name "+name+" does not exist!");
		}
		catch(SQLException e)
		{
			ExceptionManager.handleSQLException(log, "unable to get series by name", e);
		}
		
		return ret;	
	}
	public SeriesInfo loadSeriesInfo(int series_id)
	{
		return new SeriesInfo(series_id);
	}
	
	/**
	 * Rebuilds the series in order_no order. Each diffreg's condition pair comes from the infos
	 * filled by loadDiffRegConfig, and the labels and xvalues come from the link rows in the same
	 * order.
	 */
	public DiffRegSeries loadSeries(int series_id)
	{
		SeriesInfo seriesinfo = new SeriesInfo(series_id);
		ExperimentInfo einfo = new ExperimentInfo(seriesinfo.expid);
		
		Vector<SeriesAnalysisInfo> analyses = seriesinfo.getAnalyses();
		Vector<Pair<String,String>> condpairs = new Vector<Pair<String,String>>();
		Vector<DiffRegDataTableConfig> diffregs = new Vector<DiffRegDataTableConfig>();
		for(SeriesAnalysisInfo a:analyses)
		{
			Tuple3<Integer,String,String> infos = Tuple3.create(0,"","");
			diffregs.add(loadDiffRegConfig(a.diffreg_id, infos));
			condpairs.add(Pair.create(infos.get1(), infos.get2()));
		}
		return (new DiffRegSeries(series_id, einfo.name, einfo.description, seriesinfo.name, seriesinfo.description, einfo.org, einfo.taxid, diffregs, condpairs, ObjectGetter.map(analyses, o-> o.label), ObjectGetter.map(analyses, o->o.xvalue)));
	}
	
	
	/**
	 * Series names must be unique across the database. The experiment's DAG entry must already
	 * exist, because the series entry goes under it. Each diffreg is saved with inseries true, so
	 * saveDiffReg does not attach it to the experiment; it is attached to the series entry here
	 * instead.
	 */
	public int saveSeries(int exp_id, DiffRegSeries series)
	{
		
		init();
		if(getSeriesByName(series.name, false)!=null)
			ExceptionManager.throwRuntimeException("series with this name already exists - "+series.name);
		String LQ=null;
		try
		{
			series_inserter = con.getStatement(series_inserter);
			int CNT = 0;
			series_inserter.setInt(++CNT, exp_id);
			series_inserter.setString(++CNT, series.name);
			series_inserter.setString(++CNT, series.description);
			series_inserter.execute();
			int series_id = SQLUtils.getGeneratedId(series_inserter);
			
			series2diffreg_inserter = con.getStatement(series2diffreg_inserter);
			series2diffreg_inserter.setInt(1, series_id);

			DAGEntry expnode = this.getDAGEntry(exp_id, EXP_TYPE.EXPERIMENT);
			if(expnode==null) ExceptionManager.throwRuntimeException("no experiment DAG entry for "+series.experiment_name);
			
			DAGEntry seriesnode = addNodeAndMapping(expnode, series_id, series.name, EXP_TYPE.SERIES.getTerm(series_id), EXP_TYPE.SERIES);
			log.debug("got exp dag node "+expnode.getName());			
			// condition_pairs and labels must have at least as many entries as diffregs. For
			// example, the pair ("A","B") gives the DAG name "AVSB" and the term "diff:<id>".
			for(int i=0;i<series.diffregs.size();i++)
			{
				DiffRegDataTableConfig config = series.diffregs.get(i);
				Pair<String, String> cond = series.condition_pairs.get(i);
				int diffid = saveDiffReg(exp_id, cond.getFirst(), cond.getSecond(), config, true);
				addNodeAndMapping(seriesnode, diffid, cond.getFirst()+"VS"+cond.getSecond(), EXP_TYPE.DIFFREG.getTerm(diffid), EXP_TYPE.DIFFREG);
				int diffreg_CNT = 0;
				series2diffreg_inserter.setInt(++diffreg_CNT, series_id);
				series2diffreg_inserter.setInt(++diffreg_CNT, diffid);
				series2diffreg_inserter.setInt(++diffreg_CNT, i);
				series2diffreg_inserter.setString(++diffreg_CNT, series.labels.get(i));
				// xvalues may be null or shorter than diffregs; missing positions are passed as
				// null. For example, with three diffregs and two xvalues, the third gets null.
				Double xval = series.xvalues==null || series.xvalues.size() <= i ? null : series.xvalues.get(i);
				SQLUtils.setDouble(series2diffreg_inserter, ++diffreg_CNT, xval);
				
				LQ=""+series2diffreg_inserter;
				series2diffreg_inserter.execute();
			}
			return series_id;
			
			
			
		}
		catch(SQLException e)
		{
			throw new FRuntimeException("sql error: %s while inserting diffreg series: %s to exp: %d last query: %s", e, e.getMessage(), series, exp_id, LQ);
		}
		
	}
	
	public int saveDiffReg(int exp_id, String cond1, String cond2, DiffRegDataTableConfig config, boolean inseries)
	{
		return saveDiffReg(exp_id, config.data, cond1, cond2, config.entity_idx_field, config.fc_field, config.pvalue_field, config.mean1_field, config.mean2_field, config.rep1_fields, config.rep2_fields, config.fcrep_fields, inseries, config.entityType, config.mapping_src);
	}
	/**
	 * Each call creates a new table prefix, so every analysis has its own data tables.
	 */
	public int saveDiffReg(int exp_id, DataTable data, String cond1, String cond2, String entity_idx_field,  String fc_field,  String pvalue_field, String mean1_field, String mean2_field, Vector<String> rep1_fields, Vector<String> rep2_fields, Vector<String> fcrep_fields, boolean inseries, String entityType, String mapping_src)
	{
		init();
		String LQ=null;
		
		try
		{
			
			String dataprefix = SQLUtils.generatePrefix(con.getConnection().createStatement(), 10, "_expdiffreg");
			
			PreparedStatement ps= con.getStatement(diffreg_inserter);
			int CNT = 0;
			ps.setInt(++CNT, exp_id);
			ps.setString(++CNT, entity_idx_field);
			ps.setString(++CNT, cond1);
			ps.setString(++CNT,cond2);
			ps.setString(++CNT, fc_field);
			ps.setString(++CNT, pvalue_field);
			ps.setString(++CNT,mean1_field);
			ps.setString(++CNT, mean2_field);
			ps.setString(++CNT, rep1_fields==null?null:StringUtils.join(",", rep1_fields));
			ps.setString(++CNT, rep2_fields==null?null:StringUtils.join(",", rep2_fields));
			ps.setString(++CNT, fcrep_fields==null?null:StringUtils.join(",", fcrep_fields));
			ps.setBoolean(++CNT, inseries);
			ps.setString(++CNT, dataprefix);
			ps.setString(++CNT, entityType);
			ps.setString(++CNT, mapping_src);
			LQ=""+ps;
			ps.execute();
			log.info("dt headers: "+data.header.getHeaderNames());
			data.saveToDb(con.getConnection(), dataprefix, sql_tmp_dir);
			// Reads the generated keys of ps itself, so the data tables written in between do not
			// change the id.
			int id = SQLUtils.getGeneratedId(ps);
			
			String termPostfix =  cond1+"VS"+cond2;
			// Diffregs that belong to a series are attached to the series entry by saveSeries
			// instead.
			if(!inseries)
			{
				DAGEntry expnode = this.getDAGEntry(exp_id, EXP_TYPE.EXPERIMENT);
				if(expnode==null) ExceptionManager.throwRuntimeException("no experiment DAG entry with term "+EXP_TYPE.EXPERIMENT.getTerm(exp_id));
				addNodeAndMapping(expnode, id, termPostfix, EXP_TYPE.DIFFREG.getTerm(id), EXP_TYPE.DIFFREG);
			}
			return id;
		}
		catch(SQLException e)
		{
			throw new FRuntimeException("sql error: %s while inserting analysis %s vs %s to exp: %d last query: %s", e, e.getMessage(), cond1, cond2, exp_id, LQ);
		}
		
	}
	
	PreparedStatement delSeriesOverview, delSeries2DiffReg, getSeries4DiffReg;
	/**
	 * With delete_analyses set, a linked diffreg is deleted only when no other series links it.
	 * The link rows are removed before the series row. DAG entries for the removed rows stay until
	 * cleanUpExpClassifDAG runs.
	 */
	public void deleteSeries(int series_id, boolean delete_analyses)
	{
		if(delete_analyses)
		{
			
			SeriesInfo seriesInfo = loadSeriesInfo(series_id);
			for(SeriesAnalysisInfo sann:seriesInfo.getAnalyses())
			{
				try
				{
					PreparedStatement ps = con.getStatement(getSeries4DiffReg);
					ps.setInt(1, sann.diffreg_id);
					ResultSet r = ps.executeQuery();
					boolean other_found = false;
					// The series being deleted appears among its own link rows. Any other
					// series_id means the diffreg is shared; for example, rows 4 and 9 while
					// deleting 4 keep the diffreg.
					while(r.next())
					{
						if(r.getInt(1)!=series_id)
						{
							other_found = true;
							break;
						}
					}
					if(!other_found)
						deleteAnalysis(sann.diffreg_id);
				}
				catch(SQLException e)
				{
					ExceptionManager.handleSQLException(log, "unable to determine whether diffreg is only contained in one series", e);
				}
			}
		}
		try
		{
			PreparedStatement ps = con.getStatement(delSeries2DiffReg);
			ps.setInt(1, series_id);
			ps.execute();
		}
		catch(SQLException e)
		{
			ExceptionManager.handleSQLException(log, "unable to delete series2diffreg mapping", e);
		}
		
		try
		{
			PreparedStatement ps = con.getStatement(delSeriesOverview);
			ps.setInt(1, series_id);
			ps.execute();
		}
		catch(SQLException e)
		{
			ExceptionManager.handleSQLException(log, "unable to delete series from overview", e);
		}
		
		
		
				
	}
	
	/**
	 * The dataprefix must be read before the row is deleted, because it names the data tables to
	 * drop. Link rows in series2diffreg are not touched here.
	 */
	public void deleteAnalysis(int dbid)
	{
		String Q = "";
		try
		{
			
			String dataprefix = con.queryWithError(Q="select dataprefix from "+diffreg_tbl+" where dbid="+dbid,true, "cannot find analysis with id: %d (to delete)", dbid
					).getString(1);
			DataTable.dropTables(con.getConnection(), dataprefix);			
			con.execWithError("unable to delete analysis from diffreg table",  "delete from "+diffreg_tbl+" where dbid="+dbid);
			
		}
		catch(SQLException e)
		{
			throw new FRuntimeException("sql error: %s while dropping analysis %d vs %s to exp: %d last query: %s", e, e.getMessage(), Q);
		}
	}
	
	
	/**
	 * Used by clear and drop to go over every table this class owns.
	 */
	Vector<String> getTables()
	{
		return ObjectGetter.toVector(new String[]{exp_tbl, cond_tbl,diffreg_tbl,series_tbl,series2diffreg_tbl,tax2class_tbl});
	}
	/**
	 * After clearing, all tables except tax2class are empty and init has rebuilt the default classification entry
	 * and mappers.
	 */
	public void clear()
	{
		log.info("expdb start clearing");
		
		// Goes through deleteAnalysis so each analysis's data tables are dropped; deleting the
		// rows alone would leave those tables behind.
		SQLUtils.apply(con.query("select dbid from "+diffreg_tbl), xr-> deleteAnalysis(xr.getInt(1)));
		
		// tax2class rows stay, because the per-taxid handlers below are kept and only emptied.
		for (String t:getTables())if(!t.equals(tax2class_tbl))con.exec("delete from "+t);
		log.info("start clearing");
		dagHandler.clear();
		dagMappingHandler.clear();
		ObjectGetter.apply(analysisDagHandlers.values(), xah-> xah.clear());
		inited = false;
		this.init();
	}
	
	/**
	 * Empties only the DAG and mapping content; the catalogue tables keep their rows.
	 */
	public void clearAnalysis()
	{
		dagHandler.clear();
		dagMappingHandler.clear();
		ObjectGetter.apply(analysisDagHandlers.values(), xah-> xah.clear());
	}
	
	
	/**
	 * After clearing, removes the tables themselves, including tax2class, and then the tables of
	 * every DAG handler.
	 */
	public void drop()
	{
		clear();
		for (String t:getTables())con.exec("drop table "+t);
		dagHandler.drop();
		dagMappingHandler.drop();
		ObjectGetter.apply(analysisDagHandlers.values(), xah-> xah.drop());
	}
	
	/**
	 * Does not check for duplicate condition names; returns the generated id.
	 */
	public int addCondition(int experiment_id, String name, String description, int nreplicates)
	{
		init();
		String LQ = null;
		try
		{
			PreparedStatement ps = con.getStatement(cond_inserter);
			int CNT = 0;
			ps.setInt(++CNT, experiment_id);
			ps.setString(++CNT,  name);
			ps.setString(++CNT, description);
			ps.setInt(++CNT, nreplicates);
			LQ = ""+ps;
			ps.execute();
			System.out.println(LQ);
			return SQLUtils.getGeneratedId(ps);			
		}
		catch(SQLException e)
		{
			throw new FRuntimeException("sql error: %s while inserting experiment condition %s to exp: %d last query: %s", e, e.getMessage(), name, experiment_id, LQ);
		}
		
	}
	
	/**
	 * For example, (3, SERIES) looks up the entry with the term "series:3".
	 */
	public DAGEntry getDAGEntry(int id, EXP_TYPE type)
	{
		return expDAG.getByTerm(type.getTerm(id));
	}
	
	
	public DAG getExperimentClassificationDAG()
	{
		if(!inited) init();
		return expDAG;
		
	}
	
	public DBBasedDAGEntryMapper getExperimentAnalysis(DAG analysis_dag, int tax_id, boolean create)
	{		
		return getExperimentAnalysis(analysis_dag.provider, analysis_dag.name, tax_id, create);
	}
	
	/**
	 * Like getAnalysis, but always uses ANALYSIS_MAPPING_SRC as the mapping source and throws when
	 * no DAG is found.
	 */
	public DBBasedDAGEntryMapper getExperimentAnalysis(String provider, String name, int tax_id, boolean create)
	{		
		TaxAnalysisHandler ah = analysisDagHandlers.get(tax_id);
		if(ah==null && !create)throw new FRuntimeException("could not find analysis %s:%s to taxid: %s (there are no analyses to taxid: %d at all) in exp db", provider, name, tax_id, tax_id);
		if(ah==null)analysisDagHandlers.put(tax_id, ah=new TaxAnalysisHandler(tax_id));
		DAG dag = create?ah.dagHandler.createDAG(name, provider, false):ah.dagHandler.getDAG(name, provider, false);
		if(dag==null)
			throw new FRuntimeException("could not find analysis %s:%s to taxid: %s in expdb", provider, name, tax_id);
		return ah.mappingHandler.getMapping(dag, ANALYSIS_MAPPING_SRC, create);
	}
	
	/**
	 * A null parent makes the entry a root, using the flag argument of addDAGEntry. The type's
	 * mapper then links dbid to the new entry.
	 */
	public DAGEntry addNodeAndMapping(DAGEntry parent, int dbid, String name, String term, EXP_TYPE type)
	{
		DAGEntry result = expDAG.addDAGEntry(parent==null, name, term);
		if(parent!=null)parent.addChild(result);
		getDAGMapper(type).addMapping(dbid, result);
		return result;
	}
	
	
	/**
	 * Calls updateMappings with sql_tmp_dir on each of the three per-type mappers.
	 */
	public void updateClassification()
	{
		for(DBBasedDAGEntryMapper dbdblm:et2mapper.values()) dbdblm.updateMappings(sql_tmp_dir);
	}
	
	/**
	 * Adds the experiment's entry as a child of the given entry; the mappings are updated only
	 * when update is true.
	 */
	public void classifyExperiment(int exp_id, DAGEntry extDAGEntry, boolean update)
	{
		extDAGEntry.addChild(getDAGEntry(exp_id, EXP_TYPE.EXPERIMENT));

		if(!update)return;
		updateClassification();
		

	}
	
	/**
	 * Returns null when no handler exists; it never creates one.
	 */
	public Pair<DAGHandlerDB, DAGMappingHandlerDB> getTaxAnalysisHandler(int taxid)
	{
		TaxAnalysisHandler tah = analysisDagHandlers.get(taxid);
		if(tah==null)return null;
		return Pair.create(tah.dagHandler, tah.mappingHandler);
	}
	
	/**
	 * Returns null when the taxid has no handler, even if create is true.
	 */
	public Pair<DBBasedDAGEntryMapper, DAG>  getTaxAnalysisDAG(int taxid, String dag_name, String provider, String mapping_src, boolean create)
	{
		TaxAnalysisHandler tah = analysisDagHandlers.get(taxid);
		if(tah==null)return null;
		DAG analysis_dag = tah.dagHandler.getDAG(dag_name, provider, false, create);
		DBBasedDAGEntryMapper dbdagmapping = tah.mappingHandler.getMapping(analysis_dag, mapping_src, create);
		return Pair.create(dbdagmapping, analysis_dag);
	}
	/**
	 * The argument becomes the DAG name, and AUTO_ANALYSIS_PROVIDER is always the provider. The
	 * per-experiment overload uses names such as "exp: 5", with a space, which differ from the
	 * "exp:5" terms.
	 */
	public DBBasedDAGEntryMapper getExperimentAnalysisDAG(String provider, boolean create)
	{
		DAG analysis_dag = dagHandler.getDAG(provider, AUTO_ANALYSIS_PROVIDER, false, create);
		DBBasedDAGEntryMapper dbdagmapping = dagMappingHandler.getMapping(analysis_dag, ANALYSIS_MAPPING_SRC, create);
		return dbdagmapping;
	}
	public DBBasedDAGEntryMapper getExperimentAnalysisDAG(int exp_id, boolean create)
	{
		return getExperimentAnalysisDAG("exp: "+exp_id, create);
	}
	
	
	/**
	 * Does nothing when the DAG is absent. The mapping is deleted before the DAG it refers to.
	 */
	public void deleteAnalyisDAG(int exp_id)
	{
		if(!dagHandler.doesDAGExists("exp: "+exp_id, AUTO_ANALYSIS_PROVIDER)) return;
		
		DAG analysis_dag = dagHandler.getDAG("exp: "+exp_id, AUTO_ANALYSIS_PROVIDER, false);
		DBBasedDAGEntryMapper mapping = dagMappingHandler.getMapping(analysis_dag, ANALYSIS_MAPPING_SRC);
		mapping.delete();
		analysis_dag.delete();
		
	}
	
	/**
	 * Adds to the given DAG the tree experiment, then its series, then each series' diffregs, plus
	 * diffregs outside any series placed directly under the experiment. Terms are prefix + name +
	 * id; for example, prefix "s_", name "E1" and id 4 give "s_E14".
	 */
	public DAGEntry addExperimentStructureDAG(DAG dag, int exp_id, String prefix)
	{
		ExperimentInfo einfo = new ExperimentInfo(exp_id);
		
		DAGEntry expdage = dag.addDAGEntry(false, einfo.name, prefix+einfo.name+exp_id);
		expdage.attribs.put("exp_id", exp_id);
		for(SeriesInfo sinfo:einfo.getSeries())
		{
			DAGEntry seriesdage = dag.addDAGEntry(false, sinfo.name, prefix+sinfo.name+sinfo.dbid);
			seriesdage.attribs.put("series_id", sinfo.dbid);
			expdage.addChild(seriesdage);
			for(SeriesAnalysisInfo saninfo:sinfo.getAnalyses())
			{
				DiffRegAnalysis dr = loadDiffReg(saninfo.diffreg_id);
				DAGEntry dre = dag.addDAGEntry(false, dr.getName(), prefix+dr.getName()+dr.dbid);
				dre.attribs.put("diff_id", dr.dbid);
				seriesdage.addChild(dre);
			}
		}
		for(Integer di: einfo.getDiffRegs())
		{
			DiffRegAnalysis dr = loadDiffReg(di);
			DAGEntry dre = dag.addDAGEntry(false, dr.name, prefix+dr.getName()+dr.dbid);
			expdage.addChild(dre);
		}
		return expdage;
	}
	
	/**
	 * Uses the same term formula as addExperimentStructureDAG, so callers can find those entries.
	 */
	public Vector<Pair<Integer,String>> seriesStructureTerms(int exp_id, String prefix)
	{
		Vector<Pair<Integer, String>> ret = new Vector<Pair<Integer,String>>();
		ExperimentInfo einfo = new ExperimentInfo(exp_id);
		for(SeriesInfo sinfo:einfo.getSeries())
			ret.add(Pair.create(sinfo.dbid,prefix+sinfo.name+sinfo.dbid));
			
		return ret;
	}
	/**
	 * Lists the diffregs of series first and then those outside any series, using the same term
	 * formula.
	 */
	public Vector<Pair<Integer,String>> diffRegStructureTerms(int exp_id, String prefix)
	{
		Vector<Pair<Integer, String>> ret = new Vector<Pair<Integer,String>>();
		ExperimentInfo einfo = new ExperimentInfo(exp_id);
		for(SeriesInfo sinfo:einfo.getSeries())
			for(SeriesAnalysisInfo saninfo:sinfo.getAnalyses())
			{
				DiffRegAnalysis dr = loadDiffReg(saninfo.diffreg_id);
				ret.add(Pair.create(dr.dbid, prefix+dr.getName()+dr.dbid));
				
			}
		for(Integer di: einfo.getDiffRegs())
		{
			DiffRegAnalysis dr = loadDiffReg(di);
			ret.add(Pair.create(di,prefix+dr.getName()+dr.dbid));
		}
		return ret;
	}
	
	/**
	 * Collects entries whose term decodes to an id with no matching row, and removes them only
	 * after the iteration. Entries whose term does not decode, such as the default classification
	 * entry, are skipped.
	 */
	public void cleanUpExpClassifDAG()
	{
		if(!inited)init();
		Iterator<DAGEntry> it = expDAG.getEntryIterator();
		Vector<DAGEntry> deletable = new Vector<DAGEntry>();
		while(it.hasNext())
		{
			DAGEntry e = it.next();
			Pair<EXP_TYPE, Integer> p = EXP_TYPE.getFromTerm(e.getTerm());
			System.out.println(e.getTerm());
			if(p==null)continue;
			switch (p.getFirst())
			{
			case EXPERIMENT:
				if(getExperimentInfo(p.getSecond(), false)==null)
					deletable.add(e);
				break;
			case SERIES:
				if(getSeriesInfo(p.getSecond(), false)==null)
					deletable.add(e);
				break;
			case DIFFREG:
				if(loadDiffRegConfig(p.getSecond(), null, false)==null)
					deletable.add(e);
				break;
			}
		}
		for(DAGEntry d:deletable)expDAG.removeDAGEntry(d);
	}
	
	
	/**
	 * Opens the database and then, in this order: drops it, creates an analysis, deletes series,
	 * deletes diffregs and cleans up the DAG, each only when its option is given. The taxid falls
	 * back to the fixed default shown.
	 */
	public static void main(String[] args)
	{
		SimpleOptionParser sop = new SimpleOptionParser("drop","prefix", "nfs", "taxid", "analysis", "delSeries", "delDiff", "cleanup");
		sop.setSwitches("drop","cleanup");
		sop.setDir("nfs");
		sop.setInt("taxid");
		sop.setOptional("prefix","nfs", "taxid", "analysis", "delSeries", "delDiff");
		SQLConnectionOptionParser sqlo = new SQLConnectionOptionParser();
		if(!OptionParser.parseParams(args, true, false, true, sop,sqlo))return;
		String prefix = sop.getOptionalValue("prefix", "");
		ExperimentDBInfos eid = new ExperimentDBInfos(sqlo.getKeepAliveConnection(), prefix, sop.getOptionalFile("nfs"));
		System.out.println("edb inited!");
		if(sop.isSet("drop"))eid.drop();
		int taxid = sop.getOptionalInt("taxid", 4932);
		if(sop.isOptionSet("analysis"))
		{
			String provider = sop.getValue("analysis");
			String name = provider;
			// The analysis value is used as provider, name and mapping source.
			eid.createAnalysis(provider, name, provider, taxid);
		}
		if(sop.isOptionSet("delSeries"))
		{
			// A range such as "3-5" deletes ids 3, 4 and 5. The same form works for delDiff.
			if(sop.getValue("delSeries").contains("-"))
			{
				String[] ser_vals = sop.getValue("delSeries").split("-");
				int fr = Integer.parseInt(ser_vals[0]);
				int to = Integer.parseInt(ser_vals[1]);
				for(int i=fr;i<=to;i++)
					eid.deleteSeries(i, true);
			}
			else
				eid.deleteSeries(sop.getInt("delSeries"), true);
			
		}
		if(sop.isOptionSet("delDiff"))
		{
			if(sop.getValue("delDiff").contains("-"))
			{
				String[] ser_vals = sop.getValue("delDiff").split("-");
				int fr = Integer.parseInt(ser_vals[0]);
				int to = Integer.parseInt(ser_vals[1]);
				for(int i=fr;i<=to;i++)
					eid.deleteAnalysis(i);
			}
			else
				eid.deleteAnalysis(sop.getInt("delDiff"));
			
		}
		if(sop.isSet("cleanup"))
		{
			eid.cleanUpExpClassifDAG();
		}
		
	}
}
