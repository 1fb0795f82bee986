/*
 * Runs external OCR programs over image regions. Each subclass implements scan of a whole image by
 * writing it to a temporary file, running the program whose path comes from Config, and reading
 * its text back. scan with one box crops first and tags the result with that box. scan with many
 * boxes spreads them over worker threads through a task queue and a result queue. combineResults
 * merges several runs into one de-duplicated list of texts per box.
 */
package lmu.utils.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

public abstract class OCR {
  static Logger log = LogConfig.getLogger();

  /**
   * Number of threads started by each call of scan with a box collection.
   */
  public int NUM_OF_WORKERS = 9;

  public static class Result {
    private String text;
    private Layout.Box bbox;

    public Result() {}

    /**
     * Copies both fields; the box object itself is shared with r.
     */
    public Result(Result r) {
      this.text = r.text;
      this.bbox = r.bbox;
    }

    public String getText() {
      return text;
    }

    public void setText(String text) {
      this.text = text;
    }

    public Layout.Box getBbox() {
      return bbox;
    }

    public void setBbox(Layout.Box bbox) {
      this.bbox = bbox;
    }
  }

  public abstract Result scan(BufferedImage img);

  /**
   * getSubimage requires the box to lie inside img, which Layout.getBBoxes provides by clamping.
   */
  public Result scan(BufferedImage img, Layout.Box bbox) {
    Result res = scan(img.getSubimage(bbox.x, bbox.y, bbox.width, bbox.height));
    res.setBbox(bbox);
    return res;
  }

  public Collection<Result> scan(final BufferedImage img, Collection<Layout.Box> bboxes) {
    Collection<Result> results = new LinkedList<Result>();
    final BlockingQueue<Layout.Box> toDo = new LinkedBlockingQueue<Layout.Box>();
    final BlockingQueue<Result> resultQueue = new LinkedBlockingDeque<Result>();

    // Each worker polls with a one-second timeout so that it rechecks shouldRun regularly and ends
    // within about a second of being told to stop. An interrupt is logged and the loop carries on.
    class Worker extends Thread {

      boolean shouldRun = true;

      @Override
      public void run() {
        while (shouldRun) {
          try {
            Layout.Box bbox = toDo.poll(1, TimeUnit.SECONDS);
            if (bbox != null) {
              Result r;
              try {
                r = scan(img, bbox);
              } catch (RuntimeException e) {
                // A failed scan hands in an empty result, so the take below still gets one per box.
                log.error("Scan failed: " + e);
                r = new Result();
                r.setBbox(bbox);
              }
              resultQueue.put(r);
            }
          } catch (InterruptedException e) {
            log.error("Interrupted during scanning.");
            log.info(e);
          }
        }
      }
    }

    List<Worker> workers = new LinkedList<Worker>();

    int woi = 0; // worker count
    // The first NUM_OF_WORKERS passes each start one thread. The next pass queues every box,
    // gathers the results and returns.
    while (true) {
      if (woi < NUM_OF_WORKERS) {
        Worker worker = new Worker();
        worker.start();
        workers.add(worker);
        woi ++;
      } else {
        try {
          for (Layout.Box bbox : bboxes)
            toDo.put(bbox);
        } catch (InterruptedException e) {
          log.error("Could not add all bboxes");
          // Returns before any result has been collected.
          return results;
        }
        // Results arrive in completion order, not box order; each one carries its own box.
        try {
          // Waits for exactly one result per box.
          for (int i = 0; i < bboxes.size(); i++)
            results.add(resultQueue.take());
        } catch (InterruptedException e) {
          log.error("Could not read all ocr results");
        }
        // Every box has a result by now, so the workers are only waiting on an empty queue and end
        // after their current poll.
        for (Worker worker : workers)
          worker.shouldRun = false;
        return results;
      }
    }
  }

  /**
   * Groups results from several runs by box value. Every box gets an entry, even when all its
   * texts are blank. Each text is kept once per box by exact string match, with the first result
   * holding it kept, so "abc" and "abc" followed by a newline both stay.
   */
  public static Map<Layout.Box, Collection<Result>> combineResults(Collection<Collection<Result>> results) {
    Map<Layout.Box, Collection<Result>> m = new HashMap<Layout.Box, Collection<Result>>();

    for (Collection<Result> result : results)
      for (Result res : result) {
        if (!m.containsKey(res.getBbox()))
          m.put(res.getBbox(), new LinkedList<Result>());

        // A failed scan leaves text null, which counts as blank.
        if (res.getText() != null && !res.getText().trim().equals("")) {
          boolean add = true;
          for (Result r : m.get(res.getBbox()))
            if (r.getText().equals(res.getText()))
              add = false;
          if (add)
            m.get(res.getBbox()).add(res);
        }
      }    
    return m;
  }

  public static class Tesseract extends OCR {
    /**
     * Page segmentation mode passed on the command line.
     */
    public int mode = 3;

    @Override
    public Result scan(BufferedImage img) {
      Config conf = Config.getInstance();
      // Each early return hands back r with null text, which combineResults treats as blank.
      Result r = new Result();

      File txt, png;
      try {
        txt = File.createTempFile("ocr-tesseract-", ".txt");
        png = new File(txt.getAbsolutePath().replaceAll(".txt", ".png"));
      } catch (IOException e) {
        log.error("Could not create temp files for tesseract");
        log.debug(e);
        return r;
      }

      try {
        ImageIO.write(img, "png", png.getAbsoluteFile());
      } catch (IOException e) {
        log.error("Could not save image for tesseract");
        log.debug(e);
        return r;
      }

      // Run Tesseract
      String base = txt.getAbsolutePath();
      // Tesseract appends .txt to the output base it is given, so cutting the four-character
      // suffix makes it write into txt itself.
      base = base.substring(0, base.length()-4);
      // Page segmentation mode as "--psm", the spelling tesseract 4 and later accept.
      ProcessBuilder pb = new ProcessBuilder(conf.getLocation("tesseract"), "--psm", Integer.toString(mode), png.getAbsolutePath(), base); 

      try {
        log.trace("Start Tesseract: " + pb.command());
        Process proc = pb.start();
        int ret = proc.waitFor();
        // A non-zero exit is only logged, and the output file is read anyway; createTempFile
        // already made it, so it exists, possibly empty.
        if (ret != 0) {
          log.error("Tesseract exited with code: " + ret + ", command: " + pb.command());
        }
      } catch (IOException e) {
        log.error("Could not start tesseract: " + pb.command());
        log.debug(e);
        return r;
      } catch (InterruptedException e) {
        log.error("Tesseract was interrupted");
        log.debug(e);
        return r;
      }

      String text;
      try {
        text = new String(Files.readAllBytes(txt.toPath()));
      } catch (IOException e) {
        log.error("Could not read output from tesseract.");
        log.debug(e);
        return r;
      }

      r.setText(text);

      png.delete();
      txt.delete();

      return r;
    }
  }

  /**
   * Cuneiform is run on a BMP, so the PNG is first converted by a convert command resolved through
   * the PATH rather than through Config.
   */
  public static class Cuneiform extends OCR {
    int mode = 3;

    @Override
    public Result scan(BufferedImage img) {
      Config conf = Config.getInstance();
      Result r = new Result();

      File txt, png, bmp;
      try {
        txt = File.createTempFile("ocr-cuneiform-", ".txt");
        png = File.createTempFile("ocr-cuneiform-", ".png");
        bmp = File.createTempFile("ocr-cuneiform-", ".bmp");
      } catch (IOException e) {
        log.error("Could not create temp files for cuneifrom");
        log.debug(e);
        return r;
      }

      try {
        ImageIO.write(img, "png", png.getAbsoluteFile());
      } catch (IOException e) {
        log.error("Could not save image for cuneiform");
        log.debug(e);
        return r;
      }

      // Convert to BMP
      ProcessBuilder pbc = new ProcessBuilder("convert", png.getAbsolutePath(), "BMP2:" + bmp.getAbsolutePath());

      // A converter that cannot be started is only logged, and Cuneiform still runs on the empty
      // temporary BMP. An interrupt, by contrast, ends the scan with null text.
      try {
        Process proc = pbc.start();
        int ret = proc.waitFor();
        if (ret != 0) {
          log.error("PNG2BMP conversion exited with code: " + ret + ", command: " + pbc.command());
        }
      } catch (IOException e) {
        log.error("Could not covert png to bmp for cuneiform: " + pbc.command());
        log.debug(e);
      } catch (InterruptedException e) {
        log.error("PNG2BMP conversion was interrupted");
        log.debug(e);
        return r;
      }

      // Run Cuneiform
      ProcessBuilder pb = new ProcessBuilder(conf.getLocation("cuneiform"), "-o", txt.getAbsolutePath(),  bmp.getAbsolutePath());

      // The -o option names the text file Cuneiform writes, so the output lands in txt.
      try {
        log.trace("Start Cuneiform: " + pb.command());
        Process proc = pb.start();
        int ret = proc.waitFor();
        if (ret != 0) {
          log.error("Cuneiform exited with code: " + ret + ", command: " + pb.command());
        }
      } catch (IOException e) {
        log.error("Could not start cuneiform: " + pb.command());
        log.debug(e);
        return r;
      } catch (InterruptedException e) {
        log.error("Cuneiform was interrupted");
        log.debug(e);
        return r;
      }

      String text;
      try {
        text = new String(Files.readAllBytes(txt.toPath()));
      } catch (IOException e) {
        log.error("Could not read output from cuneiform.");
        log.debug(e);
        return r;
      }

      r.setText(text);

      txt.delete();

      return r;
    }
  }

}
