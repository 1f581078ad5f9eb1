/*
 * Variant of the mask box built on SizeConstrainBox that adds a dimension index and a process
 * index to the mask value, sub-tensor size and exp-cat flag. Each setter except setProcessIdx
 * mirrors its value into a named param. The output always takes the input's physical shape and
 * fills its logic and quantization info from the input only where they are null. calcInDesc goes
 * the other way, filling null input fields from the output and writing the result back to the
 * port.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newdesc.DTensorDesc;

public class MaskSubTensorForBigConvertorBox extends SizeConstrainBox {

    private Integer maskVal;
    private Integer subTensorSize;
    private Integer dimIdx;
    private boolean expCatFlag;
    public static final int SIMD = 32;
    /**
     * Process index, 0 by default, carried over by the copy constructor but never written as a
     * param.
     */
    private int processIdx = 0;


    public MaskSubTensorForBigConvertorBox(String tag) {
        // One input and one output; the defaults are a sub-tensor size of 1 and a dimIdx of 1,
        // with the flag off and no mask.
        super(tag,1,1, false);
        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
        setSubTensorSize(1);
        setDimIdx(1);
        setExpCatFlag(false);
    }

    public MaskSubTensorForBigConvertorBox(String tag, DTensorDesc input) {
        this(tag);
        setInPort(getInPortName(), input);
        calcOutDesc();
    }

    public MaskSubTensorForBigConvertorBox(String tag, DTensorDesc input, DTensorDesc output, Integer mask, Integer subTensorSize, Integer dimIdx) {
        // Takes both descriptors from the caller; only this constructor passes dimIdx to the
        // unitable and sliceable dimension setters, and the others leave those lists as the
        // superclass sets them.
        super(tag, input, output, false);
        setMask(mask);
        setSubTensorSize(subTensorSize);
        setDimIdx(dimIdx);
        setListOfUnitableDimsAllBut1Dim(dimIdx);
        setListOfSliceableDimsAllBut1Dim(dimIdx);
        // Runs after the params are set, although the output derivation reads none of them.
        this.calcOutDesc();
    }

    public MaskSubTensorForBigConvertorBox(String tag, DTensorDesc input, Integer mask, Integer subTensorSize, Integer dimIdx) {
        this(tag, input);
        setMask(mask);
        setSubTensorSize(subTensorSize);
        setDimIdx(dimIdx);
    }

    public MaskSubTensorForBigConvertorBox(String tag, DTensorDesc input, Integer mask, Integer subTensorSize, Integer dimIdx, boolean expCatFlag) {
        this(tag, input);
        setMask(mask);
        setSubTensorSize(subTensorSize);
        setDimIdx(dimIdx);
        setExpCatFlag(expCatFlag);
    }

    public MaskSubTensorForBigConvertorBox(MaskSubTensorForBigConvertorBox other) {
        // A plain copy always includes the output descriptor.
        this(other,true);
    }

    public MaskSubTensorForBigConvertorBox(MaskSubTensorForBigConvertorBox other, boolean copyOutput) {
        // After super(other, copyOutput), every field, processIdx included, is re-set from the
        // source so that fields and params match it.
        super(other,copyOutput);
        setMask(other.getMask());
        setSubTensorSize(other.getSubTensorSize());
        setDimIdx(other.getDimIdx());
        setExpCatFlag(other.getExpCatFlag());
        setProcessIdx(other.getProcessIdx());
    }

    public Integer getMask() {
        return maskVal;
    }

    public void setMask(Integer maskVal) {
        setParamData("maskVal", new Param(maskVal));
        this.maskVal = maskVal;
    }

    public Integer getSubTensorSize() {
        return subTensorSize;
    }

    public void setSubTensorSize(Integer subTensorSize) {
        setParamData("subTensorSize", new Param(subTensorSize));
        this.subTensorSize = subTensorSize;
    }

    public Integer getDimIdx() {
        return dimIdx;
    }

    public void setDimIdx(Integer dimIdx) {
        setParamData("dimIdx", new Param(dimIdx));
        this.dimIdx = dimIdx;
    }

    public void setExpCatFlag(boolean expCatFlag) {
        setParamData("expCatFlag", new Param(expCatFlag));
        this.expCatFlag = expCatFlag;
    }

    public boolean getExpCatFlag() {
        return expCatFlag;
    }

    @Override
    public MaskSubTensorForBigConvertorBox copy() {
        return new MaskSubTensorForBigConvertorBox(this);
    }

    @Override
    public void calcOutDesc() {
        final DTensorDesc output;
        output = getPortData(getOutPortName()) == null ? new DTensorDesc() : getPortData(
                getOutPortName());
        // The shape is overwritten from the input's physical shape on every call, while logic and
        // quantization info keep any values the output already has; memory info is left untouched.
        output.setShape(getInPortData(0).getShape());
        output.getLogicInfo().copyIfNull(getInPortData(0).getLogicInfo());
        output.getQinfo().copyIfNull(getInPortData(0).getQinfo());

        setOutPortData(getOutPortName(), output);
    }


    @Override
    public void calcInDesc() {
        final DTensorDesc outDesc0 = getPortData(getOutPortName());
        final DTensorDesc inDesc0 = getPortData(getInPortName(0));

        // Null fields of the input take the output's values, and the merged descriptor is stored
        // back on input port 0.
        inDesc0.copyIfNull(outDesc0);

        setInPort(getInPortName(0), inDesc0);

    }

    @Override
    public void setProcessIdx(int processIdx) {
        this.processIdx = processIdx;
    }

    @Override
    public int getProcessIdx() {
        return this.processIdx;
    }
}
