package lmu.utils.dag;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SQLUtils;
import lmu.utils.UPair;

/**
 * manages DAGMappings in a database. Each DAGMapping is identified
 * by DAG, DAG-provider and mapping source. DBBasedDAGEntryMapper is provided
 * to access a mapping
 */
public class DAGMappingHandlerDB {
    Logger log = LogConfig.getLogger();
    /** dag mapping table */
    DbDefinition dmap_tbl = new DbDefinition("dagmapping",
            new String[]{"provider char(100)","name char(100)","mappingsrc char(100)","prefix char(20)",
            "PRIMARY_KEYDEFS", "provider", "name", "mappingsrc"});
    int taxid = -1;

    PreparedStatement dagmapping_getter;
    PreparedStatement dagmapping_inserter;
    PreparedStatement dagoverview_getter;

    DbConnection db;

    /** database prefix */
    String prefix = null;
    /** mapping table */
    String tblname;

    /** nfs dir for bundled row transfer */
    File nfs_dir;

    /**
     * @param nfs_dir nfs dir for row transfer. See {@link DBBasedDAGEntryMapper}
     */
    public DAGMappingHandlerDB(DbConnection db, String prefix, File nfs_dir){
        this.db = db;
        this.nfs_dir = nfs_dir;
        this.prefix = prefix;
        // The table is created with the given prefix, and the returned name is used in every
        // statement that follows.
        this.tblname = db.create(dmap_tbl, prefix);
        dagmapping_getter = db.prepareStatement("select prefix from "+tblname+" where name=? and provider = ? and mappingsrc = ?;");
        dagmapping_inserter = db.prepareStatement("insert into "+tblname+" (name, provider, mappingsrc, prefix) values (?, ?, ?, ?);");
        dagoverview_getter = db.prepareStatement("select provicer, name, mappingsrc from "+tblname+";");
    }

    /** deletes all dagmappings from db */
    public void clear(){
        log.info("dagmapping db starts clearing got "+db.queryInt("select count(1) from "+tblname)+" tbl: "+tblname);
        // The per-mapping tables are deleted through the prefixes stored here, so they must go
        // before the overview rows do.
        SQLUtils.apply(db.query("select prefix from "+tblname), r->DBBasedDAGEntryMapper.delete(db, r.getString(1)));
        db.exec("delete from "+tblname);
    }

    /** deletes the given mapper from db */
    public void delete(DBBasedDAGEntryMapper mapper){
        String mappingprefix = mapper.mappingprefix;
        db.exec("delete from "+tblname+" where prefix=\""+mappingprefix+"\"");
        DBBasedDAGEntryMapper.delete(db, mappingprefix);
    }

    /** drops the dagmapping table. table is unusable after call. */
    public void drop(){
        // All mappings and their tables are removed before the table holding their prefixes is
        // dropped.
        clear();
        db.exec("drop table "+tblname);
    }

    /** returns all mapping stored in db */
    public HashMap<UPair<String>,Vector<String>> getDAGMappings(){
        HashMap<UPair<String>,Vector<String>> pairs = new HashMap<>();
        SQLUtils.apply(db.query("select name, provider, mappingsrc from "+tblname), r->{
            // The key is the pair of dag name and provider, and every mapping source stored for
            // that pair is collected under it.
            UPair<String> pair = UPair.createU(r.getString(1),r.getString(2));
            Vector<String> mappings = pairs.get(pair);
            if(mappings==null) pairs.put(pair, mappings = new Vector<>());
            mappings.add(r.getString(3));
        });
        return pairs;
    }

    /** load the given tab separated file of integer pairs into the db as a mapping */
    public void loadDirectDAGMappings(File name2taxid_file, String mappingsource, DAG dag){
        DBBasedDAGEntryMapper m = getMapping(dag, mappingsource, true);
        m.startMappingBatch(this.nfs_dir);
        FileUtils.RecordIterator rec_iter = new FileUtils.RecordIterator("\t");
        // Lines are collected in a set first, so a pair that appears on several lines is added
        // only once.
        HashSet<Pair<Integer,Integer>> name2k = new HashSet<Pair<Integer,Integer>>();
        ObjectGetter.apply(FileUtils.getLineIterator(name2taxid_file), line->{
            // Each line needs at least two tab separated integers; a missing field or a non
            // numeric one throws, and columns after the second are ignored.
            Vector<Integer> entities = ObjectGetter.map(rec_iter.split(line), i->Integer.parseInt(i));
            name2k.add(Pair.create(entities.get(0), entities.get(1)));
        });
        ObjectGetter.apply(name2k, e->{
            m.addMapping(e.getFirst(), e.getSecond());
        });
        // The mappings are written only here, so an exception while reading the file leaves the
        // batch unsent.
        m.executeBatch();
    }

    public File getNfsDir() {
        return nfs_dir;
    }

    public void setNFSDir(File nfs_dir) {
        this.nfs_dir = nfs_dir;
    }

    /** returns the mapping table prefix for the given mapping.
     * if none is stored, throws if must_exist is set, otherwise generates a new
     * prefix if create is set or returns null. */
    String getDAGMappingPrefix(DAG dag, String mappingsrc, boolean create, boolean must_exist){
        try{
            // The statement is passed through the connection each time and the returned one is
            // kept, so later calls use whatever getStatement returns.
            dagmapping_getter = db.getStatement(dagmapping_getter);
            dagmapping_getter.setString(1, dag.name);
            dagmapping_getter.setString(2, dag.provider);
            dagmapping_getter.setString(3, mappingsrc);
            log.debug(dagmapping_getter);
            ResultSet rs = dagmapping_getter.executeQuery();
            // Only the first row is read; one row per provider, name and source follows from the
            // primary key.
            if(rs.first()){
                return rs.getString(1);
            } else if(must_exist){
                // The must_exist check comes before create, so if both are set and the row is
                // missing, this throws.
                throw new FRuntimeException("dag mapping %s:%s src: %s is unknown (not saved in db) query was: %s", dag.provider, dag.name, mappingsrc, dagmapping_getter);
            } else if(create){
                // The prefix is only generated here and not stored; createMapping inserts it.
                return SQLUtils.generatePrefix(db, 10, "_dagmapping");
            }else{
                return null;
            }
        }catch(SQLException e){
            throw new FRuntimeException("sql error: %s while getting dagmapping prefix to: %s:%s %s to db", e, e.getMessage(), dag.provider, dag.name, mappingsrc);
        }
    }

    /** creates new mapping table for the specified mapping or opens existing table.
     * mapping table exists after call (if not already) */
    public DBBasedDAGEntryMapper createMapping(DAG dag, String mappingsrc){
        return createMapping(dag, mappingsrc, null);
    }

    /** creates new mapping table for the specified mapping or opens existing table.
     * mapping table exists after call (if not already) */
    public DBBasedDAGEntryMapper createMapping(DAG dag, String mappingsrc, Vector sources){
        // A stored prefix is looked up first, so calling this for an existing mapping reuses its
        // table and adds no second row.
        String prefix = getDAGMappingPrefix(dag, mappingsrc, false, false);
        boolean created = prefix==null;
        if(created){
            prefix = getDAGMappingPrefix(dag, mappingsrc, true, false);
            try{
                dagmapping_inserter = db.getStatement(dagmapping_inserter);
                dagmapping_inserter.setString(1, dag.name);
                dagmapping_inserter.setString(2, dag.provider);
                dagmapping_inserter.setString(3, mappingsrc);
                dagmapping_inserter.setString(4, prefix);
                dagmapping_inserter.execute();
            }catch(SQLException e){
                throw new FRuntimeException("sql error: %s while inserting dag mapping: %s:%s src: %sto db", e, e.getMessage(), dag.provider, dag.name, mappingsrc);
            }
        }//if no mapping already exist
        DBBasedDAGEntryMapper m = new DBBasedDAGEntryMapper(db, prefix, dag, mappingsrc, sources);
        // Only a newly created mapping is reset; an existing one is opened as it is.
        if(created) m.reset();
        return m;
    }

    /** saves the given mapping into a database table, replacing a stored one */
    public DBBasedDAGEntryMapper saveMapping(DAGEntryMapper m){
        DBBasedDAGEntryMapper n = createMapping(m.dag, m.entry_source_name);
        n.reset();
        n.saveMapping(m, nfs_dir);
        return n;
    }

    /** returns the given mapper if exist */
    public DBBasedDAGEntryMapper getMapping(DAG dag, String mappingsrc){
        return getMapping(dag, mappingsrc, false);
    }

    /** returns the given mapper. if create=true, a new mapper is created
     * if none already exist. */
    public DBBasedDAGEntryMapper getMapping(DAG dag, String mappingsrc, boolean create){
        return getMapping(dag, mappingsrc, create, null);
    }

    /** returns the given mapper. if create=true, a new mapper is created
     * if none already exist. the sources are passed to the mapper. */
    public DBBasedDAGEntryMapper getMapping(DAG dag, String mappingsrc, boolean create, Vector sources){
        // If create is false the mapping must already exist, otherwise this throws. If create is
        // true, a missing mapping leads to createMapping.
        String prefix = getDAGMappingPrefix(dag, mappingsrc, false, create==false);
        if(prefix!=null){
            return new DBBasedDAGEntryMapper(db, prefix, dag, mappingsrc, sources);
        }else{
            return createMapping(dag, mappingsrc, sources);
        }
    }

}
