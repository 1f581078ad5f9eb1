/*
 * Describes a tile copy for grouped convolution that moves a tensor from L2 into L1_SDSPC. It
 * keeps padding, slice offset and length, stride and kernel as named parameters in the base box.
 * The full constructor records these parameters and both ports, fixes the memory-constraint index
 * at 0, then calls applyConstraints. Because applyConstraints reads both ports, they must be set
 * before it runs. Unsigned flags flow from output to input in calcInputs and from input to output
 * in calcOutputDescriptor.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class CopyGroupConvTileTdb extends TdBox {

    public static String inPort = "input";
    public static String outPort = "output";
    /**
     * The padding, offset and length setters and getters store values under the keys prePadAfter,
     * postPadAfter, sliceOffset and sliceLength, not under these strings. The strideVal and
     * kernelVal names do match their keys.
     */
    public static String beforePad = "beforePad";
    public static String afterPad = "afterPad";
    public static String offset = "offset";
    public static String length = "length";
    public static String strideVal = "strideVal";
    public static String kernelVal = "kernelVal";
    public static final int MEMCONSTRAIND_IDX_L2_TO_C = 0;

    public CopyGroupConvTileTdb(String tag, List<Integer> beforePadVec, List<Integer> afterPadVec, List<Integer> offsetVec, List<Integer> lengthVec,
                                int strideVal, int kernelVal, EtensorDescriptor input, EtensorDescriptor output) {
        // Delegates to the minimal constructor, which creates the box with no ports or parameters.
        this(tag);
        setBeforePad(beforePadVec);
        setAfterPad(afterPadVec);
        setOffset(offsetVec);
        setLength(lengthVec);
        setStrideVal(strideVal);
        setKernelVal(kernelVal);
        setInPort(this.inPort, input);
        setOutPort(this.outPort, output);
        // Index 0 is the only constraint index defined here; applyConstraints sets the same banks
        // whatever the index.
        setMemConstraintsIdx(MEMCONSTRAIND_IDX_L2_TO_C);
        applyConstraints();

    }

    public CopyGroupConvTileTdb(String tag) {
        super(tag);
    }

    /**
     * Each list setter stores a new ArrayList copy, so later edits to the caller's list leave the
     * parameter unchanged; a null list throws NullPointerException.
     */
    private void setBeforePad(List<Integer> beforePadVec) {
        setParamData("prePadAfter", new Param(new ArrayList<Integer>(beforePadVec)));
    }

    private void setAfterPad(List<Integer> afterPadVec) {
        setParamData("postPadAfter", new Param(new ArrayList<Integer>(afterPadVec)));
    }

    private void setOffset(List<Integer> offsetVec) {
        setParamData("sliceOffset", new Param(new ArrayList<Integer>(offsetVec)));
    }

    private void setLength(List<Integer> lengthVec) {
        setParamData("sliceLength", new Param(new ArrayList<Integer>(lengthVec)));
    }

    public List<Integer> getOffset() {
        return getParamData("sliceOffset").getIntList();
    }

    public List<Integer> getLength() {
        return getParamData("sliceLength").getIntList();
    }

    public List<Integer> getBeforePad() {
        return getParamData("prePadAfter").getIntList();
    }

    public List<Integer> getAfterPad() {
        return getParamData("postPadAfter").getIntList();
    }

    public int getStrideVal() {
        return getParamData(strideVal).getInt();
    }

    public void setStrideVal(int strideVal) {
        setParamData("strideVal", new Param(strideVal));
    }

    public int getKernelVal() {
        return getParamData(kernelVal).getInt();
    }

    public void setKernelVal(int kernelVal) {
        setParamData("kernelVal", new Param(kernelVal));
    }

    /**
     * make a deep-copy of the object (can be used with inheriting classes to implement a deep-copy of the root)
     */
    @Override
    public CopyGroupConvTileTdb copy() {
        return new CopyGroupConvTileTdb(this);
    }

    /**
     * The class has no instance fields, so all copied state comes from the base TdBox constructor.
     */
    public CopyGroupConvTileTdb(CopyGroupConvTileTdb other) {
        super(other);
    }

    @Override
    public void applyConstraints() {
        // get the ports
        EtensorDescriptor input = getPortData(inPort);
        EtensorDescriptor output = getPortData(outPort);

        // set the memory banks
        input.getMant().setMemBankName(MemBankNames.L2);
        // Exponents of both ports are virtual; only mantissas occupy real banks.
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);
        output.getMant().setMemBankName(MemBankNames.L1_SDSPC);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }

    @Override
    public void calcInputs() {
        setInputUnsignedFromOutputs();
    }

    @Override
    public void calcOutputDescriptor() {
        setOutputUnsignedFromInputs();
    }


}
