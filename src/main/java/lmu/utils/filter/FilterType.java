/*
 * Kinds of variable filter, passed to VarFilter by each concrete filter.
 */
package lmu.utils.filter;

public enum FilterType {INTEGER, DOUBLE,SELECTION,MULTISELECTION,STRING,BOOLEAN};
