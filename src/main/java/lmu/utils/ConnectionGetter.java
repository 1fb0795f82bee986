package lmu.utils;

import java.sql.Connection;

/**
 * to generically glue connection management 
 *
 */
public interface ConnectionGetter
{	
	/** method to return a connection to the database: may be null at any time*/
	public Connection getConnection();
	/**	needs implementation. should make getConnection() return an on demand re-created connection */
	public void setErrorState();
}
