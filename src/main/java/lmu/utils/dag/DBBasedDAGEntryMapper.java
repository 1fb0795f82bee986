/*
 * Stores which entries are attached to which DAG nodes as (dag_idx, e_idx, direct) rows in one
 * database table, and answers lookups from that table. addMapping writes each direct link plus
 * not-direct rows for the root index -1 and for every ascendant of the node. It sends them through
 * a JDBC batch or, between startMappingBatch and executeBatch, into a TSV file that is bulk-loaded
 * at the end. The key includes the direct flag, so one node/entry pair can hold two rows, and
 * readers therefore count distinct values or dedupe sorted lists. loadFully copies the table into
 * four in-memory maps, which getAnnotatedDAGEntries and getDAGEntries(int, boolean) then use
 * instead of SQL.
 */
package lmu.utils.dag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.SQLUtils;
import lmu.utils.SingleIterator;

public class DBBasedDAGEntryMapper<A> extends DAGEntryMapper<A>{
    /**
     * mapping_tbl is the name returned by con.create and is replaced by reset; every query and
     * statement is built from it.
     */
    String mapping_tbl, dagprefix, mappingprefix;
    DbConnection con;
    public void delete(){
        delete(con, mappingprefix);
    }
    public static void delete(DbConnection con, String mapping_prefix){
        // The name is rebuilt from the prefix rather than read from mapping_tbl, so this works
        // without an instance.
        System.out.println("will drop: "+mapping_prefix+e2dag.getTableName());
        con.exec("drop table if exists "+mapping_prefix+e2dag.getTableName()+";");
    }
    /**
     * The primary key spans all three columns, so the ignore clauses only drop exact repeats and a
     * pair may exist both as direct and as not direct.
     */
    static DbDefinition e2dag=new DbDefinition("dag2entry", new String[]{
        "dag_idx int",
        "e_idx int",
        "direct boolean",
        "PRIMARY_KEYDEFS", "dag_idx", "e_idx", "direct",
        "KEYDEFS", "dag_idx", "e_idx", "direct"});
    public DBBasedDAGEntryMapper(DbConnection con, String mapping_prefix,
                                 String filename, String entry_source_name,
                                 Vector<A> entries){
        this(con, mapping_prefix, new DAG(con, filename, false), entry_source_name, entries);
    }

    PreparedStatement insertPS=null;
    PreparedStatement deletePS=null;

    public DBBasedDAGEntryMapper(DbConnection con, String mapping_prefix,
                                 DAG dag, String entry_source_name, Vector<A> entries){
        super(dag, entry_source_name);
        this.con = con;
        this.mappingprefix = mapping_prefix;
        this.dagprefix = dag.getPrefix();
        // A DAG that is not yet in the database is saved under a newly generated prefix before any
        // mapping refers to it.
        if (dagprefix==null){
            this.dagprefix = SQLUtils.generatePrefix(con, 10, "dag");
            dag.saveToDb(con.getConnection(), dagprefix);
        }
        // With null entries the entry fields are left as they are, but the array and compiled
        // flags are marked set either way.
        if (entries!=null){
            this.entries=entries;
            this.entry_array=entries.toArray();
            this.entry2index=null;
        }
        this.entry_array_set=true;
        this.entries_compiled=true;
        // con.create returns the real table name, so both statements can only be prepared after
        // it.
        mapping_tbl=con.create(e2dag, this.mappingprefix);
        insertPS=con.prepareStatement("insert ignore into "+mapping_tbl+
                                               " (dag_idx, e_idx, direct) values (?, ?, ?);");
        deletePS=con.prepareStatement("delete from "+mapping_tbl+" where dag_idx=? and e_idx=?;");
    }
    public void reset(){
        // Dropping and recreating empties every mapping, direct and derived, and may give
        // mapping_tbl a new name.
        con.exec("drop table if exists "+mapping_tbl);
        mapping_tbl=con.create(e2dag, this.mappingprefix);
    }
    /**
     * When tmpdir is null, rows are inserted one mapping at a time over JDBC; otherwise they are
     * written to a TSV and bulk-loaded in executeBatch. Only the direct pairs are sent: addMapping
     * writes their ascendant rows as not direct (sending an ascendant pair would mark it direct).
     */
    public void saveMapping(DAGEntryMapper dagentry_mapping, File tmpdir){
        startMappingBatch(tmpdir);
        // The source mapper must build its dag2entries arrays before they are read below.
        dagentry_mapping.compileLookup();
        for (int dag_idx=0; dag_idx<dagentry_mapping.dag2entries_all.length; dag_idx++){
            int[] entry_idxes=dagentry_mapping.dag2entries_all[dag_idx];
            // Nodes with no entries have a null row and are skipped.
            if (entry_idxes==null) continue;
            // Turning the direct list into a set sends each direct pair only once.
            HashSet<Integer> direct=ObjectGetter.toSet(dagentry_mapping.dag2entries_direct[dag_idx]);
            for (Integer e_idx: direct)  addMapping(e_idx,dag_idx);
        }
        executeBatch();
    }
    public DBBasedDAGEntryMapper(DbConnection con, String mapping_prefix,
                                 DAGEntryMapper mapping, File tmpdir){
        // Copies an in-memory mapper into the database, using its DAG, source name and entry list.
        this(con, mapping_prefix, mapping.dag, mapping.entry_source_name, mapping.entries);
        saveMapping(mapping, tmpdir);
    }
    Logger log=LogConfig.getLogger();
    /**
     * These counters run across calls and only feed log messages; they count direct and ascendant
     * rows but not the extra root row.
     */
    int nmappings_added=0;
    int ndirect_mappings=0;
    File batch_tmp=null;
    PrintWriter tmp_pw=null;
    public void startMappingBatch(File tmpdir){
        // A null tmpdir keeps JDBC mode; a non-null tmp_pw is what switches addMapping to writing
        // the file.
        if (tmpdir==null) return;
        try {
            batch_tmp=File.createTempFile("dagmapping_", ".tsv", tmpdir);
            tmp_pw=FileUtils.getWriter(batch_tmp);
        } catch (IOException e){
            throw new FRuntimeException(
                                        "i/o error: %s while creating tmpfile from batch mapping in dir: %s",
                                        e, e.getMessage(), tmpdir);
        }
    }
    public void executeBatch(){
        if (tmp_pw==null) return;
        // Closing flushes every line before the database reads the file, and clearing tmp_pw sends
        // later addMapping calls back to JDBC.
        tmp_pw.close();
        tmp_pw=null;
        // MySQL LOAD DATA INFILE without LOCAL reads the file on the database server host, so
        // tmpdir must be readable there; tab-separated fields fill dag_idx, e_idx, direct in table
        // order, and ignore skips rows whose key already exists.
        String COMMAND="load data infile '"+batch_tmp.getAbsolutePath()+
            "' ignore into table "+mapping_tbl+" fields terminated by '\\t';";
        log.info("start loading %d mappings (%d direct) to %s",
            nmappings_added, ndirect_mappings, this);
        long bef=System.currentTimeMillis();
        con.execWithError("while loading mapping from "+batch_tmp, COMMAND);
        batch_tmp.delete();
        long af=System.currentTimeMillis();
        log.info("loading %d mappings (%d direct) to %s ready took: %2.2f sec tabl: %s",
            nmappings_added, ndirect_mappings, this, (af-bef)/1000.0, mapping_tbl);

    }
    @Override
    public boolean addMapping(Integer e_idx, Integer dag_idx){
        // A null index writes nothing and reports false.
        if (e_idx==null||dag_idx==null) return false;
        // add ascendent relationships
        DAGEntry de=dag.getByIdx(dag_idx);
        // For example, entry 7 linked to node 12 with ascendants 4 and 1 gives rows (12,7,direct),
        // (-1,7,not), (4,7,not) and (1,7,not).
        Iterator<Integer> allmappings=de.getAscendetsIndexIterator(-1);
        if (tmp_pw!=null) { // special case of batch-mode
            // The direct flag is written as the digits 1 or 0 for the boolean column.
            tmp_pw.printf("%d\t%d\t%d\n", dag_idx, e_idx, 1);
            //insert everything to the root as well
            if (dag_idx!=-1) tmp_pw.printf("-1\t%d\t0\n", e_idx);
            ndirect_mappings++;
            nmappings_added++;
            while (allmappings.hasNext()){
                tmp_pw.printf("%d\t%d\t0\n", allmappings.next(), e_idx);
                nmappings_added++;
                // Progress is logged every 10000 rows in file mode and every 1000 in JDBC mode.
                if (nmappings_added%10000==0) {
                    log.info("added %d mappings (%d direct)", nmappings_added, ndirect_mappings);
                }
            }
            return true;
        }
        try {
            ndirect_mappings++;
            nmappings_added++;
            // Parameter 3 is set once per group. The rows added after the direct one reuse e_idx
            // from parameter 2 and only change parameter 1.
            insertPS.setBoolean(3,true);
            insertPS.setInt(1, dag_idx);
            insertPS.setInt(2, e_idx);
            insertPS.addBatch();
            insertPS.setBoolean(3,false);
            if (dag_idx!=-1){ // insert everything to the root node
                insertPS.setInt(1, -1);
                insertPS.addBatch();
            }
            while (allmappings.hasNext()){
                insertPS.setInt(1,allmappings.next());
                insertPS.addBatch();
                nmappings_added++;
                if (nmappings_added%1000==0)
                    log.info("added %d mappings (%d direct) current: %s",
                        nmappings_added, ndirect_mappings, insertPS);
            }
            // Each call sends and clears its own batch, so JDBC mode costs one round trip per
            // direct mapping.
            insertPS.executeBatch();
            insertPS.clearBatch();
            return true;
        } catch (SQLException e){
            throw new FRuntimeException("sql error: %s while adding mapping %d-%d", e, e.getMessage(),
                                        dag_idx, e_idx);
        }
    }
    /**
     * Deletes both the direct and the not-direct row of exactly this pair; rows for the node's
     * ascendants remain.
     */
    public void deleteDBMapping(int dag_idx, int ind){
        log.info("removing mapping between dag %d and entity %d", dag_idx, ind);
        log.info("delete from "+mapping_tbl+" where dag_idx="+dag_idx+" and e_idx="+ind+";");
        try {
            deletePS.setInt(1, dag_idx);
            deletePS.setInt(2, ind);
            deletePS.executeUpdate();
        } catch (SQLException e){
            throw new FRuntimeException("sql error: %s while deleting mapping %d-%d", e,
                                        e.getMessage(), dag_idx, ind);
        }
    }
    @Override public Vector<DAGEntry> getAnnotatedDAGEntries(boolean direct){
        // A minimum of 1 and a maximum of Integer.MAX_VALUE accept every node that has at least
        // one entry.
        return getAnnotatedDAGEntries(direct,1,Integer.MAX_VALUE);
    }


    /**
     * min and max filter by the number of distinct entries per node, from the cache when loaded,
     * else counted by SQL.
     */
    @Override public Vector<DAGEntry> getAnnotatedDAGEntries(boolean direct, int min, int max){
        Vector<DAGEntry> v=new Vector<>();
        // The caches exist only after loadFully; until then the SQL branch answers.
        HashMap<Integer, Vector<Integer>> hash=direct?cached_direct:cached_full;
        if (hash!=null){
            ObjectGetter.apply(dag.getEntryIterator(), (DAGEntry de)->{
                    if (de==null) return;
                    Vector<Integer> deindecs=hash.get(de.id);
                    if (deindecs==null) return;
                    // For example, with min 2 and max 5 a node holding one entry is skipped and
                    // one holding three is kept.
                    if (deindecs.size()<min) return;
                    if (deindecs.size()>max) return;
                    v.add(de);
                });
            return v;
        } else {
            
            // Counting distinct e_idx keeps a pair stored both as direct and as not direct from
            // being counted twice.
            String command="select dag_idx, count(distinct e_idx) from "+mapping_tbl;
            if (direct) command+=" where direct=true";
            command+=" group by dag_idx";
            try {
                ResultSet set=con.query(command+";");
                while (set.next()){
                    int didx=set.getInt(1);
                    if (set.getInt(2)<min||set.getInt(2)>max) continue;
                    DAGEntry de=dag.getByIdx(didx);
                    // Indices for which the DAG returns no entry are dropped.
                    if (de==null) continue;
                    v.add(de);
                }
            } catch (SQLException e){
                throw new FRuntimeException("sql error: %s while getting annotated dag entries last query: %s",
                                            e, e.getMessage(), command);
            }

        }
        return v;
    }    

    @Override public Iterator<DAGEntry> getDAGEntries(A entry, boolean direct) {
        // Node ids that map to no DAGEntry are filtered out.
        return ObjectGetter.filter(ObjectGetter.map(getDAGEntriesIds(entry, direct), dag_id->dag.getByIdx(dag_id)), de->de!=null).iterator();
    }
    public Iterator<Integer> getDAGEntriesIds(A entry, boolean direct){
        // If the entry has no index, the query becomes e_idx=null, which SQL never matches, so the
        // result is empty.
        Integer ind=getEntryIdx(entry);
        String q="select distinct(dag_idx) from "+mapping_tbl+
            " where e_idx="+ind;
        if (direct) q+=" and direct=true";
	return SQLUtils.map(con.query(q), set->set.getInt(1)).iterator();
    }
    /**
     * Nothing to compile: lookups go to SQL or to the maps filled by loadFully.
     */
    @Override public void compileLookup(){}

    @Override public int getNumEntities(DAGEntry entry, boolean direct){
        return con.queryInt("select count(distinct e_idx) from "+mapping_tbl+" where dag_idx="+entry.id+(direct?" and direct = true ":""));
    }
    /**
     * Walks a result set of dag_idx values lazily, always holding the next id so hasNext needs no
     * database call.
     */
    class DAGEntryTransformer implements Iterator<DAGEntry>{
        Integer id=null;
        ResultSet rs;
        public DAGEntryTransformer(ResultSet rs){
            this.rs=rs;
            // The first row is fetched at once so hasNext is correct before any next call.
            move();
        }
        public boolean hasNext(){
            return id!=null;
        }
        public DAGEntry next(){
            // Past the end this returns null instead of throwing NoSuchElementException.
            if (id==null) return null;
            DAGEntry rval=dag.getByIdx(id);
            move();
            return rval;
        }
        void move(){
            id=null;
            try {
                if (!rs.next()) return;
                id=rs.getInt(1);
            } catch (SQLException e){
                throw new FRuntimeException("sql error : %s while retrieving next dag entry", e, e.getMessage());
            }
        }
    }
    /**
     * Rebuilds the derived rows from the direct ones stored in the table.
     */
    public void updateMappings(File tmpdir){
        startMappingBatch(tmpdir);
        if (tmpdir==null)
            con.exec("delete from "+mapping_tbl+" where not direct;");
        SQLUtils.apply(con.query("select dag_idx, e_idx from "+mapping_tbl+" where direct = true;"), set->{
                addMapping(set.getInt(2), set.getInt(1));
            });
        // In file mode the query has already been written to the file at this point, so the table
        // is emptied only now and then refilled by the load; reversing these steps would lose the
        // direct rows.
        if (tmpdir!=null) reset();
        executeBatch();
    }
    
    @Override  public Iterator<DAGEntry> getDAGEntries(int ind, boolean direct) {
	// Reverse caches map an entry index to its node indices and exist only after loadFully.
	HashMap<Integer, Vector<Integer>> rcached=direct?reverse_cached_direct:reverse_cached_full;
	if (rcached!=null){
	    if (rcached.get(ind)==null) return new SingleIterator<DAGEntry>(null);
	    return ObjectGetter.getTransformedIterator(rcached.get(ind).iterator(), dam_idx->dag.getByIdx(dam_idx));
	}
	return new DAGEntryTransformer(con.query("select distinct dag_idx from "+mapping_tbl+
                                                 " where e_idx="+ind+
                                                 (direct?" and direct = true ":"")));
    }
    /**
     * Always queries the table, even when caches are loaded.
     */
    public Iterator<Integer> getDAGEntriesIds(int ind, boolean direct) {
        return SQLUtils.transform(con.query("select distinct dag_idx from "+mapping_tbl+
                                            " where e_idx="+ind+
                                            (direct?" and direct = true ":"")), set->set.getInt(1));
    }

    /**
     * Removes every row at this node, direct and derived; the same entries' rows at other nodes
     * stay.
     */
    public void deleteMappings(DAGEntry entry){
        con.exec("delete from "+mapping_tbl+" where dag_idx="+entry.id+";");
    }


    /**
     * Drops repeats that sit next to each other, so the input must be sorted: [3,3,5,7,7] becomes
     * [3,5,7].
     */
    static Vector<Integer> mkuniq(Vector<Integer> fire){
        Vector<Integer> uniqe=new Vector();
        Integer prev=null;
        for (int z: fire){
            if (prev!=null&&z-prev==0) continue;
            uniqe.add(prev=z);
        }
        return uniqe;
    }
    public Vector<Integer> getEntryIndecesVector(int dag_idx, boolean direct){
        // The ascending order is what lets mkuniq remove a pair stored under both flags.
        String query="select e_idx from "+mapping_tbl+" where dag_idx="+dag_idx+(direct?" and direct = true ":"")+" order by e_idx asc";
	Vector<Integer> rval=SQLUtils.map(con.query(query), set -> set.getInt(1));
        return mkuniq(rval);
    }
    HashMap<Integer, Vector<Integer> > cached_direct=null;
    HashMap<Integer, Vector<Integer> > cached_full=null;
    HashMap<Integer, Vector<Integer> > reverse_cached_direct=null;
    HashMap<Integer, Vector<Integer> > reverse_cached_full=null;
    /**
     * Replaces all four caches with the current table contents.
     */
    public void loadFully(){
        log.info("load dag entry mapping %s:%s %s to memory", dag.provider, dag.name, entry_source_name);
        long bef=System.currentTimeMillis();
        this.cached_direct=new HashMap();
        this.cached_full=new HashMap();
        HashMap<Integer, Vector<Integer> > c_direct=this.cached_direct;
        HashMap<Integer, Vector<Integer> > c_full=this.cached_full;
        String q="select dag_idx, e_idx, direct from "+mapping_tbl+";";
        SQLUtils.apply(con.query(q), set-> {
                // The full cache takes every row, including direct ones; an e_idx listed twice for
                // one node because both flags exist is dropped again after sorting.
                MapBuilder.updateV(c_full, set.getInt(1), set.getInt(2));
                if (set.getBoolean(3))
                    MapBuilder.updateV(c_direct, set.getInt(1), set.getInt(2));
            });
        // Direct lists are only sorted, because the key allows each direct pair once.
        ObjectGetter.apply(c_direct.values(), v->Collections.sort(v));
        c_full.replaceAll((k, v)->{ Collections.sort(v); return mkuniq(v); });
	//inverse mapping
	this.reverse_cached_direct=new HashMap();
	this.reverse_cached_full=new HashMap();
	// The reverse maps are filled from the sorted, deduplicated forward lists, so each entry lists
	// a node at most once.
	ObjectGetter.apply(c_direct.entrySet(), entry->{
		ObjectGetter.apply(entry.getValue(), e_idx->{
			MapBuilder.updateV(reverse_cached_direct, e_idx, entry.getKey());
		    });
	    });
	ObjectGetter.apply(c_full.entrySet(), entry->{
		ObjectGetter.apply(entry.getValue(), e_idx->{
			MapBuilder.updateV(reverse_cached_full, e_idx, entry.getKey());
		    });
	    });
        long af=System.currentTimeMillis();
        log.info("loaded dag entry mapping %s:%s %s to memory took: %2.2f sec cache direct: %d cache full: %d", dag.provider, dag.name, entry_source_name, (af-bef)/1000.0, this.cached_direct.size(), this.cached_full.size());
    }
    /**
     * Always answered by SQL, even after loadFully.
     */
    @Override public Vector<Integer> getEntryIndecesVector(DAGEntry entry, boolean direct){
        return getEntryIndecesVector(entry.id, direct);
    }
    @Override public int[] getEntryIndeces(DAGEntry entry, boolean direct){
        return ObjectGetter.toArray(getEntryIndecesVector(entry, direct));
    }
    @Override public Iterator getEntries(DAGEntry entry, boolean direct, Object[] e_array){
        // The iterator picks elements of the given array by the sorted, deduplicated indices.
        return new IndexedIterator(e_array, getEntryIndecesVector(entry, direct));
    }
    @Override public Iterator<A> getEntries(DAGEntry entry, boolean direct, Vector v_entries){
        log.debug("get Entries for %s\n", entry);
        return new IndexedIterator<A>(v_entries, getEntryIndecesVector(entry, direct));
    }
    @Override public Iterator<A> getEntries(DAGEntry entry, boolean direct){
        log.debug("get Entries for %s\n", entry);
        return new IndexedIterator<A>(entry_array, getEntryIndecesVector(entry, direct));
    }
}
