package lmu.utils;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;

public class  DynamicAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private final String methodName;
	private final Object target;
	private final Object [] args;

	/**
	 * Creates a dynamic action.
	 * 
	 * @param target
	 *            The object that contains the listener. (Can be a bean, an
	 *            applet, a frame, a panel, etc.)
	 * @param methodName
	 *            Name of the method in the object that should be called when
	 *            this listener is fired.
	 */
	public DynamicAction(final Object target,
			final String methodName, Object ...args ) {

		// Argument check
		if (target == null || methodName == null)
			throw new IllegalArgumentException(
					"Target and method name must be non-null");

		this.target = target;
		this.methodName = methodName;
		this.args = args;
	}

	/**
	 * When invoked, calls the named method of the target object.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Get the class of the target object.
		final Class targetClass = target.getClass();

		// The method is looked up by the runtime classes of args, so a parameter declared as an
		// interface, supertype or primitive will not match and the lookup fails.
		Method method;
		try {
			 Class args_cl [] = null;
			 if (args != null && args.length > 0) {
				 args_cl = new Class[args.length];
				 for (int i=0;i<args.length;i++) {
				   // A null argument throws here, and the action is skipped after printing the
				   // trace.
				   args_cl[i] = args[i].getClass();
				 }
			 }
			// Look for a method desired in the target class
			method = targetClass.getMethod(methodName, args_cl);

			// If such a method exists invoke it.
			if (method != null)
			  if (args !=null ) {
			    method.invoke(target, args);
			  } else 
			    method.invoke(target);
		} catch (final Exception ex) {
			// Failures are only printed, never passed on, so the action silently does nothing for
			// the user.
			ex.printStackTrace();
		}
	}
}
