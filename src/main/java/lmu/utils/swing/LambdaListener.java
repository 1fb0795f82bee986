/*
 * Adapts a lambda to a Swing Action: an action event runs either an event handler or a no-argument
 * callback. The enabled flag is kept, but key values and property listeners are ignored, and
 * getValue always returns null.
 */
package lmu.utils.swing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

import lmu.utils.ObjectGetter;

public class LambdaListener implements Action {
    ObjectGetter.Doer d;
    ObjectGetter.Handler<ActionEvent> h;
    /**
     * Only this flag has real state; putValue and the listener methods do nothing.
     */
    boolean enabled = true;
    public LambdaListener(ObjectGetter.Doer d) {
        this.d = d;
    }
    public LambdaListener(ObjectGetter.Handler<ActionEvent> h) {
        this.h = h;
    }

    public void actionPerformed(ActionEvent e) {
        // The handler takes priority; each constructor sets just one of the two fields, so the
        // other stays null.
        if (h != null) h.handle(e);
        else d.doit();
    }
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }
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

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
