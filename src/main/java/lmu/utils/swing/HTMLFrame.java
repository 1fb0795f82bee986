/*
 * Builds an HTML document in a text buffer through printf and the writer, then either saves it to
 * a file or shows it in a scrolling JTextPane. Plots and images are written to temporary files,
 * and the returned links are embedded in the markup. showHTML also registers a window-closing hook
 * that deletes those files. The buffer opens with a head and body when the frame is built, and
 * each of writeHTML and showHTML appends the closing tags, so content must be printed before
 * either is called.
 */
package lmu.utils.swing;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.plotting.PlotCreator;

public class HTMLFrame extends JFrame {
    /**
     * Holds all markup printed so far; printf and getWriter both feed this buffer.
     */
    BufferPrintWriter bpw = new BufferPrintWriter();
    HTMLEditorKit eKit = new HTMLEditorKit();
    JTextPane jTextPane = new JTextPane();
    public HTMLFrame() {
        jTextPane.setEditorKit(eKit);
        this.getContentPane().add(new JScrollPane(jTextPane),BorderLayout.CENTER);
        this.setSize(800,800);

        // The style rule makes every h1 start a new page when the document is printed.
        bpw.printf("<html><head><style>\nh1 {page-break-before:always}\n</style></head>\n<body>\n");
    }

    /**
     * Every temporary image made through createTmpImage is recorded here, so the closing hook can
     * delete it.
     */
    Vector<File> tmpfiles = new Vector<File>();
    File tmpdir = null;
    boolean remove_tmp_files_at_close = true;
    /**
     * Prefix used for links when a temporary image is referenced relatively instead of by an
     * absolute file URL.
     */
    String relative_path = "./";
    public void setRelativePath(String relative_path) {
        this.relative_path = relative_path;
    }
    public void setTempDir(File tmpdir) {
        this.tmpdir = tmpdir;
    }

    public PrintWriter getWriter() {
       return bpw.getWriter();
    }

    public void printf(String fmt, Object ...args) {
        bpw.printf(fmt,args);
    }

    public String createTmpPlot(PlotCreator plt) {
        return this.createTmpPlot(plt,false);
    }

    /**
     * The boolean parameter hides the field of the same name; it only picks the link form, and the
     * field still gives the prefix.
     */
    public String createTmpPlot(PlotCreator plt, boolean relative_path) {
        Pair<String,File> result = this.createTmpImage("png",relative_path);
        plt.writeImage(result.getSecond());
        return result.getFirst();
    }

    public Pair<String,File> createTmpImage() {
        return this.createTmpImage("png");
    }

    public String writeTmpImage(BufferedImage bi) {
        // A null image creates no file and returns null, so a caller embedding the result would
        // get the text "null".
        if (bi == null) return null;
        Pair<String,File> result = this.createTmpImage();
        ImageUtils.saveImage(bi, result.getSecond());
        return result.getFirst();
    }


    public Pair<String,File> createTmpImage(String ext) {
        return this.createTmpImage(ext,false);
    }
    public Pair<String,File> createTmpImage(String ext, boolean relative_path) {
        File tmpfile =  FileUtils.createTmpFile(tmpdir,"htmltmp","."+ext);
        tmpfiles.add(tmpfile);
        return Pair.create(relative_path ?
                String.format("%s/%s",this.relative_path,tmpfile.getName()) :
                String.format("file://%s",tmpfile.getAbsolutePath()),tmpfile);
    }

    public void writeHTML(File outfile) {
        // Appends the closing tags on each call, so calling this together with showHTML, or twice,
        // repeats them in the buffer.
        bpw.printf("</body></html>\n");
        PrintWriter pw = FileUtils.getWriter(outfile);
        pw.println(bpw.getBuffer());
        pw.close();
    }

    public void showHTML() {
        bpw.printf("</body></html>\n");

        jTextPane.setText(bpw.getBuffer());

        System.out.printf("set visible true\n");
        setVisible(true);

        // The listener is added on each call to showHTML. When the closing flag is set, it deletes
        // only the recorded files that still exist.
        this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if (e.getID() == WindowEvent.WINDOW_CLOSING && remove_tmp_files_at_close) {
                        System.out.printf("will delete: %s\n",ObjectGetter.filter(tmpfiles, (file) -> file.exists()));
                        ObjectGetter.apply(ObjectGetter.filter(tmpfiles, (file) -> file.exists()),
                                                             (file) -> file.delete());
                    }
                }
            });
    }

    /**
     * Demonstrates the usual order: print markup, embed a temporary plot link, then show the
     * frame.
     */
    public static void example() {
        HTMLFrame rpp = new HTMLFrame();
        PlotCreator plt = new PlotCreator();
        Vector<Double> xs = ObjectGetter.mapIndex(20,(aa) -> { return Math.random(); });
        Vector<Double> ys = ObjectGetter.mapIndex(20,(aa) -> { return Math.random(); });
        plt.scatter("test",IteratorUtils.rangev(xs),
                    (aa) -> { return xs.get(aa); },
                    (aa) -> { return ys.get(aa); });

        rpp.printf("<h1>test me</h1>\n");

        rpp.printf("<img src='%s'/>\n",rpp.createTmpPlot(plt));
        rpp.showHTML();
        plt.destroy();
    }
}
