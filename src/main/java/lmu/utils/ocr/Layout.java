/*
 * Finds word regions in an image. The constructors threshold the image into a boolean ink mask.
 * findBoxes flood-fills that mask into connected components and keeps the dense ones as character
 * boxes, and getWords chains those boxes into left-to-right words by scoring how well one box
 * follows another. getBBoxes turns each word into one padded bounding box clipped to the image.
 * The mask is cleared as components are found, and the letter collection is emptied as words are
 * built, so the box search works once per Layout instance.
 */
package lmu.utils.ocr;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Layout {
  public static class Point {
    public int x, y;

    public Point(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  /**
   * Equality and hashing go by the four values, so a box can be removed from a list or used as a
   * map key by value, as getWordFromStart and OCR.combineResults do.
   */
  public static class Box {
    public int x, y, width, height;

    public Box(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Box))
        return false;
      Box b = (Box) o;
      return x == b.x && y == b.y && width == b.width && height == b.height;
    }

    @Override
    public int hashCode() {
      int hash = 1;
      hash = hash * 97 + x;
      hash = hash * 97 + y;
      hash = hash * 97 + width;
      hash = hash * 97 + height;
      return hash;
    }
  }

  // Helper functions

  static boolean[][] toBW(BufferedImage img, int gthresh, boolean invert) {
    final int width = img.getWidth(), height = img.getHeight();
    boolean[][] bw = new boolean[width][height];
    int[] px = new int[width * height];
    img.getRGB(0, 0, width, height, px, 0, width);
    int p;
    for (int x=0; x<width; x++) {
     for (int y=0; y<height; y++) {
       p = px[x+y*width];
       int r = (p & 0x00FF0000) >> 16;
       int g = (p & 0x0000FF00) >> 8;
       int b = (p & 0x000000FF);
       // The channel sum runs 0 to 765. With invert, pixels at or above gthresh become true;
       // otherwise pixels below it do, so a sum of 300 against 382 is true only without invert.
       if (invert)
         bw[x][y] = r+g+b >= gthresh;
       else
         bw[x][y] = r+g+b < gthresh;
     }}
    return bw;
  }

  public static boolean[][] toBW (BufferedImage img, int gthresh) {
    final int width = img.getWidth(), height = img.getHeight();
    boolean[][] bw = new boolean[width][height];
    int[] px = new int[width * height];
    img.getRGB(0, 0, width, height, px, 0, width);
    int p;
    for (int x=0; x<width; x++)
      for (int y=0; y<height; y++) {
        p = px[x+y*width];
        int r = (p & 0x00FF0000) >> 16;
        int g = (p & 0x0000FF00) >> 8;
        int b = (p & 0x000000FF);
        bw[x][y] = r+g+b < gthresh;
      }
    return bw;
  }


  // Parameters

  public double DENSITY_THRESHOLD = 0.2;
  public double OVERLAP_THRESHOLD = 0.2;
  public double MAX_DISTANCE = 2;
  /**
   * The channel sum below which a pixel counts as ink; 382 lies near the middle of the 0 to 765
   * range.
   */
  int greyThreshold = 382;

  
  // "Constructors"

  public Layout(BufferedImage img) {
    // Field initialisers run before this body, so greyThreshold already holds 382 here.
    this.img = img;
    this.bw = toBW(img, greyThreshold);
    width = img.getWidth();
    height = img.getHeight();
  }


  public Layout(BufferedImage img, double overlapThreshold, int maxDistance, int greyThreshold, boolean invert)
  {
    this.img = img;
    this.bw = toBW(img, greyThreshold, invert);
    width = img.getWidth();
    height = img.getHeight();
    this.OVERLAP_THRESHOLD = overlapThreshold;
    this.MAX_DISTANCE = maxDistance;
    this.greyThreshold = greyThreshold;
  }


  // Finding connected components

  int width, height;
  /**
   * Ink mask indexed [x][y]. getComponent clears every pixel it visits, so after findBoxes no
   * pixel is left set.
   */
  boolean[][] bw;
  BufferedImage img;

  public Collection<Point> getNeighbours(int x, int y) {
    Collection<Point> nb = new LinkedList<Point>();
    for (int dx = x-1; dx <= x+1; dx++)
      for (int dy = y-1; dy <= y+1; dy++)
        if ((x != dx || y != dy) && dx >= 0 && dx < width && dy >= 0 && dy < height)
          if (bw[dx][dy])
            nb.add(new Point(dx, dy));
    return nb;
  }

  /**
   * Breadth-first flood fill from a set pixel over 8-connected neighbours. Each pixel is cleared
   * when first queued, so it is queued and counted once. Density is the pixel count over the
   * bounding-box area: a 10 by 10 square outline has 36 pixels, giving 0.36, and is kept, while a
   * 10-pixel diagonal line gives 0.1 and yields null.
   */
  public Box getComponent(int x, int y) {
    int total = 1;
    int minX=x, maxX=x, minY=y, maxY=y;
    bw[x][y] = false;
    Queue<Point> todo = new LinkedList<Point>();
    todo.add(new Point(x,y));
    while (!todo.isEmpty()) {
      Point p = todo.poll();
      for (Point q : getNeighbours(p.x, p.y)) {
        bw[q.x][q.y] = false;
        todo.add(q);
        minX = Math.min(q.x, minX);
        maxX = Math.max(q.x, maxX);
        minY = Math.min(q.y, minY);
        maxY = Math.max(q.y, maxY);
        total++;
      }
    }
    int area = (maxX-minX+1) * (maxY-minY+1) ;
    double density = (double)total / area;
    if (density >= DENSITY_THRESHOLD)
      return new Box(minX, minY, maxX-minX+1, maxY-minY+1);
    else
      return null;
  }

  /**
   * Scans column by column from the left, so components are found by their leftmost column first.
   * Components below the density threshold are dropped, though their pixels stay cleared.
   */
  public Collection<Box> findBoxes() {
    Collection<Box> comps = new LinkedList<Box>();
    final int width = img.getWidth(), height = img.getHeight();

    Graphics g = img.createGraphics();
    g.setColor(new Color(0,0,255, 255));

    for (int x=0; x<width; x++)
      for (int y=0; y<height; y++)
        if (bw[x][y]) {
          Box comp = getComponent(x,y);
          if (comp != null)
            comps.add(comp);
        }

    return comps;
  }


  // Words / Strings / Lines / Whatever

  public double scoreNextBox(Box a, Box b) {
    // Scores b as the successor of a. The score is zero unless the boxes overlap vertically by at
    // least OVERLAP_THRESHOLD of the taller height and b starts right of a's left edge within the
    // gap limit; otherwise it falls linearly with the distance between their left edges. Example:
    // a at x 10, y 0, 8 wide and 12 high, and b at x 20, y 2, same size; they overlap by 10 of 12,
    // maxSize is 12, the gap of 2 is within 24, and the score is 1 - 10/32 = 0.6875.
    double maxHeight = Math.max(a.height, b.height );

    int overlap = Math.min(a.y + a.height, b.y + b.height) - Math.max(a.y, b.y);
    if (overlap == 0 || overlap/maxHeight < OVERLAP_THRESHOLD)
      return 0;

    int maxSize = Math.max(a.height, a.width);
    maxSize = Math.min(maxSize, Math.max(b.height, b.width));

    if (b.x > a.x && b.x - (a.x + a.width) <= MAX_DISTANCE * maxSize)
      return 1d - (b.x - a.x) / (a.width + MAX_DISTANCE * maxSize);
    return 0;
  }

  public Box getFirstChar(Collection<Layout.Box> letters, Box start) {
    while (true) {
      Box max = null;
      double maxScore = 0;
      for (Box b : letters) {
        double score = scoreNextBox(b, start);
        if (score > maxScore) {
          maxScore = score;
          max = b;
        }
      }
      if (max == null)
        return start;
      start = max;
    }
  }

  /**
   * Extends the word rightwards by always taking the best-scoring successor. Each chosen box is
   * removed from letters, which changes the caller's collection and stops a box being picked
   * twice.
   */
  public List<Box> getWordFromStart(Collection<Box> letters, Box firstChar) {
    List<Box> word = new LinkedList<Box>();
    while (true) {
      letters.remove(firstChar);
      word.add(firstChar);
      Box max = null;
      double maxScore = 0;
      for (Box b : letters) {
        double score = scoreNextBox(firstChar, b);
        if (score > maxScore) {
          maxScore = score;
          max = b;
        }
      }
      if (max == null)
        return word;
      firstChar = max;
    }
  }

  /**
   * A lone box is not a word and yields null, but it has still been removed from letters.
   */
  public List<Box> getWord(Collection<Box> letters, Box firstChar) {
    List<Box> word = getWordFromStart(letters, getFirstChar(letters, firstChar));
    return (word.size() > 1) ? word : null;
  }

  public Collection<List<Box>> getWords() {
    Collection<List<Box>> words = new LinkedList<List<Box>>();
    Collection<Box> letters = findBoxes();
    // Each pass removes at least the box it starts from, so the loop ends once every box has been
    // placed in a word or discarded.
    while (!letters.isEmpty()) {
      List<Box> word = getWord(letters, letters.iterator().next());
      if (word != null)
        words.add(word);
    }
    return words;
  }

  /**
   * Union of the character boxes, padded by one pixel on every side and clipped at 0. Expects a non-empty list.
   */
  public static Box wordToBBox(List<Box> w) {
    int x1 = w.get(0).x, y1 = w.get(0).y, x2 = w.get(0).x + w.get(0).width, y2 = w.get(0).y + w.get(0).height;
    for (Box b : w) {
      x1 = Math.min(x1, b.x);
      y1 = Math.min(y1, b.y);
      x2 = Math.max(x2, b.x + b.width);
      y2 = Math.max(y2, b.y + b.height);
    }
    int bx = Math.max(0, x1-1), by = Math.max(0, y1-1);
    return new Box(bx, by, x2+1-bx, y2+1-by);
  }

  public static Collection<Box> words2BBoxes(Collection<List<Box>> words) {
    List<Box> result = new LinkedList<Box>();
    for (List<Box> word : words)
      result.add(wordToBBox(word));
    return result;
  }

  public Collection<Box> getBBoxes() {
    Collection<Box> boxes = words2BBoxes(getWords());
    // Padding can push a box one pixel past the right or bottom edge. Clamping to width - x and
    // height - y keeps it inside the image, as the getSubimage crop in OCR requires: in a
    // 100-pixel-wide image, a box at x 80 with width 21 becomes 20 wide.
    for (Box b : boxes) {
      b.width = Math.min(b.width, width - b.x);
      b.height = Math.min(b.height, height - b.y);
    }
    return boxes;
  }

}
