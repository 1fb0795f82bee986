/*
 * Stores string keys in a compressed character tree, finds them in running text and reports the
 * handler objects attached to each key. Characters are first turned into compact codes through
 * charMapping. Code 0 stands for a space and for every unmapped char, so adding and searching
 * treat all separators alike and, by default, ignore case. add normalizes a key and walks
 * Node.addChild, which splits a node's edge where a new key diverges. find scans the text for word
 * starts and runs Node.find from each one, passing hit sets to a HitProcessor; DisributerProcessor
 * can fan these out to a per-handler HitCollector. Nodes read the tree's mapping arrays, logger
 * and within-match flag, and find_from_pos leaves its last hit length in last_match_length for get
 * to read.
 */
package lmu.utils.text;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.tuple.Tuple3;

/** implement a modified patricia tree: a compressed tree where a node holds an edge
 * (a substring of a key) instead of a single character.
 * This tree allows arbitrary (hashable) objects as handlers for a given key. 
 * 
 * If two added keys split inside an edge, the node is split and gets children
 * holding the tails of the keys as edges. 
 * 
 * Chars are mapped with a mapping array so the chars of text and keys are compared as mapped values
 */
public class PatriciaTree {
    Logger log = LogConfig.getLogger();

    /**
     * Collects, during one Node.find descent, the in-word handler set of a terminal node passed
     * and the text position where its edge ends. Node.find(HitProcessor,...) resets it before each
     * word start, and deeper nodes overwrite what shallower ones stored.
     */
    static class InwordHandlerInfo {
        Set<Object> valid_inword_handlers=null; 
        int inword_end=0;
        void reset(){valid_inword_handlers=null; inword_end=-1;}
    }
    
    /**
     * Receives one call per matched handler; DisributerProcessor turns each handler set from a
     * HitProcessor call into these single calls.
     */
    public static interface HitCollector {
        /** will be called on a full word match for a given key */
        void add(Object textobj,Object key,String text,int pos,int length);
    }

    /**
     * Receives the whole handler set matched at one text position; pos and length index the
     * original text given to find.
     */
    public static interface HitProcessor {
        /** process all handlers matching at one given position */
        void add(Object textobj,Set<Object> key,String text,int pos,int length);
    }

    /**
     * Nodes are inner objects that log through this field, so swapping the logger here changes
     * logging for the whole tree.
     */
    public void setLoggerName(String n,String level) {
        log=LogConfig.getNamedLogger(n);
        log.setLevel(level);
    } 
    
    /**
     * Adapts a HitCollector to the HitProcessor interface by calling it once per handler in the
     * set, with the same position and length for each.
     */
    static class DisributerProcessor implements HitProcessor {
        HitCollector hc;
        DisributerProcessor(HitCollector hitCollector) {
            hc=hitCollector;
        }
        public void add(Object textobj,Set<Object> keys,String t,int p, int l) {
            // A null set produces no calls.
            if (keys==null)return;
            for (Object o:keys) hc.add(textobj, o, t, p, l);
        }
    }

    /**
     * Read by Node.find when a child match follows a terminal key across a space. It is off by
     * default, and then only the handlers of the longer key are reported.
     */
    boolean handle_within_matches=false;

    static final char NonLetterChar = ' ';
    /** 
     * set if the handlers of a term are also added to the hits of a longer term
     * continuing it after a space
     * @param yes
     */
    public void setWithinMatchHandling(boolean yes) {
        handle_within_matches=yes;
    }
    
    /**
     * One reported hit. start and length are indices into text, and toString and getMatchedText
     * cut the matched span from it, so start+length must lie within the text.
     */
    public static class HitInfo {
        public Object textobj;
        public Object entry;
        public String text;
        public int start;
        public int length;
        
        public HitInfo(Object o,Object k,String t,int pos,int len) {
            textobj=o;
            entry=k;
            text=t;
            start=pos;
            length=len;
        }
        public String toString() {
            return String.format("%s (%d-%d) : %s",text.substring(start, start+length),start,start+length,entry); 
        }
        public String getMatchedText(){return text.substring(start,start+length);}
        
    }
    
    /**
     * Stores every hit it receives as a HitInfo in arrival order; find(Object,String) returns this
     * vector.
     */
    public static class DefaultHitCollector implements HitCollector {
        Vector<HitInfo> infos=new Vector<HitInfo>();
        public void add(Object o,Object k,String t,int i,int l) {
            infos.add(new HitInfo(o, k, t, i,l ));
        }
    }

    /**
     * Translates each char to a compact code set by the constructor. Code 0 marks a space and
     * every char that is not mapped. backMapping turns a code back into its representative char,
     * such as 'a' for both 'a' and 'A' in a case-insensitive tree.
     */
    public char[] charMapping=new char[Character.MAX_VALUE];
    public char[] backMapping=new char[Character.MAX_VALUE];
    /**
     * Next free code; after construction it also equals the number of codes in use, counting the
     * space's code 0.
     */
    char maxChar=0;
    /**
     * Also true for the space itself, as it shares code 0 with all unmapped chars.
     */
    public boolean isNonMappedChar(char c) {
        return charMapping[c]==0;
    }

    /**
     * Walks a subtree breadth-first from the given node, queueing each node's children when the
     * node is returned. next gives null rather than throwing once the queue is empty.
     */
    class NodeIterator implements Iterator<Node> {
        LinkedList<Node> q=new LinkedList<>();
        public NodeIterator(Node sn) {
            q.add(sn);
        }
        public boolean hasNext(){
            return !q.isEmpty();
        }
        public Node next() {
            if (!hasNext()) return null;
            Node n=q.poll();
            if (n.children!=null) 
                q.addAll(n.children.values());
            return n;
        }

    }
    /**
     * Yields the word-boundary handlers stored in a subtree, node by node in breadth-first order.
     * In-word handlers are not included, and a handler appears once for each node that holds it.
     */
    class ObjIterator implements Iterator {
        LinkedList<Node> q=new LinkedList<>();
        Iterator objIt=null;
        ObjIterator(Node sn) {
            q.add(sn);
            getNextObjIterator();
        }
        ObjIterator(Collection<Node> col){
            q.addAll(col);
            getNextObjIterator();
        }
        /**
         * Moves to the next queued node with a non-empty handler set, enqueueing the children of
         * each node it passes, and leaves objIt null when none remains.
         */
        Iterator getNextObjIterator(){ 
            objIt=null;
            while (q.size()>0) {
                Node sn=q.poll();
                if (sn.children!=null)
                    q.addAll(sn.children.values());
                if (sn.handlers==null || sn.handlers.size()==0) continue;
                return objIt=sn.handlers.iterator();
            }
            return null;
        }
        public boolean hasNext() {
            // Refills objIt only when the current node's handlers are used up, so repeated hasNext
            // calls do not skip handlers.
            if (objIt==null || !objIt.hasNext()) getNextObjIterator();
            return objIt!=null && objIt.hasNext();
        }
        public Object next() {
            if (!hasNext()) return null;
            return objIt.next();
        }
    }
    /**
     * Condenses a node's handler set to a count and a value; a null result or a count below 2
     * drops the node from getTransformedSortedAmbigs.
     */
    public static interface Reducer<A> {
        Pair<Integer,A> reduce(Set handler);
    }
    /**
     * Lists keys shared by several handlers. A node is kept only if it holds at least two
     * word-boundary handlers and the reducer still reports a count of 2 or more. The reduced count
     * and value go into the tuple together with the node's rebuilt key.
     */
    public <A> Vector<Tuple3<Integer,String,A>> getTransformedSortedAmbigs(Reducer<A> r) {
        Vector v=new Vector();
        Iterator it=new NodeIterator(root);
        while (it.hasNext()) {
            Node sn=(Node)it.next();
            if (sn.handlers==null||sn.handlers.size()<2) continue;
            Pair<Integer,A> p=r.reduce(sn.handlers);
            if (p==null || p.getFirst()<2) continue;
            v.add(new Tuple3(p.getFirst(),sn.getKey(),p.getSecond()));
        }
        // Sorts by Tuple3's own ordering and then reverses, so the list is descending in that
        // ordering.
        Collections.sort(v); Collections.reverse(v);
        return v;
    }
    /**
     * Same scan without a reducer: each node with two or more word-boundary handlers yields its
     * handler count, its rebuilt key and the handler set itself.
     */
    public Vector<Tuple3<Integer,String,Set>> getSortedAmbigs() {
        Vector v=new Vector();
        Iterator it=new NodeIterator(root);
        while (it.hasNext()) {
            Node sn=(Node)it.next();
            if (sn.handlers==null||sn.handlers.size()<2) continue;
            v.add(new Tuple3(sn.handlers.size(),sn.getKey(),sn.handlers));
        }
        Collections.sort(v); Collections.reverse(v);
        return v;
    }
        
    /**
     * Counts and iterates the handlers of all keys that start with s; returns null when no key
     * does.
     */
    public Pair<Integer,Iterator> lookupPrefix(String s) {
        return lookupPrefix(s, false);
    }
    public Pair<Integer,Iterator> lookupPrefix(String s,boolean force_update_count) {
        return root.lookupPrefix(s,force_update_count);
    }
    // nodes
    class Node  {
        /**
         * Mapped code of the first char of this node's part of the key, under which the parent
         * stores this node; getKey never reads the root's value.
         */
        char key='$';
        Node(Node p,char key) {
            parent=p;this.key=key;
        }
        boolean terminal=false;
        /**
         * edge holds a whole key, while s and e bound the part of it that this node stands for. A
         * node reached after k key chars has s equal to k, so indices into edge and into any key
         * passing through line up.
         */
        String edge=null;
        int s=0,e=0;
        Node parent=null;
        HashMap<Character,Node> children=null;
        /**
         * Handlers of keys that must end at a word boundary; a split hands this same set object to
         * the new node.
         */
        Set<Object> handlers=null;
        /// handlers of keys added without word boundary
        Set<Object> in_word_handlers=null; 
        /**
         * Cached count of word-boundary handlers in this subtree; null until getNumTerminals fills
         * it, and only a forced update clears it.
         */
        Integer numTerminals = null;
        
        public Pair<Integer,Iterator> lookupPrefix(String s){
            return lookupPrefix(s,false);
        }
        public Pair<Integer,Iterator> lookupPrefix(String s,boolean force_update_count){
            return lookupPrefix(new SearchText(null,s,0,s.length()),force_update_count);
        }
        /**
         * Follows the text along edges and children using mapped codes. When the text runs out,
         * even in the middle of an edge, this node's subtree holds every key with that prefix.
         * Example: with keys New York and New Jersey, each with one handler, lookupPrefix("new")
         * stops inside the root's edge and returns a count of 2 and both handlers.
         */
        public Pair<Integer,Iterator> lookupPrefix(SearchText st,boolean force_update_count){
            if (edge!=null)
                for (int i=s;i<e && !st.end();i++,st.inc()) 
                    if (charMapping[edge.charAt(i)]!=charMapping[st.getChar()]) return null;
            if (st.end())
                return new Pair<>(getNumTerminals(force_update_count),new ObjIterator(Node.this));
            // The char read here is used up as the child's key, so the child's edge comparison
            // starts at the next char.
            char ch=charMapping[st.getChar()];
            st.inc();
            if (children==null) return null;
            Node n=children.get(ch);
            if (n==null) return null;
            return n.lookupPrefix(st,force_update_count);
        }
        
        /**
         * Sums this node's word-boundary handlers and, recursively, those of all its descendants,
         * caching each node's total; force_update clears the caches across the whole subtree
         * before recounting.
         */
        public int getNumTerminals(boolean force_update){
            if (force_update) numTerminals=null;
            if (numTerminals!=null) return numTerminals;
            numTerminals=handlers==null ? 0 : handlers.size();
            if (children!=null)
                for (Node n:children.values()) 
                    numTerminals+=n.getNumTerminals(force_update);
            return numTerminals;
        }
        /**
         * Counts all descendants, not just direct children; getNumNodes adds one for the root.
         */
        int getNumChildren() {
            if (children==null) return 0;
            int n=0;for (Node s:children.values()) n+=1+s.getNumChildren();
            return n;
        }
        
        /**
         * Scans t from p and runs a tree search at each word start, passing in-word hits and
         * word-boundary hits to hc with positions and lengths in the original text.
         */
        public void find(HitProcessor hc,Object textobj,String t, int p) { 
            String orig=t;
            InwordHandlerInfo iwh=new InwordHandlerInfo();
            SearchText st=new SearchText(t.toLowerCase(),p,t.length(),charMapping);
            st.setSearchText(t);
            int p_match_st=0;
            while (st.p<st.length) {
                // A position is a word start when its char is a letter or digit and the char
                // before it is not; every other position is skipped one char at a time.
                if (!Character.isLetterOrDigit(st.getChar())) {st.p++;continue;}
                if (st.p>0 && Character.isLetterOrDigit(st.getChar(st.p-1))) {st.p++;continue;}
                p_match_st=st.p;
                st.match_start=st.p;
                iwh.reset();
                // A failed find may leave st.p anywhere, even past later word starts; the search
                // goes on one character past the match start and the boundary test above skips
                // ahead to the next word start.
                Set<Object> set=find(st,iwh);
                /// handle all hits for the "prefix" term in a word ...
                if (iwh.valid_inword_handlers!=null) {
                    // The in-word hit runs from the match start to the end of the deepest terminal
                    // edge with in-word handlers, even when no word-boundary key matched there.
                    int l=iwh.inword_end-st.getMatchStart();
                    hc.add(textobj,iwh.valid_inword_handlers,orig,p_match_st,l);
                }
                if (set==null) {
                    log.debug("NO HIT FOUND: %d-%d (%s)\n",p_match_st,st.p,t.substring(p_match_st,st.p));
                    st.p=p_match_st+1;
                } else {
                    log.debug ("got hits: "+set);
                    // On a hit, st.p is left past the match, so word starts inside the matched
                    // span are not searched again. For key New York in the text Visit New York
                    // now, the next search begins at now.
                    int l=st.p-p_match_st;
                    // getHit reads past a run of separators after the match; drop them from the
                    // hit length, as AhoCorasick does.
                    while (l>0 && charMapping[t.charAt(p_match_st+l-1)]==0) l--;
                    String match=t.substring(p_match_st,p_match_st+l);
                    hc.add(textobj,set,orig,p_match_st,l);
                    log.trace("invoke hit collector on >%s< : %s",match,set);
                }
            }
        }

        /**
         * A terminal node yields its word-boundary handlers only when the text ends here or the
         * next char is not a letter or digit, so a key does not match the front of a longer word.
         * A node that is not terminal yields null.
         */
        Set<Object> getHit(SearchText st) {
            return !terminal ? null : 
                    (st.end()||!Character.isLetterOrDigit(st.getChar())) ? handlers : null;
        }
        /**
         * Matches the text from st.p against this node's edge, then descends into the child for
         * the next mapped char, preferring the longer key. On success st.p is left after the
         * matched text, and in-word hits are recorded in iwhi along the way.
         */
        Set<Object> find(SearchText st,InwordHandlerInfo iwhi ) {
            if (log.isDebugEnabled()){
                log.debug("edge: >%s< terminal :%s searchtext: %s... pos: %d reverse: %s \n",edge==null ? "NONE" : edge.substring(s),terminal, st.s.substring(st.p,Math.min(st.s.length(),st.p+20)),st.p,""+st.reverse);
            }
            if (edge!=null){
                if (log.isDebugEnabled()){
                    log.debug("test entry: "+edge.substring(0,e)+"\nREAL TEST: \n"+edge.substring(s,e)+"\n"+st.s.substring(st.p));
                }
                // An edge longer than the rest of the text cannot match, so it is rejected before
                // any char is compared.
                if ((e-s)>st.remaining_length()) {log.debug("remaining length: %s is less then needed: %d pos: %d end: %d",st.remaining_length(),e-s,s,e);return null;}
                int i;
                for (i=s;i<e && !st.end();i++,st.inc()) {
                    char ch1=edge.charAt(i),ch2;
                    // Comparing mapped codes makes separators equal: a space, a hyphen and every
                    // other unmapped char all map to 0. So key New York also matches New-York in
                    // the text, and in a case-insensitive tree it matches NEW york too.
                    if (charMapping[ch1]!=charMapping[ch2=st.getChar()]) {
                        log.debug("mistmacth at edge pos: %d text char: %c edge char: %c",i,ch2,ch1);
                        return null;
                    }
                }
                log.debug("after edge test: i: %d e: %d",i,e);
                // The text ended inside the edge, so the key is longer than the text.
                if (i<e) return null;
            }
            int lc=-1;
            // lc keeps the position just after this terminal edge as a fallback match end. In-word
            // handlers found deeper replace the ones stored here.
            if (edge!=null && terminal){
                if (log.isDebugEnabled()){
                    log.debug("GOT HIT AT TERMINAL EDGE: "+edge+" in word handlers: "+(in_word_handlers==null ? 0 : in_word_handlers.size()));
                }
                lc=st.p;
                if (in_word_handlers!=null) {
                    iwhi.valid_inword_handlers=in_word_handlers;
                    iwhi.inword_end=lc;
                }
            }

            if (st.end() || children==null) {
                log.debug("end of text or end of pattern");
                return getHit(st);
            }
            char ch1,ch;

            ch1=st.getChar();
            ch=charMapping[ch1];
            Node child=children.get(ch);

            log.debug("check child for next char: %c (mapped: %c) exists: %s",ch1,ch,child!=null);
            if (child==null) { 
                return getHit(st);
            }
            if (log.isDebugEnabled()){
                log.debug("matched char: "+st.getChar(st.p)+" go on");
                log.debug("\ngo deeper with char >"+ch1+"< child terminal: "+child.terminal);
            }
            int pos=st.p;
            // Records whether this node ended a word-boundary key and a space follows, so that a
            // longer key continuing after that space can also carry this key's handlers.
            boolean endofword=terminal&&handlers!=null&&(st.getChar()==' ');
            int x=st.inc();
            Set<Object> c_set=child.find(st,iwhi);
            if (c_set!=null) { 
                // Example with this flag on and keys New York and New York City: the text New York
                // City returns a copy holding the handlers of both keys.
                if (handle_within_matches) {
                    // Merges into a copy, as the set the child returned is its own handlers set.
                    if (endofword)  {c_set=new HashSet<Object>(c_set); c_set.addAll(handlers);}
                }
                return c_set;
            }
            else {
                /// if this node had a valid hit, go back to its position
                if (lc>0) {
                    // Example with keys New York and New York City: for the text New York Cinema
                    // the City branch fails, st.p returns to the end of York, and the following
                    // space lets getHit report New York.
                    log.debug("%s return to own valid match pos",edge);
                    st.p=lc;
                    return getHit(st);
                }
                st.p=x;
                if (log.isDebugEnabled()){
                    log.debug("NOT MATCHED go back to hit prefix: >"+st.s.substring(st.p-s-1,st.p)+"< edge: "+edge+" terminal: "+terminal+" real edge: "+(edge==null ? "none" : edge.substring(0,s)));
                }
            }
            return getHit(st);
        }
        
        public void addChild(String key, Object handler,boolean start_at_word_boundary ) {
            addChild(key,0,handler,start_at_word_boundary);
        }
        public void addChild(String key, Object handler ) {
            addChild(key,0,handler, true);
        }
        void addHandler(Object obj){
            addHandler(obj, true);
        }
        /**
         * Keys added without the word-boundary rule go into a separate set that is reported only
         * through InwordHandlerInfo. Both sets are hash sets, so adding the same handler twice
         * keeps one copy.
         */
        void addHandler(Object obj,boolean is_wordboundary){
            log.debug("will add hit handler to edge: >%s< at word: %s",edge,is_wordboundary);
            if (!is_wordboundary) {
                if (in_word_handlers==null) in_word_handlers=new HashSet<Object>(1);
                in_word_handlers.add(obj);
                return;
            }
            if (handlers==null) handlers=new HashSet(1);
            handlers.add(obj);
        }
        /**
         * Finds or creates the child for the mapped code of ch, so chars with the same code, such
         * as A and a in a case-insensitive tree, share one child.
         */
        Node getChild(char ch) {
            if (children==null) children=new HashMap<Character,Node>();
            char mapped=charMapping[ch];
            Node c=children.get(mapped); 
            if (c==null)
                children.put(mapped,(c=new Node(this,mapped)));
            return c;
        }
        void addChild(String key, int pos, Object handler) { addChild(key,pos,handler,true);}
        /**
         * Inserts key from index pos below this node. Example: adding New York to an empty tree
         * stores it whole as the root's edge. Adding New Jersey then matches New and the space and
         * splits at index 4: a child under y takes ork (s=5, e=8) with the old handlers, the root
         * is trimmed to New and the space, and a new child under j gets ersey (s=5, e=10).
         */
        void addChild(String key, int pos, Object handler,boolean word) {
            // A node with no edge and no children is either fresh, and then takes the rest of the
            // key as its edge, or already terminal, and then the key either ends here or goes on
            // in a child.
            if (children==null && edge==null) {
                if (!terminal) {
                    edge=key; s=pos; e=key.length(); terminal=true;  
                    addHandler(handler,word);
                } else {
                    if (pos>=key.length()) { addHandler(handler,word);return; }
                    getChild(key.charAt(pos)).addChild(key,pos+1,handler,word);
                }
                return;
            } 
            
            Node split_node= null,child=null;
            boolean terminating=false; 
            int pe=pos,edgepos=s;
            if (e-s>0) {
                /// check all chars if the edge matches ...
                for (edgepos=s,pe=pos;edgepos<e && pe<key.length() && charMapping[key.charAt(pe)]==charMapping[edge.charAt(edgepos)];edgepos++,pe++) ;
                // The key leaves the edge before its end. The edge tail from edgepos, with the
                // terminal flag, handlers and children, moves to split_node, and this node keeps
                // only the shared part.
                if (edgepos<e) {
                    split_node=new Node(this,charMapping[edge.charAt(edgepos)]);
                    split_node.terminal=terminal;
                    split_node.edge=edge;split_node.handlers=handlers;split_node.in_word_handlers=in_word_handlers;split_node.children=children;
                    if (children!=null) for (Node c:children.values()) c.parent=split_node;
                    // The char at edgepos becomes split_node's key in the children map, so its own
                    // part starts one char later.
                    split_node.e=e;split_node.s=edgepos+1;
                    if (split_node.e==split_node.s) {}
                    in_word_handlers=null;
                    handlers=null;
                    terminal=false;
                    /// edit this node ..
                    e=edgepos;children=new HashMap();
                    children.put(charMapping[edge.charAt(edgepos)],split_node);
                    // and check if the split happens at the end of the new key ....
                    if (e==s) edge=null;
                    if (pe==key.length()) { 
                        // The whole key is stored as the edge, while s and e give the part that
                        // belongs to this node; print uses the whole edge to show the
                        // full key.
                        terminal=true;edge=key; 
                        addHandler(handler,word); 
                        return;
                    }
                } else if (pe==key.length() && edgepos==e) {
                    terminal=true;edge=key; 
                    addHandler(handler,word);
                    return;
                } 
                // The edge is used up and the key goes on; the char at pe picks the child below.
                pos=pe;
            } else if (pos==key.length()) { 
                terminal=true;edge=key; 
                addHandler(handler,word); 
                return;
            }
            if (child==null) child=getChild(key.charAt(pos));
            if (!terminating) child.addChild(key,pos+1,handler,word);
        }
        
        /**
         * Rebuilds keys from the root. Each child's key char comes from backMapping and each edge
         * part from the stored key, so New York and New Jersey in a case-insensitive tree come
         * back as New york and New jersey.
         */
        public Vector<String> getKeys() {
            Vector<String> v=new Vector<String>();
            getKeys("",v);
            return v;
        }
        void getKeys(String prefix,Vector<String> keys) {
            if (edge!=null) prefix+=edge.substring(s,e);
            if (terminal) keys.add(prefix);
            if (children==null) return;
            for (Node n:children.values()) {
                n.getKeys(prefix+backMapping[n.key],keys);
            }
        }
        /**
         * Rebuilds the same text for one node by following parent links up to the root.
         */
        String getKey() { 
            String pref=(parent==null ? "" : parent.getKey()+backMapping[key]);
            if (edge!=null) pref+=edge.substring(s,e);
            return pref;
            
        }
        /**
         * Prints the subtree indented by depth, showing for each terminal node its full stored key
         * and its in-word and word-boundary handler counts.
         */
        void print(String prefix) {
            String info=String.format("hh: %d/%d",in_word_handlers==null ? 0 : in_word_handlers.size(),handlers==null ? 0 : handlers.size());
            if (edge!=null) System.out.println(">"+edge.substring(s,e)+"<"+(terminal?"$::"+edge+" "+info:""));
            else System.out.println(terminal ? "$ "+info :"");
            if (children==null) return;
            for (Node n:children.values()) {
                char mapped=backMapping[n.key];
                System.out.print(prefix+" -->"+mapped+"<:");n.print(prefix+"  ");
            }
        }
        
    }
    /// tree
    Node root=new Node(null,'$');
    /**
     * Case-insensitive tree with only the space, letters and digits mapped.
     */
    public PatriciaTree() {this(null);}
    
    public PatriciaTree(String extraChars) {
        this(extraChars,false);
        
    }
    /**
     * Assigns codes in order: space 0, then a to z as 1 to 26. In a case-sensitive tree A to Z get
     * 27 to 52 and digits 53 to 62; otherwise uppercase letters share the lowercase codes and
     * digits get 27 to 36. Each extra char still at code 0 gets the next code.
     */
    public PatriciaTree(String extraChars, boolean caseSensitive) {
        int c=0;
        while (c<(int)Character.MAX_VALUE) charMapping[c++]=0;
        // The space gets code 0, the same as every unmapped char, so all separators compare equal.
        charMapping[' ']=maxChar;backMapping[maxChar++]=' ';
        for (c='a';c<='z';c++) {backMapping[maxChar]=(char)c; charMapping[c]=maxChar++;}
        for (c='A';c<='Z';c++) {
            if (!caseSensitive)  charMapping[c]=charMapping[Character.toLowerCase((char)c)];
            else {backMapping[maxChar]=(char)c; charMapping[c]=maxChar++;}
        }
        for (c='0';c<='9';c++) {
            backMapping[maxChar]=(char)c; charMapping[c]=maxChar++;
        }
        // An extra char that already holds a nonzero code, including one repeated in extraChars,
        // is skipped.
        if (extraChars!=null) for (int i=0;i<extraChars.length();i++) {
            char c2=extraChars.charAt(i);
            if (charMapping[c2]!=0) continue;
            backMapping[maxChar]=c2; charMapping[c2]=maxChar++;
        }
        log.debug("GOT CHARMAPPING, maxChar: "+maxChar);
    }
    public void print() {
        root.print("");
    }
    /** 
     * replace runs of unmapped chars in the text t by a single space and trim them;
     * returns null if nothing is left
     * @param t
     */
    public String removeMultipleWhitespaces(String t) {
        // Example: "  New   York! " becomes "New York". The leading run becomes one space that is
        // then skipped, the inner run becomes one space, and the trailing run, with the ! in it,
        // is dropped; an empty or all-separator text gives null.
        char[] cc=new char[t.length()];
        int ci=0;boolean in_spaces=false;
        for (int i=0;i<cc.length;i++) {
            char c=t.charAt(i);
            if (charMapping[c]==0) {
                if (in_spaces) continue;
                in_spaces=true; c=' ';
            } else in_spaces=false;
            cc[ci++]=c;
        }
        if (ci>0 && charMapping[cc[(ci-1)]]==0) ci--;
        int start=0;
        while (start<cc.length && charMapping[cc[start]]==0) start++;
        if (start>=ci) return null;
        t=new String(cc,start,ci-start);
        return t;
    }
    /**
     * Searches the whole term from its start. A hit that ends before the term does is discarded,
     * so only a key equal to the term in mapped codes returns handlers.
     */
    public Set<Object> lookUp(String term) {
        SearchText st=new SearchText(term.toLowerCase(),0,term.length(),charMapping);
        st.setSearchText(term);
        InwordHandlerInfo iwhi=new InwordHandlerInfo();
        Set<Object> s= root.find(st,iwhi);
        if (!st.end()) return null;
        return s;
    }
    /** lookup a given text */
    public Vector<HitInfo> find(String t) {
        return find((Object)null,t);
    }
    /**
     * Collects all hits in t through a DefaultHitCollector; textobj is passed to each HitInfo
     * unchanged.
     */
    public Vector<HitInfo> find(Object textobj,String t) {
        DefaultHitCollector v=new DefaultHitCollector();
        find(v,textobj,t);
        return v.infos;
    }
    /**
     * the text reported for every hit will be the orig text
     */
    public void find(HitCollector hc,Object textobj,String t) {
        find(hc, textobj, t, 0);
    }
    public void find(HitProcessor hc,Object textobj,String t) {
        find(hc, textobj, t, 0);
    }
    /**
     * Wraps hc so it gets one call per handler instead of one per handler set.
     */
    public void find(HitCollector hc,Object textobj,String t, int p) {
        root.find(new DisributerProcessor(hc),textobj,t,p);
    }
    public void find(HitProcessor hc,Object textobj,String t, int p) {
        root.find(hc,textobj,t,p);
    }
    
    /**
     * Set by find_from_pos on each hit and left unchanged on a miss, so it is meaningful only
     * right after a successful call.
     */
    int last_match_length=-1;
    public int getLastMatchLength() {return last_match_length;}
    /**
     * Exact-key lookup through find_from_pos: the key is normalized first, and handlers are
     * returned only if the hit covers the whole normalized key.
     */
    public Collection<Object> get(String key) { 
        Collection<Object> obs;
        key=removeMultipleWhitespaces(key);
        if ((obs=find_from_pos(key,0)) == null) return null;
        return getLastMatchLength()==key.length()  ? obs : null;
    }

    public Collection<Object> find_from_pos(String t,int pos) {
        return find_from_pos(t,pos,false); 
    }
    public Collection<Object> rfind_from_pos(String t,int pos) {
        return rfind_from_pos(t,pos,false); 
    }
    public Collection<Object> find_from_pos(String t,int pos,boolean verbose) {
        return find_from_pos(t,pos,verbose, false);
    }
    public Collection<Object> rfind_from_pos(String t,int pos,boolean verbose) {
        return find_from_pos(t,pos,verbose, true);
    }
    /**
     * Matches from pos, forward or, with reverse set, backward through SearchText; one separator
     * at pos is skipped first.
     */
    Collection<Object> find_from_pos(String t,int pos,boolean verbose, boolean reverse) {
        log.debug("find text:"+t+":"+pos+"  in tree!");
        SearchText st=new SearchText(t,pos,reverse);
        st.setCharmap(charMapping);
        if (st.end()) return null;
        if (charMapping[st.getChar()]==0) st.inc();
        if (st.end()) return null;
        if (verbose) System.out.println("after getchar p: "+st.p);
        InwordHandlerInfo iwhi=new InwordHandlerInfo();
        Set<Object> s= root.find(st,iwhi);
        // abs keeps the length positive whichever way st.p moved.
        if (s!=null)last_match_length=Math.abs(st.p-pos);
        return s;
    }
    public void add(String key, Object handler) {
        add(key, handler, true);
    }

    /**
     * Collapses separator runs in the key and trims it; a key that is empty after that is ignored.
     * With start_at_word_boundary false the handler is reported even where the key ends inside a
     * word, such as auto in automobile, though the match must still begin at a word start.
     */
    public <A, B> void add(String key, Object handler, boolean start_at_word_boundary) {
        key=removeMultipleWhitespaces(key);
        if (key==null) return;
        log.debug ("WILL ADD SYNONYM >%s< at word boundary: %s",key,start_at_word_boundary);
        root.addChild(key,handler,start_at_word_boundary);
    }
    /**
     * True only when the search matched and used up the whole key.
     */
    public boolean contains(String key) {
        SearchText s=new SearchText(key,0);
        InwordHandlerInfo iwhi=new InwordHandlerInfo();
        if (root.find(s,iwhi)==null || s.p!=s.length) return false;
        return true;
    }
    
    public Vector<String> getKeys() { return root.getKeys();}
    public int getNumNodes() {
        return 1+root.getNumChildren();
    }
    /**
     * Debug collector that prints each hit as a tab-separated line of text object, handler, text,
     * start and length, and counts the hits.
     */
    static class IHitCollector implements HitCollector {
        String info=null;
        int count=0;
        String cur_id;
        public IHitCollector(String info){this.info=info;}
        public void setSentenceId(String id) {
        }
        public void add(Object o,Object k,String t,int i,int l )  {
            count++;
            System.out.printf("%s\t%s\t%s\t%d\t%d\n",o,k,t,i,l);
        }
    }
    /**
     * Command-line tester. -syn file adds each non-empty synonym from lines of the form
     * id:syn1|syn2 with itself as handler, -i file times find over tab-separated lines of text
     * object and text and then exits, and -add exits at once. Otherwise an interactive loop on
     * standard input switches modes by command words and adds or searches every other line.
     */
    public static void main(String[] args) throws Exception {
        LogConfig.configureLog(null, true);
            PatriciaTree pt=new PatriciaTree();
            HashSet diff=new HashSet();
            for (int i=0;i<args.length;i++) {
                if (args[i].equals("-i")) {
                    long time=System.currentTimeMillis();
                    BufferedReader f=new BufferedReader(new FileReader(args[++i]));
                    String key;
                    while ((key=f.readLine())!=null) {
                        int x=key.indexOf('\t');
                        if (x<0) continue;
                        pt.find(key.substring(0,x),key.substring(x+1));
                    }
                    f.close();
                    long ltime=System.currentTimeMillis();
                    System.out.printf("took: %2.3f sec\n",(ltime-time)/1000.);
                    return;
                }
                if (args[i].equals("-syn")) {
                    long time=System.currentTimeMillis();
                    int count=0,count2=0;
                    BufferedReader f=new BufferedReader(new FileReader(args[++i]));
                    String line;
                    while ((line=f.readLine())!=null) {
                        int x=line.indexOf(':');
                        if (x<0) continue;
                        // The | is escaped because split takes a regular expression; empty pieces
                        // are skipped below.
                        String id=line.substring(0,x),syns[]=line.substring(x+1).split("\\|");
                        count++;
                        x=0;
                        for (String s:syns) {
                            if (s.length()==0)continue;
                            pt.add(s,s);
                            diff.add(s);
                            count2++;
                        }
                    }
                    f.close();
                    long ltime=System.currentTimeMillis();
                    System.out.printf("added %d records, %d syns (%d distinct) took: %2.3f sec\n",count,count2,diff.size(),(ltime-time)/1000.);
                } else if (args[i].equals("-add")) {
                    return;
                }
            }
            boolean verbose=false;
            BufferedReader f=new BufferedReader(new InputStreamReader(System.in));
            String l=null;
            // In ADD mode each line is added with a null handler and in ADDNOWORD mode as an
            // in-word key with itself as handler. TSEARCH prints all hits in the line, and SEARCH
            // also runs find_from_pos or, with rev on, rfind_from_pos from the last char.
            String mode="ADD>";
            boolean rev=false;
            System.out.print(mode);    System.out.flush();
            int c=0;
            while ((l=f.readLine())!=null) { 
                System.out.print(mode);
                System.out.flush();
                if (l.equalsIgnoreCase("-v")) {verbose=!verbose;System.out.print("\nset verbose to :"+verbose+"\n"+mode);continue;}
                if (l.equalsIgnoreCase("INIT")) {System.out.print("re-init tree!\n"+mode); pt=new PatriciaTree();continue;}
                if (l.equalsIgnoreCase("TSEARCH")) {
                    mode="TSEARCH>";
                    System.out.print("\n"+mode);
                    continue;
                }
                if (l.equalsIgnoreCase("SEARCH")) {
                    mode="SEARCH>";
                    System.out.print("\n"+mode);
                    continue;
                }
                if (l.equalsIgnoreCase("ADDNOWORD")) {
                    mode="ADDNOWORD>";
                    System.out.print("\n"+mode);
                    continue;
                }
                if (l.equalsIgnoreCase("ADD")) {
                    mode="ADD>";
                    System.out.print("\n"+mode);
                    continue;
                }
                if (l.equalsIgnoreCase("print")) {
                    pt.print();
                    System.out.print("\n"+mode);
                    continue;
                }
                if (l.equalsIgnoreCase("rev")) {
                    rev=!rev;
                    System.out.print("\nreverse is "+(rev)+"\n"+mode);
                    continue;
                }
                if (l.equalsIgnoreCase("reverse off")) {
                    System.out.print("\nreverse is off.\n"+mode);
                    rev=false;
                    continue;
                }
                if (l.equalsIgnoreCase("reverse on")) {
                    System.out.print("\nreverse is on.\n"+mode);
                    rev=true;
                    continue;
                }
                if (mode.equalsIgnoreCase("ADDNOWORD>")) {
                    System.out.println("add >"+l+"< as no word boundary key");
                    pt.add(l,l,false);continue;
                }
                if (mode.equalsIgnoreCase("ADD>")) {pt.add(l,null);continue;}
                if (mode.equalsIgnoreCase("TSEARCH>")) {
                    System.out.println("TSEARCH LINE: "+l);
                    pt.find(new IHitCollector("tmp"),"tmp",l);
                    System.out.print("\n"+mode);
                    continue;
                }
                if (mode.equalsIgnoreCase("SEARCH>")) {
                    System.out.print("will look for: "+l+" reversE: "+rev+" in diff: "+diff.contains(l));
                    pt.find(new IHitCollector("tmp"),"tmp",l);
                    Collection o=rev ? pt.rfind_from_pos(l,l.length()-1,verbose) : pt.find_from_pos(l,0,verbose); 
                    // A set holding only the null handler of ADD mode still has size 1 and counts
                    // as a hit here.
                    if (o==null || o.size()==0 ) {
                        System.out.print("\nNO HIT!\n"+mode);
                    } else {
                        System.out.print("\ngot "+o.size()+" hits! first: "+o.iterator().next()+"\n"+mode);
                        System.out.println("check handlers:");
                        pt.find(new IHitCollector("dummy"),"dummy",l);
                    }
                }
            }
        }
}
