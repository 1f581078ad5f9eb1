/*
 * Defines a size-constrained copy that pads and slices its single input, using pad and slice
 * settings held as named parameters. calcOutDesc picks one of three paths. If the box was built as
 * a plain copy, it copies the input descriptor. If sliceFirst is set, it slices and then pads.
 * Otherwise it pads first, then applies a slice that covers the whole padded tensor. Padding adds
 * to the pre-pad and post-pad already recorded in the input's logic info. Slicing is delegated to
 * a temporary SliceBox.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CopySizeConstrainBox extends SizeConstrainBox {
    public static String padExpFlag="padExpFlag";
    public static final String mantShift = "mantShift";
    public static String maxNumOfDims = "maxNumOfDims";
    final private boolean sliceFirst;// whether slicing is applied before padding
    /**
     * When true, calcOutDesc copies the input descriptor unchanged and resets the slice length to
     * the input shape.
     */
    private final boolean isCopyNoPadNoSlice;

    /**
     * Copy constructor
     */
    public CopySizeConstrainBox(CopySizeConstrainBox other){
        super(other);
        sliceFirst = other.sliceFirst;
        isCopyNoPadNoSlice =other.isCopyNoPadNoSlice;
    }

    public CopySizeConstrainBox(String tag, DTensorDesc in, boolean paddingFlag, boolean isCopyNoPadNoSlice){
        // With zero pads, zero offsets, unit increments and a slice length equal to the input
        // shape, this constructor describes a copy that leaves the shape unchanged.
        super(tag, 1,1, Arrays.asList(in) , SizeConstrainBox.MultiInputsType.GENERIC, paddingFlag);
        setPadValue(0);
        sliceFirst = false;
        setInPort(getInPortName(0), in);
        int nofDim = in.getShape().size();
        setBeforePad(Collections.nCopies(nofDim,0));
        setAfterPad(Collections.nCopies(nofDim,0));
        setPadExpFlag(Collections.nCopies(nofDim,false));
        setOffset(Collections.nCopies(nofDim,0));
        setInc(Collections.nCopies(nofDim,1));
        setLength(new ArrayList<>(in.getShape()));
        setMantShift(0);
        setUnsigned2Signed(false);
        setIsOneDim(false);
        // Both final flags must be assigned before calcOutDesc, because it branches on them.
        this.isCopyNoPadNoSlice = isCopyNoPadNoSlice;
        calcOutDesc();
    }
    public CopySizeConstrainBox(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Integer> offset,
                                List<Integer> inc, List<Integer> length, DTensorDesc in, boolean paddingFlag, boolean sliceFirst) {
        super(tag, 1,1, Collections.singletonList(in) , SizeConstrainBox.MultiInputsType.GENERIC, paddingFlag);
        isCopyNoPadNoSlice = false;
        this.sliceFirst = sliceFirst;
        // A single offset entry marks the one-dimensional mode, in which calcSlice rescales the
        // first dimension by the SIMD size.
        setIsOneDim(offset.size() == 1);
        setPadValue(0);
        setInPort(getInPortName(0), in);
        setMantShift(0);
        setUnsigned2Signed(false);
        setBeforePad(beforePad);
        setAfterPad(afterPad);
        // Exponent flags are all false, one per dimension of afterPad.
        setPadExpFlag(Collections.nCopies(afterPad.size(),false));
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setInputShapeBeforeSlices(in.getShape());
        calcOutDesc();
    }

    private void setIsOneDim(boolean isOneDim){
        setParamData("oneDFlag",isOneDim);
    }
    private void setPadValue(int padValue) {
        setParamData(PadParams.padValue, new Param(Integer.valueOf(padValue)));
    }

    private void setBeforePad(List<Integer> list) {
        setParamData("prePadAfter", new Param(new ArrayList<>(list)));
    }

    private void setAfterPad(List<Integer> list){
        setParamData("postPadAfter", new Param(new ArrayList<>(list)));
    }

    private void setPadExpFlag(List<Boolean> list) {
        setParamData(padExpFlag,Param.setBoolList(list));
    }

    private void setOffset(List<Integer> list) {
        setParamData("sliceOffset",new Param(new ArrayList<>(list)));
    }

    private void setInc(List<Integer> list) {
        setParamData("sliceInc",new Param(new ArrayList<>(list)));
    }

    private void setLength(List<Integer> list) {
        setParamData("sliceLength",new Param(new ArrayList<>(list)));
    }

    private void setMantShift(int value) {
        setParamData("mantShift", value);
    }

    private void setUnsigned2Signed(boolean value) {
        setParamData(GeneralParams.unsigned2Signed, value);
    }

    public void setMaxNumOfDim(int maxNumOfDims) {
        setParamData(CopySizeConstrainBox.maxNumOfDims, (maxNumOfDims));
    }

    /**
     * The maxNumOfDims parameter, once set, overrides the limit that the superclass would return.
     */
    @Override
    public int getMaxNumOfDim() {
        Param maxNumOfDim = getParamData(maxNumOfDims);
        if (maxNumOfDim != null) {
            return maxNumOfDim.getInt();
        }
        return super.getMaxNumOfDim();
    }

    @Override
    public void calcOutDesc(){
        DTensorDesc inDesc = getPortData(getInPortName());
        DTensorDesc outDesc;
        if (isCopyNoPadNoSlice) {
            outDesc = new DTensorDesc(inDesc);
            setLength(inDesc.getShape());
        }
        else if (sliceFirst){
            // Slicing runs on the raw input, and the padding is then added to the sliced shape.
            outDesc = calcPad(calcSlice(inDesc));
        }
        else{ // pad first
            // When padding first, the slice is forced to cover everything: offset 0, increment 1,
            // and length equal to the padded size. For example, shape [4, 6] with beforePad [1, 0]
            // and afterPad [1, 2] gives length [6, 8].
            setOffset(Collections.nCopies(inDesc.getShape().size(),0));
            setInc(Collections.nCopies(inDesc.getShape().size(),1));
            setLength(Calc.vecAdd(Calc.vecAdd(getBeforePad(), getAfterPad()), inDesc.getShape()));
            outDesc = calcSlice(calcPad(inDesc));
        }
        // Memory info already set on the output port survives recomputation; otherwise a new
        // DMemInfo is used.
        outDesc.setMemInfo(calcOutMemInfo(outDesc.getShape()));
        setOutPort(getOutPortName(0),outDesc);
    }

    private DTensorDesc calcPad(DTensorDesc in) {
        int nofDim = in.getShape().size();
        List<Integer> sizeAfterPad = new ArrayList<>();
        List<Integer> prePad = new ArrayList<>();
        List<Integer> postPad = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
            // Each padded dimension grows by both pads, so 6 with pads 1 and 2 becomes 9.
            int mantDimSize = in.getShape().get(dimIdx) + getBeforePad().get(dimIdx) + getAfterPad().get(dimIdx);
            sizeAfterPad.add(mantDimSize);
            // The pads accumulate on top of any existing logic-info padding, so an input pre-pad
            // of 2 plus beforePad 1 records 3.
            prePad.add(in.getLogicInfo().getPrePad().get(dimIdx) + getBeforePad().get(dimIdx));
            postPad.add(in.getLogicInfo().getPostPad().get(dimIdx) + getAfterPad().get(dimIdx));
        }
        DTensorDesc outDesc = new DTensorDesc(in);
        outDesc.setShape(sizeAfterPad);
        outDesc.getLogicInfo().setPrePad(prePad);
        outDesc.getLogicInfo().setPostPad(postPad);
        return outDesc;
    }

    private DTensorDesc calcSlice(DTensorDesc in) {
        List<Integer> offsetList = getParamData("sliceOffset").getIntList();
        List<Integer> incList = getParamData("sliceInc").getIntList();
        List<Integer> lenList = getParamData("sliceLength").getIntList();
        if (isOneDim()) {
            int simdSize = in.getSimdSize();
            if (incList.get(0) < 0) {
                // With a negative increment the first element touched is the lowest address,
                // offset plus inc times (len - 1). For example, offset 95, inc -1, len 64 and SIMD
                // 32 give (95 - 63) / 32 = 1.
                offsetList.set(0, (offsetList.get(0) + incList.get(0) * (lenList.get(0) - 1)) / simdSize);
            }
            else {
                // A forward slice just converts the element offset to SIMD units, so offset 64
                // with SIMD 32 becomes 2.
                offsetList.set(0, offsetList.get(0) / simdSize);
            }
            incList.set(0, 1);
            int lenWithoutSimd = getParamData("sliceLength").getIntList().get(0);
            // The length is rounded up to whole SIMD units, so 70 elements with SIMD 32 become 3.
            lenWithoutSimd = (int) Math.ceil((double) lenWithoutSimd / simdSize);
            lenList.set(0, lenWithoutSimd);
        }
        // A temporary SliceBox computes the sliced descriptor from the adjusted lists, and only
        // its output port is kept.
        SliceBox slice = new SliceBox("slice",offsetList,incList,lenList,in);
        return slice.getOutPort();
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape){
        if (!isMemInfoSet(getOutPortName())) {
            return new DMemInfo();
        }
        return getPortData(getOutPortName()).getMemInfo();
    }

    private List<Integer> getBeforePad() {
        return getParamData("prePadAfter").getIntList();
    }

    private List<Integer> getAfterPad() {
        return getParamData("postPadAfter").getIntList();
    }

    public boolean isOneDim(){
        return getParamData("oneDFlag").getBoolean();
    }

    @Override
    public CopySizeConstrainBox copy(){
        return new CopySizeConstrainBox(this);
    }
}
