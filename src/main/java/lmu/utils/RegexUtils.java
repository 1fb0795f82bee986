/*
 * Wraps `Matcher` group access with validation and typed conversion, so that a bad group number,
 * an unset named group or unparseable text becomes a `RuntimeException` quoting the whole match.
 * Each typed getter first calls a `check` overload, then parses the group text and wraps any
 * `NumberFormatException` through `report_error`. `findAll` drives one `Matcher` across a string
 * and hands each match to a `MatchConverter`, with `getGroups` as the default converter. `compile`
 * runs the pattern through `String.format` before compiling.
 */
package lmu.utils;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * `m.group(name)` returns null when the named group exists but took no part in the match; that
     * case is turned into an exception, so callers of the name-based getters never see null.
     */
    static String check(Matcher m, String name, String what)
    {
        String both = m.group(name);
        if ( both!= null)return both;
        else throw new RuntimeException("invalid "+what+" group requested named: "+name+" in "+m.group());
    }

    static void check(Matcher m, int number,String what)
    {
        // Group 0, the whole match, is rejected as well as numbers above `groupCount()`. A group
        // that exists but did not participate still passes; the getters then parse null and end in
        // `report_error`.
        if ( number<=0 || m.groupCount()<number)
            throw new RuntimeException("invalid "+what+" group requested in "+m.group());
    }
    static RuntimeException report_error(Matcher m, int number, String what, NumberFormatException e)
    {
        return new RuntimeException("cannot convert group "+number+" >"+m.group(number)+"< to "+what,e);
    }
    static RuntimeException report_error(Matcher m, String number, String what, NumberFormatException e)
    {
        return new RuntimeException("cannot convert group "+number+" >"+m.group(number)+"< to "+what,e);
    }
    public static Pair<Integer,Integer> getIntPair(Matcher m, int n1,int n2) {
         return new Pair<>(getInt(m,n1),getInt(m,n2));
    }
    public static UPair<Integer> getUIntPair(Matcher m, int n1,int n2) {
        return UPair.createU(getInt(m,n1),getInt(m,n2));
    }

    public static boolean getBoolean(Matcher m, int number)
    {
        check(m,number,"<boolean>");
        // `parseBoolean` yields true only for "true" in any case; any other text, including an
        // unset group, gives false rather than an error.
        try { return Boolean.parseBoolean(m.group(number)); }
        catch (NumberFormatException e)  { throw report_error(m,number,"boolean",e);}
    }

    public static String getString(Matcher m, int number)
    {
         check(m,number,"<string>");
         // May return null when the group took no part in the match.
         return m.group(number);
    }

    public static boolean isEmpty(Matcher m, int number)
    {    return m.group(number)==null;
    }

    public static double getDouble(Matcher m, int number)
    {
         check(m,number,"<double>");
         try { return Double.parseDouble(m.group(number)); }
         catch (NumberFormatException e)  { throw report_error(m,number,"double",e);}
    }

    public static int getInt(Matcher m, String name){
        String both =  check(m,name,"<int>");
        try { return Integer.parseInt(both); }
        catch (NumberFormatException e) { throw report_error(m,name,"int",e); }
    }
    public static double getDouble(Matcher m, String name){
        String both =  check(m,name,"<double>");
        try { return Double.parseDouble(both); }
        catch (NumberFormatException e) { throw report_error(m,name,"double",e); }
    }

    public static int getInt(Matcher m, int number){
        check(m,number,"<int>");
        try { return Integer.parseInt(m.group(number)); }
        catch (NumberFormatException e) { throw report_error(m,number,"int",e); }
    }

    /** get all groups if the matcher as an array of strings */
    public static String[] getGroups(Matcher m){
        // The array is shifted by one so that index 0 holds group 1; group 0 is left out and unset
        // groups stay null, and a pattern with no groups yields an empty array.
        int n = m.groupCount();
        String[] ret= new String[n];
        for (int i=1; i<=n;++i)
            ret[i-1]=m.group(i);
        return ret;
    }

    /** find and convert all regex matches with conv according to pattern  */
    public static <A> Vector<A> findAll(Pattern pattern, String cigar, MatchConverter<A> conv){
        Matcher m = pattern.matcher(cigar);
        Vector<A> ret = new Vector<>();
        int ng = m.groupCount();
        int next_pos=0;
        // Each search starts where the previous match ended, or one further after an empty match,
        // so the matches never overlap.
        while (next_pos<=cigar.length() && m.find(next_pos))
        {
            ret.add(conv.convert(m));
            // Example: pattern "a*" on "b" matches empty at 0, next_pos becomes 1, matches empty
            // at 1, next_pos becomes 2, which exceeds the length 1, so two matches are returned.
            next_pos= m.end()==m.start() ? m.end()+1 : m.end();
        };
        return ret;
    }

    public static Vector<String[]> findAll(Pattern pattern, String cigar){
        return RegexUtils.findAll(pattern,cigar,m->getGroups(m));
    }
    public static Pattern compile(String pattern, Object... params) {
        // The pattern is a format string, so a literal percent sign in the regex must be written
        // as "%%".
        return Pattern.compile(String.format(pattern,params));
    }

    /** helper function needed for converting regex matches to group-arrays */
    public interface MatchConverter<A> {

        /** convert the present state of the regex match  to some object of type A */
        A convert(Matcher m);
    };

}
