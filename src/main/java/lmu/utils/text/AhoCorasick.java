/*
 * Stores keys in a compressed character trie and looks them up in text, returning the user objects
 * attached to each key. Every char is first folded through charMapping into a small index. Index 0
 * is shared by the space and every unmapped char, so keys and text compare case-insensitively by
 * default and any run of separators matches one space. add cleans a key with
 * removeMultipleWhitespaces and hands it to root.addChild, which splits edges as needed.
 * find_from_pos and get match at a given position, find scans a whole line word start by word
 * start and reports each hit to a HitHandler, and find_from_pos leaves the match length in
 * last_match_length for the caller to read afterwards.
 */
package lmu.utils.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

public class AhoCorasick<E>{
  Logger log = LogConfig.getLogger();

  /**
   * Binds a key to its user object; cleaned is filled in by add before the pattern reaches the
   * tree, and the nodes compare against cleaned, not text.
   */
  public class PatternDef<E> {
    E user;

    String text; // - for add only - is set to the original key string
    String cleaned; // the cleaned string - mapped chars & single whitespaces
    public PatternDef(String text, E user) {
      this.text = text; this.user = user;
    }

    boolean isSimple() { return true; }

    public boolean eval() {
      return false;
    }
  }

  /**
   * Reports itself as not simple, so addPattern stores it in complex_patterns, and getHit then
   * returns null for any node holding one.
   */
  public class RegexpPatternDef extends PatternDef<E> {
    public RegexpPatternDef(String text, E user) {super(text,user);}
    boolean isSimple() { return false; }
  }


  /**
   * Receives each hit of the text scan: source is the unlowercased line, pos and length give the
   * matched span with trailing separators trimmed, and the iterator walks the user objects of the
   * matched key.
   */
  public interface HitHandler<E>{
    public void handle_hit(String source, int pos, int length, Iterator<E> o);
  }

  //this char is filling empty space and multiple whitespaces
  char NonLetterChar = ' ';

  /**
   * The constructor zeroes every entry first, so index 0 belongs to the space and to every char it
   * does not map; the tree treats all of them as one separator.
   */
  public char[]
    charMapping = new char[0xffff]; // mapping of 16bit chars to a small index range

  public char[]
    backMapping = new char[0xffff]; // mapping of the index range back to the chars


  /**
   * Count of indexes handed out; every children array is allocated with this size, and the
   * constructor fixes it before any node gets children.
   */
  char  maxChar = 0;

  /**
   * Also true for the space, which occupies index 0.
   */
  public boolean isNonMappedChar(char c) {
    return (0 == charMapping[c]);
  }

  /**
   * One trie node: edge holds the cleaned key of some pattern that passed here, and start..end is
   * the slice of it this node spells. The char that selects this node from its parent's children
   * sits just before start and is not part of the slice; terminal marks that a key ends here, with
   * its user objects in patterns.
   */
  class Node<E> {
    boolean terminal = false;
    String edge      = null;
    Vector<PatternDef>
     complex_patterns = null;

    int start = 0, end = 0;

    Node[] children = null;

    Vector<E>
      patterns = null;

    /**
     * Counts all descendants, not just direct children, by recursing into each child; getNumNodes
     * adds 1 for the root.
     */
    int getNumChildren(){
      if (null == children) return 0; // none at all

      int num = 0;

      for(char i = 0; i<maxChar; i++)
        if (null != children[i]){
          num += 1 + children[i].getNumChildren();
        }
      return num;
    }


    /**
     * Scans a lowercased copy of the line from startpos and tries a lookup only at word starts,
     * i.e. at a letter or digit whose predecessor is not one. After a hit the scan goes on where
     * the match ended, so hits do not overlap.
     */
    public void find(String line_orig, int startpos, HitHandler h){
      String line = line_orig;
      SearchText s = new SearchText(line.toLowerCase(),
                                    startpos,
                                    line.length(),
                                    charMapping);
      while (s.p < s.length){ // run through whole text
        // ignore everything that is not a number or a letter
        if (! Character.isLetterOrDigit(s.getChar())){ // only compare letters or digits

          // ignore  and treat it as non matching
          s.p++;
          continue;
        }

        // check if the char before was a non-word-char
        if (s.p > 0  &&
            Character.isLetterOrDigit(s.getChar(s.p - 1))) { // check only the word start
          s.p++;
          continue;
        }

        // a new word begins - try to find longest prefix:
        int word_start = s.p;
        // On a hit s.p is left after the longest key that ends at a word boundary.
        Iterator<E>
          it = find(s,false);
        // On a miss the search goes on one char past the word start; the remaining chars of that
        // word are then skipped by the word-start check above.
        if (null == it){ // no hit
          s.p = word_start + 1;
          continue;
        }
        // length without final white-spaces
        int length = s.p - word_start;

        // Example: key cat in 'cat  dog' leaves s.p at 4, because getHit's getChar moved it onto
        // the second space; length 4 is trimmed back to 3.
        while (charMapping[line.charAt(word_start+length - 1)] == 0)
          length--;

        h.handle_hit(line_orig, word_start, length, it);
      }
    }

    //only called when no more matches expected
    Iterator<E> getHit(SearchText s){
      if (null == complex_patterns)
        return (terminal && (s.end() || ! Character.isLetterOrDigit(s.getChar()))) ?
          patterns.iterator()
          : null;

      return   null;
    }

    Iterator<E> find(SearchText s){
      return find(s, false);
    }


    /**
     * Walks down from this node: the whole edge slice must match the text char by char under
     * charMapping, consuming it, and then the child for the next text char is tried recursively. A
     * deeper success wins; if the child path fails after a terminal edge matched here, s.p is put
     * back to the end of this slice and this node's own hit is returned, so the longest matching
     * key is reported and s.p marks its end.
     */
    Iterator<E> find(SearchText s, boolean verbose){
      if (verbose) System.out.printf("edge: >%s< searchtext: %s... pos: %d reverse: %s \n",
            (null == edge) ? "NONE" : edge.substring(start),
            s.s.substring(s.p, Math.min(s.s.length(), s.p + 20)),
            s.p,
            "" + s.reverse
          );



      if (null != edge){ // we have an incoming edge - check if we match

        // CHECK IF ONLY PREFIX MATCHES!
        if (verbose)
          System.out.println("test entry: " + edge.substring(0, end) +
                        "\nREAL TEST: \n" + edge.substring(start, end) +
                        "\n" + s.s.substring(s.p));

        // Quick rejection: the slice cannot fit in what is left of the text, in either direction.
        if (end - start > s.remaining_length()) {
          if (verbose)
            System.out.println("remaining length: " + s.remaining_length() +
                               " is less then needed: " + (end - start) +
                               " pos: " + start + " end: " + end);
          return null;
        }


        int pos = 0;
        int i;
        for (i = start;
             i < end && ! s.end();
             i++){
          char c;
          // Compares mapped indexes, so 'A' matches 'a' in case-insensitive mode and a '-' in the
          // text matches a space in the key; getChar also moves s.p across a run of unmapped
          // chars, so the whole run matches the single space once.
          if (charMapping[edge.charAt(i)] != charMapping[c = s.getChar() ]){

            if (verbose)
              System.out.println("mistmacth at edge pos "  + i + " text char: " + c + " edge char: " + edge.charAt(i));
            return null; // mismatch
          }else{
            s.inc();
          }
        }
        // The loop also stops at end of text, so a text that is a strict prefix of the slice fails
        // here.
        if (i < end)//text ended before prefix
          return null;
      }

      int hit_pos = -1;

      // remember the position of a hit at a terminal edge
      if ( null != edge  && terminal ){
        if (verbose) System.out.println("GOT HIT AT TERMINAL EDGE: " + edge.substring(start,end) );
        // Position after this slice, used below to return this node's own hit when no longer key
        // matches through a child.
        hit_pos = s.p;
      }

      // search in children ...
      if (! s.end() && null != children){

        char c;
        // The child index is the mapped char, matching how getChild stored it.
        char mc = charMapping[c = s.getChar()];
        Node dest = children[mc];
        if (verbose) System.out.println("check child for next char: " + c + " exist?" + (null != dest));
        if (null != dest){

          if (verbose) System.out.println("matched char: " + s.getChar(s.p) + " go on");

          if (verbose) System.out.println("\ngo deeper with char >" + c + "< child terminal: " + dest.terminal);
          // inc returns the new position, so ssave is the position just past the child's selecting
          // char.
          int ssave = s.inc();
          Iterator<E> r = dest.find(s, verbose);
          if (null != r) return r;

          if (hit_pos > 0){
            s.p = hit_pos;
            return getHit(s);
          }else{
            s.p = ssave;
          }

          if (verbose)
            System.out.println( "NOT MATCHED go back to hit prefix: >" + s.s.substring(s.p - start - 1, s.p) + "<"
                   + " edge: " + edge + " terminal: " + terminal
                    +" real edge: " + (null == edge ? "none" : edge.substring(0, start))
              );

          return getHit(s);

        }else {
          // hit no hanging childs
         return getHit(s); // on terminal
        }
      }

      if (verbose) System.out.println("end of text or end of pattern");
      return getHit(s);
    }

    public void addChild(PatternDef<E> k){
      addChild(k,0);
    }

    /**
     * Simple patterns store only the user object, and the same object, compared by identity and
     * not by equals, is stored once per node; distinct but equal objects are all kept.
     */
    void addPattern(PatternDef<E> pd){
      if (! pd.isSimple() ){ //complex pattern
        if (null == complex_patterns) complex_patterns = new Vector<PatternDef>(1,1);
        complex_patterns.add(pd);
        return;
      }

      if (null == patterns){
        patterns = new Vector<E>(1,1);
        patterns.add(pd.user);
        return;
      }else{
        for (E e:patterns){
          if (pd.user == e) return; //equal entity already in list
        }
        patterns.add(pd.user);
      }
    }

    /**
     * Allocates the children array of maxChar slots on first use and creates the child for the
     * mapped char if it is absent, so chars sharing an index share a child.
     */
    Node getChild(char c){
      if (null == children){
        children = new Node[maxChar];
        for(char i = 0; i<maxChar; i++) children[i] = null;
      }
      c = charMapping[c];
      Node res = children[c];
      if (null == res){
        res = children[c] = new Node<E>();
      }
      return res;
    }


    /**
     * Inserts the key p.cleaned, whose first start chars are already matched by the path above
     * this node. A fresh leaf simply takes the key as its edge. Otherwise the key is compared with
     * the edge slice, and on a mismatch the node is split: a new child takes over the old tail,
     * children, patterns and terminal flag, and this node keeps the common prefix. The rest of the
     * key then goes to the child for its next char, which is consumed there by passing start+1.
     */
    void addChild(PatternDef p, int start){

      // if we have no children and no edge
      if (children == null && edge == null){
        // first child - make edge the input and end => edge length
        if (!terminal){
          // The whole key is kept as edge, with start marking where this node's slice begins.
          this.edge = p.cleaned;
                                                             this.start  = start;
                                                                this.end = p.cleaned.length();
                                                                      terminal = true;
          addPattern(p);
            return;
          }else{ // TERMINAL WITHOUT EDGE
            // A terminal node with no edge and no children: if the key is used up it ends here
            // too, otherwise it goes on under a new child.
            if (start >= p.cleaned.length()){
              addPattern(p);
              return; // same key - just add the pattern
            }
            // add new child
            Node n = getChild(p.cleaned.charAt(start));
            n.addChild(p,start+1);
            return;
          }
      }

      // at this  point its sure to have a parent - so return can be done on
      // success

      Node child = null;

      int skip_child = 0;

      if (end - this.start > 0){

        int i = start, parentpos = this.start;

        // Advances both cursors while the mapped chars agree; parentpos stops at the first
        // mismatch or at the slice end, and i stops likewise in the key.
        for (;parentpos < end && i < p.cleaned.length() && charMapping[p.cleaned.charAt(i)] == charMapping[edge.charAt(parentpos)]; parentpos++,i++){
        }

          //compare length
        if (parentpos < end){
          // split the edge at the first mismatch

          int char_pos = edge.charAt(parentpos);
          // Example: a leaf spelling histone gets history. The first mismatch is n vs r at 5, so
          // new_child keeps 'e' under index n, this node shrinks to histo, and history continues
          // under r with slice 'y'.
          Node new_child = new Node<E>();

          //copy data
          new_child.terminal = this.terminal;
          new_child.edge   = this.edge;
          new_child.patterns = this.patterns;
          new_child.children   = this.children;
          new_child.end =  this.end;

          // The mismatching char itself becomes the child's index and is left out of its slice.
          new_child.start = parentpos + 1;

          if (new_child.end == new_child.start){
          }

          // This node now only spells the common prefix, so it stops being terminal and its user
          // objects move to new_child.
          patterns = null;
                this.terminal = false;

                      this.end =  parentpos;

                this.children = new Node[maxChar];

                  this.children[charMapping[char_pos]] = new_child;

          //new child gets child of split
           if (this.end == this.start){
              // dont make any root
              edge = null; // no edge
          }
          // The key ends exactly at the split point, so this node becomes terminal for it. edge is
          // replaced by the new key, whose chars up to end match the old ones under the mapping,
          // so the slice still spells the same prefix.
          if (i == p.cleaned.length()){ // no further, but node already exist!
            // dont make any child
            edge = p.cleaned;// make all input
            terminal = true;
            addPattern(p);
            return;
          }
          start = i; // split the rest
        }else{
          // Key and slice end together: an existing prefix node becomes terminal for this key.
          if (i == p.cleaned.length() && parentpos == end){
            //exact matching node was here	earlier
            terminal = true;
            edge = p.cleaned;
            addPattern(p);
            return; // return as stored in old node
          }
          start = i;
          // normal case: just follow up edge

        }
      }else{
          // last child has no own string - next add would create a new node
        if (start == p.cleaned.length()){
          // A node with an empty slice, such as a root split at its first char, and the key is
          // used up here.
          terminal = true;
          edge = p.cleaned;
          addPattern(p);
          return;
        }
      }

      // The char at start selects the child and is consumed by the children index, hence start+1.
      if (child == null) child =  getChild(p.cleaned.charAt(start));
      if (skip_child == 0)
        child.addChild(p,start+1);
    }

    public Vector<String> getKeys(){
      Vector<String>res = new Vector<String>();
      getKeys("",res);
      return res;
    }

    /**
     * Rebuilds each key as the parent prefix, then the selecting char via backMapping, then the
     * slice. With case folding the selecting char comes back lowercase while slices keep the case
     * of the stored key.
     */
    void getKeys(String prefix, Vector<String> res){
      if (null != edge) prefix += edge.substring(start,end);
      if (terminal)// this is a valid entry
        res.add(prefix);
      if (null != children)
        for (int i = 0; i < maxChar; i++)
          if (null != children[i])
            children[i].getKeys(prefix + backMapping[i], res);
    }

    /**
     * Prints one line per node: the slice in angle brackets, plus '$::' and the full stored key
     * for terminal nodes; children are indented under the char and index that select them.
     */
    void print(String indent){

      if (null != edge)
        System.out.println(">" + edge.substring(start,end) + "<" + (terminal ? "$::" + edge : "") );
      else
        System.out.println( (terminal ? "$" : "") );

      if (null != children)
        for (int i = 0; i < maxChar; i++)
          if (null != children[i]){
            char cc = backMapping[i];

            System.out.print(indent + " -->" + cc + "< (" + i +"):" );

            children[i].print(indent + "  ");
          }
    }
  }


  /**
   * Starts with no edge; the first add stores its key on root itself, and later splits may leave
   * root with an empty slice.
   */
  Node<E>
    root = new Node<E>();


  /**
   * Case-insensitive, with no chars mapped beyond space, letters and digits.
   */
  public AhoCorasick(){
    this(null, false);
  }

  public AhoCorasick(String specialChars){
    this(specialChars, false);
  }

  /**
   * Builds the mapping in this order: space gets 0, then a-z, then A-Z either folded onto
   * lowercase or given their own indexes, then digits, then each special char not yet mapped.
   * Example: case-insensitive with no specials gives a-z 1-26, digits 27-36 and maxChar 37.
   */
  public AhoCorasick(String specialChars, boolean caseSensitive){
    // char mapping
    for (char i = 0; i < 0xffff; i++)
      charMapping[i] = 0;


    charMapping[' '] = maxChar;
    backMapping[maxChar++] = ' ';

    for (char i = 'a'; i <= 'z'; i++){
      backMapping[maxChar] = i;
      charMapping[i] = maxChar++;
    }

    for (char i = 'A'; i <= 'Z'; i++)
      if (! caseSensitive)
        charMapping[i] = charMapping[Character.toLowerCase(i)];
      else{
        backMapping[maxChar] = i;
        charMapping[i] = maxChar++;
      }

    for (char i = '0'; i <= '9'; i++){
      backMapping[maxChar] = i;
      charMapping[i] = maxChar++;
    }

    if (null != specialChars){
      for (int i = 0; i < specialChars.length(); i++){
        char c = specialChars.charAt(i);
        // Already mapped chars and repeats are skipped, so each char keeps one index.
        if (0 == charMapping[c]){
          backMapping[maxChar] = c;
          charMapping[c] = maxChar++;
        }
      }
    }
    System.out.println("GOT CHARMAPPING, maxChar: " + (int) maxChar);
  }



  public void print(){
    root.print("");
  }

  /**
   * Turns every char mapping to 0 into one space, collapses runs of them and cuts leading and
   * trailing ones; case is kept. Example: '  Histone--H1 ' becomes 'Histone H1'. Returns null when
   * nothing mapped is left, which add treats as an empty key.
   */
  public String removeMultipleWhitespaces(String s){
    char[] chars = new char[s.length()];
    int pos = 0;
    boolean last_was_nonletter = false;
    for (int i = 0; i < chars.length; i++){
      char c = s.charAt(i);
      if (0 == charMapping[c]){ // NOT IN RANGE!
        if (last_was_nonletter) continue;
        last_was_nonletter = true;
        c = NonLetterChar;
      }else{
        last_was_nonletter = false;
      }
      chars[pos++] = c;
    }
    // replace trailing whitespace
    if (pos > 0 && 0 == charMapping[chars[pos-1]]) pos--;

    // replace initial whitespace
    int startpos = 0;
    while (startpos < chars.length && 0 == charMapping[chars[startpos]])
      startpos++;

    if (startpos >= pos) return null; // an empty string - illegal

    return new String(chars, startpos, pos - startpos);
  }

  public void find(String search_in, int startpos, HitHandler h){
    root.find(search_in, startpos, h);
  }

  /**
   * Distance between startPos and the end of the last successful find_from_pos; a miss leaves the
   * previous value in place.
   */
  int last_match_length = -1;

  public int getLastMatchLength(){ return last_match_length; }


  /**
   * Exact lookup: the cleaned string must match from 0 along its full length, so a key that is
   * only a prefix of it does not count.
   */
  public Iterator<E> get(String elementStr){
    Iterator<E> e = null;
    if (null == (e = (find_from_pos(removeMultipleWhitespaces(elementStr),0)))) return null;
    return (getLastMatchLength() == removeMultipleWhitespaces(elementStr).length()) ?
      e : null;
  }


  public Iterator<E> find_from_pos(String element, int startPos){
    return find_from_pos(element, startPos, false );
  }

  public Iterator<E> rfind_from_pos(String element, int startPos){
    return rfind_from_pos(element, startPos, false );
  }

  public Iterator<E> find_from_pos(String element, int startPos, boolean verbose){
    return find_from_pos(element, startPos, verbose, false);
  }


  public Iterator<E> rfind_from_pos(String element, int startPos, boolean verbose){
    return find_from_pos(element, startPos, verbose, true); // reverse
  }



  /**
   * Reverse searches read the text from startPos toward index 0 and compare it against keys as
   * stored, so they find keys that were added reversed, as the interactive ADD mode does.
   */
  Iterator<E> find_from_pos(String element, int startPos, boolean verbose, boolean reverse){
    if (verbose)
      System.out.println("find text:" + element + ":" + startPos + "  in tree!");

    SearchText s = new SearchText(element, startPos, reverse);
    s.setCharmap(charMapping);


    if (s.end()) return null; //empty string
    // Skips a leading separator; in forward mode getChar has already moved p to the last char of
    // the separator run, so one inc reaches the first mapped char.
    if (0 == charMapping[s.getChar()]) s.inc(); // GO TO NEXT NON-WHITESPACE CHAR

    if (s.end()) return null; //empty string
    if (verbose) System.out.println("after getchar p: " + s.p);
    Iterator<E> res =  root.find(s, verbose);
    // The absolute value keeps the length positive for reverse searches.
    if (null != res) this.last_match_length = Math.abs(s.p - startPos);

    return res;
  }

  public void add(String key, E user){
    add(new PatternDef(key,user));
  }

  public void add(PatternDef<E> pd){

    if (null == (pd.cleaned = removeMultipleWhitespaces(pd.text))){
        // ignore empty strings
        return;
    }

    root.addChild(pd);
  }

  /**
   * True only when a key matches and the match consumed the entire string. This SearchText has no
   * charMapping, so its getChar treats non-letters as separators by isLetterOrDigit.
   */
  public boolean contains(String cs){
    SearchText s = new SearchText(cs,0);

    return (null != root.find(s) && s.p == s.length);
  }

  public Vector<String> getKeys(){
    return root.getKeys();
  }

  public int getNumNodes(){
    return 1 + root.getNumChildren();
  }

  /**
   * Prints each hit's span and the first user object of the key.
   */
  static class IHitHandler implements HitHandler<HashSet<String>> {
    public void handle_hit(String source, int pos, int len, Iterator<HashSet<String>> o){
      System.out.printf("HIT: %s (%d-%d) %s\n",
        source.substring(pos, pos+len),
        pos, pos+len,
        "" + o.next());
    }
  }

  /*
     test for huge GIANT data
  */

  public static void main(String[] args) throws Exception{
    // Test driver: '-add file' loads keys, and an optional following file is then checked line by
    // line. Afterwards stdin is read as commands, or as keys or text depending on the current
    // mode.
    Vector<String>legend = null; // synonyms
    AhoCorasick<HashSet<String>> bt = new AhoCorasick<HashSet<String>>();

    for (int i = 0; i < args.length; i++){
      if (args[i].equals("-add")){
           legend = new Vector<String>();
           BufferedReader obo = new BufferedReader(new FileReader(args[++i]));
           String line = null;

           String verbose_data = "Histone H 1(0)";
           // When non-zero, the tree is searched for verbose_data after each insert; on failure
           // both trees are printed and the program exits.
           int check_test = 0; // non-zero: check the test entry after each insert

           while (null!=(line = obo.readLine())){
             legend.add(line);

             Iterator<HashSet<String>>
               hs = bt.find_from_pos(line,0);
             // A line that matches an existing key at its start joins that key's set instead of
             // becoming a key; the match need not span the whole line.
             if (null == hs){
               HashSet<String> h = new HashSet<String>();
               h.add(line);
               bt.add(line, h);
             }else
               hs.next().add(line);

             if (legend.size() % 1000 == 0) System.err.println("ADDED " + legend.size() + " synonyms...");

       if (check_test != 0 && null == bt.find_from_pos(verbose_data, 0) && check_test != 0){
          System.err.println("COULD NOT FIND TEST. >" + verbose_data + "< after inserting: " + line);
          System.out.println("COULD NOT FIND TEST. >" + verbose_data + "< after inserting: " + line);
          bt.print();
          System.err.println("TREE BEFORE LAST:");


          AhoCorasick<String>
            before = new AhoCorasick<String>();
          // Rebuilds a tree from all lines but the last to show the state before the failing
          // insert.
          for (int nn = 0; nn < legend.size()-1; nn++)
            before.add(legend.get(nn), legend.get(nn));

          before.print();


          System.exit(0);
        }
      }
      obo.close();
      System.err.println("ADD READY!");

      File syn_file = null;
      if (i < args.length-1)
        syn_file = new File(args[++i]);

      if (null != syn_file){
        legend.clear();
        BufferedReader syn_text = new BufferedReader(new FileReader(syn_file));
        String syn_line;
        while (null != (syn_line = syn_text.readLine()))
          legend.add(syn_line);
        }

        bt.print();

        for (int n = 0; n < legend.size(); n++){

          if ((n+1) % 1000 == 0) System.err.println("CHECKED " + (n+1) + " synonyms...");
          String value;

          value = legend.get(n);
          System.out.println("TEST: " + value);
          if (null == bt.find_from_pos(value, 0, false)){
            System.err.println("NOT FOUND:>" + value + "< wo ws: >" + bt.removeMultipleWhitespaces(value)  + "< ");
            System.out.println("NOT FOUND:>" + value + "< wo ws: >" + bt.removeMultipleWhitespaces(value)  + "< ");
            }else {
              System.out.println("FOUND:" + value);
            }
          }
      }
    }

    boolean VERBOSE = false;

    BufferedReader in_std = new BufferedReader(new InputStreamReader(System.in));
    String line = null;
    String modeADD = "ADD>";
    String modePRINT = "SEARCH>";
    String modeTEXTSEARCH = "TSEARCH>";
    String mode = modeADD;
    boolean reverse = false;

    System.out.print(mode);
    HitHandler<HashSet<String>> hitHandler = new IHitHandler();

    // Command words switch mode or settings; any other line is handled by the current mode.
    while(null != (line=in_std.readLine())){
      if (line.equalsIgnoreCase("-v")){
        VERBOSE = ! VERBOSE;
        System.out.print("\nset verbose to :" + VERBOSE + "\n" + mode);
        continue;
      }


      if (line.equalsIgnoreCase("INIT")){
        System.out.print("re-init tree!\n" + mode);
        bt = new AhoCorasick<HashSet<String>>();
        continue;
      }

      if (line.equalsIgnoreCase("TSEARCH")){
        mode = modeTEXTSEARCH;
        System.out.print("\n" + mode);
        continue;
      }

      if (line.equalsIgnoreCase("SEARCH")){
        mode = modePRINT;
        System.out.print("\n" + mode);
        continue;
      }

      if (line.equalsIgnoreCase("ADD")){
        mode = modeADD;
        System.out.print("\n" + mode);
        continue;
      }

      if (line.equalsIgnoreCase("print")){
        bt.print();
        System.out.print("\n" + mode);
        continue;
      }

      if (line.equalsIgnoreCase("rev")){
        reverse = ! reverse;
        System.out.print("\nreverse is " + reverse +"\n" + mode);
        continue;
      }

      if (line.equalsIgnoreCase("reverse off")){
        System.out.print("\nreverse is off.\n" + mode);
        reverse = false;
        continue;
      }


      if (line.equalsIgnoreCase("reverse on")){
        System.out.print("\nreverse is on.\n" + mode);
        reverse = true;
        continue;
      }

      if (mode.equalsIgnoreCase(modeADD)){
        String key = line;

        // generate stringbuffer from line:
        if (reverse){
          StringBuffer rev = new StringBuffer();
          rev.append(line);
          key = rev.reverse().toString();
        }

        Iterator<HashSet<String>> hs = null;

        if (reverse){
          hs = bt.rfind_from_pos(key,0);
        }else{
          hs = bt.find_from_pos(key,0);
        }

        // A new set is made unless an existing key matched the full key length.
        if (null == hs  || bt.getLastMatchLength() != key.length()){
          //all have to match
          System.out.print("\nadd " + key + " to a new set!\n" + mode);
          HashSet<String> h = new HashSet<String>();
          h.add(key);
          bt.add(key, h);
        }else{
          HashSet<String> h = hs.next();
          System.out.print("\nadd " + key + " to already defined set: " + h + "\n" + mode);
          h.add(key);
        }
        continue;
      }

      if (mode.equalsIgnoreCase(modeTEXTSEARCH)){
        System.out.println("TSEARCH LINE: " + line);
        bt.find(line, 0, hitHandler);
        System.out.print("\n" + mode);
        continue;
      }



      // A reverse lookup starts at the last char, so the line is read backwards.
      if (mode.equalsIgnoreCase(modePRINT)){
        // check contains
        Iterator<HashSet<String>> l =
          (reverse) ?
            bt.rfind_from_pos(line, line.length()-1, VERBOSE)
           : bt.find_from_pos(line,0,VERBOSE);
        if (null == l){
          System.out.print("\nNO HIT!\n" + mode);
          continue;
        }

        continue;
      }

    }
  }
}
