/*
 * Stores users, projects and the access rights linking them in prefixed SQL tables, and maps each
 * access type to a fixed integer both ways for storage. The constructor checks that mapping,
 * creates every table, records their real names and then prepares the statements that the lookup
 * and insert methods reuse. Users and projects are read back into User and Project objects that
 * keep a reference to this manager, which is how Project.addUser and User.hasAccess reach the
 * tables. The static factories build managers that use DEF_ACCESS_TYPE as the access type,
 * differing only in table prefix and object mapper.
 */
package lmu.utils.usermanagmentdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SQLUtils;
import lmu.utils.tuple.Tuple3;

public class UserManagmentDB<AccessType, ObjectType> {
    /**
     * Turns an object into the integer index kept with it; the default factory maps every object
     * to 0, the Integer factory unboxes the value.
     */
    public interface ObjectIndexMapper<ObjectType> {
        public int getIndex(ObjectType object);
    }

    /**
     * Stored as READ 0, WRITE 1, MANAGE 2; getTypes returns this mapping, which the factories pass
     * as the constructor's access map.
     */
    public enum DEF_ACCESS_TYPE {
        READ(0), WRITE(1), MANAGE(2);

        private DEF_ACCESS_TYPE(int idx) {
            this.idx = idx;
        }

        int idx;

        public static HashMap<DEF_ACCESS_TYPE, Integer> getTypes() {
            HashMap<DEF_ACCESS_TYPE, Integer> ret = new HashMap<DEF_ACCESS_TYPE, Integer>();
            for (DEF_ACCESS_TYPE t : DEF_ACCESS_TYPE.values()) ret.put(t, t.idx);
            return ret;
        }
    }

    ;


    /**
     * Uses no table prefix and a mapper that gives every object index 0.
     */
    public static UserManagmentDB<DEF_ACCESS_TYPE, Object> createDefault(DbConnection db) {
        return UserManagmentDB.createDefault(db, new ObjectIndexMapper<Object>() {
            @Override
            public int getIndex(Object object) {
                return 0;
            }
        });
    }

    public static <ObjectType> UserManagmentDB<DEF_ACCESS_TYPE, ObjectType> createDefault(DbConnection db, ObjectIndexMapper<ObjectType> mapper) {
        return UserManagmentDB.createDefault("", db, mapper);
    }

    /**
     * The mapper unboxes the Integer, so a null object throws NullPointerException when mapped.
     */
    public static UserManagmentDB<DEF_ACCESS_TYPE, Integer> createDefaultIntObj(String tablename_prefix, DbConnection db) {
        return UserManagmentDB.createDefault(tablename_prefix, db, new ObjectIndexMapper<Integer>() {
            @Override
            public int getIndex(Integer object) {
                return object;
            }
        });
    }

    public static UserManagmentDB<DEF_ACCESS_TYPE, Integer> createDefaultIntObj(DbConnection db) {
        return createDefaultIntObj("", db);
    }

    public static <ObjectType> UserManagmentDB<DEF_ACCESS_TYPE, ObjectType> createDefault(String tablename_prefix, DbConnection db, ObjectIndexMapper<ObjectType> mapper) {
        UserManagmentDB<DEF_ACCESS_TYPE, ObjectType> ret = new UserManagmentDB<DEF_ACCESS_TYPE, ObjectType>(tablename_prefix, db, DEF_ACCESS_TYPE.getTypes(), mapper);
        return ret;
    }

    ;

    /**
     * acc2int encodes access types for SQL; int2acc decodes stored integers and is rebuilt from
     * acc2int in the constructor.
     */
    HashMap<AccessType, Integer> acc2int = new HashMap<AccessType, Integer>();
    HashMap<Integer, AccessType> int2acc = new HashMap<Integer, AccessType>();
    ObjectIndexMapper<ObjectType> objMapper = null;
    DbConnection db;

    /**
     * The access map must be one-to-one, since rows store only the integer and are decoded through
     * int2acc.
     */
    public UserManagmentDB(String table_name_prefix, DbConnection db, HashMap<AccessType, Integer> map, ObjectIndexMapper<ObjectType> objMapper) {
        this.db = db;
        this.objMapper = objMapper;
        acc2int.putAll(map);

        // If two access types share an integer, e.g. {READ:0, WRITE:0}, the reversed map can hold
        // only one key 0, so the sizes differ and construction fails.
        int2acc = ObjectGetter.reverseMap(acc2int);
        if (int2acc.size() != acc2int.size())
            throw new FRuntimeException("invalid access type definition, expected a bijective mapping! input was: %s", map);

        // Must run before the statements below: getTableName reads def2tblname, and the name
        // returned by db.create for each definition and prefix is what the SQL text uses.
        for (DbDefinition tblD : TABLES) {
            def2tblname.put(tblD, db.create(tblD, table_name_prefix));
        }


        project_getter = db.prepareStatement("select * from %s where name=?;", getTableName(project_tbl));
        user_by_email_getter = db.prepareStatement("select %s from %s where email = ?;", USER_ATTRIBS, getTableName(user_tbl));
        user_insert = db.prepareStatement("insert into %s (firstname, lastname, email, password, lastlogin) values (?, ?, ?, ?, now());", getTableName(user_tbl));
        project_insert = db.prepareStatement("insert into %s (name, description) values (?, ?); ", getTableName(project_tbl));
        // The key over proj_id, user_id and access makes "insert ignore" skip a right the user
        // already holds instead of failing the batch.
        project2u_insert = db.prepareStatement("insert ignore into %s (proj_id, user_id, access) values (?, ?, ?);", getTableName(project2user_tbl));
    }

    Logger log = LogConfig.getLogger();


    static DbDefinition project_tbl = new DbDefinition("projects",
            "dbid int auto_increment primary key",
            "name text",
            "description longtext"
    );


    PreparedStatement project_getter = null;


    /**
     * Holds one row per granted right, so a user with READ and WRITE on project 3 has rows (3,
     * user, 0) and (3, user, 1).
     */
    static DbDefinition project2user_tbl = new DbDefinition("project2user",
            "proj_id int",
            "user_id int",
            "access int",
            "PRIMARY_KEYDEFS",
            "proj_id", "user_id", "access"
    );

    static DbDefinition user_tbl = new DbDefinition("users",
            "dbid int auto_increment primary key",
            "lastname text",
            "firstname text",
            "email text",
            "password longtext",
            "lastlogin long"
    );

    PreparedStatement user_by_email_getter = null;
    PreparedStatement user_insert = null;
    PreparedStatement project_insert = null;
    PreparedStatement project2u_insert = null;

    public Tuple3<Integer, User, Project> getObjectInfo(int objectIdx) {
        return null;
    }

    ;

    static DbDefinition object2project = new DbDefinition("obj2proj",
            "obj_proj_id int",
            "obj_user_id int",
            "obj_id int",
            "proj_id int",
            "access int",
            "PRIMARY_KEYDEFS",
            "obj_proj_id", "obj_user_id", "obj_id");

    static DbDefinition object2user = new DbDefinition("obj2user",
            "obj_proj_id int",
            "obj_user_id int",
            "obj_id int",
            "user_id int",
            "access int",
            "PRIMARY_KEYDEFS",
            "obj_proj_id", "obj_user_id", "obj_id");

    /**
     * The constructor creates the tables in this order.
     */
    static DbDefinition[] TABLES = ObjectGetter.toArray(
            project_tbl,
            project2user_tbl,
            user_tbl,
            object2project,
            object2user);

    HashMap<DbDefinition, String> def2tblname = new HashMap<DbDefinition, String>();

    /**
     * Returns null for any definition not created by the constructor.
     */
    String getTableName(DbDefinition def) {
        return def2tblname.get(def);
    }

    /**
     * -1 selects the branch of getUsers(int) that lists every user.
     */
    public Vector<User<AccessType, ObjectType>> getUsers() {
        return getUsers(-1);
    }

    /**
     * Reads the row the cursor is already on; callers position it. Attaching this manager lets the
     * result answer hasAccess.
     */
    User<AccessType, ObjectType> toUser(ResultSet set) {
        User<AccessType, ObjectType> tmp = new User<AccessType, ObjectType>();
        try {
            tmp.dbid = set.getInt("dbid");
            tmp.firstname = set.getString("firstname");
            tmp.lastname = set.getString("lastname");
            tmp.email = set.getString("email");
            tmp.last_login = set.getTimestamp("lastlogin").getTime(); // "long" is a text column holding now()
            tmp.managerDB = this;
            return tmp;
        } catch (SQLException e) {
            throw new FRuntimeException("sql error: %s while initalizing user from record", e, e.getMessage());
        }
    }

    /**
     * Leaves out the password column, so no loaded User carries a password.
     */
    static String USER_ATTRIBS = "dbid, firstname, lastname, email, lastlogin ";

    public User<AccessType, ObjectType> getUser(int dbid) {
        // The message and dbid are passed for the case where no row matches.
        return toUser(db.queryWithError(String.format("select %s from %s where dbid=%d;", USER_ATTRIBS, getTableName(user_tbl), dbid), true, "no user found with dbid: %d", dbid));
    }

    public User<AccessType, ObjectType> getUserByEmail(String email) {
        // Checking first turns an unknown email into a readable error instead of reading an empty
        // result, at the cost of running the same query twice.
        if (!checkEmailExists(email)) throw new FRuntimeException("unknown email '%s'!", email);
        return toUser(db.setString(db.getStatement(user_by_email_getter), 1, email).first());
    }

    ;

    /**
     * Any negative id lists all users; otherwise only users with at least one right on that
     * project are returned.
     */
    public Vector<User<AccessType, ObjectType>> getUsers(int projectId) {
        if (projectId < 0) {
            return SQLUtils.map(
                    db.query("select %s from %s;", USER_ATTRIBS, getTableName(user_tbl)), this::toUser);
        } else {
            return getUsers(projectId, null);
        }
    }

    public Vector<User<AccessType, ObjectType>> getUsers(int projectId, AccessType access) {
        // An access of WRITE adds " and access=1"; null adds nothing, so every right matches.
        String ac = access == null ? "" : String.format(" and access=%d", acc2int.get(access));
        // distinct keeps a user with several rights from appearing more than once; each id then
        // costs one getUser query.
        return ObjectGetter.map(
                SQLUtils.map(db.query("select distinct(user_id) from %s where proj_id=%d %s;",
                        getTableName(project2user_tbl), projectId, ac), set -> set.getInt(1)), integer -> getUser(integer));
    }

    /**
     * True when the email lookup returns at least one row.
     */
    public boolean checkEmailExists(String email) {
        return !db.setString(db.getStatement(user_by_email_getter), 1, email).isEmpty();
    }

    ;

    public boolean checkProjectNameExists(java.lang.String name) {
        return !db.setString(db.getStatement(project_getter), 1, name).isEmpty();
    }

    ;

    /**
     * The duplicate-email check runs before the insert; the generated key becomes the returned
     * user's dbid.
     */
    public User<AccessType, ObjectType> createUser(String email, String firstname, String lastname, String password) {
        if (checkEmailExists(email)) throw new java.lang.RuntimeException("email: " + email + " already registered!");
        int id = db.setString(db.getStatement(user_insert), 1, firstname)
                .setString(2, lastname)
                .setString(3, email)
                .setString(4, password)
                .generateKey();

        User<AccessType, ObjectType> n = new User<AccessType, ObjectType>();
        n.dbid = id;
        n.firstname = firstname;
        n.lastname = lastname;
        n.email = email;
        // The stored lastlogin comes from the database's now(), so this client-side time can
        // differ slightly from the stored one.
        n.last_login = new Date().getTime();
        n.managerDB = this;
        return n;
    }

    ;

    public Project<AccessType, ObjectType> getProject(int dbid) {
        // toProject reads dbid, name and description from the first matching row.
        return toProject(db.first("select * from %s where dbid=%d;", getTableName(project_tbl), dbid));
    }

    ;

    /**
     * Names are kept unique only by the check in createProject.
     */
    public Project<AccessType, ObjectType> getProject(java.lang.String name) {
        return toProject(db.setString(db.getStatement(project_getter), 1, name).first());
    }

    ;

    Project<AccessType, ObjectType> toProject(ResultSet set) {
        try {
            Project<AccessType, ObjectType> tmp = new Project<AccessType, ObjectType>();
            tmp.managerDB = this;
            tmp.setDBid(set.getInt("dbid"));
            tmp.name = set.getString("name");
            tmp.description = set.getString("description");
            return tmp;
        } catch (SQLException e) {
            throw new FRuntimeException("sql error: %s while initalizing project from record", e, e.getMessage());
        }
    }

    ;

    public Project<AccessType, ObjectType> createProject(String name, String description) {
        if (checkProjectNameExists(name)) {
            throw new java.lang.RuntimeException("project with name: " + name + " already exists!");
        }
        // The generated auto-increment key becomes the project's dbid.
        int id = db.setString(db.getStatement(project_insert), 1, name)
                .setString(2, description)
                .generateKey();

        Project<AccessType, ObjectType> ret = new Project<AccessType, ObjectType>();
        ret.setDBid(id);
        ret.managerDB = this;
        ret.name = name;
        ret.description = description;
        return ret;
    }

    ;

    /**
     * Project and user are bound once; each access then sets the third parameter and adds a batch
     * entry, so READ and MANAGE insert (p, u, 0) and (p, u, 2) in one executeBatch. With no
     * accesses nothing is batched; Project.addUser rejects that case before calling.
     */
    public void addUserAccess(Project project, User user, AccessType... accesses) {
        DbConnection.DPreparedStatement stat = db.setInt(db.getStatement(project2u_insert), 1, project.getDBid())
                .setInt(2, user.dbid);
        for (AccessType a : accesses) stat.setInt(3, acc2int.get(a)).addBatch();
        stat.executeBatch();
    }

    ;

    /**
     * Decodes each stored integer through int2acc; an integer with no mapped type becomes null in
     * the set.
     */
    public HashSet<AccessType> getAccesses(int proj_id, int usr_id) {
        return ObjectGetter.toSet(SQLUtils.map(
                db.query("select access from %s where proj_id=%d and user_id = %d;", getTableName(project2user_tbl), proj_id, usr_id),
                set -> int2acc.get(set.getInt(1))));
    }

    ;

    public void addObject(User user, Project project, ObjectType object) {
    }

    ;

    public void deleteObject(User user, Project project, ObjectType object) {
    }

    ;

    public void grant(User by, Project asProject, ObjectType object, User toUser, AccessType... withAccesses) {
    }

    ;

    public void grant(User by, Project asProject, ObjectType object, Project toProject, AccessType... toAccesses) {
    }

    ;

    public void revoke(User by, Project asProject, ObjectType object, User fromUser, AccessType... removeAccesses) {
    }

    ;

    public void revoke(User by, Project asProject, ObjectType object, Project fromProject, AccessType... removeAccesses) {
    }

    ;

    /**
     * Only constructs an SQLConnectionOptionParser; no manager is created here.
     */
    public static void main(String[] args) {
        new SQLConnectionOptionParser();
    }
}
