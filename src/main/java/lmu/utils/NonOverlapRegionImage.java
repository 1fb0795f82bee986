/*
 * Packs integer intervals into stacked rows so that intervals sharing a row never come closer than
 * `spacer` cells, and then draws them as an image. addRegion shifts coordinates by the image's
 * `from` and places each interval in the first row with free space, adding a new row when none
 * fits. `rows` and `starts` are parallel lists: one holds the interval cells of a row and the
 * other its optional start markers. getImage turns each cell into one pixel column, with red bands
 * for intervals and blue for start markers on white.
 */
package lmu.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class NonOverlapRegionImage {
	
	int from,to,length,spacer;
	Vector<int[]> rows = new Vector<int[]>();
	Vector<int[]> starts = new Vector<int[]>();
	int row_height = 3;
	int row_spacer = 2;
	
	public NonOverlapRegionImage(int from, int to, int spacer) {
		this.spacer = spacer;
		this.from = from;
		this.to = to;
		this.length = 1+to-from;
	}
	public void addRegion(int from, int to) {
		addRegion(from, to,-1);
	}
	
	public void addRegion(int from, int to,int start_pos) {
		
		from = from-this.from;
		to = to-this.from;
		
		int[] row = null;
		int[] start_row=null;
		
		for (int i=0;i<rows.size();i++) {
			
			int[] r = rows.get(i);
			int[] sr = starts.get(i);
			
			boolean ok = true;
			// The free-space test covers from-spacer up to to+spacer exclusive, clamped to the
			// row; e.g. spacer 2 and a shifted region 10..20 checks cells 8..21, so neighbours
			// keep a gap.
			int max = Math.max(0,from-spacer);
			int min = Math.min(length,to+spacer);
			for (int j=max;j<min && ok;j++) {
				
				ok = ok && r[j]==0;
			}
			if (ok) {
				row = r;
				start_row = sr;
				break;
			}
		}
		if (row==null) {
			rows.add(row = new int[length]);
			starts.add(start_row = new int[length]);
		}
		
		// `to` is exclusive here, so region 10..20 fills cells 10 to 19.
		for (int i=from;i<to;i++) {
			row[i] = 1;
		}
		if (start_pos>=0) {
			start_row[start_pos-this.from] = 1;
		}
	}
	
	void setRGB(BufferedImage image, int[] row, int p,int color) {
		int pos = p;
		for (int k = 0;k<row_height;k++) {	
			for (int i=0;i<row.length;i++) {
				if (row[i]!=0)  image.setRGB(i, pos, color);
			}
			pos++;
		}
	}
	
	
	public BufferedImage getImage() {
		
		int step = row_height+row_spacer;
		// Each row takes row_height plus row_spacer, 5 pixels, so 3 rows give a height of 15; at
		// least one region must be added, because a zero-height BufferedImage cannot be created.
		int h = rows.size()*step;
		BufferedImage image = new BufferedImage(length, h, BufferedImage.TYPE_3BYTE_BGR);
		
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		
		int p = 0;
		int c_r = Color.RED.getRGB();
		int c_b = Color.BLUE.getRGB();
		
		for (int i=0;i<rows.size();i++) {
			int[] row = rows.get(i);
			int[] s_row = starts.get(i);
			setRGB(image, row, p, c_r);
			// Start markers are drawn after the red band so that blue overwrites red in the same
			// cells.
			setRGB(image, s_row, p, c_b);
			p+=step;
		}
		
		
		return image;
	}

}
