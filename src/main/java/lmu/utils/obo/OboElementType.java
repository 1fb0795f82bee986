package lmu.utils.obo;

import lmu.utils.EnumGetter;

/**
 * types of elements
 * 
 */
public enum OboElementType {

    /** terms/concepts of an ontology */
    TERM("Term"),
    /** entities */
    INSTANCE("Instance"),
    /** typedef */
    TYPEDEF("Typedef");
    /** name of element type */
    String name;

    /**
     * 
     * @param name
     *            name of element type
     */
    OboElementType(String name) {
        // Each constant registers its own name on construction, so get works once the enum class
        // is loaded.
        this.name = name;
        EnumGetter.add(name, this);
    }

    /**
     * tries to get the enum by its name
     * 
     * @param name
     *            name of the element
     * 
     * @return the corresponding element or null
     */
    public static OboElementType get(String name) {
        // The cast assumes the registered name belongs to this enum; a name shared with another
        // registered enum would give the other one.
        return (OboElementType) EnumGetter.get(name);
    }
}
