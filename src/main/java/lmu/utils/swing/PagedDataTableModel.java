/*
 * Serves a DataTable's filtered rows to a JTable one page at a time, keeps a sort direction per
 * column, and returns to the first page when the filter changes. Every cell of a row yields the
 * same row object, and the renderers pick the field.
 */
package lmu.utils.swing;

import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;

public class PagedDataTableModel extends PagingModel implements DataTable.DataFilterListener
{
	Vector<Boolean> directions = new Vector<Boolean>();
	DataTable dt;

	/**
	 * Directions start false, so the first toggle of a column gives true and the second gives
	 * false; the filtered data itself is reordered.
	 */
	public boolean toggleSortOrder(int index)
	{
		int i = 0;
		boolean asc = ! (directions.get(index));
		directions.set(index, asc);
		ReflectedObject ro = dt.header.getHeader(index).getRefObj();
		System.out.println("sort by : column:"+index+" "+ro);
		ObjectGetter.sortBy(dt.getFilteredData(), ro, asc);
		return asc;
	}
	
	public void update()
	{
		data_size = dt.getFilteredSize();
		fireTableDataChanged();
	}
	
	@Override
	public void filterChanged(DataTable.FilterSet fs, int new_size)
	{
		data_size = dt.getFilteredSize();
		// the filtered rows start again on the first page
		pageOffset = 0;
		System.out.printf("filter changed new size: %d data size: %s\n", new_size, data_size);
		this.fireTableDataChanged();
	}

	public PagedDataTableModel(DataTable _dt)
	{
		super(50, _dt.getFilteredSize());
		dt = _dt;
		for(int i = 0;i< dt.getNumHeaders(); i++)
			directions.add(false);
		
		dt.addDataFilterListener(this);
	}

	@Override
	public Object getRowObject(int row)
	{
		return getValueAt(row, 0);
	}

	@Override
	public int getColumnCount()
	{
		return dt.header.getVisibleHeaderSize();
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		// The absolute index is page times page size plus row: page 2, size 50, row 3 gives 103.
		int off = getPageOffset();
		int lines = getPageSize();
		return dt.getDataAt(off*lines+row);
	}

}
