/*
 * Shows paging controls for a PagingModel in one row and keeps them in step with it. Each button
 * and the page field gets a ReflectedObjectListener that pairs a method-name string with its
 * target, which is this header or the model. Model change events trigger update, which rewrites
 * the field and labels.
 */
package lmu.utils.swing;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lmu.utils.ReflectedObject;

public class PagingHeader extends JPanel implements TableModelListener{

	JPanel panel = new JPanel();
	JButton prev=new JButton("<");
	JButton tostart=new JButton("<<");
	JTextField pagenumber=new JTextField("0");
	JLabel totalpages = new JLabel("/0");
	JLabel regioninfo=new JLabel("");
	JButton next=new JButton(">");
	JButton toend=new JButton(">>");
	
	PagingModel model;


	public PagingHeader(PagingModel model)
	{
		this.model=model;
		PagingHeader panel=this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		pagenumber.setColumns(5);
		
		tostart.addActionListener(new ReflectedObjectListener(new ReflectedObject("toStart()"),this));
		prev.addActionListener(new ReflectedObjectListener(new ReflectedObject("prevPage()"),model));
		next.addActionListener(new ReflectedObjectListener(new ReflectedObject("nextPage()"),model));
		toend.addActionListener(new ReflectedObjectListener(new ReflectedObject("toEnd()"),this));
		pagenumber.addActionListener(new ReflectedObjectListener(new ReflectedObject("toPage()"),this));

		update();
		
		panel.add(tostart);
		panel.add(prev);
		panel.add(pagenumber);

		panel.add(totalpages);
		panel.add(regioninfo);
		panel.add(next);
		panel.add(toend);
		
		// After construction only tableChanged calls update, so without this the labels would not
		// follow navigation.
		model.addTableModelListener(this);

		update();
		panel.setMaximumSize(panel.getPreferredSize());
		panel.setAutoscrolls(true);
	}
	
	public void toPage()
	{
		try {
			// Typed text is a zero-based page offset, which the model clamps; text that does not
			// parse leaves the model as it was.
			model.toPage(Integer.parseInt(pagenumber.getText()));
		} catch (Exception e) {
		}
	}
	
	public void toStart()
	{
		model.toPage(0);
	}
	
	public void toEnd()
	{
		// With no rows this asks for page -1, which the model clamps to 0.
		model.toPage(model.getPageCount()-1);
	}
	
	public void tableChanged(TableModelEvent e) {
		System.out.println("got event: "+e);
		update();
	}
	
	
	public void update()
	{
		pagenumber.setText(""+model.getPageOffset());
		pagenumber.setColumns(5);
		totalpages.setText("/"+model.getPageCount()+" ");
		// The range is zero-based: offset 2, page size 10 and 25 rows show "(20-25 total: 25)".
		regioninfo.setText(String.format("(%d-%d total: %d)",model.getPageOffset()*model.getPageSize(),Math.min((model.getPageOffset()+1)*model.getPageSize(),model.getRealRowCount()),model.getRealRowCount()));
	}
}
