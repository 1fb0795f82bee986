package lmu.utils;

/**Interface used to convert an input String to an arbitrary object.**/
public interface StringConverter {

	/**
	 * Implementations choose the result type; callers get a plain Object and must cast it.
	 */
	public Object convert(String input);
}
