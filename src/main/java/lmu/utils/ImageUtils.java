/*
 * Static helpers that build, crop, measure, scale, combine, read and write BufferedImages, plus
 * Swing frames that show them. The showImage overloads scale an image into a new copy and hand it
 * to ImageFrame. ImageFrame loads that image or a slicer into its ImageScrollPane, then builds a
 * file menu whose save item writes the pane's full image, packs the frame and makes it visible.
 * Mouse clicks on the pane go through ForwardMouseHandler to every ImageClickHandler added later
 * with addHandler. The getDrawnTextDimension overloads all funnel into one method that measures
 * text on a scratch graphics context, and concat and vconcat buffer their inputs before painting
 * them onto a white canvas.
 */
package lmu.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.ImageScrollPane;
import lmu.utils.plotting.SliceImageDrawer;
import lmu.utils.swing.ReflectedObjectListener;

public class ImageUtils {
	
	
	
	/**
	 * Packed ARGB value of opaque white; pixels are compared to it exactly, so near white or not
	 * fully opaque pixels count as content.
	 */
	static int WHITE = Color.WHITE.getRGB();

	/**
	 * Scans whole rows or columns from one edge and returns the index just before the first one
	 * holding a non white pixel. With y_dir true it walks x over the width and looks down each
	 * column, otherwise it walks y over the height and looks across each row. When nothing is
	 * found it returns the near edge, 0 for a forward scan and the size for a reverse one, so an
	 * all white image is kept whole.
	 */
	static int getFirstNonWhite(boolean reverse, boolean y_dir, BufferedImage img)
	{
		int min_val = 0;
		int max_val = y_dir ? img.getWidth() : img.getHeight();
		int start = reverse ? max_val -1 : min_val;
		int end = reverse ? min_val : max_val -1;
		int inc = reverse ? -1 : +1;
		boolean found = false;
		
		int max_val_2 = y_dir ? img.getHeight() : img.getWidth(); 
		
		// The bound end + inc makes end itself the last index visited in either direction.
		for (int i = start; !found && i != end + inc; i += inc)
		{
			int x = 0;
			int y = 0;
			for (int j = 0; !found && j < max_val_2; ++ j)
			{
				x = y_dir ? i : j;
				y = y_dir ? j : i;
				found = WHITE != img.getRGB(x, y);
				// Forward scans return the index one before the content, clamped to 0 when content
				// sits on the first line; reverse scans (inc -1) return the index one past it,
				// which autocrop uses as an exclusive end. Example: content in columns 2..7 of a
				// 10 wide image gives 1 forward and 8 reverse.
				if (found)
					return Math.max(min_val, i -inc);
			}
		}
		
		return reverse ? max_val : min_val;
	}
	
	/**
	 * Crops away white borders. The sub image spans from the left and top edges to the right and
	 * bottom edges found by the reverse scans.
	 */
	public static BufferedImage autocrop(BufferedImage img)
	{
		// Example: a 10x10 image with content in columns 2..7 and rows 3..5 gives upperLeft (1,2)
		// and lowerRight (8,6), so the result is the 7x4 region starting at (1,2).
		Point2D upperLeft = new Point2D.Double(getFirstNonWhite(false, true, img),getFirstNonWhite(false, false, img));
		Point2D lowerRight = new Point2D.Double(getFirstNonWhite(true, true, img),getFirstNonWhite(true, false, img));
	
		System.out.println("upper left: "+upperLeft);
		System.out.println("lower right: "+lowerRight);
		
		BufferedImage img2 = new BufferedImage((int)(lowerRight.getX()-upperLeft.getX()), (int)(lowerRight.getY()-upperLeft.getY()), BufferedImage.TYPE_INT_ARGB);
		
		// getSubimage shares its pixel data with img, so drawing into the crop also changes the
		// source.
		return img.getSubimage((int)upperLeft.getX(), (int)upperLeft.getY(), (int)(lowerRight.getX()-upperLeft.getX()), (int)(lowerRight.getY()-upperLeft.getY()));
	}
	
	/**
	 * TYPE_3BYTE_BGR has no alpha channel, so the result is always opaque.
	 */
	public static BufferedImage getImage(int width, int height, Color color)
	{
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = out.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		
		return out;
	}
	
	/**
	 * The inset goes at the top left corner; parts beyond width or height are clipped and a
	 * smaller inset leaves white on the right and bottom.
	 */
	public static BufferedImage getInsetImage(int width, int height, BufferedImage inset)
	{
		BufferedImage buf = getWhiteImage(width, height);
		Graphics2D g = buf.createGraphics();
		
		g.drawImage(inset, null, 0, 0);
		g.dispose();
		
		return buf;
	}
	
	public static BufferedImage getWhiteImage(int width, int height)
	{
		return getImage(width, height, Color.WHITE);
	}
	
	/**
	 * Measures with the scratch context's default font at that font's own size.
	 */
	public static Pair<Integer, Integer> getDrawnTextDimension (int xxx, String text)
	{
		return getDrawnTextDimension((Font)null, -1, text);
	}
	
	public static Pair<Integer, Integer> getDrawnTextDimension (Graphics2D g, String text)
	{
		return getDrawnTextDimension(g.getFont(), -1, text);
	}
	
	public static Pair<Integer, Integer> getDrawnTextDimension (Graphics2D g, int sizeInPixels, String text)
	{
		return getDrawnTextDimension(g.getFont(), sizeInPixels, text);
	}
	
	public static Pair<Integer, Integer> getDrawnTextDimension (Font font, int sizeInPixels, final String...texts)
	{
		return getDrawnTextDimension(font, sizeInPixels, new CollectionIterator(texts));
	}
	
	public static Pair<Integer, Integer> getDrawnTextDimension (Font font, int sizeInPixels, Collection<String> texts)
	{
		return getDrawnTextDimension(font, sizeInPixels, texts.iterator());
	}
	public static Pair<Integer, Integer> getDrawnTextDimension (Font font, int sizeInPixels, String text)
	{
		return getDrawnTextDimension(font, sizeInPixels, new SingleIterator(text));
	}
	
	public static Pair<Integer, Integer> getDrawnTextDimension (Font font, int sizeInPixels, Iterator<String> texts)
	{
		return  getDrawnTextDimension (font, sizeInPixels, texts,  Font.PLAIN);
	}
	
	/**
	 * All other overloads end here; the result pair is (width, height) in pixels.
	 */
	public static Pair<Integer, Integer> getDrawnTextDimension (Font font, int sizeInPixels, Iterator<String> texts, int style)
	{
		// scratch image, only used for its graphics context and font metrics
		BufferedImage img = new BufferedImage(10,10,BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		// A null font falls back to the scratch context's default font.
		if (font == null)
			font = g.getFont();
		
		if (sizeInPixels < 0) // we keep the font dimensions
			sizeInPixels = (int)font.getSize();
		else if (font.getSize() != sizeInPixels) // otherwise we check if the size is consistent
		{
			// The style argument is applied only on this branch, so when the requested size equals
			// the font's size the font keeps its own style.
			font = font.deriveFont((float)sizeInPixels).deriveFont(style);
		}
		
		// Height is the font's tallest character box, one line regardless of the texts; it does
		// not depend on what is measured.
		int h = (int) font.getMaxCharBounds(g.getFontRenderContext()).getHeight();
		int w = 0;
		
		// Width is the widest single string, for example the width of "abcd" for "ab" and "abcd";
		// an empty iterator gives width 0.
		while(texts.hasNext())
		{
			String text = texts.next();
			w = Math.max(w, (int)font.getStringBounds(text, g.getFontRenderContext()).getWidth());
		}
		
		return new Pair<Integer, Integer>(w,h);
	}
	
	
	/**
	 * Alpha is not carried over, so the result is opaque. Example: (10,200,255) becomes
	 * (245,55,0).
	 */
	public static Color invertColor(Color c)
	{
		int r = 255 - c.getRed();
		int g = 255- c.getGreen();
		int b = 255 -c.getBlue();
		
		return new Color(r,g,b);
	}
	
	/**
	 * Null returns the fallback; otherwise the predefined color table is tried first, then the key
	 * is parsed as hex, so "ff0000" gives opaque red and a non hex key throws
	 * NumberFormatException.
	 */
	public static Color getColor(String key, Color negative)
	{
		if (key == null)
			return negative;
		
		Color c = ColorManager.PREDEFINED_COLOR.get(key);
		if (c != null)
			return c;
		
		return new Color(Integer.parseInt(key, 16));
	}
	
	public static BufferedImage scale(double scaling, BufferedImage img)
	{
		return scale(scaling, scaling, img);
	}
	
	
	/**
	 * The output size is the image's bottom right corner mapped through t, truncated; a scale of 2
	 * on a 100x50 image gives 200x100.
	 */
	public static BufferedImage transform(AffineTransform t, BufferedImage img)
	{
		Point2D p = t.transform(new Point2D.Double(img.getWidth(), img.getHeight()), null);
		BufferedImage buf = new BufferedImage((int)p.getX(), (int)p.getY(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = buf.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setTransform(t);
		g.drawImage(img, 0, 0, null);
		return buf;
	}
	
	/**
	 * Target sizes are truncated, so 0.5 of a 101 wide image gives 50; a factor of 1.0 still
	 * produces a fresh TYPE_INT_RGB copy without alpha.
	 */
	public static BufferedImage scale(final double x_factor, final double y_factor,  BufferedImage img)
	{
		BufferedImage buf = new BufferedImage((int)(img.getWidth()*x_factor), (int)(img.getHeight()*y_factor), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = buf.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, buf.getWidth(), buf.getHeight(), null);
		g.dispose();
		
		return buf;
	}
	
	/**
	 * Shows a JLabel in a scroll pane; constructing it packs and displays the frame at once.
	 */
	public static class LabelFrame extends JFrame
	{
		
		public LabelFrame(String name, JLabel label)
		{
			this(name, label, true);
		}
		
		public LabelFrame(String name, JLabel label, boolean exit_on_close)
		{
			super(name);
			setDefaultCloseOperation(exit_on_close ? JFrame.EXIT_ON_CLOSE :  JFrame.HIDE_ON_CLOSE);
			JScrollPane pane = new JScrollPane(label);
			
			Dimension s = label.getPreferredSize();
			// Adds 10 pixels in each direction to the label's preferred size before it becomes the
			// pane's preferred size.
			s.setSize(s.getWidth()+10., s.getHeight()+10);
			pane.setPreferredSize(s);
			pane.setOpaque(true);
			this.setContentPane(pane);
			this.pack();
			this.setVisible(true);
		}
	} 
	
	/**
	 * Receives the x and y reported by the forwarded click event, plus the event itself.
	 */
	public static interface ImageClickHandler
	{
		public void onClicked(int x, int y, MouseEvent e);
	}
	
	/**
	 * Stacks images top to bottom, left aligned; the canvas is as wide as the widest input and
	 * narrower images leave white on the right.
	 */
	public static BufferedImage vconcat(Iterator<BufferedImage> images)
	{
		int h = 0;
		int w = 0;
		// Images are buffered because the iterator can be walked once, yet the canvas size must be
		// known before drawing.
		Vector<BufferedImage> imgs = new Vector();
		while(images.hasNext())
		{
			BufferedImage img = images.next();
			imgs.add(img);
			w = Math.max(w, img.getWidth());
			// Unlike concat, null entries are not skipped and an empty input is not given a
			// fallback canvas, so getWhiteImage(0,0) is reached.
			h += img.getHeight(); 
		}
		
		BufferedImage buf = getWhiteImage(w, h);
		Graphics2D g = buf.createGraphics();
		int y = 0;
		for (BufferedImage img : imgs)
		{
			g.drawImage(img, null, 0, y);
			y += img.getHeight();
		}
		
		return buf;
	}
	
	/**
	 * Places images left to right, top aligned. Example: 30x10 and 20x40 give a 50x40 canvas with
	 * the second image at x 30 and white under the first.
	 */
	public static BufferedImage concat(Iterator<BufferedImage> images)
	{
		int h = 0;
		int w = 0;
		Vector<BufferedImage> imgs = new Vector();
		while(images.hasNext())
		{
			BufferedImage img = images.next();
			if (img == null)
				continue;
			imgs.add(img);
			w += img.getWidth();
			h = Math.max(h, img.getHeight()); 
		}
		
		// When every entry was null or the input was empty, a 5x5 white image is returned instead
		// of a zero sized one.
		if (imgs.size() == 0)
			return getWhiteImage(5,5);
		
		BufferedImage buf = getWhiteImage(w, h);
		Graphics2D g = buf.createGraphics();
		int x = 0;
		for (BufferedImage img : imgs)
		{
			g.drawImage(img, null, x, 0);
			x += img.getWidth();
		}
		
		return buf;
		
	}
	
	public static BufferedImage concat(Collection<BufferedImage> images)
	{
		return concat(new CollectionIterator(images));
	}
	
	public static BufferedImage concat(BufferedImage... images)
	{
		return concat(new CollectionIterator(images));
	}
	
	public static BufferedImage vconcat(Collection<BufferedImage> images)
	{
		return vconcat(new CollectionIterator(images));
	}
	
	public static BufferedImage vconcat(BufferedImage... images)
	{
		return vconcat(new CollectionIterator(images));
	}
	
	public static void drawCenteredString(Graphics g, String txt, int x,int y, int height){
        FontMetrics fm= g.getFontMetrics();
        System.out.println("area height: "+height + " font height: "+fm.getAscent());
        
        // ydown_in is zero or negative; when the ascent exceeds the area height the baseline drops
        // by half the overflow. Example: height 10 and ascent 14 give -4, so the text is drawn at
        // y+12; otherwise at y+height.
        int ydown_in = Math.min(0,height-fm.getAscent());
        
       g.drawString(txt, x, y+height-ydown_in/2);
    }
	
	/**
	 * Frame around an ImageScrollPane that can save its image and forwards clicks to registered
	 * handlers.
	 */
	public static class ImageFrame extends JFrame
	{
		/**
		 * Shared with ForwardMouseHandler; handlers run in the order they were added.
		 */
		Vector<ImageClickHandler> click_handlers = new Vector();
		ForwardMouseHandler mouse_handler = new ForwardMouseHandler();
		
		public void addHandler(ImageClickHandler handler)
		{
			this.click_handlers.add(handler);
		}
		
		/**
		 * Only mouseClicked is forwarded; the other mouse events are ignored.
		 */
		class ForwardMouseHandler implements MouseListener
		{

			@Override
			public void mouseClicked(MouseEvent e) {
				for (ImageClickHandler h : click_handlers)
					h.onClicked(e.getX(), e.getY(), e);
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
			}
			
		}
		
		public ImageFrame(String name, BufferedImage img)
		{
			this(name, img, true);
		}
		
		/**
		 * Field initializers run after super(name) and before each constructor body, so the pane
		 * exists when setSlicer or setImage is called.
		 */
		ImageScrollPane pictureScrollPane = new ImageScrollPane();
		public ImageFrame(String name, SliceImageDrawer slicer, boolean exit_on_close)
		{
			super(name);
			setDefaultCloseOperation(exit_on_close ? JFrame.EXIT_ON_CLOSE :  JFrame.HIDE_ON_CLOSE);
			
		
			// The slicer must be set before init, since init packs and shows the frame.
			pictureScrollPane.setSlicer(slicer);
			
			init();
		}
		
		/**
		 * investigate the file extension and write to files...
		 */
		public void save()
		{
			 JFileChooser c = new JFileChooser();
			
			 // showDialog returns 0 only for approval; cancelling or an error leaves without
			 // writing.
			 if (0 != c.showDialog(this,"ok"))
				 return;
			
			 File f = c.getSelectedFile();
			 
			 // The format is the text after the last dot, so "a.b.png" gives "png"; a name without
			 // a dot throws instead of guessing a format.
			 String[] split = f.getName().split("\\.");
			 if (split.length < 2) 
				 throw new RuntimeException("no extension detected...in file name:: " + f.getName());
			 
			 String ext = split[split.length -1];
			 
			
			try {
				// ImageIO.write returns false when no writer handles the format, which is turned
				// into an exception.
				if (!ImageIO.write(pictureScrollPane.getFullImage(), ext, f))
					throw new RuntimeException("no image writer for format: " + ext + " while writing image file to : " + f.getName());
			} catch (IOException e) {
				throw new RuntimeException("i/o error: " + e.getMessage() + " while writing image file to : " + f.getName(), e );
			}
		}
		
		public void init()
		{
			JMenuBar menu = new JMenuBar();
		    this.setJMenuBar(menu);
			JMenu filemenu = new JMenu("file");
			menu.add(filemenu);
			
			JMenuItem saveItem = new JMenuItem("save");
			filemenu.add(saveItem);
			// Ctrl+S triggers the same item as clicking it.
			saveItem.setAccelerator(KeyStroke.getKeyStroke("control S"));
			
			// The save item's action listener is built from a ReflectedObject naming save() and
			// this frame.
			saveItem.addActionListener( new ReflectedObjectListener(new ReflectedObject("save()"), this) );
			
			this.setContentPane(pictureScrollPane);
			
			pictureScrollPane.supportScaling(true);
			
			// Registers the forwarding handler on the pane, so clicks there reach click_handlers.
			pictureScrollPane.addListener(mouse_handler);
			
			// The frame is shown at the end of construction; later images are swapped in through
			// setImage.
			this.pack();
			this.setVisible(true);
		}
		
		public ImageFrame(String name, BufferedImage img, boolean exit_on_close)
		{
			super(name);
			setDefaultCloseOperation(exit_on_close ? JFrame.EXIT_ON_CLOSE :  JFrame.HIDE_ON_CLOSE);
			
			pictureScrollPane.setImage(img);
		
			
			init();
		}
		
		public void setImage(BufferedImage image)
		{
			pictureScrollPane.setImage(image);
		}
	
	} 
	
	
	/**
	 * JLabel that paints a BufferedImage at its natural size from the top left corner.
	 */
	public static class ImagePanel extends JLabel
	{
		
		public void reloadPicture()
		{
			// Draws straight onto the component's current graphics outside the repaint cycle, so
			// it only has an effect while the label is displayable.
			getGraphics().drawImage(img, 0, 0, img.getWidth(), img.getHeight(), this); 
		}
		
		
		BufferedImage img;
		/**
		 * Preferred size pads the image by 30 pixels in width and 50 in height, while setSize uses
		 * the bare image size.
		 */
		int width_offset = 30;
		int height_offset = 50;
		
		public ImagePanel(BufferedImage img)
		{
			this(img, null,(MouseListener)null);
		}
		
		public ImagePanel(BufferedImage img, Double scale)
		{
			this(img,scale,(MouseListener)null);
		}
		
		public ImagePanel (BufferedImage img, Double scale, MouseListener listener)
		{
			super();
			
			// A null scale keeps the image as given; otherwise a scaled copy is stored.
			if (scale != null)
				img = scale(scale, img);
			
			setPicture(img);
			
			if (listener != null)
				this.addMouseListener(listener);
		}
		
		public void setPicture(BufferedImage img)
		{
			this.img = img;
			// A null image leaves the previous sizes in place.
			if (this.img!=null)
			{
			this.setPreferredSize(new Dimension(img.getWidth()+width_offset,img.getHeight()+height_offset));
			this.setSize(img.getWidth(), img.getHeight());
			
			}
			setAutoscrolls(true);
		}
		
		/**
		 * super.paintComponent is not called, so any label text or icon is not painted, only the
		 * image.
		 */
		public void paintComponent(Graphics g)
		{
			if(img==null)
				return;
			
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			g.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), this);
		}
		
		public BufferedImage getImage()
		{
			return img;
		}
		
	}
	
	/**
	 * Collects lines of text and renders them as black text on white, one line per 15 pixels.
	 */
	public static class TextImage
	{
		Vector<String> textes = new Vector<String>();
		int font_width = 15;
		int font_height = 15;
		public TextImage(String txt) {	
			this();
			textes.add(txt);
		}
		
		public TextImage() {
			
		}

		public TextImage add(String txt)
		{
			textes.add(txt);
			return this;
			
		}
		
		
		public BufferedImage getImage()
		{
			// The canvas is 15 pixels per character of the longest line wide and 15 pixels per
			// line tall. Example: "abc" and "hello" give 75x30.
			BufferedImage img = getWhiteImage(font_width*((Integer)NumUtils.max(ObjectGetter.map(textes, o -> o.length()))).intValue(), font_height*textes.size());
			
			
			Graphics g = img.getGraphics();
			g.setColor(Color.BLACK);
			for (int i = 0; i < textes.size(); ++ i)
			{
				// Each baseline sits at the bottom of its 15 pixel slot, 4 pixels from the left
				// edge.
				g.drawString(textes.get(i), 4, (i+1)*font_height);
			}
			
			g.dispose();
			return img;
		}
	}
	
	/**
	 * Returns the builder, not a picture; call getImage on it to render.
	 */
	public static TextImage getTextImage(String... text)
	{
		TextImage img = new TextImage();
		ObjectGetter.apply(text, e -> img.add(e));
		return img;
	}
	
	public static LabelFrame showImage(String name, JLabel l)
	{
		return showImage(name, l, true);
	}
		
	public static LabelFrame showImage(String name, JLabel l, boolean exit_on_close )
	{
		return new LabelFrame(name, l, exit_on_close);
	}
	
	public static ImageFrame showImage(String name, BufferedImage img)
	{
		return showImage(name, img, 1., true);
	}
	
	public static ImageFrame showImage(String name, BufferedImage img, boolean exit_on_close )
	{
		return showImage(name, img, 1.0, exit_on_close);
	}
	
	/**
	 * Every image overload goes through scale, so even a factor of 1.0 shows a copy rather than
	 * the caller's image.
	 */
	public static ImageFrame showImage(String name, BufferedImage img, double scaling, boolean exit_on_close )
	{
		return new ImageFrame(name, scale(scaling, img), exit_on_close);
	}
	
	public static ImageFrame showImage(String name, SliceImageDrawer img )
	{
		return new ImageFrame(name, img, true);
	}
	
	public static ImageFrame showImage(String name, BufferedImage img, double scaling )
	{
		return new ImageFrame(name, scale(scaling, img), true);		
	}
	
	public static BufferedImage readImage(File f)
	{
		try {
			// ImageIO.read returns null when no reader recognises the file, so callers can get
			// null back.
			return ImageIO.read(f);
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while reading from file: " + f.getAbsolutePath(), e );	
		}
	}
	
	/**
	 * Encodes as JPEG, a lossy format, so decoding the bytes with readImage does not restore the
	 * exact pixels.
	 */
	public static byte[] toBytes(BufferedImage image) 
    {
        try 
        {
                ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                if (!ImageIO.write(image, "jpg", tmp))
                        throw new RuntimeException("no jpg writer accepts this image while converting buffered image");
                tmp.flush();
                byte[] imageInByte = tmp.toByteArray();
                tmp.close();
                return imageInByte;
        } catch (IOException ie) 
        {
                throw new RuntimeException("i/o error: " + ie.getMessage() + " while converting buffered image");
        } 
    } 
	
	public static BufferedImage readImage(byte[] content)
	 {
		 try {
			return ImageIO.read(new ByteArrayInputStream(content));
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while reading from buffer of length: " + content.length, e );	
		}
	 }
	
	public static void saveImage(BufferedImage image, File f)
	{	
		// A null image is silently ignored.
		if (image == null)
			return;
		
		String[] split = f.getName().split("\\.");
		
		// falls back to png when the file name has no extension
		String format = "png";
	
		if (split.length >= 2)
			format = split[split.length-1];
				
		try {
			// The file is written under its given name even when png was chosen because the name
			// had no extension.
			if (!ImageIO.write(image, format, f))
				throw new RuntimeException("no image writer for format: " + format + " while writing image to file: " + f.getAbsolutePath());
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while writing image to file: " + f.getAbsolutePath(), e );		
		}
	}
	
	/**
	 * get a test image for debugging purposes
	 */
	public static BufferedImage getTestImage()
	{
		AbstractZoomedMultiPicPlane plane = new AbstractZoomedMultiPicPlane(null, null, 500);
		plane.createRegionPane("MSA").addRegion("test", null, new Region1D(100,500,null));
		plane.update(true);
		
		return plane.getCombinedImage();
	}
	
	/**
	 * Same scene as getTestImage at 50,000 instead of 500, shown in a frame that exits the program
	 * on close.
	 */
	public static void main(String[] args) throws Exception {
		
		AbstractZoomedMultiPicPlane plane = new AbstractZoomedMultiPicPlane(null, null, 50*1000);
		plane.createRegionPane("MSA").addRegion("test", null, new Region1D(100,50*1000,null));
		plane.update(true);
		ImageFrame frame = showImage("test", plane.getCombinedImage(), true);
	}
}
