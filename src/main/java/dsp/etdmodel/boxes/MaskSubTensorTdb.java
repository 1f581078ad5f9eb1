/*
 * Describes a masking box with one input tensor, one output tensor and three integer parameters: a
 * mask value, a dimension index and a sub-tensor size. The parameters are kept in the inherited
 * parameter store under the static key names. The full constructor attaches both port descriptors
 * and records the parameters before it applies memory constraints, because those constraints read
 * the descriptors back. The copy constructor stores the three parameters again, taking them from
 * the source box's getters.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class MaskSubTensorTdb extends TdBox {
    /**
     * Reuses the port names of CopyEngTdb, so this box's port keys are the same strings as that
     * box's.
     */
    public static String inPort = CopyEngTdb.inPort;
    public static String outPort = CopyEngTdb.outPort;
    public static String maskVal = "maskVal";
    public static String dimIdx = "dimIdx";
    public static String subTensorSize = "subTensorSize";

    /**
     * The Integer arguments are unboxed when they are passed to the int setters, so a null mask,
     * subTensorSize or dimIdx throws NullPointerException.
     */
    public MaskSubTensorTdb(String tag, EtensorDescriptor input, Integer mask, Integer subTensorSize,
                            Integer dimIdx, EtensorDescriptor output) {
        super(tag);
        setInPort(MaskSubTensorTdb.inPort, input);
        setOutPort(MaskSubTensorTdb.outPort, output);
        setMaskVal(mask);
        setDimIdx(dimIdx);
        setSubTensorSize(subTensorSize);
        applyConstraints();
    }

    public MaskSubTensorTdb(MaskSubTensorTdb other) {
        super(other);
        setMaskVal(other.getMaskVal());
        setDimIdx(other.getDimIdx());
        setSubTensorSize(other.getSubTensorSize());
    }

    public MaskSubTensorTdb copy() {
        return new MaskSubTensorTdb(this);
    }

    private void setMaskVal(int val) {
        setParamData(MaskSubTensorTdb.maskVal, val);
    }

    public int getMaskVal() {
        return getParamData(MaskSubTensorTdb.maskVal).getInt();
    }

    private void setDimIdx(int idx) {
        setParamData(MaskSubTensorTdb.dimIdx, idx);
    }

    public int getDimIdx() {
        return getParamData(MaskSubTensorTdb.dimIdx).getInt();
    }

    private void setSubTensorSize(int size) {
        setParamData(MaskSubTensorTdb.subTensorSize, size);
    }

    public int getSubTensorSize() {
        return getParamData(MaskSubTensorTdb.subTensorSize).getInt();
    }

    /**
     * Places the mantissa of both tensors in L2 and their exponent in VIRTUAL, then marks the box
     * as memory-constrained.
     */
    @Override
    public void applyConstraints() {
        // input memory level constraint
        EtensorDescriptor input = this.getPortData(MaskSubTensorTdb.inPort);
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // output memory level constraint
        EtensorDescriptor ofmap = this.getPortData(MaskSubTensorTdb.outPort);
        ofmap.getMant().setMemBankName(MemBankNames.L2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }

    @Override
    public void calcInputs() {
        this.setInputUnsignedFromOutputs();
    }

    @Override
    public void calcOutputDescriptor() {
        this.setOutputUnsignedFromInputs();
    }
}
