package dsp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A mantissa tensor with its exponent tensor. The value of an element is
 * mant * 2^exp / 2^(nofBits-1), or / 2^nofBits when the mantissa is unsigned.
 * The exponent has as many axes as the mantissa; each of its axes is either 1 (one exponent shared
 * along that axis) or the mantissa's size (one exponent per element along it).
 * The static operations return a new Etensor and apply the same change to the exponent, where a
 * size-1 exponent axis stays 1. Axis 0 varies fastest in both tensors.
 */
public class Etensor {
    private Tensor mant;
    private Tensor exp;

    /**
     * Empty: no mantissa and no exponent. cat skips it.
     */
    public Etensor() {
    }

    /**
     * Fixed point: the exponent is a single 0 with every axis of size 1, sized like DBox sizes
     * exponents (at least 8 bits).
     */
    public Etensor(Tensor mant) {
        this(mant, Tensor.getConst(new Shape(Calc.getConstList(mant.getNofDim(), 1)), 0, Math.max(8, mant.getNofBits())));
    }

    public Etensor(Tensor mant, Tensor exp) {
        this.mant = mant;
        this.exp = exp;
    }

    public Tensor getMant() {
        return mant;
    }

    public Tensor getExp() {
        return exp;
    }

    public int getNofDim() {
        return mant.getNofDim();
    }

    /**
     * One pattern per axis; the output shape is the pattern lengths. A size-1 exponent axis is
     * kept whole.
     */
    public Etensor getSlice(List<Pattern> patterns) {
        List<Pattern> expPatterns = new ArrayList<>();
        for (int axis = 0; axis < patterns.size(); axis++) {
            if (exp.getDimSize(axis) == 1) {
                expPatterns.add(new Pattern(0, 1, 1));
            } else {
                expPatterns.add(patterns.get(axis));
            }
        }
        return new Etensor(sliceTensor(mant, patterns), sliceTensor(exp, expPatterns));
    }

    /**
     * The element values in the mantissa's flat order, the exponent broadcast along its size-1
     * axes. A signed 8-bit mantissa 64 with exponent 2 gives 64 * 4 / 128 = 2.0.
     */
    public double[] getFloatData() {
        int nofBits = mant.getNofBits();
        double normFactor = mant.isUnsigned() ? Math.pow(2, nofBits) : Math.pow(2, nofBits - 1);
        int nofDims = mant.getNofDim();
        int[] dims = getDims(mant);
        // a size-1 exponent axis gets stride 0, so every index along it reads the same exponent
        int[] expStrides = new int[nofDims];
        for (int axis = 0; axis < nofDims; axis++) {
            expStrides[axis] = (exp.getDimSize(axis) == 1) ? 0 : exp.getShape().getDimDistances(axis);
        }
        int totalSize = mant.getTotalSize();
        double[] floatData = new double[totalSize];
        int[] idx = new int[nofDims];
        for (int flatIdx = 0; flatIdx < totalSize; flatIdx++) {
            int expFlatIdx = 0;
            for (int axis = 0; axis < nofDims; axis++) {
                expFlatIdx += idx[axis] * expStrides[axis];
            }
            floatData[flatIdx] = mant.getData()[flatIdx] * Math.pow(2, exp.getData()[expFlatIdx]) / normFactor;
            nextIndex(idx, dims);
        }
        return floatData;
    }

    /**
     * Size N at dimIdx becomes newDimSizeLeft followed by N/newDimSizeLeft, the left part varying
     * faster; the data is not moved. [12] split by 3 gives [3,4].
     */
    public static Etensor splitDim(Etensor e, int dimIdx, int newDimSizeLeft) {
        Tensor mant = splitTensor(e.mant, dimIdx, newDimSizeLeft);
        int expLeft = (e.exp.getDimSize(dimIdx) == 1) ? 1 : newDimSizeLeft;
        Tensor exp = splitTensor(e.exp, dimIdx, expLeft);
        return new Etensor(mant, exp);
    }

    /**
     * Merges axis dimIdx with axis dimIdx+1 (dimIdx the faster one); the data is not moved.
     * [3,4] united at 0 gives [12]. An exponent that is per element on only one of the two axes
     * is first repeated to the mantissa size on both.
     */
    public static Etensor uniteDim(Etensor e, int dimIdx) {
        Tensor exp = e.exp;
        int expSizeA = exp.getDimSize(dimIdx);
        int expSizeB = exp.getDimSize(dimIdx + 1);
        int mantSizeA = e.mant.getDimSize(dimIdx);
        int mantSizeB = e.mant.getDimSize(dimIdx + 1);
        if (expSizeA * expSizeB != 1 && (expSizeA != mantSizeA || expSizeB != mantSizeB)) {
            List<Integer> repCounts = Calc.getConstList(exp.getNofDim(), 1);
            repCounts.set(dimIdx, mantSizeA / expSizeA);
            repCounts.set(dimIdx + 1, mantSizeB / expSizeB);
            exp = Tensor.rep(exp, new Shape(repCounts));
        }
        return new Etensor(uniteTensor(e.mant, dimIdx), uniteTensor(exp, dimIdx));
    }

    /**
     * Pads one axis. The exponent is padded (with expPadVal) only when padExp is true.
     */
    public static Etensor padding(Etensor e, int dimIdx, int padBefore, int padAfter, int mantPadVal, int expPadVal, boolean padExp) {
        int nofDims = e.getNofDim();
        List<Integer> before = Calc.getConstList(nofDims, 0);
        List<Integer> after = Calc.getConstList(nofDims, 0);
        List<Boolean> padExpFlag = Calc.getConstList(nofDims, false);
        before.set(dimIdx, padBefore);
        after.set(dimIdx, padAfter);
        padExpFlag.set(dimIdx, padExp);
        return padding(e, before, after, mantPadVal, expPadVal, padExpFlag);
    }

    /**
     * Each mantissa axis grows by before plus after, the new places holding mantPadVal. An
     * exponent axis is padded the same way (with expPadVal) only where padExpFlag is true.
     */
    public static Etensor padding(Etensor e, List<Integer> before, List<Integer> after, int mantPadVal, int expPadVal, List<Boolean> padExpFlag) {
        int nofDims = e.getNofDim();
        List<Integer> expBefore = new ArrayList<>();
        List<Integer> expAfter = new ArrayList<>();
        for (int axis = 0; axis < nofDims; axis++) {
            expBefore.add(padExpFlag.get(axis) ? before.get(axis) : 0);
            expAfter.add(padExpFlag.get(axis) ? after.get(axis) : 0);
        }
        Tensor mant = padTensor(e.mant, before, after, mantPadVal);
        Tensor exp = padTensor(e.exp, expBefore, expAfter, expPadVal);
        return new Etensor(mant, exp);
    }

    /**
     * Output axis k is input axis outDimMap[k]. For shape [2,3,4] and map [2,0,1] the output shape
     * is [4,2,3].
     */
    public static Etensor permute(Etensor e, List<Integer> outDimMap) {
        return new Etensor(permuteTensor(e.mant, outDimMap), permuteTensor(e.exp, outDimMap));
    }

    /**
     * Reverses the axis order, moving the data: shape [2,3,4] becomes [4,3,2].
     */
    public static Etensor reverseDim(Etensor e) {
        int nofDims = e.getNofDim();
        return permute(e, Calc.getSeries(nofDims - 1, -1, nofDims));
    }

    /**
     * Concatenates the parts along dimIdx, left to right; every other axis must match. Empty
     * parts are skipped. The exponents are concatenated as well when catExp is true or when they
     * vary along dimIdx (a part's exponent is longer than 1 there, or the parts' exponents
     * differ); a part's exponent of size 1 on dimIdx is then repeated to its mantissa's size.
     * Otherwise the exponent is shared and the result keeps the first part's.
     */
    public static Etensor cat(int dimIdx, List<Etensor> parts, boolean catExp) {
        List<Etensor> nonEmpty = new ArrayList<>();
        boolean joinExp = catExp;
        for (Etensor part : parts) {
            if (part.mant != null) {
                nonEmpty.add(part);
                joinExp |= part.exp.getDimSize(dimIdx) > 1 || !Arrays.equals(part.exp.getData(), nonEmpty.get(0).exp.getData());
            }
        }
        Tensor mant = null;
        Tensor exp = null;
        for (Etensor part : nonEmpty) {
            Tensor partExp = part.exp;
            if (joinExp && partExp.getDimSize(dimIdx) == 1) {
                List<Integer> repCounts = Calc.getConstList(partExp.getNofDim(), 1);
                repCounts.set(dimIdx, part.mant.getDimSize(dimIdx));
                partExp = Tensor.rep(partExp, new Shape(repCounts));
            }
            if (mant == null) {
                mant = part.mant;
                exp = partExp;
            } else {
                mant = catTensor(dimIdx, mant, part.mant);
                if (joinExp) {
                    exp = catTensor(dimIdx, exp, partExp);
                }
            }
        }
        return new Etensor(mant, exp);
    }

    /**
     * Scalar to SIMD layout with L = 256 / nofBits lanes: axis simdIdx is split into L lanes and
     * size/L vectors, and the lanes move to axis 0. Scalar index i gives lane i % L and vector
     * i / L (axis simdIdx+1). [4,64] with 8 bits and simdIdx 1 gives [32,4,2]. The size of axis
     * simdIdx must be a multiple of L.
     */
    public static Etensor scalar2simd(Etensor e, int simdIdx) {
        int nofLanes = 256 / e.mant.getNofBits();
        Etensor split = splitDim(e, simdIdx, nofLanes);
        List<Integer> outDimMap = new ArrayList<>();
        outDimMap.add(simdIdx);
        for (int axis = 0; axis < split.getNofDim(); axis++) {
            if (axis != simdIdx) {
                outDimMap.add(axis);
            }
        }
        return permute(split, outDimMap);
    }

    /**
     * The inverse of scalar2simd: the lanes (axis 0) are merged into axis dimIdxInSimdTensor as its
     * faster part, so scalar index = vector * L + lane and the result has one axis fewer.
     * simd2scalar(scalar2simd(x, k), k + 1) gives x back.
     */
    public static Etensor simd2scalar(Etensor e, int dimIdxInSimdTensor) {
        int nofDims = e.getNofDim();
        List<Integer> outDimMap = new ArrayList<>();
        for (int axis = 0; axis < nofDims; axis++) {
            if (axis < dimIdxInSimdTensor - 1) {
                outDimMap.add(axis + 1);
            } else if (axis == dimIdxInSimdTensor - 1) {
                outDimMap.add(0);
            } else {
                outDimMap.add(axis);
            }
        }
        return uniteDim(permute(e, outDimMap), dimIdxInSimdTensor - 1);
    }

    private static int[] getDims(Tensor t) {
        int[] dims = new int[t.getNofDim()];
        for (int axis = 0; axis < dims.length; axis++) {
            dims[axis] = t.getDimSize(axis);
        }
        return dims;
    }

    /**
     * Steps a multi-index to the next one in flat order, axis 0 first.
     */
    private static void nextIndex(int[] idx, int[] dims) {
        for (int axis = 0; axis < idx.length; axis++) {
            if (++idx[axis] < dims[axis]) {
                return;
            }
            idx[axis] = 0;
        }
    }

    /**
     * Builds a tensor of outDims in flat order. Output axis k reads input axis srcAxis[k] at
     * start[k] + inc[k] * index; a position outside the input takes fillValue.
     */
    private static Tensor gather(Tensor in, int[] outDims, int[] srcAxis, int[] start, int[] inc, int fillValue) {
        int nofDims = outDims.length;
        int[] inDims = getDims(in);
        List<Integer> inStrides = in.getShape().getDimDistances();
        int outSize = Calc.vecProduct(outDims);
        int[] outData = new int[outSize];
        int[] outIdx = new int[nofDims];
        for (int outFlat = 0; outFlat < outSize; outFlat++) {
            int inFlat = 0;
            boolean inside = true;
            for (int axis = 0; axis < nofDims; axis++) {
                int inAxis = srcAxis[axis];
                int pos = start[axis] + inc[axis] * outIdx[axis];
                if (pos < 0 || pos >= inDims[inAxis]) {
                    inside = false;
                    break;
                }
                inFlat += pos * inStrides.get(inAxis);
            }
            outData[outFlat] = inside ? in.getData()[inFlat] : fillValue;
            nextIndex(outIdx, outDims);
        }
        return new Tensor(new Shape(Calc.arrayToList(outDims)), outData, in.getNofBits(), in.isUnsigned());
    }

    private static Tensor permuteTensor(Tensor in, List<Integer> outDimMap) {
        int nofDims = in.getNofDim();
        int[] outDims = new int[nofDims];
        int[] srcAxis = new int[nofDims];
        int[] start = new int[nofDims];
        int[] inc = new int[nofDims];
        for (int axis = 0; axis < nofDims; axis++) {
            srcAxis[axis] = outDimMap.get(axis);
            outDims[axis] = in.getDimSize(srcAxis[axis]);
            inc[axis] = 1;
        }
        return gather(in, outDims, srcAxis, start, inc, 0);
    }

    private static Tensor sliceTensor(Tensor in, List<Pattern> patterns) {
        int nofDims = in.getNofDim();
        int[] outDims = new int[nofDims];
        int[] srcAxis = new int[nofDims];
        int[] start = new int[nofDims];
        int[] inc = new int[nofDims];
        for (int axis = 0; axis < nofDims; axis++) {
            Pattern pattern = patterns.get(axis);
            outDims[axis] = pattern.length;
            srcAxis[axis] = axis;
            start[axis] = pattern.startIdx;
            inc[axis] = pattern.inc;
        }
        return gather(in, outDims, srcAxis, start, inc, 0);
    }

    private static Tensor padTensor(Tensor in, List<Integer> before, List<Integer> after, int padValue) {
        int nofDims = in.getNofDim();
        int[] outDims = new int[nofDims];
        int[] srcAxis = new int[nofDims];
        int[] start = new int[nofDims];
        int[] inc = new int[nofDims];
        for (int axis = 0; axis < nofDims; axis++) {
            outDims[axis] = before.get(axis) + in.getDimSize(axis) + after.get(axis);
            srcAxis[axis] = axis;
            start[axis] = -before.get(axis);
            inc[axis] = 1;
        }
        return gather(in, outDims, srcAxis, start, inc, padValue);
    }

    /**
     * Shares the data array of the input.
     */
    private static Tensor splitTensor(Tensor in, int dimIdx, int newDimSizeLeft) {
        List<Integer> dims = new ArrayList<>(in.getShape().getDimSizes());
        int size = dims.get(dimIdx);
        dims.set(dimIdx, newDimSizeLeft);
        dims.add(dimIdx + 1, size / newDimSizeLeft);
        return new Tensor(new Shape(dims), in.getData(), in.getNofBits(), in.isUnsigned());
    }

    /**
     * Shares the data array of the input.
     */
    private static Tensor uniteTensor(Tensor in, int dimIdx) {
        List<Integer> dims = new ArrayList<>(in.getShape().getDimSizes());
        dims.set(dimIdx, dims.get(dimIdx) * dims.get(dimIdx + 1));
        dims.remove(dimIdx + 1);
        return new Tensor(new Shape(dims), in.getData(), in.getNofBits(), in.isUnsigned());
    }

    /**
     * With axis 0 fastest, the data is a run of blocks, one per index of the axes after dimIdx;
     * the output block is a's block followed by b's.
     */
    private static Tensor catTensor(int dimIdx, Tensor a, Tensor b) {
        int[] outDims = getDims(a);
        outDims[dimIdx] += b.getDimSize(dimIdx);
        int inner = 1;
        for (int axis = 0; axis < dimIdx; axis++) {
            inner *= outDims[axis];
        }
        int outer = 1;
        for (int axis = dimIdx + 1; axis < outDims.length; axis++) {
            outer *= outDims[axis];
        }
        int blockA = inner * a.getDimSize(dimIdx);
        int blockB = inner * b.getDimSize(dimIdx);
        int[] outData = new int[outer * (blockA + blockB)];
        for (int blockIdx = 0; blockIdx < outer; blockIdx++) {
            int outOffset = blockIdx * (blockA + blockB);
            System.arraycopy(a.getData(), blockIdx * blockA, outData, outOffset, blockA);
            System.arraycopy(b.getData(), blockIdx * blockB, outData, outOffset + blockA, blockB);
        }
        return new Tensor(new Shape(Calc.arrayToList(outDims)), outData, a.getNofBits(), a.isUnsigned());
    }
}
