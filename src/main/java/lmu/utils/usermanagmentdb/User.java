/*
 * Holds one user's stored data (id, names, email, last login) together with the UserManagmentDB it
 * came from, through which access checks are answered. UserManagmentDB.toUser and createUser fill
 * the fields directly and attach the manager, so a User built that way can query its rights at
 * once. Equality and hashing rest on the database id alone.
 */
package lmu.utils.usermanagmentdb;

import java.util.HashMap;
import java.util.HashSet;

public class User<AccessType, ObjectType> implements Cloneable {
    /**
     * the database id (unique)
     */
    protected int dbid = -1;
    /**
     * the first name of the user
     */
    protected String firstname;

    /**
     * the last name of the user
     */
    protected String lastname;

    /**
     * the email of the user (unique!)
     */
    protected String email;

    /**
     * the last login time
     */
    protected long last_login;

    /**
     * reference to the database of this application
     */
    protected UserManagmentDB<AccessType, ObjectType> managerDB;

    public boolean changePassword(String oldpassword, String newpassword) {
        return false;
    }

    public boolean changeEmail() {
        email = email;
        return true;
    }

    public boolean changeName(String firstname, String lastname) {
        this.firstname = firstname;
        this.lastname = lastname;
        return true;
    }


    public int getDBid() {
        return dbid;
    }

    public void setDBid(int dbid) {
        this.dbid = dbid;
    }

    /**
     * hasAccess calls through managerDB, so a User built outside UserManagmentDB needs this call
     * before any access check.
     */
    public void setManagerDB(UserManagmentDB<AccessType, ObjectType> managerDB) {
        this.managerDB = managerDB;
    }

    ;

    public int idx() {
        return getDBid();
    }


    public String getFirstName() {
        return firstname;
    }

    public String getLastName() {
        return lastname;
    }

    /**
     * @return the email of the user
     */
    public String getEmail() {
        return email;
    }

    ;


    @SuppressWarnings("rawtypes")
    public HashMap<Project, HashSet<AccessType>> getProjects() {
        return null;
    }

    public HashSet<AccessType> getAccesses(Project p) {
        return getAccesses(p.getDBid());
    }

    public HashSet<AccessType> getAccesses(int projectId) {
        return null;
    }

    public boolean hasAccess(Project p, AccessType accessRight) {
        return hasAccess(p.getDBid(), accessRight);
    }

    /**
     * Loads every project2user access row for this project and user as a set and tests membership;
     * e.g. rows with access 0 and 2 under the default types give {READ, MANAGE}, so WRITE yields
     * false.
     */
    public boolean hasAccess(int projectId, AccessType accessRight) {
        return managerDB.getAccesses(projectId, dbid).contains(accessRight);
    }

    /**
     * Produces e.g. "first last[7; mail; ]" for a user with dbid 7.
     */
    public String toString() {
        return firstname + " " + lastname + "[" + dbid + "; " + email + "; ]";
    }

    /**
     * Names and email are ignored: two User objects of the same class with dbid 7 are equal even
     * if loaded at different times.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) return false;
        @SuppressWarnings("rawtypes")
        User tmp = (User) other;
        if (dbid != tmp.dbid) return false;
        return true;

    }

    /**
     * Matches equals by hashing the same dbid.
     */
    public int hashCode() {
        return dbid;
    }

    /**
     * Because the class implements Cloneable, Object.clone copies the fields one by one, so the
     * copy shares the same strings and managerDB.
     */
    @SuppressWarnings("unchecked")
    public static User clone(User u) {
        try {
            return (User) u.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
