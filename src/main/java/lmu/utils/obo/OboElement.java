package lmu.utils.obo;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data structure on one entry of an obo-file.
 */
public class OboElement {
    /** the type of this element. */
    OboElementType type;

    /** the fields and their values. */
    HashMap<OboField, Vector<String>> entries = new HashMap<OboField, Vector<String>>();

    /** the name of this element. */
    String name;

    /** the unique id. */
    String id;

    /** list of parents (may be null). */
    public Vector<OboElement> parents = null;

    /** list of children (may be null). */
    public Vector<OboElement> children = null;

    /** fields not listed in the obo-file are stored here. */
    HashMap<String, Vector<String>> additionalTags = new HashMap<String, Vector<String>>();

    /** pattern for id:value lines. */
    private Pattern idvalue = Pattern.compile("(.+?): (.+?)($|( \\!))");

    /**
     * is this term the ancestor of the other one? Only works if the terms are
     * part of a tree.
     * 
     * @param other
     *            term to be checked
     * 
     * @return boolean (even reflexive relation!)
     */
    public boolean isAncestorOf(OboElement other) {
        // Breadth-first walk upwards from other; there is no visited set, so a cycle in the parent
        // links never ends and shared ancestors are queued more than once.
        LinkedList<OboElement> list = new LinkedList<OboElement>();
        list.add(other);
        while (!list.isEmpty()) {
            OboElement elem = list.poll();
            // Identity, not equals: only the very same object counts, so an equal copy from a
            // second read is not found.
            if (elem == this) {
                return true;
            }
            if (elem.parents == null || elem.parents.size() == 0) {
                continue;
            }

            list.addAll(elem.parents);
        }
        return false;
    }

    @Override
    public String toString() {
        // Unset fields print as "null", e.g. "null:GO:1::TERM".
        return name + ":" + id + "::" + type;
    }

    /**
     * adds key:value pair.
     * 
     * @param tag
     *            name/key
     * @param value
     *            value
     */
    public void addEntry(OboField tag, String value) {
        // Values for a field are kept in the order they were added, and duplicates are kept.
        Vector<String> vec = entries.get(tag);
        if (vec==null) {
         vec=new Vector<String>();
         entries.put(tag,vec);   
        }
        vec.add(value);
    }

    /**
     * reads an oboelement from lines. The nodes's fields are filled.
     * 
     * @param lines
     *            lines of file (the first one is the element type).
     * @param typeName
     *            type of this oboelement
     * 
     */
    public OboElement(Vector<String> lines, String typeName) {
        // type is null when typeName is not a known element type name.
        type = OboElementType.get(typeName);
        for (String s : lines) {
            // find, not matches: the tag is the text before the first ": ", and the value stops at
            // the line end or before the first " !", so a trailing "! comment" is dropped. The
            // header line "[Term]" has no ": " and is skipped here.
            Matcher matcher=idvalue.matcher(s);
            if (matcher.find()==false) {
                continue;
            }
            OboField tag = OboField.get(matcher.group(1));
            // Tags that are not OboField names are kept apart in additionalTags rather than
            // dropped.
            if (tag == null) {
                String tagname = matcher.group(1);
                if (additionalTags.containsKey(tagname) == false) {
                    additionalTags.put(tagname, new Vector<String>());
                }
                additionalTags.get(tagname).add(matcher.group(2));
                continue;
            }
            String value = matcher.group(2);
            // id and name are single-valued: a repeated line overwrites the earlier value and
            // never lands in entries.
            if (tag == OboField.NAME) {
                name = value;
            } else if (tag == OboField.ID) {
                id = value;
            } else {
                if (entries.get(tag) == null) {
                    entries.put(tag, new Vector<String>());
                }
                entries.get(tag).add(value);
            }
        }
    }


    /**
     * writes this element to the printwriter in obo-format.
     * 
     * @param w
     *            destination
     */
    public void write(PrintWriter w) {
        // id and name are written first because they are not stored in entries; additionalTags
        // follow the entries.
        w.printf("[%s]\nid: %s\nname: %s\n", type.name, id, name);
        // HashMap order, so the field order in the output is not that of the input.
        for (Map.Entry<OboField, Vector<String>> en : entries.entrySet()) {
            // This local hides the name field; it is the field tag text.
            String name = en.getKey().name;
            for (String val : en.getValue()) {
                w.printf("%s: %s\n", name, val);
            }
        }
        for (Map.Entry<String, Vector<String>> en : additionalTags.entrySet()) {
            for (String val : en.getValue()) {
                w.printf("%s: %s\n", en.getKey(), val);
            }
        }
        w.println();
    }

    /**
     * inits a new oboelement with the term.
     * 
     * @param value
     *            identifier
     * @param ref
     *            name
     * @param type
     *            element type
     */
    public OboElement(String value, String ref, OboElementType type) {
        this.id = value;
        this.name = ref;
        this.type = type;
    }

    /**
     * renames the term.
     * 
     * @param string
     *            new name
     */
    public void setName(String string) {
        name = string;
    }

    /**
     * return name.
     * 
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * returns identifier.
     * 
     * @return identifier
     */
    public String getTerm() {
        return id;
    }

    /**
     * return all values for field.
     * 
     * @param field
     *            field name
     * @return set of several strings
     */
    public Vector<String> getEntries(OboField field) {
        // Returns null, not an empty vector, when the field never occurred; the live vector is
        // returned, so changes show in this element.
        return entries.get(field);
    }

    /**
     * return the values of all fields.
     * 
     * @return map field2values
     */
    public HashMap<OboField, Vector<String>> getEntries() {
        // The live map is returned; changes alter this element and what write prints.
        return entries;
    }

    /**
     * get all unknown fields (values) of this base term.
     * 
     * @return set of keys
     */
    public Set<String> getAdditonalTagTypes() {
        // Backed by the map, so the set follows later changes to additionalTags.
        return additionalTags.keySet();
    }

    /**
     * return additional unknown value as vector of strings.
     * 
     * @param key
     *            field name
     * @return values for fields
     */
    public Vector<String> getAdditionalEntry(String key) {
        return additionalTags.get(key);
    }

    /**
     * return type of element.
     * 
     * @return type of element
     */
    public OboElementType getType() {
        return type;
    }

    /**
     * return term identifier.
     * 
     * @return term identifier
     */
    public String getId() {
        return id;
    }
    
}
