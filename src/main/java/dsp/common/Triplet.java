/*
 * Holds three values of independent types, fixed at construction; only the first can be read back,
 * through getFirst.
 */
package dsp.common;

/**
 * Three values of any types.
 */
public class Triplet<A, B, C> {
    private A first;
    private B second;
    private C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }
}
