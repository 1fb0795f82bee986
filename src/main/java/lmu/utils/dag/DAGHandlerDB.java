/*
 * Keeps a registry table of DAGs keyed by provider and name, each tied to a table prefix under
 * which the DAG stores its own data. Prefixes are looked up with a prepared select. A new DAG gets
 * a generated prefix, a registry row, and then DAG.saveToDb with that prefix and the optional
 * directory. Loading builds a DAG from its registered prefix, and creation saves an empty DAG
 * first so that the same loading path applies. clear and drop remove each registered DAG's data
 * before the registry rows or the table.
 */
package lmu.utils.dag;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.SQLUtils;
import lmu.utils.UPair;

public class DAGHandlerDB {

    Logger log = LogConfig.getLogger();

    DbConnection db;
    File nfs_dir;

    public File getNfsDir() {
        return nfs_dir;
    }

    /**
     * Provider and name form the primary key, so each pair has at most one prefix.
     */
    DbDefinition dag_tables = new DbDefinition("dags", new String[]{"provider char(100)", "name char(100)", "prefix char(20)", "PRIMARY_KEYDEFS", "provider", "name"});
    String dag_table_prefix = "";
    PreparedStatement dag_getter, dag_inserter;

    String tblname = "";

    public DAGHandlerDB(DbConnection dbcon) {
        this(dbcon, null);
    }
    public DAGHandlerDB(DbConnection dbcon, File nfs_dir) {
        this(dbcon, "", nfs_dir);
    }
    public DAGHandlerDB(DbConnection dbcon, String dagtable_prefix, File nfs_dir) {
        db = dbcon;
        setNFSDir(nfs_dir);
        dag_table_prefix = dagtable_prefix;

        // The registry table is created under the given prefix, and the name it returns is used by
        // every query below.
        tblname = db.create(dag_tables, dagtable_prefix);
        dag_getter = db.prepareStatement("select prefix from "+tblname+" where name=? and provider = ?;");
        dag_inserter = db.prepareStatement("insert into "+tblname+" (name, provider, prefix) values (?, ?, ?);");

    }

    public void setNFSDir (File nfs_dir) {
        this.nfs_dir = nfs_dir;
    }

    public boolean doesDAGExists(String name, String provider) {
        return null != getDAGPrefix(name, provider, false, false);
    }

    /**
     * Returns the stored prefix if one is found; otherwise it throws, returns null, or generates a
     * fresh prefix, checked in that order. A generated prefix is not inserted here; saveDAG does
     * that.
     */
    String getDAGPrefix(String name, String provider, boolean do_create_if_not_found, boolean throw_error_if_not_found) {
        try {
            // The statement is passed through db.getStatement and reassigned before parameters are
            // bound.
            dag_getter = db.getStatement(dag_getter);
            dag_getter.setString(1, name);
            dag_getter.setString(2, provider);
            log.info("dag prefix got by "+dag_getter.toString());
            ResultSet rs = dag_getter.executeQuery();
            if (rs.first()) {
                return rs.getString(1);
            }
            if (throw_error_if_not_found)
                throw new FRuntimeException("dag %s:%s is unknown (not saved in db) query was: %s", provider, name, dag_getter);
            if (!do_create_if_not_found )
                return null;
            return SQLUtils.generatePrefix(db, 10, "_dag");
        } catch (SQLException e) {
            throw  new FRuntimeException("sql error: %s while saving dag: %s:%s to db", e, e.getMessage(), provider, name);
        }
    }
    public void saveDAG(DAG dag) {
        // A first lookup without creation tells whether the DAG is registered; only an
        // unregistered DAG gets a new prefix and a registry row.
        String prefix = getDAGPrefix(dag.name, dag.provider, false, false);
        if (prefix == null) {
            prefix = getDAGPrefix(dag.name, dag.provider, true, false);
            try {
                dag_inserter = db.getStatement(dag_inserter);
                dag_inserter.setString(1, dag.name);
                dag_inserter.setString(2, dag.provider);
                dag_inserter.setString(3, prefix);
                dag_inserter.execute();
            } catch (SQLException e) {
                throw new FRuntimeException("sql error: %s while inserting dag: %s:%s to db", e, e.getMessage(), dag.provider, dag.name);
            }
        }
        // A DAG that is already registered is saved again under its registered prefix.
        dag.saveToDb(db.getConnection(), prefix, nfs_dir);
    }
    /**
     * A null argument drops that filter, so (null, null) lists every registered DAG; given values
     * are bound as parameters.
     */
    public Vector<UPair<String>> getDags(String name, String provider) {
        String qry = "select name, provider from "+tblname;
        StringBuffer where = new StringBuffer();
        Vector<String> params = new Vector<>();
        if (name != null) {
            where.append(" name=?");
            params.add(name);
        }
        if (provider != null) {
            if (where.length() > 0)
                where.append(" AND  ");
            where.append(" provider=?");
            params.add(provider);
        }
        if (where.length() > 0)
            qry += " where "+where.toString();
        try {
            PreparedStatement stmt = db.prepareStatement(qry);
            for (int i = 0; i < params.size(); i++)
                stmt.setString(i + 1, params.get(i));
            return SQLUtils.map(stmt.executeQuery(), rs -> UPair.createU(rs.getString(1), rs.getString(2)));
        } catch (SQLException e) {
            throw new FRuntimeException("sql error: %s while listing dags", e, e.getMessage());
        }
    }
    public DAG getDAG(String name, String provider, boolean rebuild, boolean create_if_not_found) {
        return create_if_not_found ? createDAG(name, provider, rebuild) : getDAG(name, provider, rebuild);
    }
    public DAG getDAG(String name, String provider, boolean rebuild) {
        // Throws if the DAG is not registered.
        return  new DAG(db, getDAGPrefix(name,provider, false, true), rebuild);
    }
    public DAG createDAG(String name, String provider, boolean rebuild) {
        log.debug("create dag: %s %s", name, provider);
        if (doesDAGExists(name, provider))
            return  getDAG(name, provider, rebuild);
        // Saving the new empty DAG registers its prefix, so the following getDAG finds it.
        saveDAG(new DAG(name, provider));
        return getDAG(name, provider, rebuild);
    }

    public void clear() {
        // Each DAG's own tables are deleted before the registry rows that hold their prefixes.
        SQLUtils.apply(db.query("select prefix from "+tblname), rs -> DAG.delete(db, rs.getString(1)));
        db.exec("delete from  "+tblname);
    }
    public void deleteDAG(DAG dag) {
        DAG.delete(db, dag.getPrefix());
        db.exec("delete from "+tblname+" where prefix =\""+dag.getPrefix()+"\"");

    }
    public void drop() {
        // Clears first, so no DAG data is left behind once the registry table is gone.
        clear();
        db.exec("drop table "+tblname);
    }

}
