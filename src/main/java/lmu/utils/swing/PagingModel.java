/*
 * Table model base that exposes one page of data_size rows at a time, tracks a zero-based page
 * offset, and fires a data-changed event when the offset or page size changes.
 */
package lmu.utils.swing;

import javax.swing.table.AbstractTableModel;

public abstract class PagingModel extends AbstractTableModel {

	protected int pageSize;
	protected int pageOffset;
	protected int data_size;
	
	public PagingModel(int pageSize, int data_size) {
		super();
		this.pageSize = pageSize;
		this.data_size = data_size;
		pageOffset = 0;
		
	}

	public int getRowCount() {
		// The last page may be short: 25 rows, size 10 and offset 2 give min(10, 5) = 5.
		return Math.min(pageSize, data_size - pageOffset * pageSize);
	}
	
	public abstract Object getRowObject(int row);

	
	public int getPageOffset() {
		return pageOffset;
	}
	
	public int getPageCount() {
		return (int) Math.ceil((double)data_size/(double)pageSize);
	}
	
	public int getRealRowCount()
	{
		return data_size;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		if (pageSize==this.pageSize) return;
		int oldPageSize=this.pageSize;
		this.pageSize = pageSize;
		// Keeps the page near the old first row: size 10 at offset 2 (row 20) resized to 25 gives
		// 20/25 = 0.
		pageOffset = oldPageSize*pageOffset/this.pageSize;
		fireTableDataChanged();
	}
	
	public void toPage(int page)
	{
		// clamp to the last page, but never below the first one (also when there is no data)
		pageOffset = Math.max(0, Math.min(page, getPageCount()-1));
		fireTableDataChanged();
	}
	
	public void prevPage()
	{
		toPage(pageOffset-1);
	}

	public void nextPage()
	{
		toPage(pageOffset+1);
	}

}
