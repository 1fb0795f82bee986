/*
 * Keeps a many-to-many mapping between an indexed set of entities and the entries of a DAG, and
 * compiles it into lookup tables. Entities are first collected with addEntry/addEntries or fixed
 * with setEntryArray. compileEntries then freezes them into entry_array, so an entity index is a
 * position in that array. Mappings are appended per entity index in entityidx2dags, one by one or
 * through loadFromDb, and each change clears the compiled flag. Before any query reads the tables,
 * compileLookup rebuilds them, both direct and closed over getAscendetsIterator, in both
 * directions. saveToDb writes only the direct pairs back.
 */
package lmu.utils.dag;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.DbDefinition;
import lmu.utils.EPreparedStatement;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SQLUtils;

/**
 * a mapper of non-dag object to dag's
 * dag1 -> [entry-a, entry-b]
 * dag2 -> [entry-b, entry-c]
 */
public class DAGEntryMapper<A> implements Serializable {

    /**
     * Rows of this table are (DAG entry id, entity index) pairs; loadFromDb and saveToDb put the
     * caller's prefix in front of the table name.
     */
    DbDefinition table = new DbDefinition("dagmapping", new String[]{ "dagid int" , "entry_id int"});
    Logger log = LogConfig.getLogger();

    public DAG dag;

    public  String entry_source_name;
    Vector<A> entries = new Vector<>();
    Object[] entry_array = null;
    HashMap<A, Integer> entry2index = null;
    /**
     * Once true, addEntry and addEntries throw until addEntryAndRecompile resets it.
     */
    boolean entries_compiled = false;
    boolean compiled = false;
    /**
     * When true, compileEntries keeps entry_array as given instead of rebuilding it from the
     * entries vector.
     */
    boolean entry_array_set = false;


    /**
     * For each entity index, the DAG entries it maps to directly and, in the _all variant, also
     * those reached through getAscendetsIterator; compileLookup sorts each row by entry id.
     */
    DAGEntry[][] entry2dagentries_direct = null;
    DAGEntry[][] entry2dagentries_all = null;
    /**
     * Indexed by DAG entry id (length is the largest id plus one), these hold the sorted entity
     * indices mapped directly or transitively; the _o arrays hold the matching entity objects in
     * the same order.
     */
    int[][] dag2entries_direct  = null;
    int[][] dag2entries_all = null;

    Object[][] dag2entries_direct_o = null;
    Object[][] dag2entries_all_o = null;


    /**
     * Looks up by name first and falls back to term only if the name finds nothing; returns the
     * entry id, null when the entry is missing and that is ignored, and throws otherwise.
     */
    Integer getDAGEntryIdx(String entry_name, String term, boolean ignore_error_of_missing) {
        DAGEntry ent = null;
        if (ent == null && entry_name != null)
            ent = dag.getByName(entry_name);
        if (ent == null && term != null )
            ent = dag.getByTerm(term);

        if (ent == null && ignore_error_of_missing)
            return null;

        if (ent == null)
            throw new RuntimeException("dag entry name: "+entry_name+" term: "+term+" is not known in "+dag.name+":"+dag.provider);

        return ent.id;
    }

    public boolean containsEntry(A ent) {
        return _getEntryIdx(ent) != null;
    }
    /**
     * Like _getEntryIdx but throws for an unknown entity; by then _getEntryIdx has compiled
     * entry_array, so the message can read its length.
     */
    Integer getEntryIdx(A ent) {
        Integer res = _getEntryIdx(ent);
        if (res == null)
            throw new FRuntimeException("unknown object : "+ent+" in dag mapping: "+this+" got "+entry_array.length+" entries");
        return res;
    }
    /**
     * The index map is built on first use from entry_array; addEntryAndRecompile clears it. With
     * duplicate entities, the later index wins.
     */
    Integer _getEntryIdx(A ent) {
        if (entry2index != null) {
            return entry2index.get(ent);
        }
        compileEntries();
        // A HashMap, so lookup goes by the entities' equals and hashCode.
        entry2index = new HashMap<A, Integer>();
        for (int i = 0; i < entry_array.length; i++)
            entry2index.put((A)entry_array[i], i);
        return entry2index.get(ent);
    }

    /**
     * When true, compileLookup fills only the direct tables and does not allocate or fill the _all
     * tables.
     */
    boolean compile_only_direct = false;
    /**
     *
     * @param val if set to true, only entities with direct mappings are included in resulting dbs
     */
    public void setOnlyDirectCompileFlag(boolean val) {
        compile_only_direct = val;
    }

    /**
     * Adds the stored direct pairs to the current mappings without clearing existing ones; the
     * entity indices must fit the compiled entity set, because addMapping indexes entityidx2dags
     * with them.
     */
    public void loadFromDb(Connection dbconnection, String table_prefix) {
        try {
            Statement stat = dbconnection.createStatement();
            String dbq = "select dagid, entry_id from "+table_prefix+table.getTableName()+" order by dagid;";
            ResultSet rs = stat.executeQuery(dbq);
            int num = 0;
            Integer curdag = null;
            DAGEntry dagent = null;
            while(rs.next()) {
                // Rows arrive ordered by dagid, so the DAG entry is looked up only when the id
                // changes.
                if (curdag == null || curdag.intValue() != rs.getInt(1)) {
                    dagent = dag.getByIdx(rs.getInt(1));
                    curdag = dagent.id;
                    num = 0;
                }
                addMapping(rs.getInt(2), dagent);
                num++;
            }
        } catch (SQLException e) {
            throw new RuntimeException("sql error: "+e.getMessage()+" while loading mappings from db", e);
        }

    }

    /**
     * Returns the prefix it used: a given prefix has its old table dropped and recreated, while a
     * null prefix gets a newly generated one.
     */
    public String saveToDb(Connection dbconnection, String table_prefix) {
        try {
            Statement stat = dbconnection.createStatement();
            if (table_prefix != null)
                stat.execute("drop table if exists "+table_prefix+table.getTableName()+";");
            else
                table_prefix = SQLUtils.generatePrefix(stat, 10, table.getTableName());
            table.create(table_prefix, stat);

            EPreparedStatement dbins = table.prepareInsert(table_prefix,dbconnection, "dagid", "entry_id");
            // Compiling first makes dag2entries_direct reflect all current mappings, with repeated
            // pairs already collapsed by the HashSet in compileLookup.
            compileLookup();

            // Only direct pairs are written; compileLookup recomputes the transitive tables after
            // loading.
            for (int dag_id = 0; dag_id < dag2entries_direct.length; dag_id++) {
                int[] entry_ids = dag2entries_direct[dag_id];
                if (entry_ids == null) continue;
                if (entry_ids.length == 0) continue;
                dbins.setInt(1, dag_id);
                for (int entry_id: entry_ids) {
                    dbins.setInt(2, entry_id);
                    dbins.execute();
                }
            }

            return table_prefix;

        } catch (SQLException e) {
            throw new RuntimeException("sql error: "+e.getMessage()+" while saving dag mapping to db ", e);
        }

    }

    /**
     * Yields elements of an array or vector at the positions given by an index sequence; for
     * example, indices {2,0} over [a,b,c] yield c and then a.
     */
    public static class IndexedIterator<A> implements Iterator {
        Vector vData;
        Object[] aData;
        Iterator<Integer> iit;

        public IndexedIterator(Vector v, Collection<Integer> iit) {
            this(v, iit.iterator());
        }
        public IndexedIterator(Vector v, Iterator<Integer> iit) {
            this.iit = iit;
            vData = v;
        }
        public IndexedIterator(Vector v, int[] array) {
            this(v, CollectionIterator.getIterator(array));
        }
        public IndexedIterator(Object[] v, int[] array) {
            this(v, CollectionIterator.getIterator(array));
        }
        public IndexedIterator(Object[] v, Collection<Integer> iit) {
            this(v, iit.iterator());
        }
        public IndexedIterator(Object[] a, Iterator<Integer> iit) {
            this.iit = iit;
            this.aData = a;
        }
        public boolean hasNext() {
            return iit.hasNext();
        }
        public A next() {
            // Returns null instead of throwing when exhausted.
            if (!iit.hasNext())
                return  null;
            int num = iit.next();
            // The array takes precedence; only the Vector constructors leave aData null.
            if (aData != null)
                return (A) aData[num];
            return (A) vData.get(num);
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Mapping lists indexed by entity index, possibly with repeats; compileEntries pads the vector
     * to the entity count, and the lists are kept across recompiles.
     */
    Vector<Vector<DAGEntry>> entityidx2dags = new Vector<>();

    @Override
    public String toString() {
        // entry_array is null until compileEntries or setEntryArray, so the count then comes from
        // the pending entries vector.
        return String.format("DAG MAPPING: %s:%s (%d) entries: %s (%d)", dag.name, dag.provider, dag.getNumEntries(), entry_source_name, entry_array != null ? entry_array.length : entries.size());
    }


    /*
    ================================================================================
    Helper methods to add mappings for entities to DAGs
    ================================================================================
     */
    public boolean addMappingByName(A ent, String dagentry_name, boolean ignore_error_of_missing) {
        // Resolves both sides. An unknown entity throws; a missing DAG name makes addMapping
        // return false only when ignore_error_of_missing is set.
        return addMapping(getEntryIdx(ent), getDAGEntryIdx(dagentry_name, null, ignore_error_of_missing));
    }
    public boolean addMappingByName(int entryidx, String dagentry_name, boolean ignore_error_of_missing) {
        return addMapping(entryidx, getDAGEntryIdx(dagentry_name, null, ignore_error_of_missing));
    }
    public boolean addMappingByTerm(A ent, String dagentry_term, boolean ignore_error_of_missing) {
        return addMapping(getEntryIdx(ent), getDAGEntryIdx(null, dagentry_term, ignore_error_of_missing));
    }
    public boolean addMappingByTerm(int entryidx, String dagentry_term, boolean ignore_error_of_missing) {
        return addMapping(entryidx, getDAGEntryIdx(null, dagentry_term, ignore_error_of_missing));
    }
    /**
     * Appends without checking for repeats, which compileLookup collapses. It compiles the entity
     * set first so the per-entity list exists, and marks the lookups stale.
     */
    public boolean addMapping(Integer entryidx, Integer dagentry) { // dagentry is the id of the dag entry
        if (entryidx == null || dagentry == null)
            return false;
        compileEntries();
        entityidx2dags.get(entryidx).add(dag.getByIdx(dagentry));
        compiled = false;
        return true;
    }
    public boolean addMapping(int entryidx, DAGEntry dagentry) {
        return addMapping(entryidx, dagentry.id);
    }

    public boolean addMapping(A ent, DAGEntry dag_entry) {
        return addMapping(getEntryIdx(ent), dag_entry.id);
    }
    public boolean removeMapping(Integer entryidx, Integer dagentry) { // dagentry is the id of the dag entry
        if (entryidx == null || dagentry == null)
            return false;
        compileEntries();
        // Vector.remove drops only the first equal occurrence, so a pair added twice stays mapped
        // once.
        entityidx2dags.get(entryidx).remove(dag.getByIdx(dagentry));
        compiled = false;
        return true;
    }
    public boolean removeMapping(A ent, DAGEntry dag_entry) {
        return removeMapping(getEntryIdx(ent), dag_entry.id);
    }

    public Vector<DAGEntry> getAnnotatedDAGEntries(boolean direct) { return getAnnotatedDAGEntries(direct, 1, Integer.MAX_VALUE); }
    /**
     * Root entries are skipped. With the one-argument overload min_num is 1, so only entries with
     * at least one mapped entity are returned.
     */
    public Vector<DAGEntry> getAnnotatedDAGEntries(final boolean direct, final int min_num, final int max_num) {
        final Vector<DAGEntry> dagents = new Vector<>();
        ObjectGetter.apply(dag.getEntryIterator(), dagentry -> {
            if (dagentry.is_root)
                return;
            int[] entis = getEntryIndeces(dagentry, direct);
            if (entis.length < min_num || entis.length > max_num)
                return;
            dagents.add(dagentry);
        });
        return dagents;
    }

    public Iterator<DAGEntry> getDAGEntries(A ent, boolean is_direct) {
        compileLookup();
        return getDAGEntries(getEntryIdx(ent), is_direct);
    }

    /**
     * Adds boxed entity indices, not entity objects, in ascending order.
     */
    public void addEntryIdxByDag(DAGEntry dag_entry, boolean get_direct, Collection res) {
        int[] dag_entries = getEntryIndeces(dag_entry, get_direct);
        for (int i = 0; i < dag_entries.length; i++)
            res.add(dag_entries[i]);
    }

    public Vector getEntities2DAG(DAGEntry dag_entry, boolean get_direct, Vector vEntry_Array) {
        return ObjectGetter.toVector(getEntries(dag_entry, get_direct, vEntry_Array));
    }

    public Vector getEntities2DAG(DAGEntry dag_entry, boolean get_direct, Object[] entry_Array) {
        return ObjectGetter.toVector(getEntries(dag_entry, get_direct, entry_Array));
    }
    /**
     * Maps indices back through entry_array, the frozen entity set.
     */
    public Vector<A> getEntryVector(DAGEntry dag_entry, boolean get_direct) {
        return getEntities2DAG(dag_entry, get_direct, entry_array);
    }

    /**
     * Length of the compiled index row; getEntryIndeces returns the same arrays.
     */
    public int getNumEntities(DAGEntry dag_entry, boolean get_direct) {
        compileLookup();
        if (get_direct)
            return dag2entries_direct[dag_entry.id].length;
        return dag2entries_all[dag_entry.id].length;
    }

    public Iterator<DAGEntry> getDAGEntries(int entryidx, boolean get_direct) {
        compileLookup();
        if (get_direct)
            return new CollectionIterator<DAGEntry>(entry2dagentries_direct[entryidx]);
        return new CollectionIterator<DAGEntry>(entry2dagentries_all[entryidx]);
    }

    public Vector<Integer> getEntryIndecesVector(DAGEntry dag_entry, boolean get_direct) {
        return ObjectGetter.toVector(getEntryIndeces(dag_entry, get_direct));
    }

    /**
     * Returns the internal row itself, so a caller that changes it changes the lookup until the
     * next compile.
     */
    public int[] getEntryIndeces(DAGEntry dag_entry, boolean get_direct) {
        compileLookup();
        if (get_direct)
            return dag2entries_direct[dag_entry.id];
        return dag2entries_all[dag_entry.id];
    }

    /**
     *
     * @param entry_array the entities the mapped indices refer to
     */
    public Iterator getEntries(DAGEntry dag_entry, boolean get_direct, Object[] entry_array) {
        compileLookup();
        if (get_direct) {
            // The indices are positions in this mapper's entity array, so the array passed in must
            // have the same order.
            return new IndexedIterator<A>(entry_array, dag2entries_direct[dag_entry.id]);
        }
        return new IndexedIterator<A>(entry_array, dag2entries_all[dag_entry.id]);
    }



    public Iterator<A> getEntries(DAGEntry dag_entry, boolean get_direct, Vector v_entry_array) {
        compileLookup();
        if (get_direct) {

            return new IndexedIterator<A>(v_entry_array, dag2entries_direct[dag_entry.id]);
        }
        return new IndexedIterator<A>(v_entry_array, dag2entries_all[dag_entry.id]);
    }

    /**
     *
     * @return an iterator of entries that are associated with the dag entry directly and/or indirectly - means if get_direct is false also all childs of that entry are returned
     */
    public Iterator<A> getEntries(DAGEntry dag_entry, boolean get_direct) {
        compileLookup();
        if (get_direct) {
            return new CollectionIterator<A>((A[]) dag2entries_direct_o[dag_entry.id]);
        }
        return new CollectionIterator<A>((A[]) dag2entries_all_o[dag_entry.id]);
    }

    /**
     * Runs once per entity set. It freezes the entity array (from the added entries unless an array
     * was set) and creates an empty mapping list for each entity index that has none yet.
     */
    void compileEntries() {
        if (entries_compiled)
            return;
        if (!entry_array_set)
            entry_array = entries.toArray();
        int lenent = entry_array.length;
        // Starting at the current size keeps the existing mapping lists when the entity set grows;
        // for example, going from 3 to 4 entities adds a new list only for index 3.
        for (int k = entityidx2dags.size(); k < lenent; k++)
            entityidx2dags.add(new Vector<DAGEntry>());
        entries_compiled = true;
    }

    /**
     * Compiles first, so after this call entities can be added only through addEntryAndRecompile.
     */
    public Object[] getEntryArray() {
        compileEntries();
        return entry_array;
    }

    /**
     * sorts dag entities array by id
     * @param dagents - the array to sort
     */
    void sort_DAG_array(DAGEntry[] dagents) {
        Vector vtmp = new Vector<Pair<Integer, DAGEntry>>();
        for (DAGEntry dag: dagents)
            vtmp.add(new Pair<Integer, DAGEntry>(dag.id, dag));
        Collections.sort(vtmp);
        for (int i = 0; i < vtmp.size(); i++)
            dagents[i] = (DAGEntry) ((Pair<Integer, DAGEntry>)vtmp.get(i)).getSecond();
    }
    /**
     * sorts integer array inline
     * @param vals - the array to sort
     */
    void sort_int_array(int []vals) {
        Vector vtmp = new Vector<Integer>();
        for (int val: vals)
            vtmp.add(val);
        Collections.sort(vtmp);
        for (int i = 0; i < vtmp.size(); i++)
            vals[i] = (Integer) vtmp.get(i);
    }

    /**
     * Passing true forces a rebuild even when the compiled flag is still set.
     */
    public void compileLookup(boolean recompile) {
        if (recompile)
            compiled = false;
        compileLookup();
    }
    /**
     * Rebuilds every lookup table from entityidx2dags after mappings changed, and returns at once
     * otherwise.
     */
    public void compileLookup() {
        if (compiled)
            return;
        compileEntries();
        log.debug("start compiling "+this);
        Vector<DAGEntry> dags = ObjectGetter.toVector(dag.getEntryIterator());
        int lenent = entry_array.length;
        // Rows are indexed by DAG entry id, so ids 0 to 9 give 10 rows; any id without mappings
        // simply gets an empty row.
        int num_dags = ((Integer) NumUtils.max(ObjectGetter.map(dags, entry -> entry.id))).intValue()+1;

        entry2dagentries_direct = new DAGEntry[lenent][];
        dag2entries_direct = new int[num_dags][];
        dag2entries_direct_o = new Object[num_dags][];
        Vector tmp_dag_ent = new Vector<Pair<Integer, Integer>>();
        int[] dag2num_direct, dag2num, dag2cnt, dag2cnt_direct;
        dag2num = new int[num_dags]; // only used for counting
        dag2num_direct = new int[num_dags]; // only used for counting

        // Write cursors per DAG id, used to fill the exact-size rows in step 4.
        dag2cnt = new int[num_dags];
        dag2cnt_direct = new int[num_dags];

        if (!compile_only_direct) {
            entry2dagentries_all = new DAGEntry[lenent][];
            dag2entries_all = new int[num_dags][];
            dag2entries_all_o = new Object[num_dags][];
        }

        // 2. create entry2dag lookup tables for each entity
        for (int entry_idx = 0; entry_idx < lenent; entry_idx++) {
            HashSet<DAGEntry> dags_all_children = null;
            // A set, so an entity mapped twice to the same entry counts once.
            HashSet<DAGEntry> dags_direct = new HashSet<DAGEntry>();

            dags_direct.addAll(entityidx2dags.get(entry_idx));

            dags_all_children = new HashSet<DAGEntry>();
            dags_all_children.addAll(dags_direct);
            // Worked example: if entity 3 maps directly to entry 7 and getAscendetsIterator(-1) of
            // 7 yields 2 and 0, entity 3 lands in the _all rows of 0, 2 and 7 but only in the
            // direct row of 7.
            for (DAGEntry ent: dags_direct) {
                Iterator<DAGEntry> iit = ent.getAscendetsIterator(-1);
                while(iit.hasNext())
                    dags_all_children.add((DAGEntry) iit.next());
            }

            entry2dagentries_direct[entry_idx] = new DAGEntry[dags_direct.size()];
            if (!compile_only_direct)
                entry2dagentries_all[entry_idx] = new DAGEntry[dags_all_children.size()];
            // 2. b add direct
            int cnt = 0;
            for (DAGEntry ent: dags_direct) {
                entry2dagentries_direct[entry_idx][cnt++] = ent;
                // Counting pass: these per-DAG totals set the size of the rows allocated in step
                // 3.
                dag2num_direct[ent.id]++;
            }
            if (compile_only_direct) continue;

            // 2. c add all
            cnt = 0;
            for (DAGEntry ent: dags_all_children) {
                entry2dagentries_all[entry_idx][cnt++] = ent;
                dag2num[ent.id]++;
            }
        }

        // 3. create all dag2index lookups
        for (int dagidx = 0; dagidx < num_dags; dagidx++) {
            dag2entries_direct[dagidx] = new int[dag2num_direct[dagidx]];
            if (!compile_only_direct)
                dag2entries_all[dagidx] = new int[dag2num[dagidx]];
        }
        // 4. store all
        for (int entry_idx = 0; entry_idx < lenent; entry_idx++) {
            DAGEntry[] ents = entry2dagentries_direct[entry_idx];
            for (int j = 0; j < ents.length; j++) {
                DAGEntry ent = ents[j];
                // Each cursor advances once per entity and stops exactly at the counted size;
                // entities are visited in ascending index order, so each row is filled in
                // ascending order.
                dag2entries_direct[ent.id][dag2cnt_direct[ent.id]++] = entry_idx;
            }
            if (compile_only_direct) continue;
            ents = entry2dagentries_all[entry_idx];
            for (int j = 0; j < ents.length; j++) {
                DAGEntry ent = ents[j];
                dag2entries_all[ent.id][dag2cnt[ent.id]++] = entry_idx;
            }
        }
        log.debug("start sorting of entities for "+this);
        // 5. sort all lookups
        for (int dagidx = 0; dagidx < num_dags; dagidx++) {
            sort_int_array(dag2entries_direct[dagidx]);
            int [] vals = dag2entries_direct[dagidx];
            dag2entries_direct_o[dagidx] = new Object[vals.length]; //ordering of entries must be equal
            for (int j = 0; j < vals.length; j++)
                dag2entries_direct_o[dagidx][j] = entry_array[vals[j]];
            if (compile_only_direct) continue;
            sort_int_array(dag2entries_all[dagidx]);
            log.debug("dag: %d has %d direct and %d all entities\n", dagidx, dag2entries_direct[dagidx].length, dag2entries_all[dagidx].length);
            vals = dag2entries_all[dagidx];
            dag2entries_all_o[dagidx] = new Object[vals.length]; //ordering of entries must be equal
            for (int j = 0; j < vals.length; j++)
                dag2entries_all_o[dagidx][j] =  entry_array[vals[j]];
        }
        for (int entry_idx = 0; entry_idx < lenent; entry_idx++) {
            // HashSet order is arbitrary, so each entity's rows are put in entry-id order here.
            sort_DAG_array(entry2dagentries_direct[entry_idx]);
            if (compile_only_direct) continue;
            sort_DAG_array(entry2dagentries_all[entry_idx]);
        }
        compiled = true;
        log.debug("compile of "+this+" is ready!");
    }

    /**
     * The entity set starts empty and stays open until entries are added or an array is set.
     */
    public DAGEntryMapper(DAG d, String sourcename) {
        dag = d;
        entry_source_name =  sourcename;
    }
    /**
     * The array becomes the fixed entity set and is compiled at once, so any later entity needs
     * addEntryAndRecompile.
     */
    public DAGEntryMapper(DAG d, String sourcename, A[] array) {
        this(d, sourcename);
        setEntryArray(array);
        compileEntries();
    }

    /**
     * With do_cast_array_first the vector is copied into an array that becomes fixed; otherwise
     * its elements are added. Both paths compile at once, so the entity set is closed afterwards
     * either way.
     */
    public DAGEntryMapper(DAG d, String sourcename, Vector<A> entries, boolean do_cast_array_first) {
        this(d, sourcename);
        if (do_cast_array_first) {
            Object[] array = new Object[entries.size()];
            for (int i = 0; i < entries.size(); i++)
                array[i] = entries.get(i);
            setEntryArray(array);
        }
        else {
            addEntries(entries);
        }
        compileEntries();
    }

    public void addEntries(Object[] array) { addEntries(new CollectionIterator(array)); }
    public void addEntries(Collection coll)  { addEntries(coll.iterator()); }
    /**
     * Returns the index of the last stored entity, or -1 if the set is still empty.
     */
    public int addEntries(Iterator<A> iit) {
        if (entry_array_set)
            throw new RuntimeException("an entry array is already set, you cannot add any further entities!");
        if (entries_compiled)
            throw new RuntimeException("entry lookup is already compiled, you cannot add any further entities!");

        while (iit.hasNext()) {
            entries.add((A) iit.next());
        }
        return entries.size()-1; // last idx
    }
    /**
     * Returns the new entity's index, which stays valid because entities are only ever appended.
     */
    public int addEntry(A ent) {
        if (entry_array_set)
            throw new RuntimeException("an entry array is already set, you cannot add any further entities!");
        if (entries_compiled)
            throw new RuntimeException("entry lookup is already compiled, you cannot add any further entities!");
        entries.add(ent);
        return entries.size()-1; // last idx
    }

    /**
     * Drops any fixed array flag and compiled state so one more entity can be added, keeping the
     * existing mappings, and clears the cached index map in _getEntryIdx.
     */
    public int addEntryAndRecompile(A ent) {
        // A fixed array is turned back into the entries vector so addEntry can append to it;
        // existing entities keep their indices.
        if (entry_array_set)
            entries = new Vector(Arrays.asList(entry_array));
        entry_array_set = false;
        entries_compiled = false;
        compiled = false;
        entry2index = null;
        int idx = addEntry(ent);
        // Recompiling the entities pads entityidx2dags with one empty list for the new index; the
        // lookups rebuild on the next query.
        compileEntries();
        return idx;
    }

    /**
     * this method may only called after adding all entities / or with no entities before adding any mapping
     */
    public void setEntryArray(Object[] array) {
        // From here on compileEntries keeps this array instead of converting the entries vector,
        // and addEntry and addEntries throw.
        entry_array_set = true;
        entry_array = array;
        for (int i =0; i < array.length; i++)
            if (array[i] == null)
                ;
    }


    /**
     * Adds entity objects, in ascending index order, taken from the compiled _o rows.
     */
    public void addEntriesByDag(DAGEntry dag_entry, boolean get_direct, Collection res) {
        Iterator<A> iit = getEntries(dag_entry, get_direct);
        while(iit.hasNext()) {
            res.add(iit.next());
        }
    }
    public static void main(String[] args) {

    }
}
