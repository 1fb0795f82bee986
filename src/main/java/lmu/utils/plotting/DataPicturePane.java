/*
 * Draws a set of numeric curves in a Swing pane. The pane's fixed slice is a y-axis image, and
 * this object paints the scrolling part as the SliceImageDrawer. Curves live in data, with the
 * parallel lists data_visible and visible_items holding each curve's shown state and its show/hide
 * menu item, so index i means the same curve in all three. Callers add curves with addData and
 * then call update, which installs the slicer and rebuilds the menu; paintSlice later draws every
 * visible curve against the shared header. Menu actions reach setVisible and configure by
 * reflection, and pointer moves show the y value under the mouse as a tooltip.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import lmu.utils.ColorManager;
import lmu.utils.DataAggregator;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.XMLUtils;
import lmu.utils.swing.ReflectedObjectListener;

import org.jdom.Element;

public class DataPicturePane extends HeaderedPicturePane implements MouseListener, MouseMotionListener, SliceImageDrawer
{
	public static final String ELEM_NAME="datapane";
	
	/**
	 * Converts the pointer's pixel row to an axis value through the header and shows it with three
	 * decimals, e.g. 0.5 becomes 0.500; the UK locale keeps the decimal separator a dot whatever
	 * the default locale is.
	 */
	void showAt(MouseEvent e) 
	{ 
		e.getX();
		int ypos = e.getY();
		double y = header.getClicked(ypos);
				
		data_pane.getPanel().setToolTipText(String.format(Locale.UK, "%2.3f", y));
	}

	@Override public void mouseDragged(MouseEvent e) { }
	@Override public void mouseMoved(MouseEvent e) { showAt(e);}
	/**
	 * A click both refreshes the tooltip and passes the event on to the pane's listeners.
	 */
	@Override public void mouseClicked(MouseEvent e) { showAt(e); notifyListeners(e);}
	@Override public void mousePressed(MouseEvent e) { }
	@Override public void mouseReleased(MouseEvent e) { }
	@Override public void mouseEntered(MouseEvent e) { showAt(e);}
	@Override public void mouseExited(MouseEvent e) { }
	
	Object userObject=null;
	PlotYAxisImage header=null;
	/**
	 * Parallel to data_visible: entry i of each belongs to the same curve, so both must grow
	 * together, as addData and the XML constructor do.
	 */
	Vector<DataPlot> data = new Vector<DataPlot>();
	Vector<Boolean> data_visible = new Vector<Boolean>();
	int data_width = 0;
	/**
	 * Supplies default colors for addData calls that give none; zoomed copies share this iterator
	 * with their source pane, so both draw from one sequence.
	 */
	Iterator<Color> cit = ColorManager.getColorIterator(); 
		
	JMenuBar menubar = null;
	JMenu visibility = new JMenu("show/hide");

	/**
	 * Holds only the per-curve items, not "show all", so index i here matches index i in data for
	 * setVisible.
	 */
	Vector<JMenuItem> visible_items = new Vector<JMenuItem>();
	
	public PlotYAxisImage getHeaderPlot(){return header;} 
	
	/**
	 * Modal form prefilled from the header when it is built; it only collects input, and configure
	 * reads its fields after it closes.
	 */
	public class ConfigureDialog extends JDialog
	{
		JCheckBox logscale = new JCheckBox();
		JTextArea plot_width = new JTextArea();
		JTextArea min_value  = new JTextArea();
		JTextArea max_value  = new JTextArea();

				
		public ConfigureDialog()
		{
			JPanel p = new JPanel();
			add(p);
			
			logscale.setText("logscale");
			logscale.setSelected(header.isLogScale());
						
			min_value.setText("" +header.getMinValue());
			max_value.setText("" +header.getMaxValue());
			
			p.add(logscale);
			p.add(new JLabel("minval:"));
			p.add(min_value);
			
			p.add(new JLabel("maxval:"));
			p.add(max_value);
			p.add(new JLabel("plot width"));
			// The field labelled plot width shows, and later sets, the header's height.
			plot_width.setText("" + header.getHeight());
			p.add(plot_width);
			setModal(true);
			pack();
		}
	}
	
	public void configure()
	{
		ConfigureDialog cd = new ConfigureDialog();
		// A modal dialog blocks here until the user closes it, so the fields read below hold the
		// final input.
		cd.setVisible(true);
		
		header.setLogScale(cd.logscale.isSelected());
		
		//plot width changed?
		int old_height = header.getHeight();
		// Each field is applied on its own; text that does not parse leaves that header setting
		// unchanged, e.g. an empty maxval keeps the old maximum.
		try{header.setHeight(Integer.parseInt(cd.plot_width.getText()));}catch(NumberFormatException e){}
		try{header.setMaxValue(Double.parseDouble(cd.max_value.getText()));}catch(NumberFormatException e){}
		try{header.setMinValue(Double.parseDouble(cd.min_value.getText()));}catch(NumberFormatException e){}
		
		update();
		
		// Listeners are told only when the height really changed, since getHeight reports the
		// header height; scale or range changes need just the redraw above.
		if(old_height != header.getHeight())notifyListeners();
	}
	
	public void setVisible(int i)
	{
		// A negative index, sent by the show all item, marks every curve visible; any other index
		// toggles that one curve and must be below data.size().
		if(i<0) {
			for (int j=0;j<data_visible.size();j++)
			{
				data_visible.set(j, true);
				visible_items.get(j).setText("hide "+data.get(j).getName());
			}
		}
		else
		{
			boolean vis = data_visible.get(i);
			vis = ! vis;
			data_visible.set(i, vis);		
			visible_items.get(i).setText((vis ? "hide":"show") + " " + data.get(i).getName());
		}
		// The divider position is kept across update, which rebuilds the slicers and the menu.
		int dp = this.getDividerLocation();
		update();//make sure that all items are correctly drawn
		this.setDividerLocation(dp);
	}
	
	public void updateMenu()
	{
		// Rebuilt from scratch each time, so the menu follows curves added since the last call and
		// its labels read the current visibility.
		visibility.removeAll();
		visible_items.clear();
		
		{
			JMenuItem show_all = new JMenuItem("show all");
			// -1 makes setVisible show every curve.
			show_all.addActionListener(new ReflectedObjectListener (new ReflectedObject("setVisible", -1), this));
			visibility.add(show_all);
		}
		for(int i=0; i<data.size(); i++)
		{
			DataPlot d = data.get(i);
			JMenuItem item = new JMenuItem((data_visible.get(i) ? "hide " : "show ") + d.name);
			item.addActionListener(new ReflectedObjectListener (new ReflectedObject("setVisible", i), this));
			visibility.add(item);
			visible_items.add(item);
		}
	}
		
	@Override
	public void setMenuBar(JMenuBar m)
	{
		menubar = m;
		menubar.add(visibility);
		JMenuItem configure = new JMenuItem("configure");
		configure.addActionListener(new ReflectedObjectListener (new ReflectedObject("configure()"), this));
		menubar.add(configure);
	}
	
	//copies the pane and does the zoom mapping of its plots
	public DataPicturePane(DataPicturePane copy, ZoomedCoordinateConverter zcc, DataAggregator.TYPE type)
	{
		// Shares the header, the color iterator and the same data_visible vector object with the
		// source, so toggling a curve in one pane changes it in the other; each curve becomes a
		// zoomed DataPlot aggregated with the given type, and the width becomes the zoomed length.
		super(copy.name, copy.userObject);
		
		header = copy.header;
		data_width = zcc.getZoomedLength();
		
		cit = copy.cit;
		data_visible = copy.data_visible;
		
		for(DataPlot d:  copy.data)
		{
			this.data.add(new DataPlot(d, zcc, type));
		}
	}
	
	public DataPicturePane(String name, int width)
	
	{
		this(name, null, null, width);
	}
	
	
	public DataPicturePane(String name, PlotYAxisImage header, int width)
	{
		this(name, null, header, width);
	}
	
	//the user should add plots by calling the addData methods.
	public DataPicturePane(String name, Object user_object, PlotYAxisImage header, int data_width)
	{
		super(name);
		this.header=header;
		// A null header is replaced by a default one, so header is set after this constructor;
		// update is not called here, so the caller calls it after adding curves.
		if(null == header)this.header=new PlotYAxisImage();
		this.data_width=data_width;
		
		this.userObject = user_object;
	}
	
	public DataPicturePane(Element pane)
	{
		super(XMLUtils.getAttrib(pane, "name", null, true));
		
		
		data_width = XMLUtils.getIntAttrib(pane, "width", null);
		
		// Each dataplot child becomes a visible curve on a fresh default header; the user object
		// is not stored in XML and stays null.
		header = new PlotYAxisImage();
		//add data for plots
		for(Element e: XMLUtils.getChildren(pane, "dataplot"))
		{
			DataPlot d_n = new DataPlot(e);
			data.add(d_n);
			data_visible.add(true);
		}
		update();
		
		
	}
		
	public  Element getSerializedXML() 
	{
		Element ret = new Element(ELEM_NAME);
		// Only visible curves are written, so hidden curves are dropped when the pane is read back
		// through the Element constructor.
		ret.setAttribute("width", ""+data_width);
		ret.setAttribute("name", ""+getName());
		//the user object is not serialized
		for(int i=0; i<data.size(); i++) if (data_visible.get(i))
			ret.addContent(data.get(i).getSerializedXML());
		return ret;
	}
		
	@Override
	public int getDataWidth(){return data_width;}
	public PlotYAxisImage getHeader(){return header;}
	
	@Override
	public void setObject(Object user_object){this.userObject = user_object;}
	
	Graphics2D data_graphics = null;
	
	public Pair<Double,Double> getDataRange()
	{
		// Merges the per-curve ranges, skipping curves with no values; e.g. (1,5) and (-2,3) give
		// (-2,5). When no curve has values, both ends stay null.
		Double mi = null;
		Double mx = null;
		
		for (int i=0;i<data.size();i++)
		{
			Pair<Double,Double> pd= data.get(i).getDataRange();
			if(pd==null) continue;
			
			if(mi==null||mi>pd.getFirst())mi=pd.getFirst();
			if(mx==null||mx<pd.getSecond())mx=pd.getSecond();
		}
		return  new Pair<Double,Double>(mi,mx);
	}
	
	/**
	 * One wrapper shared by all panes; the AWT paintSlice rebinds its g2 to the current Graphics
	 * before each delegated draw.
	 */
	static AwtGraphics awt_helper = new AwtGraphics(null);
	
	@Override
	public int getHeight()
	{
		// Reports the header height, or 0 while no header is set.
		return (header == null) ? 0 : header.getHeight();
	}
	
	@Override 
	public void paintSlice(Graphics g,
			int x, int y,
			int max_width, //how big is the available drawing space...
			int max_height,
			ImageObserver observer)
	{
		awt_helper.g2 = (Graphics2D)g;
		paintSlice(awt_helper,x, y, max_width, max_height);
	}
	
	//note: header, should usually already been drawn on the canvas.
	//this call should only draw the data 
	public  void paintSlice(DGraphics g,
						 	int x, int y, int cols, int rows)
	{
		// Names are stacked at the left edge one font height apart, with the first baseline at fh,
		// then 2*fh, so only visible curves take a line; cols is passed to plot as the end column.
		int fh = g.getFontHeight();
		int h=fh;
		
		for(int i=0; i<data.size(); i++)if(data_visible.get(i))//paint each visible plot and its name
	    {
			data.get(i).plot(header,  g, x, cols);
			
			g.setColor(data.get(i).color);
			g.drawString(data.get(i).getName(),0,h);
			h+=fh;
		}
	}
		
	{
		//add the mouse coordinate display, once per pane
		data_pane.getPanel().addMouseListener(this);
		// This initializer runs for every constructor, after the superclass constructor and before
		// the constructor body, so data_pane must already exist by then.
		data_pane.getPanel().addMouseMotionListener(this);
	}
	
	public void update()
	{
		// Installs the header image as the fixed slice and this pane as drawer for the rest, then
		// rebuilds the menu, keeping the divider where it was.
		int dp = this.getDividerLocation();
		
		// The header image serves as the fixed slice.
		setSlicers(ImageScrollPane.getSlicer(header.getImage(true)), this); //puts the data_pane into sliced mode
				
		updateMenu();
		
		this.setDividerLocation(dp);
	}

	public void clearData()
	{
		// Only drops the cached graphics; the curves in data stay.
		this.data_graphics = null;
	}
		
	public DataPlot addData(String name, Color c)
	{
		return addData(name, c, null);
	}
	
	/**
	 * Without a color, the next one from the shared color iterator is used.
	 */
	public DataPlot addData(String name, Object user_object){return addData(name, cit.next(), user_object);}
	public DataPlot addData(String name){return addData(name, cit.next(), null);}
	public DataPlot addData(String name, Color c, Object user_object)
	{
		// The new curve spans data_width columns, draws against this pane's header and starts
		// visible; its menu item appears only after the next update or updateMenu.
		DataPlot new_data = new DataPlot(header, data_width);
		new_data.setName(name);
		new_data.setColor(c);
		new_data.setObject(user_object);
		
		data.add(new_data);
		data_visible.add(true);
		return new_data;
	}
}
