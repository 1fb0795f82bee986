package lmu.utils.obo;

import lmu.utils.EnumGetter;

/**
 * key Value: Types in the .obo-file.
 */
public enum OboField {
    /** identifier */
    ID("id"),

    /** term name */
    NAME("name"),

    /** defining namespace */
    NAMESPACE("namespace"),

    /** entity is anonymous */
    ANONYMOUS("is_anonymous"),

    /** alternative identifiers */
    ALT_ID("alt_id"),

    /** definition */
    DEF("def"),

    /** comment on term */
    COMMENT("comment"),

    /** subset to which the term belongs */
    SUBSET("subset"),

    /** synonymous term */
    SYNONYM("synonym"),

    /** synonymous term but with no difference in meaning */
    EXACT_SYN("exact_synonym"),

    /** synonymous but narrower in meaning */
    NARROW_SYN("narrow_synonym"),

    /** synonymous but broader in meaning */
    BROAD_SYN("broad_synonym"),

    /** identifier in a foreign resource */
    XREF("xref"),

    /** xref which is analogous */
    XREF_ANALOG("xref_analog"),

    /** xref found by reasoner */
    XREF_UNK("xref_unk"),

    /** is-a relationship to another term */
    IS_A("is_a"),

    /** intersection of 2+ terms (not union!) */
    INTERSECTION("intersection_of"),

    /** union of 2+ terms (not intersection!) */
    UNION("union_of"),

    /** disjoint from a term */
    DISJOINT("disjoint_from"),

    /** relation */
    RELATIONSHIP("relationship"),

    /** obsolete */
    OBSOLETE("is_obsolete"),

    /** replaced by a term */
    REPLACED("replaced_by"),

    /** consider for this term */
    CONSIDER("consider"),

    /** use the following in place of this term */
    USE_TERM("use_term"),

    /** creator */
    CREATOR("created_by"),

    /** creation date */
    DATE("creation_date"),

    /** property value */
    PROPERTY_VALUE("property_value"),

    /** relation instance */
    INSTANCE_OF("instance_of"),

    /** domain */
    DOMAIN("domain"),

    /** range */
    RANGE("range"),

    /** inverse */
    INVERSE("inverse_of"),

    /** transitive over */
    TRANSITIVE_OVER("transitive_over"),

    /** is cyclic */
    CYCLIC("is_cyclic"),

    /** is reflexive */
    REFLEXIV("is_reflexive"),

    /** is symmetric */
    SYMMETRIC("is_symmetric"),

    /** is antisymmetric */
    ANTISYMMETRIC("is_anti_symmetric"),

    /** is transitive */
    TRANSITIVE("is_transitive"),

    /** metadata */
    METADATA("is_metadata_tag");

    /** fields name */
    String name;

    /**
     * enumeration values (names).
     * 
     * @param name
     *            name of entry
     */
    OboField(String name) {
        // Registering here makes get(name) resolve the field text read from file, e.g. "is_a" to
        // IS_A.
        this.name = name;
        EnumGetter.add(name, this);
    }

    /**
     * tries to get the enum by name.
     * 
     * @param name
     *            name of an enum-value
     * 
     * @return OboField or null
     */
    public static OboField get(String name) {
        // Returns null for unknown tags, which OboElement then files under additionalTags.
        return (OboField) EnumGetter.get(name);
    }
    
    public String getName(){
    	return(name);
    }
}
