/*
 * Models a one-in, one-out node holding a mask value, a sub-tensor size and an exp-cat flag, each
 * kept both in a field and in a named param. calcOutDesc merges the input descriptor into any
 * descriptor already on the output port. calcInDesc works the other way, filling null memory info
 * on the input from the output.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

public class MaskSubTensorBox extends DBox1In1Out {

    private Integer maskVal;
    private Integer subTensorSize;
    private boolean expCatFlag;

    public static final int SIMD = 32;

    /**
     * Starts with empty descriptors, a sub-tensor size of 1 and the flag off; the mask stays null
     * and has no param until setMask is called.
     */
    public MaskSubTensorBox(String tag) {
        super(tag);
        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
        setSubTensorSize(1);
        setExpCatFlag(false);
    }

    /**
     * Builds this box from the big-convertor variant. The mask is carried over; dimIdx is not, as
     * this box has none.
     */
    public MaskSubTensorBox(MaskSubTensorForBigConvertorBox maskSubTensorsb) {
        super(maskSubTensorsb.getTag());
        setInPort(getInPortName(),maskSubTensorsb.getInPortData(0));
        setOutPort(getOutPortName(), maskSubTensorsb.getOutPortData());
        setSubTensorSize(maskSubTensorsb.getSubTensorSize());
        setExpCatFlag(maskSubTensorsb.getExpCatFlag());
        setMask(maskSubTensorsb.getMask());
    }

    /**
     * The real input replaces the empty one installed by this(tag), and calcOutDesc then carries
     * it over to the output.
     */
    public MaskSubTensorBox(String tag, DTensorDesc input) {
        this(tag);
        setInPort(getInPortName(), input);
        calcOutDesc();
    }

    public MaskSubTensorBox(String tag, DTensorDesc input, Integer mask, Integer subTensorSize, Integer dimIdx) {
        // The output is derived before the mask and size are set, which works because calcOutDesc
        // reads neither.
        this(tag, input);
        setMask(mask);
        setSubTensorSize(subTensorSize);
    }

    public MaskSubTensorBox(String tag, DTensorDesc input, Integer mask, Integer subTensorSize, Integer dimIdx, boolean expCatFlag) {
        this(tag, input);
        setMask(mask);
        setSubTensorSize(subTensorSize);
        setExpCatFlag(expCatFlag);
    }

    public MaskSubTensorBox(MaskSubTensorBox other) {
        // super(other) cannot reach this class's private fields, so they are re-set here through
        // the setters, which also rewrite the matching params.
        super(other);
        setMask(other.getMask());
        setSubTensorSize(other.getSubTensorSize());
        setExpCatFlag(other.getExpCatFlag());
    }

    public Integer getMask() {
        return maskVal;
    }

    /**
     * Each setter writes the param and the field together; assigning the field alone would leave
     * the param map stale.
     */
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

    public void setExpCatFlag(boolean expCatFlag) {
        setParamData("expCatFlag", new Param(expCatFlag));
        this.expCatFlag = expCatFlag;
    }

    public boolean getExpCatFlag() {
        return expCatFlag;
    }

    @Override
    public MaskSubTensorBox copy() {
        return new MaskSubTensorBox(this);
    }

    @Override
    public void calcOutDesc() {
        final DTensorDesc output;
        // Reuses the existing output descriptor, so fields already set on it win and only its null
        // fields are taken from the input.
        output = getPortData(getOutPortName()) == null ? new DTensorDesc() : getPortData(
                getOutPortName());
        output.copyIfNull(getPortData(getInPortName()));

        setOutPortData(getOutPortName(), output);
    }


    @Override
    public void calcInDesc() {
        // Fills null fields of the input's memory info in place from the output's, with no
        // setInPort call afterwards.
        final DMemInfo outputPortMemInfo = getOutPort().getMemInfo();

        final DTensorDesc inputPortDesc = getInPort();
        final DMemInfo memInfo = inputPortDesc.getMemInfo();
        memInfo.copyIfNull(outputPortMemInfo,true);
    }


}
