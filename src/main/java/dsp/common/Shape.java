package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Dimension sizes of a tensor, axis 0 first. Axis 0 varies fastest, so the distance (stride) of
 * axis i is the product of the sizes of axes 0..i-1: [4,3,2] has distances [1,4,12].
 */
public class Shape {
    // Written to and read from JSON by Gson under this name.
    private List<Integer> dimSizes;

    /**
     * Copies the list, so later changes to it do not reach this shape.
     */
    public Shape(List<Integer> dimSizes) {
        this.dimSizes = new ArrayList<>(dimSizes);
    }

    public Shape(Shape other) {
        this.dimSizes = new ArrayList<>(other.dimSizes);
    }

    /**
     * Returns a new list of the sizes.
     */
    public List<Integer> getDimSizes() {
        return new ArrayList<>(dimSizes);
    }

    public int getDimSizes(int dimIdx) {
        return dimSizes.get(dimIdx);
    }

    /**
     * Returns a new list of the contiguous distances [1, s0, s0*s1, ...].
     */
    public List<Integer> getDimDistances() {
        List<Integer> distances = new ArrayList<>();
        int distance = 1;
        for (int size : dimSizes) {
            distances.add(distance);
            distance *= size;
        }
        return distances;
    }

    /**
     * The product of the sizes of axes 0..dimIdx-1.
     */
    public int getDimDistances(int dimIdx) {
        int distance = 1;
        for (int i = 0; i < dimIdx; i++) {
            distance *= dimSizes.get(i);
        }
        return distance;
    }

    public int getTotalSize() {
        return Calc.vecProduct(dimSizes);
    }

    public int getNumOfDim() {
        return dimSizes.size();
    }

    public boolean isEqual(Shape other) {
        return dimSizes.equals(other.dimSizes);
    }

    /**
     * Axis by axis integer division, e.g. [4,3,2] / [1,1,2] = [4,3,1].
     */
    public static Shape div(Shape a, Shape b) {
        return new Shape(Calc.vecDivide(a.dimSizes, b.dimSizes));
    }

    /**
     * A shape of nofDim dims, each of size value.
     */
    public static Shape getConst(int nofDim, int value) {
        return new Shape(Calc.getConstList(nofDim, value));
    }

    /**
     * A shape of nofDim ones.
     */
    public static Shape getConstShape(int nofDim) {
        return getConst(nofDim, 1);
    }

    /**
     * Merges dim dimIdx into dim dimIdx-1, e.g. [2,3,4] with dimIdx 2 gives [2,12]. The result is a
     * new shape with one dim fewer.
     */
    public static Shape uniteDimWithPrev(Shape shape, int dimIdx) {
        List<Integer> sizes = new ArrayList<>(shape.dimSizes);
        sizes.set(dimIdx - 1, sizes.get(dimIdx - 1) * sizes.get(dimIdx));
        sizes.remove(dimIdx);
        return new Shape(sizes);
    }

    /**
     * A shape of idxList.size() dims, all 1 except dim idxList[j], which gets values[j]. There may
     * be fewer values than indices: ([0,1,2], {2,3}) gives [2,3,1].
     */
    public static Shape setByIndexList(List<Integer> idxList, Integer[] values) {
        List<Integer> sizes = Calc.getConstList(idxList.size(), 1);
        for (int j = 0; j < values.length; j++) {
            sizes.set(idxList.get(j), values[j]);
        }
        return new Shape(sizes);
    }

    public static Shape setByIndexList(List<Integer> idxList, List<Integer> values) {
        return setByIndexList(idxList, values.toArray(new Integer[0]));
    }

    /**
     * The broadcast shape of two shapes: per axis, a size of 1 takes the other size. A missing
     * axis of the shorter shape counts as 1.
     */
    public static List<Integer> CalcCommonOutShape(List<Integer> shapeA, List<Integer> shapeB) {
        List<Integer> outShape = new ArrayList<>();
        int nofDim = Math.max(shapeA.size(), shapeB.size());
        for (int i = 0; i < nofDim; i++) {
            int sizeA = i < shapeA.size() ? shapeA.get(i) : 1;
            int sizeB = i < shapeB.size() ? shapeB.get(i) : 1;
            outShape.add(sizeA == 1 ? sizeB : sizeA);
        }
        return outShape;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return dimSizes.equals(((Shape) o).dimSizes);
    }

    @Override
    public int hashCode() {
        return dimSizes.hashCode();
    }

    /**
     * The sizes in list form, e.g. [4, 3].
     */
    @Override
    public String toString() {
        return dimSizes.toString();
    }
}
