package dsp.common;

import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Layout of one part (mantissa or exponent) of a tensor. The shape counts vectors along the SIMD
 * axis; base and meminc are counted in 32-byte vectors, dim 0 moving fastest.
 */
public class TensorDescriptor {
    public Shape shape;
    /** Address step per index of each dim. */
    public List<Integer> meminc;
    /** Start address; null while the tensor is not placed. */
    public Integer base;
    public int bits;
    /** Number of lanes per vector. */
    public int simd;
    /** Index in shape of the SIMD axis. */
    public int simdIdx;
    public MemBankNames memBankName;
    public Boolean unsigned;
    private List<Integer> dataPathDims;

    /**
     * Empty descriptor: no dims, not placed, no bank, signed.
     */
    public TensorDescriptor() {
        this.shape = new Shape(new ArrayList<>());
        this.meminc = new ArrayList<>();
        this.base = null;
        this.memBankName = null;
        this.unsigned = false;
        this.dataPathDims = new ArrayList<>();
    }

    /**
     * Deep copy: new shape and new lists.
     */
    public TensorDescriptor(TensorDescriptor other) {
        this.shape = new Shape(other.shape);
        this.meminc = new ArrayList<>(other.meminc);
        this.base = other.base;
        this.bits = other.bits;
        this.simd = other.simd;
        this.simdIdx = other.simdIdx;
        this.memBankName = other.memBankName;
        this.unsigned = other.unsigned;
        this.dataPathDims = new ArrayList<>(other.dataPathDims);
    }

    public TensorDescriptor(Shape shape, List<Integer> meminc, int bits, int simd, int simdIdx,
                            MemBankNames memBankName, List<Integer> dataPathDims, Integer base, boolean unsigned) {
        this.shape = shape;
        // meminc and dataPathDims are copied into new lists owned by this descriptor.
        this.meminc = new ArrayList<>(meminc);
        this.bits = bits;
        this.simd = simd;
        this.simdIdx = simdIdx;
        this.memBankName = memBankName;
        this.dataPathDims = new ArrayList<>(dataPathDims);
        this.base = base;
        this.unsigned = unsigned;
    }

    /**
     * Same as the 9-argument form, signed.
     */
    public TensorDescriptor(Shape shape, List<Integer> meminc, int bits, int simd, int simdIdx,
                            MemBankNames memBankName, List<Integer> dataPathDims, Integer base) {
        this(shape, meminc, bits, simd, simdIdx, memBankName, dataPathDims, base, false);
    }

    /**
     * Base comes third here. No data path dims, signed.
     */
    public TensorDescriptor(Shape shape, List<Integer> meminc, Integer base, int bits, int simd, int simdIdx,
                            MemBankNames memBankName) {
        this(shape, meminc, bits, simd, simdIdx, memBankName, new ArrayList<>(), base, false);
    }

    /**
     * Not placed: base null and a dense meminc for the shape ([1, d0, d0*d1, ...]). Signed.
     */
    public TensorDescriptor(Shape shape, int bits, int simd, int simdIdx, MemBankNames memBankName,
                            List<Integer> dataPathDims) {
        this(shape, shape.getDimDistances(), bits, simd, simdIdx, memBankName, dataPathDims, null, false);
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public List<Integer> getMeminc() {
        return meminc;
    }

    public void setMeminc(List<Integer> meminc) {
        this.meminc = meminc;
    }

    public Integer getBase() {
        return base;
    }

    public void setBase(Integer base) {
        this.base = base;
    }

    public int getBits() {
        return bits;
    }

    public int getSimd() {
        return simd;
    }

    public int getSimdIdx() {
        return simdIdx;
    }

    public MemBankNames getMemBankName() {
        return memBankName;
    }

    public void setMemBankName(MemBankNames memBankName) {
        this.memBankName = memBankName;
    }

    public List<Integer> getDataPathDims() {
        return dataPathDims;
    }

    /**
     * Stores a copy, so addDataPathDim never reaches the caller's list.
     */
    public void setDataPathDims(List<Integer> dataPathDims) {
        this.dataPathDims = new ArrayList<>(dataPathDims);
    }

    /**
     * Appends dim, unless it is already in the list.
     */
    public void addDataPathDim(int dim) {
        if (!dataPathDims.contains(dim)) {
            dataPathDims.add(dim);
        }
    }

    public Boolean getUnsigned() {
        return unsigned;
    }

    public void setUnsigned(boolean unsigned) {
        this.unsigned = unsigned;
    }

    /**
     * Rank of the vector shape.
     */
    public int getNofDim() {
        return shape.getNumOfDim();
    }

    public int getDimSize(int dim) {
        return shape.getDimSizes(dim);
    }

    public int getDimInc(int dim) {
        return meminc.get(dim);
    }

    /**
     * The shape with simd in front: [simd, d0, d1, ...].
     */
    public Shape getScalarShape() {
        List<Integer> scalarDims = new ArrayList<>();
        scalarDims.add(simd);
        scalarDims.addAll(shape.getDimSizes());
        return new Shape(scalarDims);
    }

    /**
     * New descriptor for the sub-tensor starting at offset, stepping inc and length long. Example:
     * base 100, meminc [1,8], offset [2,1], inc [1,2] gives base 110 and meminc [1,16]. A null base
     * stays null. This descriptor is not changed.
     */
    public TensorDescriptor getSlice(Shape offset, Shape inc, Shape length) {
        TensorDescriptor slice = new TensorDescriptor(this);
        slice.shape = new Shape(length);
        List<Integer> sliceMeminc = new ArrayList<>();
        Integer sliceBase = base;
        for (int dimIdx = 0; dimIdx < meminc.size(); dimIdx++) {
            if (sliceBase != null) {
                sliceBase += offset.getDimSizes(dimIdx) * meminc.get(dimIdx);
            }
            sliceMeminc.add(meminc.get(dimIdx) * inc.getDimSizes(dimIdx));
        }
        slice.base = sliceBase;
        slice.meminc = sliceMeminc;
        return slice;
    }

    /**
     * New descriptor with other appended after this one along dim: the sizes along dim add up, and
     * every other field comes from this. When this is not placed, meminc is made dense for the new
     * shape. This descriptor is not changed.
     */
    public TensorDescriptor append(TensorDescriptor other, int dim) {
        TensorDescriptor appended = new TensorDescriptor(this);
        List<Integer> dims = new ArrayList<>(shape.getDimSizes());
        dims.set(dim, dims.get(dim) + other.getDimSize(dim));
        appended.shape = new Shape(dims);
        if (base == null) {
            appended.meminc = appended.shape.getDimDistances();
        }
        return appended;
    }

    /**
     * Cuts this descriptor along dim into parts of the given sizes, in order. Each part keeps this
     * meminc and starts where the sizes before it end: with base 100, meminc [1,8], dim 1 and sizes
     * [3,5], the parts start at 100 and 124. A null base stays null.
     */
    public List<TensorDescriptor> split(int dim, List<Integer> sizes) {
        List<TensorDescriptor> parts = new ArrayList<>();
        int offset = 0;
        for (int size : sizes) {
            TensorDescriptor part = new TensorDescriptor(this);
            List<Integer> dims = new ArrayList<>(shape.getDimSizes());
            dims.set(dim, size);
            part.shape = new Shape(dims);
            if (base != null) {
                part.base = base + offset * meminc.get(dim);
            }
            parts.add(part);
            offset += size;
        }
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TensorDescriptor other = (TensorDescriptor) o;
        return bits == other.bits &&
                simd == other.simd &&
                simdIdx == other.simdIdx &&
                memBankName == other.memBankName &&
                Objects.equals(shape, other.shape) &&
                Objects.equals(meminc, other.meminc) &&
                Objects.equals(base, other.base) &&
                Objects.equals(unsigned, other.unsigned) &&
                Objects.equals(dataPathDims, other.dataPathDims);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, meminc, base, bits, simd, simdIdx, memBankName, unsigned, dataPathDims);
    }
}
