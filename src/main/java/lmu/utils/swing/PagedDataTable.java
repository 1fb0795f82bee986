/*
 * Shows a DataTable as a paged Swing table with a filter bar, a control area, a menu bar and
 * click-to-sort headers, and tells registered detail handlers which row object is selected. The
 * model returns the whole row object for every cell, and each column's cell renderer formats its
 * own field from that object through the matching DataHeader. Header clicks sort the table's
 * filtered data through the model rather than through Swing's row sorter. Ctrl-clicks on headers
 * or cells write filter expressions into the text field. MJFrame and the static factory methods
 * put the table and a detail view into one window and add menu items and input boxes that act on
 * the current selection.
 */
package lmu.utils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import lmu.utils.DataFile;
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.Handler;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleOptionParser;

public class PagedDataTable extends JPanel
{
	PagingHeader header;
	DataTable data;
	/**
	 * Model shared by the JTable, the paging header and the header renderers' sort calls.
	 */
	PagedDataTableModel table;
	JTable jtable;

	/**
	 * Row sorter whose toggle and sort do nothing, so clicks on the JTable header never reorder
	 * rows inside Swing. The order shown is the order of the DataTable's filtered data, which the
	 * header renderers sort through the model.
	 */
	public class PDSorter extends TableRowSorter
	{
		public PDSorter()
		{
			super(table);
		}

		@Override
		public void toggleSortOrder(int column)
		{
		}

		@Override
		public void sort()
		{
		}
	}

	/**
	 * Icons come from the look and feel; if it defines no such key they are null and no icon is
	 * drawn.
	 */
	static Icon SORTED_UP = UIManager.getIcon("Table.ascendingSortIcon");
	static Icon SORTED_DOWN = UIManager.getIcon("Table.descendingSortIcon");

	/**
	 * Notified in order of addition each time the selection changes to a different row object.
	 */
	LinkedList<DataDetailHandler> detail_handlers = new LinkedList<DataDetailHandler>();

	public PagedDataTableModel getModel()
	{
		return table;
	}

	public void addDetailHandler(DataDetailHandler ddh)
	{
		detail_handlers.add(ddh);
	}

	public void removeDetailHandler(DataDetailHandler ddh)
	{
		detail_handlers.remove(ddh);
	}

	/**
	 * Header renderer for one column; index is the data column index, not the view position.
	 */
	class DTHeaderRenderer extends DefaultTableCellRenderer
	{
		/**
		 * null means the column is not the current sort key; true draws the ascending icon and
		 * false the descending one.
		 */
		Boolean sorted = null;
		int index = 0;

		public DTHeaderRenderer(int index)
		{
			this.index = index;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			setVerticalAlignment(SwingConstants.BOTTOM);

			setOpaque(false);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			JTableHeader tableHeader = table.getTableHeader();
			if (tableHeader != null)
			{
				setForeground(tableHeader.getForeground());
			}

			setIcon(getIcon(table, column));

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return this;
		}

		protected Icon getIcon(JTable table, int column)
		{
			if (sorted == null)
				return null;
			return sorted ? SORTED_UP : SORTED_DOWN;
		}

		/**
		 * Here table is the enclosing panel's model field, not the JTable parameter of the render
		 * method. The model sorts the data and returns the new direction, which decides the icon.
		 */
		public void sort()
		{
			sorted = table.toggleSortOrder(index);
		}
	};

	/**
	 * Every cell receives the whole row object, so this renderer picks and formats its own column
	 * from it through the header at the data column index.
	 */
	class DTCellRenderer extends DefaultTableCellRenderer
	{
		int index = 0;

		public DTCellRenderer(int index)
		{
			this.index = index;
		}

		@Override
		public void setValue(Object value)
		{
			setText(data.header.headers.get(index).getFormatted(value));
		}
	};

	JLabel filterInfo = new JLabel("unfiltered");
	JTextField filterText = new JTextField();
	JCheckBox clearCB = new JCheckBox();
	JButton filtButton = new JButton("filter");
	JButton clearButton = new JButton("clear");
	JButton exportButton = new JButton("exportCSV");
	Vector<DTHeaderRenderer> headers = new Vector<DTHeaderRenderer>(); 

	/**
	 * Last selected row object, or null when nothing is selected; set only by the selection
	 * listener.
	 */
	ObjectGetter _selected = null;
	public ObjectGetter getSelected()
	{
		return _selected;
	}

	/**
	 * Cancelling the dialog writes nothing.
	 */
	public void exportCSV()
	{
		JFileChooser jfc = new JFileChooser();
		if(jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		data.writeCSV(jfc.getSelectedFile());
	}

	public void clear()
	{
		data.clearFilter();
		filterInfo.setText("unfiltered");
	}

	/**
	 * Blank or whitespace-only text clears the filter instead of applying an empty expression. A
	 * failing expression is reported in a dialog, and the count label is still updated afterwards
	 * from the table's current sizes, for example filtered: 12/300. The clear checkbox state is
	 * read on every call and passed to quickFilter.
	 */
	public void filter()
	{
		String expr = filterText.getText().trim();
		if(expr.length() == 0)
		{
			data.clearFilter();
			filterInfo.setText("unfiltered");
			return;
		}

		try
		{
			data.quickFilter(expr, clearCB.isSelected());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "error at filter: "+ex.getMessage());
		}

		filterInfo.setText(String.format("filtered: %d/%d",data.getFilteredSize(),data.getSize()));
	}

	/**
	 * Runs the filter as if the text had been typed and confirmed.
	 */
	public void setFilter(String expr)
	{
		filterText.setText(expr);
		filter();
	}

	/**
	 * Inserts at the caret and leaves the caret right after the inserted part: with text ab|cd and
	 * expr X the field becomes abXcd and the caret sits at 3. Focus returns to the field so typing
	 * can continue.
	 */
	void insertIntoFilter(String expr)
	{
		String expr1 = filterText.getText().substring(0, filterText.getCaretPosition())+expr;
		String str = expr1 + filterText.getText().substring(filterText.getCaretPosition());
		filterText.setText(str);
		filterText.setCaretPosition(expr1.length());
		filterText.requestFocus();
	}

	/**
	 * Listens both on the header and on the table body; mouseClicked tells them apart by the event
	 * source.
	 */
	class MouseHandler extends MouseAdapter
	{
		public void headerClicked(MouseEvent e)
		{
			JTableHeader th = (JTableHeader) e.getSource();
			 
			TableColumnModel tcmodel = th.getTable().getColumnModel();
			// View column under the pointer. It indexes visible_headers and headers alike because
			// the constructor filled both in view order.
			int col = tcmodel.getColumnIndexAtX(e.getX());
			if(col == -1)
				return;
			
			String hn = visible_headers.get(col).getName();
			
			// A ctrl double click inserts a column reference such as ${price}, and a plain single
			// click sorts. The two tests are independent, so a click matching neither does
			// nothing.
			if(e.getClickCount() == 2 && e.isControlDown())
			{
				insertIntoFilter("${"+hn+"}");
			}
			if(e.getClickCount() == 1 && ! e.isControlDown())
			{
				// Only the clicked column keeps a direction, so only its header shows an icon.
				for(DTHeaderRenderer dthr : headers)
					dthr.sorted = null;
				headers.get(col).sort();
			}
		}
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource() instanceof JTableHeader)
			{
				headerClicked(e);
				return;
			}
			int row = jtable.rowAtPoint(e.getPoint());
			int col = jtable.columnAtPoint(e.getPoint());
			// Clicks below the last row give -1 and are ignored.
			if(row < 0 || row > data.getFilteredSize())
				return;
			// The model returns the row object for any column, so the column's header extracts the
			// field value from it.
			Object o = visible_headers.get(col).get(table.getValueAt(row, col));
			String hn = visible_headers.get(col).getName();
			// Strings become a quoted match such as ${name} ~ "abc", other values an equality such
			// as ${count}==5. Without ctrl nothing is inserted.
			if(e.isControlDown())
			{
				if(o instanceof String)
				{
					String str = (String) o;
					insertIntoFilter("${"+hn+"} ~ \""+o+"\"");
				}
				else
				{
					insertIntoFilter("${"+hn+"}=="+o);
				}
			}
		}
	}

	/**
	 * Receives the row object each time the selection moves to a different object.
	 */
	public static interface DataDetailHandler
	{
		public void selectData(ObjectGetter dh);
	}

	/**
	 * Visible headers in view column order, filled once in the constructor.
	 */
	Vector<DataHeader> visible_headers = null;

	MouseHandler mouseHandler = new MouseHandler();

	JMenuBar menu = new JMenuBar();
	JPanel controlPanel = new JPanel();
	/**
	 * Scroll pane around the area that addControl fills.
	 */
	JScrollPane jcsp = new JScrollPane(controlPanel);
	public PagedDataTable(DataTable _data)
	{
		data = _data;
		table = new PagedDataTableModel(_data);
		header = new PagingHeader(table);
		jtable = new JTable(table);

		menu.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		// The automatic sorter is replaced by PDSorter below.
		jtable.setAutoCreateRowSorter(true);
		jtable.setCellSelectionEnabled(true);
		jtable.setRowSelectionAllowed(true);

		ListSelectionModel rowSM = jtable.getSelectionModel();
		// Single selection keeps at most one row object current.
		rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				int[] selected = jtable.getSelectedRows();
				if(selected == null || selected.length == 0)
				{
					_selected = null;
					return;
				}
				// Ignore extra messages.
				if(_selected == table.getRowObject(selected[0]))
					return;
				System.out.println(e);
				System.out.printf("selected : %d\n", selected[0]);
				// The selected index counts within the current page; the model maps it to the row
				// object at its absolute position in the filtered data.
				_selected = (ObjectGetter) table.getRowObject(selected[0]);
				System.out.println("infos: " + _selected.getInfos());
				
				for(DataDetailHandler ddh : detail_handlers)
					ddh.selectData(_selected);
			}
		});

		PDSorter rs = new PDSorter();
		jtable.setRowSorter(rs);

		// Children stack top to bottom: menu bar, paging header, control area, filter bar, then
		// the table.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		
		
		{
			JPanel p = new JPanel();
			p.setLayout(new FlowLayout());
			this.add(p);
			p.add(menu);
		}
		
		this.add(header);
		
		

		{
			JPanel panel = new JPanel();
			filterText.setColumns(80);
			// Enter in the text field and the filter button both call filter() through the same
			// listener.
			ReflectedObjectListener lis1 = new ReflectedObjectListener(new ReflectedObject("filter()"), this);
			filterText.addActionListener(lis1);
			filtButton.addActionListener(lis1);
			clearButton.addActionListener(new ReflectedObjectListener(new ReflectedObject("clear()"), this));
			exportButton.addActionListener(new ReflectedObjectListener(new ReflectedObject("exportCSV()"), this));
			
			panel.add(filterInfo);
			panel.add(exportButton);
			panel.add(filtButton);
			panel.add(clearButton);
			clearCB.setSelected(true);
			clearCB.setText("clear");
			panel.add(clearCB);
			panel.add(filterText);
			JScrollPane jsp = new JScrollPane(panel);
			{
				Dimension d = panel.getPreferredSize();
				// Sized to the panel's preferred size plus 20 pixels each way.
				jsp.setPreferredSize(new Dimension((int) d.getWidth()+20, (int) d.getHeight()+20));
			}
			this.add(jcsp);
			this.add(jsp);

		}
		this.add(new JScrollPane(jtable));

		TableColumnModel m = jtable.getTableHeader().getColumnModel();
		visible_headers = _data.header.getVisibleHeaders();
		// adjust the width of all columns according to the header and content size
		int width = 0;
		// Estimated pixels per character. Each width is the largest of 40, the header name length
		// times 11, and the formatted length of each of the first 100 filtered rows times 11. A
		// header price (5 chars) gives 55, and a value 1234567.89 (10 chars) raises it to 110.
		int swing_oracle = 11;
		for(int i = 0; i < m.getColumnCount(); i++)
		{
			TableColumn col = m.getColumn(i);
			DataHeader dh = visible_headers.get(i);
			int hw = Math.max(40, dh.getName().length() * swing_oracle);
			for(int j = 0; j < 100 && j < _data.getFilteredSize(); j++)
				hw = Math.max(hw, dh.getFormatted(_data.getDataAt(j)).length() * swing_oracle);
			col.setPreferredWidth(hw);
			width += col.getWidth();
			// Renderers get the data column index, so formatting and sorting address the right
			// DataHeader even when hidden columns shift view positions.
			col.setCellRenderer(new DTCellRenderer(dh.col_index));

			DTHeaderRenderer headerRenderer = new DTHeaderRenderer(dh.col_index);
			headers.add(headerRenderer);
			col.setHeaderRenderer(headerRenderer);

			col.setHeaderValue(dh.getName());
		}

		// Without auto resize the preferred widths stay in effect and wide tables scroll
		// horizontally.
		jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		jtable.getTableHeader().addMouseListener(mouseHandler);
		jtable.addMouseListener(mouseHandler);

	}

	public JPanel getControlPanel()
	{
		return controlPanel;
	}
	/**
	 * Setting the preferred size to null first makes the panel compute it from its contents again,
	 * including the new panel. The padded result is then fixed, and updateUI refreshes the
	 * surrounding scroll pane.
	 */
	public void addControl(JPanel panel)
	{
		controlPanel.add(panel);

		controlPanel.setPreferredSize(null);
		Dimension dim = controlPanel.getPreferredSize();
		controlPanel.setPreferredSize(new Dimension((int) dim.getWidth()+20, (int) dim.getHeight()+20));
		jcsp.updateUI();
	}

	/**
	 * Panel that can serve as the detail view and receives selections as a handler.
	 */
	public static abstract class DataDetailView extends JPanel implements DataDetailHandler
	{
		public abstract void selectData(ObjectGetter dh);
	}

	/**
	 * Shows one label per header, visible or hidden, with its name and its formatted value for the
	 * selected row.
	 */
	public static class DefaultDetailView extends DataDetailView
	{
		JLabel info = new JLabel("no selection");
		DataTable dt;
		Vector<JLabel> comps = new Vector<JLabel>();
		BoxLayout layout = null; 
		public DefaultDetailView(DataTable _dt)
		{
			dt = _dt;
			layout = new BoxLayout(this, BoxLayout.Y_AXIS);
			this.setLayout(layout);
			addLabel("no selection");
		}
		
		void addLabel(String fmt, Object... args)
		{
			JLabel jl = new JLabel(String.format(fmt, args));
			comps.add(jl);
			this.add(jl);
			
		}
		
		public void selectData(ObjectGetter dh)
		{
			// Old labels are removed from the panel before the list is cleared, so no stale label
			// stays on screen.
			ObjectGetter.apply(comps, x -> this.remove(x));
			comps.clear();
			
			layout = new BoxLayout(this, BoxLayout.Y_AXIS);
			this.setLayout(layout);
			for(DataHeader hd : dt.header.headers)
			{
				addLabel("%s = %s\n", hd.getName(), hd.getFormatted(dh));
			}
			// Makes the layout pick up the replaced labels.
			this.revalidate();
		}
	} 
	
	
	/**
	 * Window holding the table and a detail view; the menu items and control boxes it creates act
	 * on the wrapped table.
	 */
	public static class MJFrame extends MultiFrameWindow
	{
		PagedDataTable pdt;
		/**
		 * Menu items by the tag given to addMenu. Items added without a tag share the null key, so
		 * only the latest of them is kept.
		 */
		HashMap<String, JMenuItem> menus = new HashMap<>();
		
		public MJFrame(PagedDataTable _pdt)
		{
			pdt = _pdt;
		}
		
		public DataTable getDataTable()
		{
			return pdt.data;
		}
		
		public JMenu addJMenu(String label)
		{
			JMenu jm = new JMenu(label);
			pdt.menu.add(jm);
			return jm;			
		}
		
		public JMenuItem getMenuByTag(String tag)
		{
			return menus.get(tag);
		}
		
		<A> JTextField check_and_handle(
				JTextField field, 
				MapGetter<String, String> check,
				MapGetter<String, A> convert, 
				Handler<A> handler)
		{
			// On Enter the check, if present, returns an error message or null; a message is shown
			// and stops the action. Otherwise the text is converted and handed to the handler.
			field.setAction(new LambdaListener(() ->
			{
				if(check != null)
				{
					String str = check.get(field.getText());
					if(str != null)
					{
						JOptionPane.showMessageDialog(null, str);
						return;
					}
				}
					
				A a = convert.get(field.getText());
				handler.handle(a);
			}));
			return field;
		}
		public JTextField addControlBox(String label, int nbcols, Handler<String> h)
		{
			// Plain text box: no check, and the text is passed on unchanged.
			return addControlBox(label, nbcols, null, (k) -> k, h);
		}

		public JTextField addControlIntBox(String label, int nbcols, Handler<Integer> h)
		{
			// The check parses once to produce a readable message, for example for 12a: test2
			// expects an integer, got >12a<. The convert parses again only after the check has
			// passed.
			return addControlBox(label, nbcols, (x) -> 
			{
				try
				{
					Integer.parseInt(x);
					return null;
				}
				catch(Exception e)
				{
					return label + " expects an integer, got >"+x+"<"; 
				}
			}, (x) -> 
			{
				return Integer.parseInt(x);
			}, h);
		}

		public JTextField addControlTextBox(String label, int nbcols, Handler<String> h)
		{
			return addControlBox(label, nbcols, null, (k) -> k, h);
		}

		/**
		 * The handler receives the button label, so one handler can serve several buttons.
		 */
		public void addControlBt(String label, Handler<String> h)
		{
			JPanel panel = new JPanel();
			
			JButton jb = new JButton(label);
			jb.addActionListener(ev ->
			{
				h.handle(label);
			});
			
			panel.add(jb);
			getTable().addControl(panel);
		}
		
		public JTextField addControlDblBox(String label, int nbcols, Handler<Double> h)
		{
			return addControlBox(label, nbcols, (x) -> 
			{
				try
				{
					Double.parseDouble(x);
					return null;
				}
				catch(Exception e)
				{
					return label + " expects a double value, got >"+x+"<"; 
				}
			}, (x) -> 
			{
				return Double.parseDouble(x);
			}, h);
		}
		/**
		 * Each box lives in its own panel in the control area; the returned field already has its
		 * action set.
		 */
		public <A> JTextField addControlBox(String label, int nbcols, MapGetter<String, String> check, MapGetter<String, A> convert, Handler<A> h)
		{
			JPanel panel = new JPanel();
			panel.add(new JLabel(label));
			JTextField dblText = new JTextField();
			dblText.setColumns(nbcols);
			panel.add(dblText);
			getTable().addControl(panel);

			return check_and_handle(dblText, check, convert, h);
		}
	
		public PagedDataTable getTable()
		{
			return pdt;
		}
		
		public MJFrame addMenu(JMenu m, String label, DataDetailHandler ddh)
		{
			return addMenu(m, label, ddh, null);
		}
		
		/**
		 * The item goes into m or, when m is null, straight onto the menu bar. A MenuDetailHandler
		 * is registered so it always remembers the latest selection, and clicking the item passes
		 * that selection to ddh.
		 */
		public MJFrame addMenu(JMenu m, String label, DataDetailHandler ddh, String tag)
		{
			JMenuItem mi = new JMenuItem(label);
			if(m == null)
				pdt.menu.add(mi);
			else
				m.add(mi);
			
			MenuDetailHandler mdh = new MenuDetailHandler(ddh);
			pdt.addDetailHandler(mdh);
			
			mi.addActionListener(lis -> { mdh.run(); });
			this.update();
			menus.put(tag, mi);
			return this;
		}
		
		public MJFrame addMenu(String label, DataDetailHandler ddh)
		{
			return addMenu(null, label, ddh);
		}
	}
	
	/**
	 * Reads the file into a new table with fixed read options and no separator, then builds the
	 * window.
	 */
	public static MJFrame getDetailViewFrame(
			File data,
			Container c, 
			DataDetailHandler ddh)
	{
		DataTable<ObjectGetter> dt = new DataTable<ObjectGetter>();
		dt.readDataFile(data, true, true, null);
		return getDetailViewFrame(dt, c, ddh);
	}

	public static MJFrame getDetailViewFrame(
			File data,
			String separator,
			Container c, 
			DataDetailHandler ddh)
	{
		DataTable<ObjectGetter> dt = new DataTable<ObjectGetter>();
		dt.readDataFile(data, true, true, separator);
		return getDetailViewFrame(dt, c, ddh);
	}

	public static MJFrame getDetailViewFrame(
			DataTable dat,
			Container c, 
			DataDetailHandler ddh)
	{
		return getDetailViewFrame(null, dat, c, ddh);
	}
	
	// wrapper for the run method.
	// This is required, because run() is not called directly on a DataDetailHandler,
	// but on a menu item and thus cannot get additional parameters.
	static class MenuDetailHandler implements DataDetailHandler
	{
		ObjectGetter data;
		DataDetailHandler action_handler;

		public MenuDetailHandler(DataDetailHandler _action_handler)
		{
			action_handler = _action_handler;
		}

		@Override
		public void selectData(ObjectGetter dh)
		{
			data = dh;
		}		

		/**
		 * Clicking the menu item before any row was selected does nothing.
		 */
		public void run()
		{
			if(data == null)
				return;
			
			action_handler.selectData(data);
		}		
	}
	
	/**
	 * Builds, shows and returns the window. With no container, a DefaultDetailView is created and
	 * registered. A given container is only placed, not registered, so it gets selections only if
	 * it is also passed as ddh. The default view is registered before ddh and is therefore
	 * notified first. An internal frame is added as its own frame; any other component is added as
	 * a frame component.
	 */
	public static MJFrame getDetailViewFrame(
			String title,
			DataTable dat,
			Container c, 
			DataDetailHandler ddh)
	{
		PagedDataTable pdt = new PagedDataTable(dat);

		MJFrame mjf = new MJFrame(pdt);
		
		if(title != null)
			mjf.setTitle(title);
		
		mjf.addFrameComponent(pdt, "data table");
		if(c == null)
		{
			c = new DefaultDetailView(dat);
			pdt.addDetailHandler((DefaultDetailView) c);
		}
		if(ddh != null)
			pdt.addDetailHandler(ddh);

		if(c instanceof JInternalFrame)
		{
			mjf.addFrame((JInternalFrame) c, "details");
		}
		else
		{
			mjf.addFrameComponent(c, "details");
		}
		mjf.update();

		mjf.setPreferredSize(new Dimension(600, 800));
		
		mjf.setVisible(true);
		
		return mjf;
	}
	
	
	/**
	 * Command-line viewer. Option i names the file; sep takes a separator or the words tab or
	 * space; h only prints a header overview; headers keeps a comma-separated list visible; csv,
	 * noheader, peak and comment are passed to the reader.
	 */
	public static void main(String argv[])
	{
		// Fixes number formatting to the UK locale, for example a dot as the decimal separator.
		Locale.setDefault(Locale.UK);

		LogConfig log_params = LogConfig.configureLog(null, true);
		SimpleOptionParser sop = new SimpleOptionParser(
				"i", "sep", "headers", "h", "csv", "peak", "noheader", "comment");
		sop.setFile("i");
		sop.setSwitches("h", "csv", "noheader");
		sop.setInt("peak");
		sop.setOptional("headers", "sep", "peak", "comment");

		if(! OptionParser.parseParams(argv, true, false, true, new OptionParser[]{sop, log_params}))
		{
			return;
		}
		LogConfig.getLogger();

		
		String comment = sop.getOptionalValue("comment",  null);
		HashSet<String> headers = sop.getOptionalSet("headers", ",", null);

		DataTable<ObjectGetter> _data = new DataTable<ObjectGetter>();
		if(comment != null)
			_data.setCommentSigns(comment);
		
		String splitter = sop.getOptionalValue("sep",  null);
		if(splitter != null && splitter.equalsIgnoreCase("tab"))
			splitter = "\t";
		if(splitter != null && splitter.equalsIgnoreCase("space"))
			splitter = " ";
		
		if(sop.isSet("h"))
		{
			DataFile.printHeaderOverview(sop.getFile("i"), splitter);
			return;
		}
		
		boolean header = ! sop.isSet("noheader"); 
		
		_data.readDataFile(
				sop.getFile("i"), 
				sop.isSet("csv"),
				header,
				splitter,
				sop.getOptionalInt("peak", -1));

		// only the listed headers stay visible
		if(headers != null)
		{
			// Hiding must happen before the window is built, since the table reads its visible
			// headers once at construction. Names missing from the list are hidden, and names
			// without a header are skipped.
			for(String head : _data.header.getHeaderNames())
			{
				if(headers.contains(head))
					continue;
				DataHeader dh = _data.header.getHeader(head);
				if(dh == null)
					continue;
				dh.setVisible(false);
			}
		}

		MJFrame dvf = getDetailViewFrame(_data, null, null);
		// Sample boxes that print the parsed number.
		dvf.addControlDblBox("test1", 10, x -> System.out.printf("%2.3f", x));
		dvf.addControlIntBox("test2", 10, x -> System.out.printf("%d", x));
		
		dvf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}

}
