package lmu.utils.obo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

/**
 * Reader for an obo-file. Returns an OboElement for each element in the file.
 * Provides methods to parse the obo-file and link its elements.
 */
public class OboReader implements Iterator<OboElement> {
    /** logger. */
    Logger log = LogConfig.getLogger();
    /**
     * reader for file.
     */
    BufferedReader bf;
    /**
     * header of element.
     */
    Vector<String> next;

    /** next tag name. */
    String nextTag;

    /**
     * tag name of last element.
     */
    String lastTag;

    /**
     * tag name.
     */
    Pattern tag = Pattern.compile("\\[(.+?)\\]");

    /**
     * reads from a given file.
     * 
     * @param input
     *            input file
     */
    public OboReader(File input) {
        init(null, input);
    }

    /**
     * reads from the given reader.
     * 
     * @param input
     *            reader to read from
     */
    public OboReader(Reader input) {
        init(input, null);
    }

    /**
     * 
     * @param f
     *            file of input (read if input is null, also used in error messages)
     * @param input
     *            reader to read from (may be null)
     */
    public OboReader(File f, Reader input) {
        init(input, f);
    }

    /**
     * opens the input and reads up to the first element.
     * 
     * @param input
     *            reader to read from (may be null)
     * @param file
     *            file of input (may be null if input is given)
     */
    public void init(Reader input, File file) {
        // Resetting the state lets init be called again to restart on a new input.
        next = null;
        nextTag = null;
        lastTag = null;
        try {
            // A given reader wins over the file; the file is opened only when no reader is passed.
            if (input == null) {
                input = new FileReader(file);
            }
            // The placeholder file only serves the error message below.
            if (file == null) {
                file = new File("unknown");
            }
            bf = new BufferedReader(input);
            Vector<String> vec = new Vector<String>();
            String line;
            boolean ready = false;
            // Lines before the first "[...]" header, such as the file header, are skipped. The
            // first header and its body go into vec, and the loop stops at the second header,
            // leaving next holding one full element.
            while ((next == null) && ((line = bf.readLine()) != null)) {
                Matcher m = tag.matcher(line);
                if (m.matches()) {
                    if (ready==false) {
                        ready = true;
                        vec.add(line);
                        lastTag = m.group(1);
                    } else {
                        // The second header is kept so next() can start the following element with
                        // it.
                        lastheader = line;
                        nextTag = m.group(1);
                        next = vec;
                    }
                } else {
                    if (ready==false) {
                        continue;
                    }
                    vec.add(line);
                }
            }
            if ((next == null) && ready) {
                next = vec;
                lastElement = true;
            }
        } catch (IOException e) {
            // An unreadable file surfaces as an unchecked exception, so constructors declare no
            // IOException.
            throw new RuntimeException("exception:" + e.getMessage() + " while reading from " + file.getAbsolutePath(),
                    e);
        }
    }

    @Override
    public boolean hasNext() {
        // next holds the lines of the element that next() will return; null means end of input.
        return next != null;
    }

    /**
     * lastElement marks that the final element, which has no following header, has already been
     * queued.
     */
    boolean lastElement = false;
    String lastheader = null;
    int nidx = 0;

    @Override
    public OboElement next() {

        // Built from the lines gathered by the previous call; lastTag is the type of exactly these
        // lines. Calling this when hasNext is false passes null lines and fails.
        OboElement result = new OboElement(next, lastTag);
        boolean ready = false;
        try {
            String line;
            Matcher m;
            Vector<String> newNext = new Vector<String>();
            // Each new element begins with its header line, so the line list stays replayable as
            // obo text.
            if (lastheader != null) {
                newNext.add(lastheader);
            }
            // Reads one element ahead: stops at the next header so that hasNext can answer without
            // further reading.
            while ((ready == false) && ((line = bf.readLine()) != null)) {
                m = tag.matcher(line);
                if (m.matches()) {
                    // The header just found belongs to the element after the one now queued, so
                    // the type shifts by one step.
                    lastTag = nextTag;
                    ready = true;
                    nextTag = m.group(1);
                    next = newNext;
                    lastheader = line;

                } else {
                    newNext.add(line);
                }
            }

            // End of input: the lines after the last header still form one element, so it is
            // queued once; the following call then ends iteration.
            if (ready == false) {
                if (lastElement == false) {
                    lastElement = true;
                    next = newNext;
                    lastTag = nextTag;
                } else

                {
                    next = null;
                }

            }
        } catch (IOException e) {
            // The read error text is not kept in the thrown message.
            ExceptionManager.throwRuntimeException("error while reading obo file");
        }
        log.trace("read " + result.getTerm());

        return result;
    }

    @Override
    public void remove() {
        throw new RuntimeException("not yet implemented");
    }

    /**
     * get path to roots.
     * 
     * @param node
     *            get all paths to root for this object
     * @return all ancestors (including node) with their distance to node
     */
    static LinkedList<Pair<Integer, OboElement>> getRootPaths(OboElement node) {
        // Breadth-first, so each ancestor appears first at its shortest distance; one reached by
        // several routes is listed once per route.
        LinkedList<Pair<Integer, OboElement>> result = new LinkedList<Pair<Integer, OboElement>>();
        LinkedList<Pair<Integer, OboElement>> list = new LinkedList<Pair<Integer, OboElement>>();
        list.add(new Pair<Integer, OboElement>(0, node));
        while (list.isEmpty() == false) {
            Pair<Integer, OboElement> elem = list.poll();
            result.add(elem);
            if (elem.getSecond().parents == null || elem.getSecond().parents.size() == 0) {
                continue;
            }
            int dist = elem.getFirst() + 1;
            for (OboElement pa : elem.getSecond().parents) {
                list.add(new Pair<Integer, OboElement>(dist, pa));
            }
        }
        return result;
    }

    /**
     * returns the lowest common ancestor of both nodes.
     * 
     * @param nodeA
     *            first node
     * @param nodeB
     *            second node
     * @return lowest common ancestor or null
     */
    public static OboElement lca(OboElement nodeA, OboElement nodeB) {
        LinkedList<Pair<Integer, OboElement>> rootPaths1 = OboReader.getRootPaths(nodeA);
        LinkedList<Pair<Integer, OboElement>> rootPaths2 = OboReader.getRootPaths(nodeB);
        // Sum of both list sizes is larger than any distance in them, so any common ancestor
        // improves on it.
        int best = rootPaths1.size() + rootPaths2.size();

        OboElement result = null;
        for (int i = 0; i < rootPaths1.size(); i++) {
            int r = rootPaths1.get(i).getFirst();
            OboElement e = rootPaths1.get(i).getSecond();
            for (int j = 0; j < rootPaths2.size(); j++) {
                int ri = rootPaths2.get(j).getFirst();
                if (e != rootPaths2.get(j).getSecond()) {
                    continue;
                }
                // The worse of the two distances is minimised, e.g. depths 1 and 3 give 3; a tie
                // keeps the first one found in nodeA's order. Null means no shared ancestor.
                int diff = Math.max(r, ri);
                if (diff >= best) {
                    continue;
                }
                best = diff;
                result = e;
            }
        }
        return result;
    }

    /**
     * create a tree Iterator.
     * 
     * @param startNode
     *            start at this node
     * @return tree iterator
     */
    public static Iterator<OboElement> getTreeIterator(OboElement startNode) {
        // Descends through children, so readTree must have linked the elements first.
        return IteratorUtils.getDAGIterator(startNode, t -> t.children);
    }

    /**
     * get all elements reachable from the given start node.
     * 
     * @param start
     *            start node
     * @return list of all reachable elements
     */
    public static Collection<OboElement> getTreeElems(OboElement start) {
        Vector<OboElement> result = new Vector<OboElement>();
        ObjectGetter.apply(OboReader.getTreeIterator(start), elem -> result.add((OboElement) elem));
        return result;
    }

    /**
     * get values of field in elements.
     * 
     * @param list
     *            elements
     * @param field
     *            field to get values from elements
     * @return all values for the field of all elements
     */
    public static HashSet<String> getTagValues(final HashSet<OboElement> list, final OboField field) {
        final HashSet<String> result = new HashSet<String>();
        for (OboElement elem : list) {

            // Elements without the field add nothing; name and id are not in entries and cannot be
            // collected here.
            if (elem.entries.containsKey(field) == false) {
                continue;
            }
            result.addAll(elem.entries.get(field));
        }
        return result;
    }

    /**
     * reads on until a term is found whose id or name equals ref (ignoring case).
     * 
     * @param ref
     *            reference string
     * @return term or null
     */
    public OboElement getElement(String ref) {
        while (hasNext()) {
            OboElement e = next();
            // Consumes elements up to the match, so later calls continue after it. Throws if a
            // read element has no id or name.
            if (e.id.equalsIgnoreCase(ref) || e.name.equalsIgnoreCase(ref)) {
                return e;
            }
        }
        return null;
    }

    /**
     * writes the given start elements and all their ancestors to writer w.
     * 
     * @param oboFile
     *            obo source file
     * 
     * @param w
     *            writer
     * @param start
     *            start nodes
     */
    public static void extractSubTree(File oboFile, PrintWriter w, OboElement... start) {
        extractSubTree(oboFile, w, new CollectionIterator<OboElement>(start));
    }

    /**
     * write the given start elements and all their ancestors.
     * 
     * @param oboFile
     *            obo source file
     * @param w
     *            writer
     * @param startNodes
     *            start nodes
     */
    public static void extractSubTree(File oboFile, PrintWriter w, final Collection<OboElement> startNodes) {
        extractSubTree(oboFile, w, startNodes.iterator());
    }

    /**
     * write the given start elements and all their ancestors.
     * 
     * @param oboFile
     *            obo source file
     * @param w
     *            writer
     * @param startNodes
     *            iterator for start nodes
     */
    public static void extractSubTree(File oboFile, PrintWriter w, Iterator<OboElement> startNodes) {
        LinkedList<OboElement> list = new LinkedList<OboElement>();
        while (startNodes.hasNext()) {
            list.add(startNodes.next());
        }
        HashSet<OboElement> visited = new HashSet<OboElement>();
        while (list.isEmpty() == false) {
            OboElement e = list.poll();
            // visited keeps ancestors reached by several routes from being walked again, and from
            // looping on cycles.
            visited.add(e);
            if (e.parents == null) {
                continue;
            }
            for (OboElement p : e.parents) {
                if (visited.contains(p)) {
                    continue;
                }
                list.add(p);
            }
        }
        HashSet<String> keep = new HashSet<String>();
        // "root" is always kept as an id alongside the ancestors.
        keep.add("root");
        for (OboElement e : visited) {
            keep.add(e.getId());
        }
        extractIds(oboFile, keep, w);
    }

    /**
     * writes all elements to writer, identifier of which is contained in keep.
     * 
     * @param oboFile
     *            obo source file
     * @param keep
     *            identifier which are keept
     * @param w
     *            writer
     */
    public static void extractIds(File oboFile, HashSet<String> keep, PrintWriter w) {
        OboReader reader = new OboReader(oboFile);

        Vector<String> hdr = new Vector<String>();
        while (reader.hasNext()) {
            hdr.clear();
            // The raw lines must be copied before next(), which replaces reader.next with the
            // following element.
            hdr.addAll(reader.next);
            OboElement elem = reader.next();
            // Only elements whose id is in keep are copied, as their original lines and in file
            // order.
            if (keep.contains(elem.id) == false) {
                continue;
            }
            for (String s : hdr) {
                w.println(s);
            }

        }
    }

    /**
     * reads whole obo-file and links elements by parent/children.
     * 
     * @return roots of the tree
     */
    public Vector<OboElement> readTree() {
        final HashMap<String, OboElement> elems = new HashMap<String, OboElement>();
        // Elements sharing an id keep only the last one read.
        ObjectGetter.apply(this, elem -> elems.put(elem.id, elem));

        int missing = 0;
        for (OboElement elem : elems.values()) {
            Vector<String> parents = elem.getEntries(OboField.IS_A);
            Vector<String> rels = elem.getEntries(OboField.RELATIONSHIP);
            if (parents == null && rels == null) {
                continue;
            }
            if (parents == null && rels != null) {
                parents = rels;

            }
            if (parents != null && rels != null) {
                parents = new Vector<String>(parents);
                parents.addAll(rels);
            }

            elem.parents = new Vector<OboElement>();

            for (String p : parents) {
                String p2 = p;
                // relationship values are "<type> <id>"
                if (p2.contains(" ")) {
                    // "part_of GO:1" gives "GO:1"; with more spaces only the second word is taken.
                    p2 = p2.split(" ")[1].trim();
                }
                OboElement parent = elems.get(p2);
                if (parent == null) {

                    // Ids written with backslash escapes are tried again unescaped before counting
                    // as missing.
                    String p3 = unescape(p2);
                    System.out.println("missing: " + p2 + " escaped: " + p3);
                    parent = elems.get(p3);
                    if (parent == null) {
                        missing++;
                        continue;
                    }
                }
                if (parent.children == null) {
                    parent.children = new Vector<OboElement>();
                }
                parent.children.add(elem);
                elem.parents.add(parent);
            }
        }
        log.warn("got " + missing + " missing references");
        Vector<OboElement> result = new Vector<OboElement>();
        // Roots are elements that have neither is_a nor relationship, or whose parents are all
        // missing from the file.
        for (OboElement elem : elems.values()) {
            if (elem.parents != null && elem.parents.size() > 0) {
                continue;
            }
            result.add(elem);
        }
        return result;
    }

    /**
     * removes escape characters from string.
     * 
     * @param str
     *            escaped string
     * @return unescaped string
     */
    static String unescape(String str) {
        StringBuffer p = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            // Every backslash is dropped, so "a\\\\b" loses both and gives "ab".
            if (str.charAt(i) == '\\') {
                continue;
            }
            p.append(str.charAt(i));
        }
        return p.toString();
    }

    /** test. */
    public static void main(String[] args) {
        SimpleOptionParser p = new SimpleOptionParser("obo", "o");
        p.setFile("obo");
        p.setOptional("o");

        unescape("test \"wjat\"");
        // Stops when the options cannot be parsed.
        if (OptionParser.parseParams(args, true, false, true, p) == false) {
            return;
        }
        Logger log = LogConfig.getLogger();
        log.info("start reading obo");
        p.getWriter("o");

        OboReader r = new OboReader(new File(p.getValue("obo")));
        Vector<OboElement> roots = r.readTree();
        System.out.printf("got %d roots\n", roots.size());
        for (OboElement root : roots) {
            System.out.printf("read from %s\n", root.getName());
            getTreeElems(root);
        }

        log.info("finished reading obo");
    }

}
