/*
 * Finds objects by a text term in one of two modes. If SQL searches are registered, each prepared
 * query is run with the term and the results are merged. Otherwise the term is matched against
 * strings collected in memory by addTexts. The in-memory index is two parallel vectors, objects
 * and terms, kept aligned by index. The connection must be set before addSQLSearch, so the
 * three-argument constructor assigns it first.
 */
package lmu.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * defines a class that builds an index on a set of textual/string attributes
 */
public class TextSearchSupport<A>{
	DbConnection connection;
	ResultSetConverter<A> rsc;
	
	
	public static interface ResultSetConverter<A>{
		A convert(ResultSet set) throws SQLException;
	}
	
	/**
	 * One registered SQL search; its statement is prepared from the enclosing connection at
	 * construction and reused for each search.
	 */
	class Query2Converter{
		String query;
		PreparedStatement ps;
		ResultSetConverter<A> conv;
		
		
		/**
		 * constructor
		 * @param query base query with one parameter that is bound to the search term wrapped in %
		 * @param conv
		 */
		Query2Converter(String query, ResultSetConverter<A> conv){
			ps = connection.prepareStatement(query);
			this.query = query;
			this.conv = conv;
		}
		
		Collection<A> search(String q){
			try {
                ps = connection.getStatement(ps);
                // The term is wrapped in percent signs, so searching abc binds %abc% to the only
                // parameter.
                ps.setString(1, "%"+q+"%");
                return SQLUtils.map(ps.executeQuery(),(rs)->conv.convert(rs));
            }
            catch(SQLException e){
                throw new FRuntimeException("sql error: %s looking for entities with text search (%s) from query: %s",e,e.getMessage(),q,query);
            }
		}
	}
	
	
	
	
	public interface TextGetter<A>{
		public String get(A ent);
	}
	
	Vector<A> objects = new Vector<A>();
	Vector<String> terms = new Vector<String>();
	LinkedList<Query2Converter> queries = new LinkedList<Query2Converter>();
	
	public TextSearchSupport() {
		super();
	}
	
	public TextSearchSupport(DbConnection conn, String query, ResultSetConverter<A> rsc) {
		this.connection = conn;
		this.rsc = rsc;
		addSQLSearch(query, rsc);
	}
	
	public void addSQLSearch(String query, ResultSetConverter<A> converter) {
		if(connection == null) {
			throw new RuntimeException("can only use in db based variant (set connection)");
		}
		queries.add(new Query2Converter(query, converter));
	}
	
	/**
	 * runs the sql searches if there are any, otherwise matches the term
	 * (as regex or literally) against the added texts
	 */
	public HashSet<A> search(String term, boolean literal){
		// When any SQL search exists, the in-memory texts and the literal flag are ignored; the
		// set merges all query results, so an object found by two queries appears once.
		if(queries.size()>0) {
			HashSet<A> results = new HashSet<A>();
			ObjectGetter.apply(queries, (q)->{
				results.addAll(q.search(term));
			});
			return results;
		}
		// Quoting makes a literal a.b match only a.b, not axb; find accepts a match anywhere in
		// the text.
		Pattern p = Pattern.compile(literal ? Pattern.quote(term) : term);
		long tt = new Date().getTime();
		HashSet<A> res = new HashSet<A>();
		for(int i=0;i<terms.size();i++){
			if(p.matcher(terms.get(i)).find()){
				res.add(objects.get(i));
			}
		}
		
		return res;
	}
	
	public void addTexts(Collection<A> entities, String attribute){
		this.addTexts(entities.iterator(), attribute);
	}
	
	public void addTexts(Iterator<A> entities, String attribute){
		this.addTexts(entities, new ReflectedObject(attribute));
	}
	
	public void addTexts(Collection<A> entities, final ReflectedObject refobj){
		this.addTexts(entities.iterator(), refobj);
	}
	
	public void addTexts(Iterator<A> entities, final ReflectedObject refobj){
		this.addTexts(entities, (e)->{
			return (String)refobj.get(e);
		});
	}
	
	public void addTexts(Iterator<A> entities, TextGetter<A> getter){
		while(entities.hasNext()){
			A e = entities.next();
			objects.add(e);
			terms.add(getter.get(e));			
		}
		
	}


	/**
	 * Clears only the in-memory index; registered SQL searches remain.
	 */
	public void clear() {
		terms.clear();
		objects.clear();
	}
	
	
}
