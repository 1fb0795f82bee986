package lmu.utils.index;

public interface Indexer<A> {

    void write(A el, int idx);

    // must be thread-safe //
    A read(int idx) ;

    int size() ;
}
