/*
 * Action that, when fired, prints the event and calls get on its ReflectedObject with the stored
 * param; the first constructor takes the target first and builds the ReflectedObject from a name.
 */
package lmu.utils.swing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

import lmu.utils.ReflectedObject;

public class ReflectedObjectListener implements Action {

	ReflectedObject ro = null;
	Object param;
	boolean enabled = true;
	public ReflectedObjectListener(Object param, String function_name) {
		super();
		ro=new ReflectedObject(function_name);
		this.param=param;
	}
	public ReflectedObjectListener(ReflectedObject ro, Object param) {
		super();
		this.ro = ro;
		this.param=param;
	}
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	
	}
	/**
	 * The property methods keep nothing, so getValue returns null for every key; only the enabled
	 * flag is stored.
	 */
	public Object getValue(String key) {
		return null;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void putValue(String key, Object value) {
		
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		
	}
	public void setEnabled(boolean b) {
		enabled=b;
		
	}
	public void actionPerformed(ActionEvent e) {
		System.out.println("got : "+e);
		ro.get(param);
		
	}
}
