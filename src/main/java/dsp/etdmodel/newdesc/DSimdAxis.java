/*
 * Describes one SIMD axis of a tensor: which shape axis it maps to, the vector width, how many
 * elements the last vector holds, and an offset, increment and length pattern that locates the
 * vectors that are not full. The pattern can be given as raw numbers or as a Pattern, or derived
 * from a vector count, which gives at most one partial vector at the end. Equality and hashing
 * skip pattern fields that locate nothing, so two descriptions of the same partial vectors compare
 * equal.
 */
package dsp.etdmodel.newdesc;

import dsp.common.Pattern;

import java.util.Objects;

public class DSimdAxis {
    public int axis; // axis in "shape" corresponding to this axis of SIMD size
    // optional meta data for non full padding
    public int lastVecNofElements; // number of elements in last vector
    /**
     * Elements per full vector; toString and equals compare it with lastVecNofElements to tell
     * whether the last vector is partial.
     */
    public int simdSize;
    /**
     * Offset, increment and length describe which vectors on the axis are partial; a length of 0
     * means none are.
     */
    public int nonFullVecOffset;
    public int nonFullVecInc;
    public int nonFullVecLen;

    public DSimdAxis(int axis, int lastVecNofElements, int simdSize, int nonFullVecOffset, int nonFullVecInc, int nonFullVecLen) {
        this.axis = axis;
        this.lastVecNofElements = lastVecNofElements;
        this.simdSize = simdSize;
        this.nonFullVecOffset = nonFullVecOffset;
        this.nonFullVecInc = nonFullVecInc;
        this.nonFullVecLen = nonFullVecLen;
    }

    public DSimdAxis(int axis, int lastVecNofElements, int simdSize, Pattern nonFullVecPattern) {
        this.axis = axis;
        this.lastVecNofElements = lastVecNofElements;
        this.simdSize = simdSize;
        this.nonFullVecOffset = nonFullVecPattern.startIdx;
        this.nonFullVecInc = nonFullVecPattern.inc;
        this.nonFullVecLen = nonFullVecPattern.length;
    }

    /**
     * Places a single partial vector at the last index, e.g. numOfVec 4 with simdSize 8 and 3 last
     * elements gives offset 3, inc 4, len 1; when the last vector is full, len is 0.
     */
    public DSimdAxis(int axis, int lastVecNofElements, int simdSize, int numOfVec) {
        this.axis = axis;
        this.lastVecNofElements = lastVecNofElements;
        this.simdSize = simdSize;
        this.nonFullVecOffset = numOfVec - 1;
        this.nonFullVecInc = numOfVec;
        this.nonFullVecLen = lastVecNofElements == simdSize ? 0 : 1;
    }

    public DSimdAxis(DSimdAxis other) {
        axis = other.axis;
        lastVecNofElements = other.lastVecNofElements;
        simdSize = other.simdSize;
        nonFullVecOffset = other.nonFullVecOffset;
        nonFullVecInc = other.nonFullVecInc;
        nonFullVecLen = other.nonFullVecLen;
    }

    /**
     * Both tests are needed because the other constructors can set a nonzero length while the last
     * vector is still full.
     */
    public boolean isHolesExist() {
        return nonFullVecLen != 0 && lastVecNofElements != simdSize;
    }

    public void setSimdSize(int simdSize) {
        this.simdSize = simdSize;
    }

    @Override
    public String toString() {
        return "{" +
                "axis=" + axis +
                ", lastVecNofElements=" + lastVecNofElements +
                ", simdSize=" + simdSize +
                ", nonFullVecOffset=" + nonFullVecOffset +
                ", nonFullVecInc=" + nonFullVecInc +
                ", nonFullVecLen=" + nonFullVecLen +
                '}';
    }

    public void setAxis(int axis) {
        this.axis = axis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DSimdAxis simdAxis = (DSimdAxis) o;
        boolean cond1 = axis == simdAxis.axis
                && lastVecNofElements == simdAxis.lastVecNofElements
                && simdSize == simdAxis.simdSize && nonFullVecLen == simdAxis.nonFullVecLen;
        // The offset counts only when at least one partial vector exists, and the increment only
        // when two or more do, since a single vector has no step.
        boolean nonFullVecOffsetCond = true;
        boolean nonFullVecIncCond = true;
        if (nonFullVecLen > 0) {
            nonFullVecOffsetCond = nonFullVecOffset == simdAxis.nonFullVecOffset;
        }
        if (nonFullVecLen > 1) {
            nonFullVecIncCond = nonFullVecInc == simdAxis.nonFullVecInc;
        }
        return cond1 && nonFullVecOffsetCond && nonFullVecIncCond;
    }

    @Override
    public int hashCode() {
        // Zeroes the same ignored fields as equals so that equal objects always hash alike.
        return Objects.hash(axis, lastVecNofElements, nonFullVecLen > 0 ? nonFullVecOffset : 0, nonFullVecLen > 1 ? nonFullVecInc : 0, nonFullVecLen, simdSize);
    }
}
