/*
 * Cursor over a string for the trie lookups: p is the current index, length the forward bound, and
 * increment of 1 or -1 sets the direction, which end and remaining_length follow. getChar reports
 * any separator (not a letter or digit, or, with a charMapping, mapping to 0) as a space and moves
 * p across the rest of the run, so a following inc lands on the next real char; in reverse,
 * getRChar does the same toward index 0. The StringBuffer variant of getChar instead consumes
 * separators into a buffer and returns the next letter or digit.
 */
package lmu.utils.text;

public class SearchText {
  public static final char NonLetterChar = ' ';


  public	String
    s;

  public	int
    p,
    length;

  public int increment = 1;

  public boolean reverse = false;

  char[] charMapping = null;


  int match_start = -1;

  String searchtext = null;

  public String getSuffix(){ return s.substring(p); }

  public void setSearchText(String s){ this.searchtext = s; }

  public int getMatchStart(){
    return match_start;
  }


  public SearchText(String source, int pos, boolean reverse) {
    this(source, pos);
    this.reverse = reverse;
    this.increment = reverse ? -1 : 1;
  }


  public SearchText(String source, int pos) {
    this(source, pos, source.length(), null);
  }


  public void setCharmap(char[] cm){ charMapping = cm; }

  SearchText(String name, String s, int p, int l) {
    this(s,p,l, null);
  }

  SearchText(String s, int p, int l, char[] charMapping) {
    this.s = s;
    this.p = p;
    length = l;
    this.charMapping = charMapping;
  }



  /**
   * Reverse counterpart: p moves down to the lowest index of the separator run, so an inc by -1
   * then steps before it.
   */
  public char getRChar() {
    char tmp = s.charAt(p);
    if (! Character.isLetterOrDigit(tmp)){
      tmp = NonLetterChar;

      while (p > 0 &&  ! Character.isLetterOrDigit(s.charAt(p-1))) // check before
        p--;
    }
    return tmp;
  }


  public String getInfo(){
    int old_pos = p;
    StringBuffer res = new StringBuffer();
    res.append(s);
    while (! end()){
      res.append("\n\t" + getChar());
      inc();
    }
    p = old_pos;
    return toString();
  }


  public int inc(){
    return p += increment;
  }

  public int rinc(){
    return p -= increment;
  }

  /**
   * In reverse the indexes 0..p remain, hence p+1.
   */
  public int remaining_length(){
    return (reverse) ? p +1
                     : length - p;
  }

  public boolean end(){ return (reverse) ? p < 0 : p >= length; }

  public String getText(){
    return (null != searchtext) ? searchtext : s;
  }

  //get char, skipping non-char chars
  public Character getChar(StringBuffer nonChars){
    return getChar(nonChars, true);
  }


  //return null at end
  public Character getChar(StringBuffer nonChars, boolean strip){
    Character c = null;
    do {
      if (end()) { c = null; break; }
      c = s.charAt(p);
      inc();
      if (! Character.isLetterOrDigit(c)) nonChars.append(c);
      else break;
    } while (true);

    if (strip){
      String tmp = nonChars.toString().trim();
      nonChars.setLength(0);
      nonChars.append(tmp);
    }

    return c;
  }


  public char getChar() {
    if (reverse)
      return getRChar();

    char tmp = s.charAt(p);

    // Example: in 'a  b' with p at 1 the result is ' ' and p moves to 2, the last space.
    if ((null == charMapping && ! Character.isLetterOrDigit(tmp)) ||
      (null != charMapping && 0 == charMapping[tmp])
    ){
      tmp = NonLetterChar;

      while (p < length-1  &&  ((null == charMapping && ! Character.isLetterOrDigit(s.charAt(p+1)))
                                  || (null != charMapping && 0 == charMapping[s.charAt(p+1)]))
                                   ) // check after
        p++;
    }

    return tmp;
  }


  /**
   * Raw char, without mapping and without moving p.
   */
  public char getChar(int pos) {
    return s.charAt(pos);
  }

  public String toString() {
    return "-> matched: " + s.substring(0, p) +
      " non matched: " + s.substring(p);
  }


  /**
   * Walks two strings in step, printing letter pairs and the separator runs between them.
   */
  public static void main(String[] args){
    System.out.println("will check " + args[0] + " vs " + args[1]);
    SearchText l = new SearchText(args[0], 0);
    SearchText r = new SearchText(args[1], 0);
    Character lc = null;
    Character rc = null;
    StringBuffer
      nonletter_l = new StringBuffer();
    StringBuffer
      nonletter_r = new StringBuffer();

    do{
       lc = l.getChar(nonletter_l);
       rc = r.getChar(nonletter_r);
       if (nonletter_l.length() > 0 || nonletter_r.length() > 0){
         System.out.println("nonletter matches: " + nonletter_l.toString() + " VS " + nonletter_r.toString());
         nonletter_l.setLength(0);
         nonletter_r.setLength(0);
       }

       if (lc == null && rc == null) {
          break;
       }

      if (lc == null || rc == null) {
        System.out.println("mismatch: " + lc + " vs: " +rc);
        continue;
      }

      System.out.println("char matching: " + lc + " vs " + rc);

    }while(true);
  }
}
