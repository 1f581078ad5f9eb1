/*
 * Describes a box that mirror-pads one input tensor along a single chosen dimension and derives
 * its output descriptor. The tag-only constructor installs empty in/out descriptors and zero pads.
 * The full constructor then sets the dimension, pads, inPlace flag and input, in that order, and
 * finally calls calcOutDesc. calcOutDesc builds the output shape with calcOutputShape, copies
 * quantization and logic info from the input, and keeps any already allocated output memory.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class MirrorPadBox extends DBox1In1Out
{
    private int dimIdx;
    private int postPad;
    private int prePad;
    private boolean inPlace;
    /**
     * Shape indexing in this class goes through dimIdx; these constants are not used for it.
     */
    public final int ifmapHdim = 0;
    public final int ifmapWdim = 1;

    public MirrorPadBox(String tag) {
        super(tag);

        this.setInPort(getInPortName(), new DTensorDesc());

        this.setOutPort(this.getOutPortName(), new DTensorDesc());
        // Starts with no padding on dimension 0. The inPlace field stays false, and this class
        // records no "inPlace" param until setInPlaceIdx is called.
        this.setDimIdx(0);
        this.setPrePad(0);
        this.setPostPad(0);
    }


    public MirrorPadBox(String tag, int dimIdxVal, int prePadVal, int postPadVal, boolean inPlace, DTensorDesc input) {
        this(tag);

        this.setDimIdx(dimIdxVal);
        this.setPrePad(prePadVal);
        this.setPostPad(postPadVal);

        this.setInPlaceIdx(inPlace);
        // The input must be installed before calcOutDesc, which reads its shape, quantization and
        // logic info.
        this.setInPort(this.getInPortName(), input);

        this.calcOutDesc();
    }

    public MirrorPadBox(MirrorPadBox original) {
        // The copy is not recomputed here; its out port is whatever the base copy provides.
        super(original);
        this.setDimIdx(original.getDimIdx());
        this.setPrePad(original.getPrePad());
        this.setPostPad(original.getPostPad());
        this.setInPlaceIdx(original.getInPlace());
    }

    public int getDimIdx() {
        return this.dimIdx;
    }

    public void setDimIdx(int dimIdx) {
        this.setParamData("dimIdx", new Param(dimIdx));
        this.dimIdx = dimIdx;
    }

    public int getPrePad() {
        return prePad;
    }

    public void setPrePad(int prePad) {
        this.setParamData("prePad", new Param(prePad));
        this.prePad = prePad;
    }

    public int getPostPad() {
        return this.postPad;
    }

    public void setPostPad(int postPad) {
        this.setParamData("postPad", new Param(postPad));
        this.postPad = postPad;
    }

    public boolean getInPlace() {
        return this.inPlace;
    }

    /**
     * Despite the Idx suffix, this takes a boolean flag and stores it both as the field and as the
     * "inPlace" param.
     */
    public void setInPlaceIdx(boolean inPlace) {
        this.setParamData("inPlace", new Param(inPlace));
        this.inPlace = inPlace;
    }


    @Override
    public MirrorPadBox copy() {
        return new MirrorPadBox(this);
    }

    /**
     * each derived class implements its on logic in this function
     */
    @Override
    public void calcOutDesc() {
        // The output shares the input's quantization and logic info; only the shape, and possibly
        // the memory info, change.
        DTensorDesc inDesc = this.getPortData(this.getInPortName());

        List<Integer> outShape =  this.calcOutputShape();

        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        DMemInfo outMemInfo = this.calcOutMemInfo(outShape);
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        this.setOutPort(this.getOutPortName(), outDesc);
    }

    public List<Integer> calcOutputShape() {
        DTensorDesc inDesc = this.getPortData(this.getInPortName());
        // dimIdx must be a valid index into the input shape, or get throws
        // IndexOutOfBoundsException.
        List<Integer> outMantDimSizes = new ArrayList(inDesc.getShape());

        int origDim = outMantDimSizes.get(dimIdx);
        // For example, dimIdx = 1, shape [10, 8, 3], prePad 2 and postPad 2 gives 8 + 2 + 2 = 12,
        // so the output shape is [10, 12, 3].
        int mewDim = origDim + this.prePad + this.postPad;
        outMantDimSizes.set(dimIdx, mewDim);

        return outMantDimSizes;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // An allocated output memory descriptor is reused as is. Otherwise a new L2 descriptor is
        // returned, and the shape argument is not consulted.
        if (this.getPortData(this.getOutPortName()) != null
                && this.getPortData(this.getOutPortName()).getMemInfo() != null
                && this.getPortData(this.getOutPortName()).getMemInfo().isAllocated()) {
            return this.getPortData(this.getOutPortName()).getMemInfo();
        }

        return new DMemInfo(MemBankNames.L2);
    }
}
