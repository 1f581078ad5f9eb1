package dsp.common;

/**
 * A pair of values. The two public fields are the whole state, so Gson writes and reads it as
 * {"first": ..., "second": ...}.
 */
public class Tuple2<A, B> {
    public A first;
    public B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
