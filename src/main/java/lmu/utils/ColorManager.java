package lmu.utils;

import java.awt.Color;
import java.util.Iterator;
import java.util.Vector;

public class ColorManager {
	public static Color getGray(int intensity) {
		return new Color(intensity,intensity,intensity);
	}
	
	/**
	 * Grays from 100 up in equal integer steps, e.g. ncolors 3 gives step 50: 100, 150, 200; max
	 * 250 is never reached.
	 */
	public static Iterator<Color> getGrayIterator(int ncolors) {
		int min=100;
		int max=250;
		// ncolors 0 divides by 0.0, giving infinity cast to Integer.MAX_VALUE, but the loop then
		// runs zero times.
		int step=(int)((max-min)/(double)ncolors);
		Vector<Color> res = new Vector<>();
		for(int i=0;i<ncolors;i++) {
			Color c = getGray(min+i*step);
			res.add(c);
		}
		return res.iterator();
	}
	
	/**
	 * Same mapping as ColorRangeGetter: |value| is capped at MAXFC and scaled to 0..1; positive
	 * fades toward green, zero or negative toward red. E.g. MAXFC 2, value -1 gives (1, 0.5, 0.5).
	 */
	public static Color getColor(Double MAXFC, Double value) {	
		if (value==null) return Color.GRAY;
		float fc = (float) Math.min((float)Math.abs(value), MAXFC)/ MAXFC.floatValue();
		return new Color(value>0?1-fc:1,value>0?1:1-fc,1-fc);
	}
	/**
	 * Maps values from -MAXFC to MAXFC onto colors ranging from red over white to green.
	 */
	public static class ColorRangeGetter {
		
		float MAXFC;
		public ColorRangeGetter(Double MAXFC) {
			this.MAXFC=MAXFC.floatValue();
		}
		public Color getColor(Double value) {
			if (value==null) return Color.GRAY;
			float fc = (float) Math.min((float)Math.abs(value), MAXFC)/ MAXFC;
			return new Color(value>0?1-fc:1,value>0?1:1-fc,1-fc);
		}
		
	}
	/**
	 * Returns nelems colors taken in turn from the endless color sequence.
	 */
	public static Vector<Color> getColorVector(int nelems) {
		Iterator<Color> it =getColorIterator(); 
		// Shares one endless iterator, so the colors cycle after eleven.
		return ObjectGetter.mapIndex(nelems, cind -> {
			return it.next();
		});
	}
	/**
	 * Iterator that returns endlessly a sequence of colors.
	 */
	public static Iterator<Color> getColorIterator() {
		return new IteratorUtils.EndlessIterator<Color>(ObjectGetter.toVector(new Color[] { Color.BLACK, Color.BLUE, Color.RED, Color.GREEN,
				Color.MAGENTA, Color.CYAN, Color.ORANGE, Color.PINK, Color.GRAY, Color.YELLOW, Color.LIGHT_GRAY }));

	}
	public enum PREDEFINED_COLOR {
		WHITE("white", Color.WHITE), LIGHTGRAY("lightgray", Color.LIGHT_GRAY), GRAY("gray", Color.GRAY), DARKGRAY("darkgray",
			Color.DARK_GRAY), BLACK("black", Color.BLACK), RED("red", Color.RED), PINK("pink", Color.PINK), ORANGE("orange",
				Color.ORANGE), YELLOW("yellow", Color.YELLOW), GREEN("green", Color.GREEN), MAGENTA("magenta", Color.MAGENTA), CYAN(
					"cyan", Color.CYAN), BLUE("blue", Color.BLUE);

		String name;
		Color c;

		PREDEFINED_COLOR(String name, Color c) {
			this.name = name;
			this.c = c;
			// Registers each constant by its lowercase name so get(String) can look it up.
			EnumGetter.add(name, this);
		}

		public static Color get(String name) {
			PREDEFINED_COLOR res = (PREDEFINED_COLOR) EnumGetter.get(name);
			return res == null ? null : res.c;
		}

		public Color getColor() {
			return c;
		}

		public String getName() {
			return name;
		}

		public static Vector<Color> getColors() {
			return ObjectGetter.map(PREDEFINED_COLOR.values(), pc -> pc.c);
		}
	}

	public static Color getColor(String text) {
		return getColor(text, true);
	}

	/**
	 * Returns a color given a string description.
	 *
	 * @param text The string.
	 * @param bthrow Whether to throw instead of returning null if no color can be made.
	 * @return The color.
	 */
	public static Color getColor(String text, boolean bthrow) {
		if (text == null || text.length() == 0) {
			if(bthrow) throw new RuntimeException("cannot convert a color from empty string!");
			return null ; 
		}
		// Named colors win; otherwise the text must be a decimal integer taken as 0xRRGGBB with
		// the alpha bits ignored.
		Color res = PREDEFINED_COLOR.get(text);
		if (res != null)
			return res;
		try {
			Integer rgb = Integer.parseInt(text);
			res = new Color(rgb);
		} catch (NumberFormatException e) {
			if(bthrow) throw new RuntimeException("cannot convert a color from  string: " + text + "!");
			return null;
		}
		return res;
	}

	public static String getColorName(Color c) {
		for (PREDEFINED_COLOR pc : PREDEFINED_COLOR.values())
			if (pc.c.equals(c))
				return pc.name();
		// Uses the enum constant name (e.g. "LIGHTGRAY"), not the lowercase name used for lookup.
		return c.toString();
	}

	/**
	 * Generates a Vector<Color> from sin-functions. The parameters freqX
	 * indicate the fluctuation in one color over center +- amplitude.
	 *
	 * @param freqRed Frequency of red color.
	 * @param freqGreen Frequency of green.
	 * @param freqBlue Frequency of blue.
	 * @param phaseRed Phase shift of red.
	 * @param phaseGreen Phase shift of green.
	 * @param phaseBlue Phase shift of blue.
	 * @param ncolors Generate this many colors. (Default = 50).
	 * @param center Color value of mid-line. (Default = 128).
	 * @param amplitude Amplitude of sine function. (Default = 127).
	 * @return Vector<Color> New made Vector<Color>.
	 */
	public static Vector<Color> makeColorGradient(double freqRed, double freqGreen, double freqBlue, double phaseRed,
			double phaseGreen, double phaseBlue, Integer center, Integer amplitude, Integer ncolors) {

		Vector<Color> rv = new Vector<Color>();

		if (center == null)
			center = 128;
		if (amplitude == null)
			amplitude = 127;
		if (ncolors == null)
			ncolors = 50; // default as above

		// Center 128 and amplitude 127 keep each channel within 1..255; larger values make Color
		// throw.
		for (int i = 0; i < ncolors; i++) {
			int red = (int) (Math.sin(freqRed * i + phaseRed) * amplitude + center);
			int green = (int) (Math.sin(freqGreen * i + phaseGreen) * amplitude + center);
			int blue = (int) (Math.sin(freqBlue * i + phaseBlue) * amplitude + center);

			rv.add(i, new Color(red, green, blue));
		}
		return rv;
	}

	/**
	 * Scales each RGB component by (1 + weight) and clamps to 0..1; weight -1 gives black, alpha
	 * is dropped.
	 */
	public static Color changeLuminal(Color baseColor, double weight) {
		float[] colorComponents = baseColor.getRGBColorComponents(null);
		float[] newColorComponents = new float[3];

		for (int i = 0; i < 3; i++) {
			float value = colorComponents[i];
			double newValue = value + value * weight;
			newColorComponents[i] = (float) Math.min(Math.max(0.0, newValue), 1.0);
		}
		return new Color(newColorComponents[0], newColorComponents[1], newColorComponents[2]);
	}

}
