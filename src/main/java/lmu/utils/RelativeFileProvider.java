package lmu.utils;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

/**
 * a class to resolve relative paths through a set of defined base dirs
 */
public class RelativeFileProvider {
    public static final String ELEMNAME = "relfprovider";
    public static final String BASENAME = "base";
    HashMap<String, File> bases = new HashMap<String, File>();

    public  RelativeFileProvider() {}

    public RelativeFileProvider(Element base) {
        // Each base child needs a name attribute; the path comes from XMLUtils.readPath.
        bases = ObjectGetter.buildMap(
                XMLUtils.getChildren(base, BASENAME),
                base1 -> XMLUtils.getAttrib(base1, "name", null, true),
                base1 -> XMLUtils.readPath(base1));
    }

    /**
     * get a relative reference as pair of base name and path
     *
     * @param basename
     * @param path
     */
    public UPair<String> getRelativeReference(String basename, String path) {
        return UPair.createU(basename, path);
    }

    /**
     * get the path of base dir registered under name
     *
     * @param name
     */
    public File getBase(String name) {
        return bases.get(name);
    }

    /**
     * register a base dir if it is not already registered
     *
     * @param name
     * @param base
     */
    public void registerBase(String name, File base) {
        registerBase(name, base, false);
    }

    /**
     * register a base dir
     * @param name
     * @param base
     * @param createIfNotExists
     */
    public void registerBase(String name, File base, boolean createIfNotExists) {
        // A name can be registered only once; a second call with the same name throws even if the
        // file is equal. Use replaceBase to overwrite.
        if (null != bases.get(name))
            throw new FRuntimeException("base name: %s is already registered", name);
        // A path that does not exist yet is accepted; only an existing non-directory is refused.
        if (base.exists() && !base.isDirectory()) {
            throw new FRuntimeException("base: %s is not a directory: %s", name, base.getAbsolutePath());

        }
        // The base is stored before mkdirs runs, so if creation fails the name stays registered
        // and a retry with the same name throws.
        bases.put(name, base);
        if (createIfNotExists && !base.exists()) {
            if (!base.mkdirs()) {
                throw new FRuntimeException("cannot create base: %s at  %s", name, base.getAbsolutePath());
            }
        }

    }

    /**
     * create the parent directory for a relative path, e.g. p_d/a/b/c if the path is p_d/a/b/c/d.blah
     * @param path
     */
    public void createParentDir(UPair<String> path) {
        File f = resolve(path);
        File parfile = f.getParentFile();
        // getParentFile returns null for a path with no parent part, so the base itself must not
        // be empty here.
        if (parfile.exists())
            return;
        if (!parfile.mkdirs()) {
            throw new FRuntimeException("could not create parent dir for "+path+" resolved to: "+f.getAbsolutePath());
        }
    }

    /**
     * replace a base dir
     * @param name
     * @param base
     */
    public void replaceBase(String name, File base) {
        // Unlike registerBase, this overwrites an existing entry and does no directory check.
        bases.put(name, base);
    }

    /**
     * get this relative file provider as xml
     */
    public Element getXML() {
        Element relfprovider = new Element(ELEMNAME);
        // Paths are written as absolute, so the XML read back by the Element constructor no longer
        // depends on the working directory.
        ObjectGetter.apply(bases.entrySet(), basenamepath -> {
            Element base = new Element(BASENAME);
            base.setAttribute("name", basenamepath.getKey());
            base.setAttribute("path", basenamepath.getValue().getAbsolutePath());
            relfprovider.addContent(base);
        });
        return relfprovider;
    }

    /**
     * get a path to a reference
     *
     * @param basename
     * @param path
     */
    public File resolve(String basename, String path) {
        File base = bases.get(basename);
        if (base == null) {
            throw new FRuntimeException("unknown base file: %s to relative path %s registered base files: %s", basename, path
                    , bases.keySet());
        }
        // The path is joined under the base as given; a leading separator or ".." segments are not
        // checked.
        return new File(base, path);
    }

    public File resolve(UPair<String> p) {
        return resolve(p.getFirst(), p.getSecond());
    }


}
