/*
 * Maps each one-character operator, '+', '-' or '^', to a set operation with a description;
 * getByOperator does a linear search, e.g. '^' gives INTERSECT, and returns null for any other
 * character.
 */
package lmu.utils;

public enum SetOperation {
    ADD('+', "Extend by the entities of the selected term"),
    SUBSTRACT('-', "Remove the entities of the selected term"),
    INTERSECT('^', "Use only the overlapping entities");


    public char SETINFO_OPERATOR = ' ';
    public String info;

    SetOperation(char c, String info) {
        SETINFO_OPERATOR = c;
        this.info = info;
    }

    public static SetOperation  getByOperator(char operator) {
        for (SetOperation o : SetOperation.values()) {
            if (o.SETINFO_OPERATOR == operator)
                return o;
        }
        return null;
    }
}
