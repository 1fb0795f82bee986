/*
 * Keeps a directed acyclic graph of DAGEntry nodes either in memory, indexed by id, term, name,
 * object and label, or in one database table named prefix plus "dagnodes"; the lookup_in_db flag
 * chooses which store each lookup reads. Graphs are built from OBO files, from XML, from name
 * paths or from an existing table. loadDAGFromXML creates every entry first and wires parent and
 * child ids in a second pass. saveToDb writes a meta row with id -1 that holds name and provider,
 * then one row per entry. In db mode, lookups build fresh DAGEntry objects from the stored def
 * XML. A synthetic root with id -1 holds the top-level entries as children.
 */
package lmu.utils.dag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.AutoResizeVector;
import lmu.utils.CollectionIterator;
import lmu.utils.DataTable;
import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.EPreparedStatement;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SQLUtils;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;
import lmu.utils.obo.OboElement;
import lmu.utils.obo.OboElementType;
import lmu.utils.obo.OboField;
import lmu.utils.obo.OboReader;
import lmu.utils.tuple.Tuple3;

import org.jdom.Element;

public class DAG implements Serializable {
    
    Logger log = LogConfig.getLogger();
    /**
     * Table name prefix; it stays null until the DAG is saved to or loaded from a table.
     */
    String prefix;
    /**
     * Connection used by db-mode queries; in-memory DAGs leave it null.
     */
    DbConnection con;
    /**
     * Columns of the single node table. parents and children hold comma-joined ids, synonyms and
     * xrefs "|"-joined strings, def the entry's XML, and the row with id -1 is the meta row.
     */
    static DbDefinition node_table = new DbDefinition(
            "dagnodes",
            new String[]{
                "id int primary key",
                "def longtext",
                "term char(255)",
                "name text",
                "description text",
                "children longtext",
                "parents longtext",
                "synonyms longtext",
                "xrefs longtext",
                "KEYDEFS", "term"});

    /**
     * Each iteration calls getEntryIterator again, so the Iterable can be walked repeatedly and
     * follows the current lookup mode.
     */
    public Iterable<DAGEntry> getEntries() {
	return () -> getEntryIterator();
    }
    
    public String getPrefix() {
	return prefix;
    }
    public DbConnection getCon() {
	return con;
    }
    /**
     * The caller binds the like pattern to the single placeholder.
     */
    public String getNameSearchQuery() {
	return "select id from " + prefix + node_table.getTableName() + " where name like ?;";
    }
    /**
     * A DAG that was never saved has no table, so there is nothing to drop.
     */
    public void delete() {
	if (con == null || prefix == null)
	    return;
	
	delete(con, prefix);
    }

    public static void delete(DbConnection con, String prefix) {
	// "if exists" keeps a repeated delete from failing.
	con.execWithError("db dag with prefix: " + prefix, "drop table if exists " + prefix + node_table.getTableName() + ";");
    }

    /**
     * The root element's name and provider attributes name the DAG, and its "de" children are the
     * entries.
     */
    public static DAG readFromXML(File f) {
	Element ele = XMLUtils.getRootElement(f);
	DAG ans = new DAG(
		XMLUtils.getAttrib(ele, "name", null, true),
		XMLUtils.getAttrib(ele, "provider", null, true));
	ans.loadDAGFromXML(XMLUtils.getChildren(ele, "de").iterator());
	return ans;
    }
        
    /**
     * In db mode getByIdx calls this for each freshly built entry and stores the returned object
     * on it.
     */
    public interface ObjectReader {
	Object readEntry(DAGEntry e);
    }
    
    ObjectReader objReader = null;
    
    public void setObjectReader(ObjectReader aObjReader) {
	objReader = aObjReader;
    }
    
    /**
     * Uses getEntryIterator, so in db mode every entry is loaded by id from the table while the
     * XML is built.
     */
    public Element getXML() {
	Element ele = new Element("dag");
	ele.setAttribute("name", name);
	ele.setAttribute("provider", provider);
	Iterator<DAGEntry> i = getEntryIterator();
	while (i.hasNext()) {
	    DAGEntry e = i.next();
	    ele.addContent(e.toXML());
	}
	return ele;
    }

    /**
     *
     * @param con
     * @param aPrefix is a replacement for the prefix attrib
     * @return the inserted prefix !!
     */
    public String saveToDb(Connection con, String aPrefix) {
	return saveToDb(con, aPrefix, null);
    }
    
    /**
     * The prefix comes from the argument, then from the field, and is otherwise generated by
     * SQLUtils. A given prefix drops any existing table first. The prefix field is set to the
     * result, but con and the lookup mode are left unchanged. With nfs_tmpdir the rows go through
     * a bulk file load; without it, one prepared insert runs per entry.
     */
    public String saveToDb(Connection con, String aPrefix, File nfs_tmpdir) {
	try {
	    if (aPrefix == null) {
		aPrefix = prefix;
	    }
	    Statement exec = con.createStatement();
	    
	    if (aPrefix != null) { // overwrite if prefix set
		exec.execute("drop table if exists " + aPrefix  + node_table.getTableName() + ";");
	    } else {
		aPrefix = SQLUtils.generatePrefix(exec, 10, node_table.getTableName());
	    }
	    
	    prefix = aPrefix; // set db-prefix
	    
	    // create returns the full table name that the load statement below needs.
	    String tblname = node_table.create(aPrefix, exec);
	    // "load data infile" without LOCAL is read by the database server, so this directory must
	    // be reachable from the server under the same path.
	    if (nfs_tmpdir != null) {
		File infile = null;
		try {
		    infile = File.createTempFile("dag_", ".tsv", nfs_tmpdir);
		} catch (IOException e) {
		    throw new FRuntimeException("i/o error: %s while creating nfs-tmpdir file for dag: %s", e, e.getMessage(), this);
		}
		PrintWriter out = FileUtils.getWriter(infile);
		
		// The meta row uses the same layout as the insert branch: the term column gets name and
		// the name column gets provider. Records end with "\n\n;;\n\n" instead of a newline, so
		// the multi-line def XML stays in one record. Tabs would still split fields, which is why
		// initEntry turns tabs in descriptions into spaces.
		out.printf("%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s%s", 
			-1, "", name, provider, "", "", "", "", "",
			String.format("\n\n;;\n\n")
		);
		log.info("%s will save %d entries (%d not null)", this, idx2entry.size(), ObjectGetter.filter(idx2entry.values(), e->e!=null).size());
		// write data
		int added = 0;
		// idx2entry may hold null values; these are skipped here and left out of the count logged
		// above.
		for (DAGEntry e: idx2entry.values()) {
		    if (e == null) continue;

		    Element more = e.toXML();
		    out.printf(
				"%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s%s", // write line for each entry, records separated by "\n\n;;\n\n"
				e.id,
				XMLUtils.prettyXML(more),
				e.getTerm(),
				e.getName(),
				e.description == null ? "" : e.description,
				StringUtils.joinObjects(",", e.getChildrenIndeces()),
				StringUtils.joinObjects(",", e.getParentIndeces()),
				StringUtils.joinObjects("|", e.alt_names),
				StringUtils.joinObjects("|", e.xrefs),
				String.format("\n\n;;\n\n")
		    );
		    added++;
		}
		out.close();
		log.info("%s wrote %d dag entries to %s\n", this, added, infile.getAbsolutePath());
		String query = "";
		try {
		    con.createStatement().execute(query = (
			    "load data infile '" + infile.getAbsolutePath() 
					    + "' into table " + tblname + " fields terminated by '\\t' lines terminated by '\\n\\n;;\\n\\n';")); // load entries
		} catch (SQLException e) {
		    throw new FRuntimeException("sql error: %s while loading dag %s via infile: %s", e, e.getMessage(), this, infile);
		}
		// Reached only after a successful load, because a failed load throws first.
		infile.delete();
		return aPrefix;
	    }
	    // Here the column order is given explicitly, so parents come before children, unlike the
	    // table order the bulk file follows.
	    EPreparedStatement stmnt_ = node_table.prepareInsert(aPrefix, con,
		    "id", "def", "term", "name", "description", "parents", "children", "synonyms", "xrefs");
	    int i = 0;
	    stmnt_.setInt(++i, -1);	// write special entry for dag description..
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, name);
	    stmnt_.setString(++i, provider);
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, "");
	    stmnt_.execute();
	    // saveDAGEntryToDB deletes any row with the same id before inserting, so each id ends up
	    // with one row.
	    for (DAGEntry e: idx2entry.values()) {
		if (e == null) continue;
		saveDAGEntryToDB(e, aPrefix, con);
	    }
	    return aPrefix;
	} catch (SQLException e) {
	    throw new RuntimeException("sql error:" + e.getMessage() + " while saving dag: " + this, e);
	}
    }
    
    protected void saveDAGEntryToDB(DAGEntry e, String aPrefix, Connection con) {
	saveDAGEntryToDB(e, aPrefix, con, null, null, true);
    }
    
    /**
     * Before writing, it adds or removes one parent id and one child id in the collections
     * returned by getParentIndeces and getChildrenIndeces. A negative changedparent, such as the
     * root's -1, is ignored. For example, updateDAGEntryInDB(c, 5, null, false) drops 5 from c's
     * parents and rewrites c's row. The row is replaced by delete plus insert, not updated in
     * place.
     */
    protected void saveDAGEntryToDB(
	    DAGEntry e, String aPrefix, Connection con, 
	    Integer changedparent, Integer changedchild, 
	    boolean add) {
	
	
	Collection<Integer> parents = e.getParentIndeces();
	
	if (changedparent != null && changedparent >= 0) {
	    if (add) {
		parents.add(changedparent);
	    } else {
		parents.remove(changedparent);
	    }
	}

	Collection<Integer> children = e.getChildrenIndeces();
	
	if (changedchild != null) {
	    if (add) children.add(changedchild);
	    else {
		children.remove(changedchild);
	    }
	}

	// This deletes from the table named by the prefix field, and only when con and prefix are both
	// set. saveToDb sets prefix to aPrefix beforehand, and a freshly created table has no old row
	// to remove.
	deleteDAGEntryInDB(e);

	EPreparedStatement stmnt_ = node_table.prepareInsert(aPrefix, con,
		"id", "def", "term", "name", "description", "parents", "children", "synonyms", "xrefs");

	int i = 0;
	stmnt_.setInt(++i, e.id);
	if (e.id < 0) { // insert enriched entry...
	    stmnt_.setString(++i, "");	// update dag description!
	    stmnt_.setString(++i, name);
	    stmnt_.setString(++i, provider);
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, StringUtils.joinObjects(",", children));
	    stmnt_.setString(++i, "");
	    stmnt_.setString(++i, "");
	} else {
	    // The adjusted lists go into the XML too, so def agrees with the parents and children
	    // columns.
	    Element more = e.toXML(parents, children);
	    stmnt_.setString(++i, XMLUtils.prettyXML(more));
	    stmnt_.setString(++i, e.getTerm());
	    stmnt_.setString(++i, e.getName());
	    stmnt_.setString(++i, e.description);
	    stmnt_.setString(++i, StringUtils.joinObjects(",", parents));
	    stmnt_.setString(++i, StringUtils.joinObjects(",", children));
	    stmnt_.setString(++i, StringUtils.joinObjects("|", e.alt_names));
	    stmnt_.setString(++i, StringUtils.joinObjects("|", e.xrefs));
	} 
	try {
	    stmnt_.execute();
	} catch (SQLException ex) {
	    throw new RuntimeException("sql error:" + ex.getMessage() + " while saving dagEntry: " + e, ex);
	}
    }

    /**
     * Needs con to be set, since it dereferences it for the raw connection.
     */
    protected void updateDAGEntryInDB(DAGEntry e, Integer pid, Integer cid, boolean add) {
	saveDAGEntryToDB(e, prefix, con.getConnection(), pid, cid, add);
    }

    /**
     * Unregisters the entry from every lookup, detaches it from its parents, and then handles each
     * child. Children left with no parent are removed recursively. Others keep their row, which in
     * db mode is rewritten without this entry's id in its parents column. Every label in
     * child.labels must have a list in label2entries, or the get returns null.
     */
    public void removeDAGEntry(DAGEntry child) {
	log.info("removeing " + child);

	term2entry.remove(child.getTerm());
	name2entry.remove(child.getName());
	if (child.getObject() != null) object2entry.remove(child.getObject());
	for (Object l: child.labels) {
	    label2entries.get(l).remove(child);
	}
	idx2entry.remove(child.id);
	

	// Parents are detached before the children loop.
	for (DAGEntry p: child.getParents()) {
	    p.removeChild(child);
	}
	for (DAGEntry c: child.getChildren()) {
	    log.info("check if it has another parent: " + c);
	    if (c.parents.size() == 0) { 	// no other parent -> also remove child..
		removeDAGEntry(c);
	    } else {
		log.info("just remove reference");
		if (lookup_in_db) 
		    updateDAGEntryInDB(c, child.id, null, false);
	    }
	}
	if (lookup_in_db)
	    deleteDAGEntryInDB(child);
    }
    
    /**
     * Returns silently for a null entry or for a DAG without a table.
     */
    protected void deleteDAGEntryInDB(DAGEntry e) {
	if (e == null || prefix == null || con == null)
	    return;

	deleteDAGEntryInDB(e, prefix, con.getConnection());
    }
    
    protected void deleteDAGEntryInDB(DAGEntry e, String pref, Connection con) {
	
	// The id is numeric, so it is concatenated directly into the statement.
	String select = "delete from " + pref + node_table.getTableName() + " where id=" + e.id + ";";
	try {
	    con.createStatement().execute(select);
	} catch (SQLException ex) {
	    throw new RuntimeException("sql error:" + ex.getMessage() + " while deleting dagEntry: " + e, ex);
	}
    }
    
    public static DAG readFromObo(String name, String provider, File f, String aRootName) {
	return readFromObo(name, provider, f, aRootName, null);
    }

    /**
     * Creates a dag entry for an obo element and copies its definition, synonyms and other attributes.
     */
    static DAGEntry initEntry(DAG d, OboElement elem, boolean isroot) {
	Logger log = LogConfig.getLogger();
	HashMap<OboField, Vector<String>> attribs = elem.getEntries();
	// addDAGEntry assigns the next id, adds root entries to the root's children, and in db mode
	// also writes the row.
	DAGEntry e = d.addDAGEntry(isroot, elem.getName(), elem.getTerm());
	// DEF values are joined with spaces and get tabs replaced, which keeps the tab-separated bulk
	// save aligned. SYNONYM lines keep only the quoted text. Every other field is stored under its
	// name in attribs.
	for (OboField field: attribs.keySet()) {
	    Vector<String> attrib = attribs.get(field);
	    if (attrib == null || attrib.size() == 0) continue;

	    if (field == OboField.DEF) {
		e.description = StringUtils.join(" ", attrib).replaceAll("\t", " ");
	    } else if (field == OboField.SYNONYM) {
		// A fresh vector replaces any earlier synonyms of the entry.
		e.alt_names = new Vector<>();
		for (String syn: attrib) {
		    int pos = syn.indexOf('\"');  			// synonym text is enclosed in quotes
		    if (pos < 0) continue;
		    int pos2 = syn.lastIndexOf('\"');
		    if (pos2 < 0) continue;
		    // Equal positions mean the line has only one quote character. For example, »x "y«
		    // gives pos == pos2 and is skipped with a warning.
		    if (pos >= pos2) {
			log.warn("invalid synonym: >%s< to %s", syn, e.getTerm());
			continue;
		    }
		    // For »"heart attack" EXACT []« this keeps »heart attack«.
		    syn = syn.substring(pos+1, pos2);
		    e.alt_names.add(syn);
		}
	    } else {
		e.attribs.put(field.toString(), attrib);
	    }
	}	
	return e;
    }
    
    /**
     * Reads the terms of an obo file into a new dag. If aRootName is set, only top level terms
     * with this name (and their subtrees) are read. emap collects the entry created for each obo element.
     */
    public static DAG readFromObo(String name, String provider, File f, String aRootName, HashMap<OboElement, DAGEntry> emap) {
	Logger log = LogConfig.getLogger();
	DAG ans = new DAG(name, provider);
	OboReader or = new OboReader(f);
	// readTree yields the top-level elements; only TERM elements become roots.
	Vector<OboElement> elems = or.readTree();
	System.out.printf("%s:%s got %d roots\n", name, provider, elems.size());
	int skipped = 0;
	if (emap == null) emap = new HashMap<>();

	for (OboElement elem: elems) {
	    if (elem.getType() != OboElementType.TERM) continue;
	    if (aRootName != null && !elem.getName().equals(aRootName)) {
		skipped ++;
		continue;
	    }

	    // emap is shared across all roots, so a term reachable from two roots is created only
	    // once.
	    emap.put(elem, initEntry(ans, elem, true));
	    
	    Vector<OboElement> childs = new Vector<>();
	    // The returned subtree includes elem itself, which the identity check below skips because
	    // it was just created.
	    Collection<OboElement> subs = OboReader.getTreeElems(elem);
	    for (OboElement sub: subs) {
		childs.add(sub);
		if (elem == sub || emap.get(sub) != null) { // root itself or already created
		    continue;
		}

		emap.put(sub, initEntry(ans, sub, false));
	    }
	    // The second pass links edges only after every subtree element has an entry. Children of p
	    // lie in the same subtree, so emap already holds them.
	    for (OboElement p: childs){
		if (p.children == null) continue;
		DAGEntry parent = emap.get(p);
		for (OboElement c: p.children) {
		    DAGEntry child = emap.get(c);
		    parent.children.add((child));
		    child.parents.add((parent));
		}
	    }
	}
	log.info("by reading " + aRootName + " skipped: " + skipped + " entries got " + ans.idx2entry.size() + " objects not null: " + ObjectGetter.filter(ans.idx2entry.values(), e->e!=null).size());
	return ans;
    }

    public void writeObo(PrintWriter w) {
	throw new RuntimeException("not yet implemented (check method with BufferedReader)");
    }
    
    public static DAG createSlimDAG(String name, String provider, File oboFile, HashSet<String> slimmer) {
	throw new RuntimeException("this method is incorrect... talk to gergely...");
    }
    
    /**
     * Look-ahead iterator over a result set whose second column holds def XML. The constructor
     * prefetches the first row, so an empty result gives hasNext false at once. Each next returns
     * the prefetched element and reads the following row.
     */
    static class SQLDAGEntryElemIterator implements Iterator<org.jdom.Element> {
	ResultSet rs;
	org.jdom.Element nextE = null;
	public SQLDAGEntryElemIterator(ResultSet rs) {
	    this.rs = rs;
	    next();
	}
	@Override
	public boolean hasNext() {
	    return nextE != null;
	}

	@Override
	public Element next() {
	    org.jdom.Element ret = nextE;
	    nextE = null;
	    try {
		if (!rs.next()) return ret;

		nextE = XMLUtils.makeElement(rs.getString(2));
		return ret;
	    } catch (SQLException ex) {
		throw new RuntimeException("sql error: " + ex.getMessage() + " while loading next dag entry xml", ex);
	    }
	}

	@Override
	public void remove() {
	    throw new UnsupportedOperationException();
	}

    }
    
    public interface Applyer {
	void apply(DAGEntry e);
    }
    
    /**
     * Returns null for a missing or empty set. Otherwise it returns one element of the HashSet, in
     * unspecified order; with checkmultiple, more than one element is printed and throws.
     */
    DAGEntry getSingle(HashMap<String, HashSet<DAGEntry>> m, String key) {
	return getSingle(m, key, false);
    }
    DAGEntry getSingle(String key, HashSet<DAGEntry> set, boolean checkmultiple) {
	
	if (set == null || set.size() == 0) return null;
	if (checkmultiple && set.size() > 1) {
	    for (DAGEntry ee: set) System.out.println("" + ee);
	    
	    throw new FRuntimeException("%s is not uniq in %s:%s [%s]", key, provider, name, set.toString());
	}

	return set.iterator().next();
    }
    
    DAGEntry getSingle(HashMap<String, HashSet<DAGEntry>> m, String key, boolean checkmultiple) {
	return getSingle(key, m.get(key), checkmultiple);
    }

    /**
     * Moves e from the oldref key to the name key. Sets that become empty are removed, so a key
     * exists only while it has entries. Renaming from "a" to "b" drops e from "a" and adds it to
     * "b", creating that set if needed. A null name only removes.
     */
    private void updateLookup(DAGEntry e, HashMap<String, HashSet<DAGEntry>> m, String oldref, String name) {
	HashSet<DAGEntry> ans = null;
	if (oldref != null) {
	    ans = m.get(oldref);
	    if (ans != null) {
		ans.remove(e);
		if (ans.size() == 0) {
		    m.remove(oldref);
		}
	    }
	}
	if (name != null) {
	    ans = m.get(name);
	    if (ans == null) {
		m.put(name, ans = new HashSet<>());
	    }

	    ans.add(e);
	}
    }
    /**
     * Entries may arrive in any id order, so the first pass creates and indexes them all and the
     * second pass resolves parent and child ids. maxid ends one above the highest id, so a last id
     * of 7 gives 8. A negative parent id links to the synthetic root. Every child id must name a
     * loaded entry, or the debug line fails on null.
     */
    private void loadDAGFromXML(Iterator<org.jdom.Element> i) {
	AutoResizeVector<Vector<Integer>> id2parentids = new AutoResizeVector<>();
	AutoResizeVector<Vector<Integer>> id2childrids = new AutoResizeVector<>();
	Vector<DAGEntry> all = new Vector<>();
	maxid = 0;
	while (i.hasNext()) {
	    Vector<Integer> parents = new Vector();
	    Vector<Integer> children = new Vector();
	    DAGEntry e = new DAGEntry(i.next(), parents, children);
	    e.dag = this;
	    idx2entry.put(e.id, e);
	    maxid = Math.max(maxid, e.id);
	    all.add(e);
	    id2parentids.set(e.id, parents);
	    id2childrids.set(e.id, children);
	    // is_root marks top-level entries independently of the stored parent ids.
	    if (e.is_root) {
		root.children.add(e);
	    }
	    updateLookup(e, term2entry, null, e.getTerm());
	    updateLookup(e, name2entry, null, e.getName());
	}
	maxid ++;
	for (int p = 0; p < all.size(); p++) {
	    DAGEntry pa = all.get(p);
	    Vector<Integer> parents = id2parentids.get(pa.id);
	    Vector<Integer> children = id2childrids.get(pa.id);
	    for (Integer idx: parents) {
		if (idx < 0) {
		    pa.parents.add((root));
		} else {
		    pa.parents.add((idx2entry.get(idx)));
		}
	    }
	    for (Integer idx: children) {
		log.debug("set child to %s:  %s\n", pa.getName(), idx2entry.get(idx).getName());
		pa.children.add(idx2entry.get(idx));
	    }
	}
    }
    
    /**
     * Full table name, set only by the db constructors; the SQL lookups need it.
     */
    String tblname = null;
    public boolean isInDbLookupMode() { return lookup_in_db; }
    /**
     * Turning db mode on requires a table; turning it off on a DAG without one returns with no
     * change.
     */
    public void setLookupInDbMode(boolean db) { 
	if (con == null || prefix == null || tblname == null) {
	    if (!db) return;
	    throw new RuntimeException("not in db mode");
	}
	lookup_in_db = db; 
    }
    
    /**
     * indb true loads every entry into memory and answers lookups from the maps; false leaves
     * entries in the table and queries them on demand. con is stored after delegating, because the
     * delegate takes a raw Connection.
     */
    public DAG(DbConnection con, String prefix, boolean indb) {
	this(con.getConnection(), prefix, indb);
        this.con = con;
	tblname = prefix + node_table.getTableName();
	lookup_in_db = !indb;
    }
    public DAG(Connection con, String prefix) {
	this(con, prefix, true);
    }

    /**
     * Creates a new table holding only the meta row, since the DAG is still empty when saveToDb
     * runs. con is set afterwards, so that save cannot use it.
     */
    public DAG(DbConnection con, String prefix, boolean indb, String name, String provider) {
	this(name, provider);
	saveToDb(con.getConnection(), prefix);
	lookup_in_db = !indb;
	this.prefix = prefix;
	tblname = prefix + node_table.getTableName();
        this.con = con;
    }    

    /**
     * Returns false when the SQL exception handler returns instead of throwing.
     */
    public static boolean dagTableExists(Connection con, String prefix) {
	String sql = "show tables like '" + prefix + node_table.getTableName() + "';";
	try {
	    return con.createStatement().executeQuery(sql).first();
	} catch (SQLException ex) {
	    ExceptionManager.handleSQLException(LogConfig.getLogger(), "unable to check for dag table", ex);
	}
	return false;
    }
    
    /**
     * No meta row leaves name null and throws. With indb false it returns right after reading name
     * and provider, and entries are then read lazily by the SQL lookups.
     */
    DAG(Connection con, String prefix, boolean indb) {
	name = null;
	this.prefix = prefix;
	ResultSet rs = DbConnection.query(con, "select term, name from " + prefix + node_table.getTableName() + " where id = -1");
	SQLUtils.apply(rs, e->{
	    name = e.getString(1);
	    provider = e.getString(2);
	});
	root.dag = this;
	root.id = -1;
	if (name == null) {
	    throw new RuntimeException("no entry for dag definition!");
	}
	lookup_in_db = !indb;
	if (!indb) return;
	
	// id >= 0 excludes the meta row, and column 2 is def, which SQLDAGEntryElemIterator reads.
	String sql = "select id, def from " + prefix + node_table.getTableName() + " where id >=0;";
	rs = DbConnection.query(con, sql);
	Iterator<org.jdom.Element> i = new SQLDAGEntryElemIterator(rs);
	loadDAGFromXML(i);
    }
    
    public DAG(String name, String provider) {
	this.name = name;
	this.provider = provider;
	root.dag = this;
	root.id = -1;
    }
    
    /**
     * When true, every lookup below queries the table instead of the maps.
     */
    boolean lookup_in_db = false;
    
    public String provider;
    public String name;
    
    public HashSet<Object> labels = new HashSet<>();

    /**
     * Synthetic root with id -1; it is never stored in idx2entry.
     */
    DAGEntry root = new DAGEntry(); 
    /** in-memory lookups from objects, terms, names and labels to entries
     */
    protected HashMap<Object, DAGEntry> object2entry = new HashMap<>();
    /**
     * Terms and names need not be unique, so each maps to a set of entries.
     */
    private HashMap<String, HashSet<DAGEntry>> term2entry = new HashMap<>();
    private HashMap<String, HashSet<DAGEntry>> name2entry = new HashMap<>();
    protected HashMap<Object, Vector<DAGEntry>> label2entries = new HashMap<>();
    /**
     * Next free id in memory mode.
     */
    int maxid = 0;
    private HashMap<Integer, DAGEntry> idx2entry = new HashMap<>();
    
    /**
     * Only the links between entries are cleared; the entries and lookups stay.
     */
    public void clearStructure() {
	if (!lookup_in_db) {
	    for (DAGEntry e: idx2entry.values()) {
		e.children.clear();
		e.parents.clear();
	    }
	    return;
	}
	throw new RuntimeException("not yet implemented! (for what do you need it anyways?)");
    }

    public void apply(Applyer a) {
	ObjectGetter.apply(getEntryIterator(), e->a.apply(e));
    }

    /**
     * In memory mode each name appears once, as a map key; db mode yields one name per row,
     * including repeats.
     */
    public Iterator<String> getEntryNameIterator() {
	if (!lookup_in_db) return name2entry.keySet().iterator();
	return SQLUtils.transform(
		con.query("select name from " + tblname + " where id>=0;"),
		rs->rs.getString(1));
    }
    
    public Iterator<String> getEntryTermIterator() {
	if (!lookup_in_db) return term2entry.keySet().iterator();

	return SQLUtils.transform(
		con.query("select term from " + tblname + " where id>=0;"),
		rs->rs.getString(1));
    }

    public Iterator<Integer> getEntryIdIterator() {
	if (!lookup_in_db) return idx2entry.keySet().iterator();
	return SQLUtils.transform(
		con.query("select id from " + tblname + " where id>=0;"),
		rs->rs.getInt(1));
    }
    
    /**
     * In db mode each id triggers a separate getByIdx query and yields a new DAGEntry object, even
     * for ids seen before.
     */
    public Iterator<DAGEntry> getEntryIterator() {
	if (!lookup_in_db) return idx2entry.values().iterator();
	return SQLUtils.transform(
		con.query("select id from " + tblname + " where id>=0;"),
		rs->{
		    return getByIdx(rs.getInt(1));
		});
    }

    /**
     * Always queries the table, whatever the lookup mode, so con and tblname must be set.
     */
    public Iterator<Tuple3<Integer, String, String>> getInfos() {
        return SQLUtils.transform(
                con.query("select id,term,name from " + tblname  + " where id>=0;"),
                rs->{
                    return Tuple3.create(rs.getInt(1), rs.getString(2), rs.getString(3));
                });
    }

    public Tuple3<Integer, String, String> getInfos(int id) {
        try {
            ResultSet rs = con.query("select id,term,name from " + tblname  + " where id=" + id + ";");
            if (!rs.next()) return null;
            return Tuple3.create(rs.getInt(1), rs.getString(2), rs.getString(3));
        } catch (SQLException ex) {
            ExceptionManager.handleSQLException(log, "unable to get entry with id " + id + " from db", ex);
            return null;
        }
    }
    public int getNumEntries() {
	if (!lookup_in_db) return idx2entry.size();
	return con.queryInt("select count(1) from " + tblname + " where id>=0;");
    }

    /**
     * Keeps term2entry in step when an entry's term changes from oldterm to term.
     */
    protected void addTermReference(String oldterm, String term, DAGEntry e) {
	updateLookup(e, term2entry, oldterm, term);
    }
    public DAGEntry getByIdx(int i) {
	return getByIdx(i, true);
    }
    /**
     * In memory mode a missing id, and the root's -1, give null. In db mode a negative id gives
     * the root. throwit false checks existence first and returns null; otherwise queryWithError is
     * given an "unknown db id" message for a missing row. The built entry gets null link lists,
     * since links are read from the table on demand.
     */
    public DAGEntry getByIdx(int i, boolean throwit) {
	if (!lookup_in_db) return idx2entry.get(i);
	if (i < 0) return root;
	DAGEntry ans = null;
	try {
	    if (!throwit && con.isEmpty("select 1 from " + tblname + " where id =" + i + ";"))
		return null;

	    String sql = "select def from " + tblname + " where id=" + i + ";";
	    ResultSet rs = con.queryWithError(sql, true, "unknown db id: %d in dag: %s", i, this);
	    String def = rs.getString(1);
	    Element e = null;
	    try {
		e = XMLUtils.makeElement(def);
	    } catch (Exception ex) {
		ex.printStackTrace();
		ExceptionManager.throwRuntimeException("unable to load dagentry with id " + i + " from " + tblname);
	    }
	    ans = new DAGEntry(e, null, null);
	    ans.dag = this;
	    if (objReader != null) ans.setObject(objReader.readEntry(ans));
	} catch (SQLException ex) {
	    throw new FRuntimeException("sql error: %s while getting dag entry: %d from db for %s", ex, ex.getMessage(), i, this);
	}
	return ans;
    }
    public void addRoot(DAGEntry e) {
	root.addChild(e);
    }
    public void removeRoot(DAGEntry e) {
	root.removeChild(e);
    }
    protected void addNameReference(String oldname, String name, DAGEntry e) {
	updateLookup(e, name2entry, oldname, name);
    }
    /**
     * The name is tried first; if it finds nothing or is null, the term is looked up with a
     * uniqueness check. lookup(null, "T1") therefore goes straight to the term.
     */
    public DAGEntry lookup(String name, String term) {
	DAGEntry ans = null;
	if (name == null || (ans = lookup(name, false)) == null) {
	    return lookup(term, true);
	}
	return ans;
    }
    
    public DAGEntry lookup(String name, boolean isterm) {
	return  isterm ? getByTerm(name, true, true) : getByName(name);
    }
    
    public DAGEntry getOrCreate(String name, String term, boolean isroot) {
	DAGEntry ans = lookup(name, term);
	return ans == null ? addDAGEntry(isroot, name, term) : ans;
    }
    /**
     * Unlike setLookupInDbMode, this sets the flag without checking that a table exists.
     */
    public void alwaysLookupInDB(boolean val) {
	lookup_in_db = val;
    }

    // runs a query whose placeholders are bound to the given values
    private ResultSet queryByValue(String sql, String... values) throws SQLException {
	PreparedStatement stmnt = con.getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	for (int i = 0; i < values.length; i++) {
	    stmnt.setString(i + 1, values[i]);
	}
	stmnt.closeOnCompletion();
	return stmnt.executeQuery();
    }

    /**
     * Db mode matches synonyms as the whole "|"-joined column or at its end, start or middle.
     * % or _ inside the synonym act as like wildcards. In memory mode the
     * match ignores case and an empty result gives null.
     */
    public HashSet<DAGEntry> getBySynonyme(String synonyme, boolean onlyFirst) {
	if (!lookup_in_db) {
	    HashSet<DAGEntry> ans = new HashSet<>();
	    // Scans the entries reachable through term2entry, so entries with a null term are not
	    // searched; onlyFirst has no effect here.
	    for (String t: term2entry.keySet()) {
		HashSet<DAGEntry> ents = term2entry.get(t);
		for (DAGEntry e: ents) {
		    for (String syn: e.alt_names) {
			if (syn.equalsIgnoreCase(synonyme)) {
			    ans.add(e);
			}
		    }
		}
	    }
	    return (ans.size() == 0) ? null : ans;
	}
	try {
	    String sql = "select def from " + tblname + " where synonyms like ? or synonyms like ? or synonyms like ? or synonyms = ?";
	    if (onlyFirst) sql += " limit 1";
	    // For synonym "x" this matches "a|x", "x|b", "a|x|b" and "x" exactly.
	    ResultSet rs = queryByValue(sql, "%|" + synonyme, synonyme + "|%", "%|" + synonyme + "|%", synonyme);
	    if (!rs.first()) {
		rs.close();
		return null;
	    }
	    return readEntries(rs);
	} catch (SQLException ex) {
	    throw new FRuntimeException("sql error: %s while getting dag entry: %s from db for %s", ex, ex.getMessage(), name, this);
	}
    }
    
    /**
     * Memory mode returns the map's own set, so changing it changes the lookup.
     */
    public HashSet<DAGEntry> getByName(String name, boolean onlyFirst) {
	if (!lookup_in_db) {
	    return name2entry.get(name);
	}
	try {
	    String sql = "select def from " + tblname + " where name=?";
	    if (onlyFirst) sql += " limit 1";
	    ResultSet rs = queryByValue(sql, name);
	    // The meta row's name column holds the provider and its def is empty. A search for the
	    // provider therefore hits that row and gives null, but only the first row is checked.
	    if (!rs.first() || rs.getString(1).equals("")) { // special handling of dag meta field
		    rs.close();
		    return null;
	    }
	    HashSet<DAGEntry> ans = readEntries(rs);
	    rs.close();
	    return ans;
	} catch (SQLException ex) {
	    throw new FRuntimeException("sql error: %s while getting dag entry: %s from db for %s", ex, ex.getMessage(), name, this);
	}
    }

    public DAGEntry getByName(String name) {
	return ObjectGetter.first(getByName(name, true));
    }
    
    /**
     * For the root, the children are all rows with an empty parents column except the meta row,
     * and the root has no parents. Other ids parse the comma-joined column, and an unknown id
     * gives an empty vector.
     */
    protected Vector<Integer> getLinks(int id, boolean parents) {
	if (id < 0) {
	    if (parents) return new Vector<>();

	    return ObjectGetter.filter(SQLUtils.map(
		    con.query("select id  from " + tblname + " where parents='';"),
		    rs->rs.getInt(1)),
		    i->i!=-1);
	}
	try {
	    Vector<Integer> ans = null;
	    String sql = "select " + (parents ? "parents" : "children") + "  from " + tblname + " where id=" + id + ";";
	    ResultSet rs = con.queryWithError(sql, false, "unknown db id: %d in dag: %s", id, this);
	    if (!rs.first()) return new Vector();
	    
	    ans = StringUtils.convert_int_vector(rs.getString(1), ",");
	    return ans;
	} catch (SQLException ex) {
	    throw new FRuntimeException("sql error: %s while getting dag entry: %d from db for %s", ex, ex.getMessage(), id, this);
	}
    }
    
    /**
     * Callers have already moved the cursor with first(), so the reset rewinds it before mapping.
     * The result set is closed even when parsing fails.
     */
    HashSet<DAGEntry> readEntries(ResultSet rs) throws SQLException {
	SQLUtils.reset(rs);
	
	try {
	    return SQLUtils.mapToSet(rs, ae->{
		 Element e = XMLUtils.makeElement(ae.getString(1));
		 DAGEntry ans = new DAGEntry(e, null, null);
		 ans.dag = DAG.this;
		 return ans;
	    });
	} finally {
	    rs.close();
	}
    }
    
    /**
     * Memory mode rejects an ambiguous term through getSingle. Db mode fetches up to two rows but
     * returns the first without comparing them.
     */
    public int getIdForTerm(String term) {
	if (!lookup_in_db) {
	    return getSingle(term2entry, term, true).id;
	}
	try {
	    String sql = "select id from " + tblname + " where term=? limit 2";
	    ResultSet rs = queryByValue(sql, term);
	    if (!rs.first()) {
		rs.close();
		ExceptionManager.throwRuntimeException("no unique id for term " + term);
	    }
	    int id = rs.getInt(1);
	    rs.close();
	    return id;
	} catch (SQLException ex) {
	    throw new FRuntimeException("sql error: %s while getting dag entry by term: %s from db for %s", ex, ex.getMessage(), term, this);
	}
    }

    public DAGEntry getByTerm(String term) {
	return getByTerm(term, true, true);
    }

    /**
     * limit1 with checkLimit fetches two rows so getSingle can detect a duplicate; limit1 alone
     * fetches one; without limit1 every match is read. For example, (t, true, true) gives "limit
     * 2".
     */
    public DAGEntry getByTerm(String term, boolean limit1, boolean checkLimit) {
	if (!lookup_in_db) {
	    return getSingle(term2entry, term, checkLimit);
	}
	try {
	    String sql = "select def from " + tblname + " where term=?" + ((limit1) ? (" limit " + ((checkLimit)? "2" : "1")) : "");
	    ResultSet rs = queryByValue(sql, term);
	    if (!rs.first()) {
		rs.close();
		return null;
	    }
	    
	    return getSingle(term, readEntries(rs), checkLimit);
	} catch (SQLException ex) {
	    throw new FRuntimeException("sql error: %s while getting dag entry by term: %s from db for %s", ex, ex.getMessage(), term, this);
	}
    }

    /**
     * Objects and labels are kept only in memory, so db mode cannot answer these lookups.
     */
    public DAGEntry getByObject(Object object) {
	if (lookup_in_db) 
	    throw new FRuntimeException("%s:%s cannot lookup dag entry by object as lookup is done by sql", name, provider);
	return object2entry.get(object);
    }

    public Vector<DAGEntry> getByLabel(Object label) {
	if (lookup_in_db) 
	    throw new FRuntimeException("%s:%s cannot lookup dag entry by object as lookup is done by sql", name, provider);
	return label2entries.get(label);
    }

    public DAGEntry getRoot() {
	return root;
    }

    public int getSize() {
	return getNumEntries();
    }

    /**
     * Memoized count of children plus each child's own count. A node reached by two paths is
     * counted once per path. For A→B, A→C, B→D and C→D: D=0, B=1, C=1, A=2+1+1=4, although A has 3
     * distinct descendants.
     */
    private int updateDescendantNum(HashMap<DAGEntry, Integer> ans, DAGEntry e) {
	Integer r = ans.get(e);
	if (r != null) return r;

	r = e.children.size();
	for (DAGEntry c: e.children) {
	    r += updateDescendantNum(ans, c);
	}
	ans.put(e, r);
	return r;
    }

    /**
     * Walks the in-memory child links from the top-level entries only.
     */
    public HashMap<DAGEntry, Integer> getDAG2DescentantNum() {
	HashMap<DAGEntry, Integer> ans = new HashMap<>();
	for (DAGEntry r: root.children) {
	    updateDescendantNum(ans, r);
	}
	return ans;
    }
    /**
     * Arguments come in pairs of name and an Object[] of nested pairs or null. (true, "a", new
     * Object[]{"b", null}) yields root a with child b. Existing names are reused, and new entries
     * get a null term. An odd argument count fails on terms[i+1].
     */
    public Vector<DAGEntry> createByDefinition(boolean isroot, Object... terms) {
	Vector<DAGEntry> ans = new Vector<>();
	for (int i = 0; i < terms.length; i+=2) {
	    String term = (String)(terms[i]);
	    Object[] cS = (Object[])(terms[i+1]);
	    DAGEntry e = getSingle(name2entry, term);
	    if (e == null) {
		e = addDAGEntry(isroot, term, null);
	    }
	    ans.add(e);
	    if (cS == null) continue;

	    for (DAGEntry c: createByDefinition(false, cS)) {
		e.addChild(c);
	    }
	}
	return ans;
    }

    /**
     * In memory mode maxid ends at least one above index. With maxid 5, index 5 gives 6, and index
     * 2 also gives 6. The row is not written here; the three-argument overload does that in db
     * mode.
     */
    public DAGEntry addDAGEntry(boolean isroot, String name, String term, int index) {
	DAGEntry ans = new DAGEntry();
	ans.is_root = isroot;
	ans.dag = this;
	ans.setName(name);
	ans.setTerm(term);
	ans.id = index;
	if (!lookup_in_db) {
	    idx2entry.put(ans.id, ans);
	    maxid = Math.max(maxid, ans.id);
	    maxid ++;
	}
	if (isroot) {
	    root.children.add(ans);
	}
	return ans;
    }
    
    /**
     * In db mode the next id is max(id)+1, so a table holding only the meta row gives 0.
     */
    int getLastIdx() {
	if (!isInDbLookupMode()) {
	    return maxid;
	}
	return con.queryInt("select max(id)+1 from " + tblname);
    }
    public DAGEntry addDAGEntry(boolean isroot, String name, String term) {
	DAGEntry ans = addDAGEntry(isroot, name, term, getLastIdx());
	maxid = Math.max(ans.id + 1, maxid);
	if (isInDbLookupMode()) saveDAGEntryToDB(ans, prefix, con.getConnection());
	return ans;
    }

    /**
     * Turns the edge p→c into p→insert→c by unlinking p and c directly and linking through insert.
     */
    public void insertDAGEntryInBetween(DAGEntry insert, DAGEntry c, DAGEntry p) {
	p.children.remove(c);
	c.parents.remove((p));
	p.addChild(insert);
	insert.addChild(c);
    }

    /**
     * The label key is dropped once its last entry is removed.
     */
    void removeLabel(DAGEntry entry, Object l) {
	Vector<DAGEntry> es = label2entries.get(l);
	if (es == null) return;
	
	es.remove(entry);
	if (es.size() == 0)
	    label2entries.remove(l);
    }
    public void addLabels(DAGEntry entry, Object... l) {
	addLabels(entry, new CollectionIterator<>(l));
    }

    public void addLabels(DAGEntry entry, Collection c) {
	addLabels(entry, c.iterator());
    }
    /**
     * Entries may be added twice under the same label, since the vector is not checked for
     * duplicates.
     */
    public void addLabels(DAGEntry entry, Iterator labels) {
	while (labels.hasNext()) {
	    Object l = labels.next();
	    Vector<DAGEntry> es = label2entries.get(l);
	    if (es == null) {
		label2entries.put(l, es = new Vector<>());
	    }
	    es.add(entry);
	}
    }
    /**
     * getByTerm throws when the term belongs to more than one entry.
     */
    private DAGEntry getEqualEntry(DAGEntry new_t) {
	DAGEntry t = getByTerm(new_t.getTerm());
	if (t == null) return null;
	if (!t.getName().equals(new_t.getName()) && t.getObject().equals(new_t.getObject())) return null;
	return t;
    }

    /**
     * Copies n and its descendants below parent, or as a top-level entry when parent is the root.
     * t maps source ids to their copies. An edge is recreated only when the source parent has
     * already been copied into t.
     */
    public DAGEntry copySubDAG(DAGEntry parent, DAGEntry n) {
	DAGEntry top = addDAGEntry(parent == root, n.getName(), n.getTerm());
	
	if (parent != root) parent.addChild(top);
	n.cloneInfos(top);
	
	// source id -> newly created copy
	HashMap<Integer, DAGEntry> t = new HashMap<>();
	
	log.trace("src id: %d : %s", n.id, n);
	t.put(n.id, top); 
	Iterator<DAGEntry> ni = n.getDescendatsIterator(-1);
	while (ni.hasNext()) {
	    DAGEntry next = ni.next();
	    DAGEntry new_t = null;
	    if (t.containsKey(next.id)) { // already copied
		new_t = t.get(next.id);
	    } else {
		new_t = getEqualEntry(next);
		if (new_t == null) {
		    new_t = addDAGEntry(false, next.getName(), next.getTerm());
		    next.cloneInfos(new_t);
		    log.trace("next descendant: " + next.id + " parents: " + next.getParentIndeces());
		    t.put(next.id, new_t);
		}
	    }
	    // map yields a new Vector, so adding the -1 marker leaves the source entry's index list
	    // unchanged.
	    Vector<Integer> parents = ObjectGetter.map(next.getParentIndeces(), x->x);
	    if (next.is_root) {
		parents.add(-1);
	    }
	    for (Integer ID: parents) { 		// link to node...
		DAGEntry tt = t.get(ID); // can be null since not all are transferred
		if (tt == null) continue;
		log.trace(" add cloned edge: %d-%d to %d-%d", ID, next.id, tt.id, new_t.id);
		tt.addChild(new_t);
	    }
	}
	return top;
    }

    @Override
    public String toString() {
	// The hash code separates DAG instances that share a name and provider.
	return String.format("dag: %d %s:%s", this.hashCode(), name, provider);
    }

    public DAGEntry getByPath(boolean add, Collection<String> path) {
	return getByNamePath(add, path.iterator());
    }
    /**
     * Walks from the root, following the first child whose name matches each path element. An
     * empty path returns the root. Without add, a missing step returns null; with add, the missing
     * entries are created, and only the first one is a root. For the path "a","b" on an empty DAG
     * this creates root a and its child b.
     */
    public DAGEntry getByNamePath(boolean add, Iterator<String> path) {
	DAGEntry n = getRoot();
	boolean isroot = true;
	while (path.hasNext()) {
	    String name = path.next();
	    
	    DAGEntry next = ObjectGetter.first(ObjectGetter.filter(n.getChildren(), e -> e.getName().equals(name)));
	    if (next != null) {
		n = next;
		isroot = false;
		continue;
	    }
	    if (!add) {
		return null;
	    }
	    next = addDAGEntry(isroot, name, null);
	    isroot = false;
	    n.addChild(next);
	    n = next;
	}
	return n;
    }
    
    public DAGEntry getByNamePath(boolean add, String... path) {
	return getByNamePath(add, new CollectionIterator<>(path));
    }
    
    public static DAG buildDAGByNamePathes(String name, String provider, Collection<String[]> paths) {
	    return buildDAGByNamePathes(name, provider, paths.iterator());
    }
    
    public static DAG buildDAGByNamePathes(String name, String provider, Iterator<String[]> paths) {
	    DAG ans = new DAG(name, provider);
	    while (paths.hasNext()) {
		    ans.getByNamePath(true, paths.next());
	    }
	    return ans;
    }
    
    /**
     * 
     * @param name
     * @param provider
     * @param input, is a textfile
     * @param separator separates the fields of a record
     * @param key index of the field holding the path
     * @param subseparator separates the names within the path
     * @return 
     */
    public static DAG buildDAGByNamePathes(String name, String provider, File input, String separator, int key, String subseparator) {
	// The whole file is read into paths before the DAG is built.
	FileUtils.RecordIterator splitter = new FileUtils.RecordIterator(subseparator);
	Iterator<String[]> records = FileUtils.getFieldSetIterator(input, separator);
	Vector<String[]> paths = new Vector<>();
	while (records.hasNext()) {
	    String[] record = records.next();
	    // A record with too few fields throws and shows the record joined by the separator.
	    if (key >= record.length) {
		throw new FRuntimeException("invalid record idx: %d for file %s with separator >%s< got %d records for %s", key, input, separator, record.length, StringUtils.join(separator, record));
	    }
	    paths.add(splitter.split(record[key]));
	}
	return buildDAGByNamePathes(name, provider, paths);
    }

    public static DAG buildDAGByNamePathes(String name, String provider, DataTable table, String path, String subSeparator) {
	DAG ans = new DAG(name, provider);
	FileUtils.RecordIterator splitter = new FileUtils.RecordIterator(subSeparator);
	for (int i = 0; i < table.getSize(); i++) {
	    // String concatenation turns a null cell into the path element "null". The row index is
	    // stored as the entry's object so getTableData can find the row again.
	    DAGEntry e = ans.getByNamePath(true, splitter.split(table.getDataAt(i).get(path) + ""));
	    e.setObject(i);
	}
	
	return ans;
    }
    
    /**
     * An entry with a row index returns that cell. Otherwise, with an aggregate given, the cells
     * of all descendants that carry a row are reduced. An entry without its own row, with
     * descendants on rows 2 and 5 and a sum aggregate, reduces those two cells.
     */
    public static Object getTableData(DAGEntry fromentry, DataTable table, String column, NumUtils.AGGREGATE aggregate) {
	Integer datarow = (Integer) fromentry.getObject();
	if (datarow != null) {
	    return table.getDataAt(datarow).get(column);
	}
	if (datarow == null && aggregate == null) {
	    return null;
	}
	Vector<Object> d = new Vector<>();
	Iterator<DAGEntry> i= fromentry.getDescendatsIterator(-1);
	while (i.hasNext()) {
	    DAGEntry n = i.next();
	    datarow = (Integer) n.getObject();
	    if (datarow == null) continue;
	    
	    d.add(table.getDataAt(datarow).get(column));
	}

	return NumUtils.reduce(d, aggregate);
    }

    public static void main(String[] args) {
	SQLConnectionOptionParser sp = new SQLConnectionOptionParser();
	sp.setOptional(true);
	
	SimpleOptionParser p = new SimpleOptionParser("obo", "fromxml", "toxml", "name", "provider", "test", "testadd", "show", "prefix");
	p.setFile("obo", "fromxml");
	p.setOptional("obo", "fromxml", "name", "provider", "toxml", "testadd", "show", "prefix");
	p.setSwitches("test");
	p.setRequiredSubParamSets(ObjectGetter.toArray("obo"), ObjectGetter.toArray("fromxml"), ObjectGetter.toArray("test"));
	if (!OptionParser.parseParams(args, true, false, true, p, sp))
	    return;
	// The test switch does nothing. A missing toxml writer or a dag read from neither source fails.
	if (p.isSet("test")) {
	    
	}
	DAG d = null;
	// If both obo and fromxml are given, the XML file is read last and wins.
	if (p.isOptionSet("obo")) d = readFromObo(p.getOptionalValue("name", "test"), p.getOptionalValue("provider", "test"), p.getFile("obo"), null);
	if (p.isOptionSet("fromxml")) d = readFromXML(p.getFile("fromxml"));
	// The name and provider options override the values read from the source.
	d.name = p.getOptionalValue("name", d.name);
	d.provider = p.getOptionalValue("provider", d.provider);
	// with a database given (-db ...), the dag is also saved there under -prefix
	if (sp.getKeepAliveConnection() != null) d.saveToDb(sp.getObject(), p.getOptionalValue("prefix", "testpref"));
	PrintWriter w = p.getWriter("toxml");
	
	XMLUtils.writeXML(d.getXML(), w);
	w.close();
    }
}
