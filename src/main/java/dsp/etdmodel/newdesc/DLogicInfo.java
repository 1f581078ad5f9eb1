/*
 * Describes the SIMD layout of a tensor: which axes are vectorized and at what width, how many
 * vectors are padded before and after on each axis, and where the partially filled vectors sit.
 * The pad lists are indexed by axis number, and the layout methods act only on the first SIMD
 * axis. Size-change methods (updateSimdAxisOnSimdSizeChange, expandByFactor2, compressByFactor2,
 * setUpdateLastVecNofElements) rewrite the last-vector count, the non-full-vector offset,
 * increment and length, and the post pad together so they stay consistent. The copy constructor
 * and copyIfNull deep-copy the axes, so the copies do not share DSimdAxis objects.
 */
package dsp.etdmodel.newdesc;

import java.util.ArrayList;
import java.util.List;

public class DLogicInfo {
    private List<DSimdAxis> simdAxis;
    private List<Integer> prePad;
    private List<Integer> postPad;
    private boolean defined = true;

    public void setPrePad(List<Integer> prePad) {
        this.prePad = prePad;
    }

    public void setPostPad(List<Integer> postPad) {
        this.postPad = postPad;
    }

    public void setSimdAxis(List<DSimdAxis> simdAxis) {
        this.simdAxis = simdAxis;
    }

    public void setDefined(){
        this.defined = true;
    }
    public void setUndefined(){
        this.defined = false;
    }
    public boolean getDefined(){
        return this.defined;
    }
    /**
     * Stores the given lists by reference, unlike the copy constructor.
     */
    public DLogicInfo(List<DSimdAxis> simdAxis, List<Integer> prePad, List<Integer> postPad) {
        this.simdAxis = simdAxis;
        this.prePad = prePad;
        this.postPad = postPad;
    }

    public DLogicInfo() {
        this.simdAxis = new ArrayList<>();
        this.prePad = new ArrayList<>();
        this.postPad = new ArrayList<>();
    }

    public DLogicInfo(DLogicInfo other) {
        this.simdAxis = new ArrayList<>();
        for (int i = 0; i < other.getSimdAxis().size(); i++) {
            this.simdAxis.add(new DSimdAxis(other.getSimdAxis().get(i)));
        }
        this.prePad = new ArrayList<>(other.getPrePad());
        this.postPad = new ArrayList<>(other.getPostPad());
        this.defined = other.getDefined();
    }

    /**
     * Fills only the parts that are still empty. postPad is replaced together with prePad whenever
     * prePad is empty, even if postPad already has entries. The defined flag is left unchanged.
     */
    public void copyIfNull(DLogicInfo other) {
        if (this.simdAxis.isEmpty()) {
            for (int i = 0; i < other.getSimdAxis().size(); i++) {
                this.simdAxis.add(new DSimdAxis(other.getSimdAxis().get(i)));
            }
        }
        if (this.prePad.isEmpty()) {
            this.prePad = new ArrayList<>(other.getPrePad());
            this.postPad = new ArrayList<>(other.getPostPad());
        }
    }

    public List<DSimdAxis> getSimdAxis() {
        return simdAxis;
    }

    public List<Integer> getPrePad() {
        return prePad;
    }

    public List<Integer> getPostPad() {
        return postPad;
    }


    public boolean isAxisSimd(int axis) {
        for (DSimdAxis simdAxis:this.simdAxis) {
            if(simdAxis.axis == axis){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry for the axis, or null when the axis is not vectorized.
     */
    public DSimdAxis getSimdAxis(int axis) {
        for (DSimdAxis simdAxis:this.simdAxis) {
            if(simdAxis.axis == axis){
                return simdAxis;
            }
        }
        return null;
    }

    /**
     * Returns 1 for an empty axis list. With widths 8 and 4 it returns 32.
     */
    public int getTotalSimdSize(){
        int simdTotalSize=1;
        for (DSimdAxis simdAxis:this.simdAxis) {
            simdTotalSize *= simdAxis.simdSize;
        }
        return simdTotalSize;
    }
    /**
     * Requires a non-empty SIMD axis list and pad lists long enough to be indexed by its axis. For
     * example, with orig width 4, 3 elements, post pad 1 and new width 8: 1 zero, plus 4 for the
     * padded vector, gives 5 zeros, post pad 0 and 3 elements left.
     */
    public void setUpdateLastVecNofElements(int origSimdSize, int origLastVecNofElements, List<Integer> origPostPad){
        int simdAxisIdx = this.simdAxis.get(0).axis;
        int simdSize = this.simdAxis.get(0).simdSize;
        int numOfZerosElements = origSimdSize-origLastVecNofElements;
        //taking care of pading update (if it comes from fusion)
        if(origSimdSize<simdSize && origPostPad.get(simdAxisIdx)>0){
            numOfZerosElements += origSimdSize;
            this.postPad.set(simdAxisIdx, origPostPad.get(simdAxisIdx)-1);
        }
        //more zero elements than a whole vector: pad with one vector
        if(simdSize<numOfZerosElements){
            // Sets the post pad to exactly one vector, overriding any value set just above.
            this.postPad.set(simdAxisIdx, 1);
        }
        // After a SIMD size change the last vector holds the lanes the zeros leave, for example
        // orig 16 with 9 elements and new 8 gives 7 zeros and 1 element.
        if(origSimdSize != simdSize){
            this.simdAxis.get(0).lastVecNofElements = simdSize - numOfZerosElements % simdSize;
        }
    }

    /**
     * curSimdSize is the product of all SIMD widths, but only the first axis is rewritten. For
     * example, growing from 8 to 16 with 3 last elements, offset 3, increment 4, length 2 and an
     * even dimension gives 11 elements, offset 1, increment 2 and length 1.
     */
    public void updateSimdAxisOnSimdSizeChange(int newSimdSize, int simdOrigDimSize) {
        int curSimdSize = this.getTotalSimdSize();
        DSimdAxis simdAxis = this.getSimdAxis().get(0);
        simdAxis.simdSize = newSimdSize;
        if (newSimdSize > curSimdSize) { //simdSize is growing -> reducing dims
            if(simdOrigDimSize % 2 == 0)
                simdAxis.lastVecNofElements += curSimdSize;
            simdAxis.nonFullVecOffset = simdAxis.nonFullVecOffset / 2;
            simdAxis.nonFullVecInc = (int) Math.ceil(simdAxis.nonFullVecInc / 2.0d);
            simdAxis.nonFullVecLen = (int) Math.ceil(simdAxis.nonFullVecLen / 2.0d);
            // After halving, a still-partial last vector must count as at least one non-full
            // vector.
            if (simdAxis.nonFullVecLen == 0 && simdAxis.lastVecNofElements < newSimdSize)
                simdAxis.nonFullVecLen++;
        } else if (newSimdSize < curSimdSize) { //simdSize is shrinking -> expanding dims
            // Shrinking from 16 to 8 with 11 last elements leaves 3 in the second half. The
            // non-full vector moves to the odd index after the full one, so offset 1 becomes 3.
            if (simdAxis.lastVecNofElements > newSimdSize) {
                simdAxis.lastVecNofElements -= newSimdSize;
                simdAxis.nonFullVecOffset = simdAxis.nonFullVecOffset * 2+1;
                simdAxis.nonFullVecInc = simdAxis.nonFullVecInc * 2;
            } else { //lastPartial will be empty
                // A last vector holding exactly the new width becomes full, so one fewer vector is
                // non-full. The empty half that remains is counted as an extra post-pad vector
                // below.
                if(newSimdSize == simdAxis.lastVecNofElements) {
                    simdAxis.nonFullVecLen--;
                }
                simdAxis.nonFullVecOffset = (simdAxis.nonFullVecOffset > 0) ? simdAxis.nonFullVecOffset * 2 : 0;
                simdAxis.nonFullVecInc = simdAxis.nonFullVecInc * 2;
                this.getPostPad().set(simdAxis.axis, this.getPostPad().get(simdAxis.axis) + 1);
            }
        }
    }

    /**
     * Halves the first axis's width and doubles its pre and post pads, because each old vector
     * becomes two. For example, width 16 with 11 last elements becomes width 8 with 3, and the
     * partial vector's offset moves to 2k+1.
     */
    public void expandByFactor2() {
        DSimdAxis simdAxis = this.getSimdAxis().get(0);
        simdAxis.simdSize /= 2;
        int curPrePadSimd = this.getPrePad().get(simdAxis.axis);
        this.getPrePad().set(simdAxis.axis, curPrePadSimd * 2);

        int curPostPadSimd = this.getPostPad().get(simdAxis.axis);
        this.getPostPad().set(simdAxis.axis, curPostPadSimd * 2);
        // When the increment or length is zero, no vector is partial, so the new last vector is
        // full width.
        if (simdAxis.nonFullVecInc == 0 || simdAxis.nonFullVecLen == 0) { //full simd, no nonFullVec
            simdAxis.lastVecNofElements = simdAxis.simdSize;
            //nonFullVecInc and nonFullVecLen are 0 so no need to change
        } else {
            simdAxis.nonFullVecOffset *= 2;
            simdAxis.nonFullVecInc *= 2;
            if (simdAxis.lastVecNofElements > simdAxis.simdSize) { //2 partial vectors
                simdAxis.lastVecNofElements -= simdAxis.simdSize;
                //nonFullVecLen stays the same
                simdAxis.nonFullVecOffset += 1; //zeros vec located in front
            } else { //only 1 partial vector
                // When the partial content fits in the first half, only a single partial vector is
                // allowed. The empty second half becomes one more post-pad vector.
                assert(simdAxis.nonFullVecLen == 1) : "can't expand this pattern to a one dim pattern";
                int curPostPad = this.getPostPad().get(simdAxis.axis);
                this.getPostPad().set(simdAxis.axis, curPostPad + 1);        //extra simd vec with zeros

            }
        }
    }

    /**
     * Reverses expandByFactor2 by merging pairs of vectors, so the pre pad must be even and
     * partial vectors must sit at odd indexes. simdOrigDimSize is the vector count on the axis
     * before merging.
     */
    public void compressByFactor2(int simdOrigDimSize) {
        DSimdAxis simdAxis = this.getSimdAxis().get(0);
        simdAxis.simdSize *= 2;

        int curPrePadSimd = this.getPrePad().get(simdAxis.axis);
        assert(curPrePadSimd % 2 == 0) : "prePad must be even";
        this.getPrePad().set(simdAxis.axis, curPrePadSimd / 2);

        //all nonFull vectors must be in odd indexes:
        assert(simdAxis.nonFullVecOffset%2 == 1 || simdAxis.nonFullVecInc==0 || simdAxis.nonFullVecLen <= 1) && simdAxis.nonFullVecInc%2==0 || simdAxis.nonFullVecLen <= 1 : "the non full vectors must be in odd indexes";

        // An odd offset means the partial vector is the second of its pair, so the pair's full
        // first half adds half of the new width.
        if (simdAxis.nonFullVecOffset%2 == 1) {
            simdAxis.lastVecNofElements += simdAxis.simdSize / 2;
        }
        simdAxis.nonFullVecOffset /= 2;
        simdAxis.nonFullVecInc = (int) Math.ceil(simdAxis.nonFullVecInc / 2.0d);
        // An odd vector count leaves the last pair incomplete, so one post-pad vector fills it.
        if (simdOrigDimSize % 2 == 1) {
            //increment post pad if original dim is odd
            int curPostPadSimd = this.getPostPad().get(simdAxis.axis);
            this.getPostPad().set(simdAxis.axis, curPostPadSimd + 1);
        }
        //if post pad is odd - make it even (take nonFull vector out of it)
        int curPostPadSimd = this.getPostPad().get(simdAxis.axis);
        if (curPostPadSimd % 2 == 1) {
            this.getPostPad().set(simdAxis.axis, curPostPadSimd - 1);
            // If no partial vector was recorded, this one becomes the single non-full vector at
            // the merged index, with increment and length 1.
            int lastNonFullVecIdx = (simdOrigDimSize - curPostPadSimd) / 2;
            if (simdAxis.nonFullVecInc == 0 || simdAxis.nonFullVecLen == 0) { //no nonFullVecs
                simdAxis.nonFullVecInc = 1;
                simdAxis.nonFullVecLen = 1;
                simdAxis.nonFullVecOffset = lastNonFullVecIdx;
            }
        }
        // Integer division also discards the odd leftover vector, so a post pad of 3 becomes 1.
        this.getPostPad().set(simdAxis.axis, curPostPadSimd / 2);

        if (simdAxis.nonFullVecInc == 0 || simdAxis.nonFullVecLen == 0) { //no nonFullVec - make it as full vector:
            simdAxis.lastVecNofElements = simdAxis.simdSize;
            //nonFullVecInc and nonFullVecLen are 0 so no need to change
        }
    }

    @Override
    public String toString() {
        return "DLogicInfo{" +
                "simdAxis=" + simdAxis +
                ", prePad=" + prePad +
                ", postPad=" + postPad +
                ", defined=" + this.getDefined() +
                '}';
    }
}
