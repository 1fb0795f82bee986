package lmu.utils.usermanagmentdb;

import java.util.Vector;

import lmu.utils.FRuntimeException;

/**
 * representation of a project which belongs to (or is shared with) users
 */
@SuppressWarnings("rawtypes")
public class Project<AccessType, ObjectType> {
	
	/**
	 * database id
	 */
	protected int dbid;
	
	/**
	 * name of project
	 */
	protected String name;
	
	/**
	 * description of project (can be empty)
	 */
	protected String description;
	
	/**
	 * reference to the database of this application
	 */
	protected UserManagmentDB <AccessType, ObjectType> managerDB;
	
	public void changeDescription(String newDescription)
	{
		// TODO: udpate db and store description
	}
	
	public void changeName()
	{
		// TODO: udpate db and store name
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getDesc()
	{
		return this.description;
	}

	public int idx() { return getDBid(); }
	
	/**
	 * adds a new user
	 * @param u
	 * @param accesses
	 */
	public void addUser(User<AccessType, ObjectType> u, AccessType...accesses)
	{
		// With no rights, no project2user row would be written, so the user would never show up in
		// getUsers for this project.
		if(accesses.length==0)
		{
			throw new FRuntimeException("cannot add user: %s %s to project: %s without granting any rights!", u.firstname, u.lastname, name);
		}
		managerDB.addUserAccess(this, u, accesses );
	}

	public void grant(User<AccessType, ObjectType> u, AccessType ...accesses)
	{

	}
	public void revoke(User<AccessType, ObjectType> u, AccessType ...accesses)
	{

	}


	/**
	 * Returns every distinct user with at least one right on this project, whatever that right is.
	 */
	public Vector<User<AccessType, ObjectType>> getUsers()
	{
		return managerDB.getUsers(getDBid());
	}
	
	
	public String toString()
	{
		return name;
	}
	public int getDBid() {
		return dbid;
	}
	public void setDBid(int dbid) {
		this.dbid = dbid;
	}
}
