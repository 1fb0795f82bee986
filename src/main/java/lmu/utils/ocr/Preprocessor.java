/*
 * Image filters that prepare pictures for OCR, plus a pipeline that applies the added filters in
 * insertion order, each receiving the previous one's output. The four filters here each return a
 * new image of the source's type. Resize scales with bicubic interpolation, Gauss blurs, Unsharp
 * sharpens with a kernel built from the same Gaussian, and AdaptiveThreshold turns each pixel
 * black or white against a disc-shaped local mean.
 */
package lmu.utils.ocr;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.LinkedList;
import java.util.List;

public class Preprocessor {
  public static interface ImageFilter {
    public BufferedImage filter(BufferedImage src);
  }

  public static class Resize implements ImageFilter {
    double factor;
    public Resize(double factor) { this.factor = factor; }
    @Override
    public BufferedImage filter(BufferedImage src) {
      // Sizes are truncated: a factor of 0.5 on a 101 by 40 image gives 50 by 20. A side of zero
      // pixels makes the BufferedImage constructor throw.
      final int width = (int) (factor * src.getWidth()), height = (int) (factor * src.getHeight());
      BufferedImage dest = new BufferedImage(width, height, src.getType());
      Graphics2D g = dest.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.drawImage(src, 0, 0, width, height, null);
      g.dispose();
      return dest;
    }
  }

  public static class Unsharp implements ImageFilter {
    BufferedImageOp op;

    public Unsharp(double sigma, double a) {
      // The kernel side is 4*sigma truncated plus one, so sigma 1 gives 5. Below sigma 0.25 the
      // side is 1, and the single weight of one passes pixels through unchanged.
      int size = (int) (4*sigma)+1;
      if (size == 1) {
        float[] m = new float[1];
        m[0] = 1;
        op = new ConvolveOp(new Kernel(size, size, m));
        return;
      }
      // The centre sits at 2*sigma, cast to an int: the kernel's origin (size-1)/2.
      int middle = (int) (2*sigma);

      float[] matrix = new float[size*size];
      for (int x=0; x<size; x++)
        for (int y=0; y<size; y++) {
          int dx = x - middle, dy = y - middle;
          matrix[x + y*size] = (float) (1/(2*Math.PI*sigma*sigma) * Math.exp(-(dx*dx+dy*dy)/(2*sigma*sigma)));
        }
      float total = 0;
      for (int i=0; i<matrix.length; i++) total += matrix[i];
      double divisor = 1.0/total;
      // After this scaling the Gaussian part sums to -(1-a)/(2a-1), and the centre then gains
      // a/(2a-1). The kernel therefore sums to one and flat areas keep their brightness; for a =
      // 0.6 that is -2 plus 3.
      for (int i=0; i<matrix.length; i++) matrix[i] *= -divisor * (1-a)/(2*a-1);
      matrix[middle*size + middle] += (float) (a / (2*a-1));
      // EDGE_NO_OP copies the border band, half the kernel side wide, unchanged from the source.
      op = new ConvolveOp(new Kernel(size, size, matrix), ConvolveOp.EDGE_NO_OP, null);
    }

    @Override
    public BufferedImage filter(BufferedImage src) {
      BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
      op.filter(src, dest);
      return dest;
    }
  }

  public static class Gauss implements ImageFilter {
    BufferedImageOp op;

    public Gauss(double sigma) {
      int size = (int) (4*sigma)+1;
      if (size == 1) {
        float[] m = new float[1];
        m[0] = 1;
        op = new ConvolveOp(new Kernel(size, size, m));
        return;
      }
      int middle = (int) (2*sigma);

      float[] matrix = new float[size*size];
      for (int x=0; x<size; x++)
        for (int y=0; y<size; y++) {
          int dx = x - middle, dy = y - middle;
          matrix[x + y*size] = (float) (1/(2*Math.PI*sigma*sigma) * Math.exp(-(dx*dx+dy*dy)/(2*sigma*sigma)));
        }
      // Dividing by the sum makes the weights add to one, which the truncated, sampled Gaussian
      // alone does not.
      float total = 0;
      for (float m : matrix) total += m;
      double divisor = 1.0/total;
      for (int i=0; i<matrix.length; i++) matrix[i] *= divisor;
      op = new ConvolveOp(new Kernel(size, size, matrix), ConvolveOp.EDGE_NO_OP, null);
    }

    @Override
    public BufferedImage filter(BufferedImage src) {
      BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
      op.filter(src, dest);
      return dest;
    }
  }

  public static class AdaptiveThreshold implements ImageFilter {
    int size, c;
    BufferedImageOp blur;
    float[] matrix;

    public AdaptiveThreshold(int size, int c) {
      this.size = size;
      // Only cells strictly inside radius size are set. Size 2 gives a 5 by 5 window with nine
      // cells, each weighted 1/9. Size 1 keeps only the centre, so each pixel is compared with
      // itself.
      int dim = 2 * size + 1;
      this.c = c;

      // Disc-shaped mean kernel of side 2*size+1, the local mean the pixels are compared with.
      matrix = new float[dim*dim];

      for (int x=0; x<dim; x++)
        for (int y=0; y<dim; y++)
          if ((x-size)*(x-size) + (y-size)*(y-size) < size*size)
            matrix[x*dim + y] = 1;
          else
            matrix[x*dim + y] = 0;

      float total = 0;
      for (int i=0; i<matrix.length; i++)
        total += matrix[i];
      double divisor = 1.0/total;
      for (int i=0; i<matrix.length; i++)
        matrix[i] *= divisor;

      blur = new ConvolveOp(new Kernel(dim, dim, matrix), ConvolveOp.EDGE_NO_OP, null);
    }

    /**
     * Plain average of the three channels, from 0 to 255; alpha is ignored.
     */
    int rgb2grey(int rgb) {
      int r = (rgb & 0x00FF0000) >> 16;
      int g = (rgb & 0x0000FF00) >> 8;
      int b = (rgb & 0x000000FF) >> 0;
      return (r+g+b)/3;
    }

    @Override
    public BufferedImage filter(BufferedImage src) {
      final int width = src.getWidth(), height = src.getHeight();
      BufferedImage dest = new BufferedImage(width, height, src.getType());

      // With EDGE_NO_OP the blurred border band equals the source, so there each pixel is compared
      // with its own grey.
      BufferedImage blurred = blur.filter(src, null);

      int[] samples = new int[width*height];
      src.getRGB(0, 0, width, height, samples, 0, width);

      int[] blur_samples = new int[width*height];
      blurred.getRGB(0, 0, width, height, blur_samples, 0, width);

      // A pixel turns white when its grey exceeds the local mean minus c. With c 5 and a mean of
      // 104, grey 100 is white and grey 98 is black.
      for (int i=0; i<samples.length; i++)
        if (rgb2grey(samples[i]) > rgb2grey(blur_samples[i]) - c)
          samples[i] = 0xFF000000 | 0xFF << 16 | 0xFF << 8 | 0xFF ; // white
        else
          samples[i] = 0xFF000000 | 0x00 << 16 | 0x00 << 8 | 0x00 ; // black

      dest.setRGB(0, 0, width, height, samples, 0, width);
      return dest;
    }
  }

  ////////

  List<ImageFilter> filters = new LinkedList<ImageFilter>();

  public void add(ImageFilter f) {
    filters.add(f);
  }

  public BufferedImage filter(BufferedImage img) {
    // With no filters a copy drawn into a new image of the same type is still returned, so img
    // itself is not handed back.
    if (filters.size() == 0) {
      BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
      Graphics2D g = dst.createGraphics();
      g.drawImage(img, 0, 0, null);
      g.dispose();
      return dst;
    } else {
      for (ImageFilter f : filters)
        img = f.filter(img);
      return img;
    }
  }


}
