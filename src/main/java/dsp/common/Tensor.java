package dsp.common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Integer data over a shape. Axis 0 varies fastest: the flat offset of an element is the sum of
 * index[i] times the product of the sizes of axes 0..i-1. nofBits and unsigned say how the
 * integers are to be read; the data itself is not checked against them.
 */
public class Tensor {
    private Shape shape;
    private int[] data;
    private int nofBits;
    private boolean unsigned;

    /**
     * Signed. The array is kept, not copied.
     */
    public Tensor(Shape shape, int[] data, int nofBits) {
        this(shape, data, nofBits, false);
    }

    public Tensor(Shape shape, int[] data, int nofBits, boolean unsigned) {
        this.shape = shape;
        this.data = data;
        this.nofBits = nofBits;
        this.unsigned = unsigned;
    }

    public int[] getData() {
        return data;
    }

    public Shape getShape() {
        return shape;
    }

    public int getNofBits() {
        return nofBits;
    }

    public boolean isUnsigned() {
        return unsigned;
    }

    /**
     * Changes only the flag; the data is left as it is.
     */
    public void setUnsigned(boolean unsigned) {
        this.unsigned = unsigned;
    }

    public int getDimSize(int axis) {
        return shape.getDimSizes(axis);
    }

    public int getNofDim() {
        return shape.getNumOfDim();
    }

    public int getTotalSize() {
        return shape.getTotalSize();
    }

    public int getDataElement(int flatIdx) {
        return data[flatIdx];
    }

    /**
     * For shape [2,3,4] the strides are 1, 2 and 6, so index [1,2,3] reads element 1 + 4 + 18 = 23.
     */
    public int getDataElement(List<Integer> indices) {
        int flatIdx = 0;
        for (int axis = 0; axis < indices.size(); axis++) {
            flatIdx += indices.get(axis) * shape.getDimDistances(axis);
        }
        return data[flatIdx];
    }

    /**
     * Tiles the input: axis i of the output is in.shape[i] * repCounts[i] long and
     * out[idx] = in[idx mod in.shape]. repCounts are counts, not the target shape, e.g. [4,3,1]
     * repeats a [1,1,2] tensor into [4,3,2].
     */
    public static Tensor rep(Tensor in, Shape repCounts) {
        int nofDims = in.getNofDim();
        int[] inDims = new int[nofDims];
        int[] outDims = new int[nofDims];
        int[] inStrides = new int[nofDims];
        int outSize = 1;
        for (int axis = 0; axis < nofDims; axis++) {
            inDims[axis] = in.getDimSize(axis);
            outDims[axis] = inDims[axis] * repCounts.getDimSizes(axis);
            inStrides[axis] = in.getShape().getDimDistances(axis);
            outSize *= outDims[axis];
        }
        int[] outData = new int[outSize];
        int[] outIdx = new int[nofDims];
        for (int outFlat = 0; outFlat < outSize; outFlat++) {
            int inFlat = 0;
            for (int axis = 0; axis < nofDims; axis++) {
                inFlat += (outIdx[axis] % inDims[axis]) * inStrides[axis];
            }
            outData[outFlat] = in.data[inFlat];
            // next output index, axis 0 first
            for (int axis = 0; axis < nofDims; axis++) {
                if (++outIdx[axis] < outDims[axis]) break;
                outIdx[axis] = 0;
            }
        }
        return new Tensor(new Shape(Calc.arrayToList(outDims)), outData, in.nofBits, in.unsigned);
    }

    /**
     * Every element is value. Signed.
     */
    public static Tensor getConst(Shape shape, int value, int nofBits) {
        return new Tensor(shape, Calc.getConstArray(shape.getTotalSize(), value), nofBits);
    }

    /**
     * Writes one element per line in flat order, as hex digits of the two's complement value
     * masked to nofBits (8 bits: -1 gives ff). Missing parent folders are created. An IO error
     * goes to the TestOptions assertion.
     */
    public void writeDataToFileHexFormat(String path) {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long mask = (1L << nofBits) - 1;
        int nofDigits = (nofBits + 3) / 4;
        try (PrintWriter out = new PrintWriter(file)) {
            for (int value : data) {
                out.println(String.format("%0" + nofDigits + "x", value & mask));
            }
        } catch (IOException e) {
            TestOptions.getInstance().assertion(false, e.getMessage());
        }
    }
}
