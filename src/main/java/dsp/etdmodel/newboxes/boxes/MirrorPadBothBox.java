/*
 * Describes a box that mirror-pads one input tensor along both its first dimension (H, index 0)
 * and second dimension (W, index 1) and builds the matching output descriptor. The constructor
 * records the four pad sizes and the inPlace flag as box params, then calls calcOutDesc.
 * calcOutDesc asks calcOutputShape for the grown shape, copies quantization and logic info from
 * the input, and takes memory info from calcOutMemInfo. The output descriptor is then stored on
 * the out port.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dimensions at index 2 and above pass through unchanged, so only the first two dimensions grow.
 */
public class MirrorPadBothBox extends SizeConstrainBox
{

    private int postPadH;
    private int prePadH;
    private int postPadW;
    private int prePadW;
    private boolean inPlace;
    public final int ifmapHdim = 0;
    public final int ifmapWdim = 1;

    public MirrorPadBothBox(String tag, int prePadValH, int postPadValH, int prePadValW, int postPadValW, boolean inPlace, DTensorDesc input) {
        // The single input goes to the base class as a one-element list, so getInPortName refers
        // to it when calcOutDesc runs below.
        super(tag, 1, 1, Arrays.asList(input), SizeConstrainBox.MultiInputsType.GENERIC, false);
        setPrePadH(prePadValH);
        setPostPadH(postPadValH);
        setPrePadW(prePadValW);
        setPostPadW(postPadValW);

        setInPlaceIdx(inPlace);
        // Runs last, after all four pads are set, because calcOutputShape reads the pad fields
        // directly.
        calcOutDesc();
    }

    public MirrorPadBothBox(MirrorPadBothBox original) {
        // Does not call calcOutDesc, so the copy keeps whatever out port descriptor the base copy
        // brings along.
        super(original);
        setPrePadH(original.getPrePadH());
        setPostPadH(original.getPostPadH());
        setPrePadW(original.getPrePadW());
        setPostPadW(original.getPostPadW());
        setInPlaceIdx(original.getInPlace());
    }


    public int getPrePadH() {
        return prePadH;
    }

    public void setPrePadH(int prePad) {
        // The H pads are stored under the plain keys "prePad" and "postPad", the same keys
        // MirrorPadBox uses for its single axis, while the W pads get a "W" suffix.
        this.setParamData("prePad", new Param(prePad));
        this.prePadH = prePad;
    }

    public int getPostPadH() {
        return this.postPadH;
    }

    public void setPostPadH(int postPad) {
        this.setParamData("postPad", new Param(postPad));
        this.postPadH = postPad;
    }
    
    public int getPrePadW() {
        return prePadW;
    }

    public void setPrePadW(int prePad) {
        this.setParamData("prePadW", new Param(prePad));
        this.prePadW = prePad;
    }

    public int getPostPadW() {
        return this.postPadW;
    }

    public void setPostPadW(int postPad) {
        this.setParamData("postPadW", new Param(postPad));
        this.postPadW = postPad;
    }

    public boolean getInPlace() {
        return this.inPlace;
    }

    public void setInPlaceIdx(boolean inPlace) {
        this.setParamData("inPlace", new Param(inPlace));
        this.inPlace = inPlace;
    }


    @Override
    public MirrorPadBothBox copy() {
        return new MirrorPadBothBox(this);
    }

    /**
     * each derived class implements its on logic in this function
     */
    @Override
    public void calcOutDesc() {
        // Quantization and logic info are copied unchanged from the input. Padding only changes
        // the shape and, when the out port has no allocated memory yet, the memory info.
        DTensorDesc inDesc = this.getPortData(this.getInPortName());

        List<Integer> outShape = this.calcOutputShape();

        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        DMemInfo outMemInfo = this.calcOutMemInfo(outShape);
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        this.setOutPort(this.getOutPortName(), outDesc);
    }

    private DQinfo calcOutQInfo(DTensorDesc inDesc) {
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        outQinfo.setnBits(16);
        return outQinfo;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // An out port that already has allocated memory keeps it, so recomputing the descriptor
        // does not discard an earlier allocation. In every other case the output gets a fresh L2
        // descriptor.
        if (this.getPortData(this.getOutPortName()) != null
                && this.getPortData(this.getOutPortName()).getMemInfo() != null
                && this.getPortData(this.getOutPortName()).getMemInfo().isAllocated()) {
            return this.getPortData(this.getOutPortName()).getMemInfo();
        }

        return new DMemInfo(MemBankNames.L2);
    }

    private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc) {
        DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        assert (inLogicInfo.getSimdAxis().size() == 1) : "need to add support for multiple simd axes";
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        outLogicInfo.setUpdateLastVecNofElements(inLogicInfo.getSimdAxis(0).simdSize, inLogicInfo.getSimdAxis(0).lastVecNofElements, inLogicInfo.getPostPad());
        return outLogicInfo;
    }

    public List<Integer> calcOutputShape() {
        DTensorDesc inDesc = this.getPortData(this.getInPortName());
        // Works on a copy of the input shape, so the input descriptor's shape list is left
        // unchanged.
        List<Integer> outMantDimSizes = new ArrayList(inDesc.getShape());

        int origH = outMantDimSizes.get(ifmapHdim);
        int origW = outMantDimSizes.get(ifmapWdim);
        // For example, input [10, 8, 3] with H pads 1 and 2 and W pads 3 and 0 gives newH = 13 and
        // newW = 11, so the output shape is [13, 11, 3]. The input needs at least two dimensions,
        // or the get calls above throw.
        int newH = origH+prePadH+postPadH;
        int newW = origW+prePadW+postPadW;

        outMantDimSizes.set(ifmapHdim, newH); 
        outMantDimSizes.set(ifmapWdim, newW);

        return outMantDimSizes;
    }

    
}
