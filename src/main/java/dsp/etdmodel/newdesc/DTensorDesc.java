/*
 * Describes a tensor through its physical shape, which on SIMD axes counts vectors and includes
 * padding, plus qinfo, memory info and logic info that carries padding and SIMD axes. Both
 * constructors that take data copy every part deeply, while the setters and getters share
 * references with the caller. Derived views, such as the logical element counts, the shape without
 * padding, the scalar shape, native strides and a min/max tensor built from the qinfo, are
 * computed on each call from these four parts.
 */
package dsp.etdmodel.newdesc;

import dsp.common.Calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTensorDesc {
    private List<Integer> shape;
    private DQinfo qinfo;
    private DMemInfo memInfo;
    private DLogicInfo logicInfo;

    public DTensorDesc(List<Integer> shape,
                       DQinfo qinfo,
                       DMemInfo memInfo,
                       DLogicInfo logicInfo) {
        // Rejects zero or negative dimensions before anything is copied; an empty shape passes.
        for (int dim : shape) {
            if (dim <= 0) {
                throw new IllegalArgumentException("DTensor constructor with invalid shape " + shape);
            }
        }
        this.shape = new ArrayList<>(shape);
        this.qinfo = new DQinfo(qinfo);
        this.memInfo = new DMemInfo(memInfo);
        this.logicInfo = new DLogicInfo(logicInfo);
    }

    public DTensorDesc(DTensorDesc other) {
        this.shape = new ArrayList<>(other.getShape());
        this.qinfo = new DQinfo(other.getQinfo());
        this.memInfo = new DMemInfo(other.getMemInfo());
        this.logicInfo = new DLogicInfo(other.getLogicInfo());

    }

    /**
     * An empty shape here is what copyIfNull treats as an unset shape.
     */
    public DTensorDesc() {
        this.shape = new ArrayList<>();
        this.qinfo = new DQinfo();
        this.memInfo = new DMemInfo();
        this.logicInfo = new DLogicInfo();
    }

    /**
     * Fills only unset parts from other; the shape is replaced only when empty, and each info
     * object decides for itself what counts as unset.
     */
    public void copyIfNull(DTensorDesc other) {
        if (shape.isEmpty()) {
            this.shape = new ArrayList<>(other.getShape());
        }
        memInfo.copyIfNull(other.getMemInfo(), true);
        qinfo.copyIfNull(other.getQinfo());
        logicInfo.copyIfNull(other.getLogicInfo());
    }

    public List<Integer> getShape() {
        return shape;
    }

    public int getNumOfDims() {
        return shape.size();
    }

    public int getSimdSize() {
        return this.logicInfo.getTotalSimdSize();
    }

    /**
     * Throws IndexOutOfBoundsException when logicInfo lists no SIMD axes.
     */
    public int getSimdFirstDim() {
        return this.logicInfo.getSimdAxis().get(0).axis;
    }

    public DQinfo getQinfo() {
        return qinfo;
    }

    public DMemInfo getMemInfo() {
        return memInfo;
    }

    public DLogicInfo getLogicInfo() {
        return logicInfo;
    }

    public void setShape(List<Integer> shape) {
        this.shape = shape;
    }

    public void setQinfo(DQinfo qinfo) {
        this.qinfo = qinfo;
    }

    public void setMemInfo(DMemInfo memInfo) {
        this.memInfo = memInfo;
    }

    public void setLogicInfo(DLogicInfo logicInfo) {
        this.logicInfo = logicInfo;
    }

    public List<Integer> getLogicShape() {
        List<Integer> shapeNoPad = new ArrayList<>();
        for (int idx = 0; idx < shape.size(); ++idx) {
            shapeNoPad.add(getLogicSize(idx));
        }
        return shapeNoPad;
    }

    public List<Integer> getShapeWithoutPad() {
        return Calc.vecSubtract(Calc.vecSubtract(shape, logicInfo.getPrePad()), logicInfo.getPostPad());
    }

    /**
     * On a SIMD axis the size is full vectors times simdSize plus the elements in partial vectors,
     * e.g. 5 vectors, pads 1 and 0, simdSize 8, one partial vector of 3 gives 3*8+3 = 27.
     */
    public int getLogicSize(int phyAxis) {
        if (logicInfo.isAxisSimd(phyAxis)) {
            DSimdAxis simdAxis = logicInfo.getSimdAxis(phyAxis);
            // numOfHoles, prePad, postPad same for all axes belonging to the simd axis
            int elementsInNotFullVectors = simdAxis.nonFullVecLen * simdAxis.lastVecNofElements;
            int padSize = logicInfo.getPrePad().get(phyAxis) + logicInfo.getPostPad().get(phyAxis);
            // Counts vectors on the shape axis the SIMD axis maps to, minus the padding of
            // phyAxis.
            int nofVectors = shape.get(simdAxis.axis) - padSize;
            int elementsInFullVectors = (nofVectors - simdAxis.nonFullVecLen) * simdAxis.simdSize;
            return elementsInFullVectors + elementsInNotFullVectors;
        } else {
            return shape.get(phyAxis) - logicInfo.getPrePad().get(phyAxis) - logicInfo.getPostPad().get(phyAxis);
        }
    }

    /**
     * Puts the total SIMD size in front as a new leading dimension, e.g. shape [4,2] with size 8
     * gives [8,4,2].
     */
    public List<Integer> getScalarShape() {
        return Calc.concatenateInt(Arrays.asList(getSimdSize()), new ArrayList<>(shape));
    }

    public List<Integer> getQinfoAxesAlsoSimdAxis() {
        List<Integer> axes = new ArrayList<>();
        for (int axis : qinfo.getAxes()) {
            if (getLogicInfo().isAxisSimd(axis)) {
                axes.add(axis);
            }
        }
        return axes;
    }

    /**
     * Without qinfo axes the result is one entry in an all-ones shape one rank longer than the
     * tensor. Otherwise qinfo axes keep their sizes, other axes become 1, and each SIMD size is
     * prepended, e.g. shape [4,3], axis 1, one SIMD axis of 8 gives [8,1,3] with 24 entries.
     */
    public TensorGeneral<DMinMax> getMinMaxTensor() {
        List<Integer> minMaxShape = new ArrayList<>();
        int totalSize = 0;
        if (qinfo.getAxes().isEmpty()) {
            minMaxShape = Calc.getConstList(shape.size() + 1, 1);
            totalSize = Calc.vecProduct(minMaxShape);
        } else {
            minMaxShape = Calc.getConstList(shape.size(), 1);
            for (int axis : qinfo.getAxes()) {
                minMaxShape.set(axis, shape.get(axis));
            }
            int nofSimdAxes = logicInfo.getSimdAxis().size();
            getQinfoAxesAlsoSimdAxis();
            for (int i = 0; i < nofSimdAxes; ++i) {
                DSimdAxis dSimdAxis = getLogicInfo().getSimdAxis().get(i);
                minMaxShape.add(0, dSimdAxis.simdSize);
            }
            // A per-axis qinfo without a min/max list gives the shape with no entries.
            totalSize = qinfo.getMinMaxList().isEmpty() ? 0 : Calc.vecProduct(minMaxShape);
        }
        // Entries are taken in order from the qinfo min/max list, which must hold at least
        // totalSize items.
        DMinMax[] minMaxDataArr = new DMinMax[totalSize];
        for (int i = 0; i < totalSize; ++i) {
            minMaxDataArr[i] = qinfo.getMinMaxList().get(i);
        }
        return new TensorGeneral<>(minMaxShape, minMaxDataArr);
    }

    /**
     * Strides grow from the first dimension, e.g. shape [4,3,2] gives [1,4,12].
     */
    public List<Integer> getNativeMemInc() {
        List<Integer> memInc = new ArrayList<>();
        int curMemInc = 1;
        for (int i = 0; i < shape.size(); ++i) {
            memInc.add(curMemInc);
            curMemInc *= shape.get(i);
        }
        return memInc;
    }

    public int getTotalVecSize() {
        return Calc.vecProduct(shape);
    }

    /**
     * True only for exactly one SIMD axis whose vectors are all full or whose single partial
     * vector is the last along its shape axis.
     */
    public boolean isNativeSimd() {
        if (logicInfo.getSimdAxis().size() == 1) {
            DSimdAxis dSimdAxis = this.logicInfo.getSimdAxis().get(0);
            if (dSimdAxis.nonFullVecLen == 0
                    || dSimdAxis.nonFullVecLen == 1 &&
                    dSimdAxis.nonFullVecOffset == (shape.get(dSimdAxis.axis) - 1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Builds the logic shape, so printing needs consistent logic info and shape.
        return "DTensorDesc{" +
                "shape=" + shape +
                ", memInfo=" + memInfo +
                ", logicInfo=" + logicInfo +
                ", logicShape=" + this.getLogicShape() +
                ", qinfo=" + qinfo +
                '}';
    }
    
}
