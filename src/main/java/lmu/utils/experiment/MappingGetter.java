/*
 * Declares lookups between entity indices of type T and typed string ids or symbols, plus mappings
 * between identifier types.
 */
package lmu.utils.experiment;

import java.util.Vector;

public interface MappingGetter<T> {

	public String getStableId(T idx, String type);

	public String getSymbol(T idx, String type);

	public T getIdx(String id, String type);

	public boolean hasBtTypeMapping(String identifier_from, String type_to);

	public Vector<T> getBtTypeMapping(T idx, String from_mapping, String to_mapping);
}
