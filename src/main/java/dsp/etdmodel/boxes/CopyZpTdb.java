/*
 * Builds a graph node that copies one tensor from its input port to its output port. Each
 * dimension can be sliced by offset, increment and length and padded before and after; every
 * setting is stored as a named parameter in the TdBox parameter map. The constructors record the
 * parameters and bind both ports. When writing in place they also bypass the input port to the
 * output port, and they finish with applyConstraints, which picks memory banks for each port's
 * mantissa and exponent from a memory-constraint index. calcInputs and calcOutputDescriptor carry
 * the unsigned flag backward and forward between the ports.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.List;

public class CopyZpTdb extends TdBox {
    /**
     * Port keys passed to setInPort, setOutPort and getPortData; CopyZpTrpHwTdb uses the same two
     * strings.
     */
    public static String inPort = "input";
    public static String outPort = "output";

    /**
     * Parameter-map keys for the exponent pad flags, the mantissa shift and the in-place write
     * flag.
     */
    public static String padExpFlag = "padExpFlag";
    public static String mantShift = "mantShift";
    public static String writeOut2In = "writeOut2In";

    /**
     * Memory-constraint indices read by applyConstraints to choose banks. A value outside 0 to 9
     * leaves every bank as it was, but the box is still marked as constrained.
     */
    public static final int MEMCONSTRAIND_IDX_L2_TO_C = 0;
    public static final int MEMCONSTRAIND_IDX_L2_TO_L2 = 1;
    public static final int MEMCONSTRAIND_IDX_L2_TO_A  = 2;
    public static final int MEMCONSTRAIND_IDX_A_TO_A  = 3;
    public static final int MEMCONSTRAIND_IDX_L2_TO_PSUM = 4;
    public static final int MEMCONSTRAIND_IDX_L2_TO_VIRTUAL_EXP_IN_A = 5;
    public static final int MEMCONSTRAIND_IDX_L2_TO_A_EXP_L2_TO_VIRTUAL = 6;
    public static final int MEMCONSTRAIND_IDX_L2_TO_A_EXP_L2_TO_A = 7;
    public static final int MEMCONSTRAIND_IDX_L2_TO_A_LUT = 8;
    public static final int MEMCONSTRAIND_IDX_L2_TO_A_BIAS = 9;

    /**
     * Uses the defaults: pad value 0, L2-to-C banks, mantissa shift 0, no unsigned-to-signed
     * conversion, no in-place write.
     */
    public CopyZpTdb(String tag,
                     List<Integer> beforePad,
                     List<Integer> afterPad,
                     List<Boolean> padExpFlag,
                     List<Integer> offset,
                     List<Integer> inc,
                     List<Integer> length,
                     EtensorDescriptor input,
                     EtensorDescriptor output) {
        this(tag,beforePad,afterPad,padExpFlag,offset,inc,length,input,output,
                MEMCONSTRAIND_IDX_L2_TO_C,0,false,false);
    }

    public CopyZpTdb(String tag,
                     List<Integer> beforePad,
                     List<Integer> afterPad,
                     int padValue,
                     List<Boolean> padExpFlag,
                     List<Integer> offset,
                     List<Integer> inc,
                     List<Integer> length,
                     EtensorDescriptor input,
                     EtensorDescriptor output,
                     int memConstraintIdx,
                     int mantShiftVal,
                     boolean unsigned2Signed,
                     boolean writeOut2In) {
        this(tag,beforePad,afterPad,padExpFlag,offset,inc,length,input,output,
                memConstraintIdx,mantShiftVal,unsigned2Signed,writeOut2In);
        // This must come after the delegation, because the main constructor stores pad value 0.
        // applyConstraints has already run by then, but it reads only the ports and the constraint
        // index, so the later pad value does not affect it.
        setPadValue(padValue);
    }

    public CopyZpTdb(String tag,
                     List<Integer> beforePad,
                     List<Integer> afterPad,
                     List<Boolean> padExpFlag,
                     List<Integer> offset,
                     List<Integer> inc,
                     List<Integer> length,
                     EtensorDescriptor input,
                     EtensorDescriptor output,
                     int memConstraintIdx,
                     int mantShiftVal,
                     boolean unsigned2Signed,
                     boolean writeOut2In) {
        super(tag);

        // The pads are stored under "prePadAfter" and "postPadAfter"; the getters below read the
        // same keys.
        setBeforePad(beforePad);
        setAfterPad(afterPad);
        setPadValue(0);
        setPadExpFlag(padExpFlag);
        // The index must be stored before applyConstraints runs at the end of this constructor,
        // because the switch reads it.
        setMemConstraintsIdx(memConstraintIdx);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setInPort(inPort, input);
        setOutPort(outPort, output);
        setMantShift(mantShiftVal);
        setUnsigned2Signed(unsigned2Signed);
        setWriteOut2In(writeOut2In);

        // The bypass is registered only here. Calling setWriteOut2In later changes the flag that
        // calcInputs reads, but it adds or removes no bypass.
        if (writeOut2In) {
            setPortBypass(inPort, outPort);
        }

        // This runs last because it dereferences both port descriptors and their mantissa and
        // exponent, so the ports must be bound and non-null first.
        applyConstraints();
    }

    /**
     * The list is copied into a new ArrayList, so later changes to the caller's list do not reach
     * the stored parameter. A null list throws NullPointerException.
     */
    private void setBeforePad(List<Integer> beforePad) {
        setParamData("prePadAfter", new Param(new ArrayList<>(beforePad)));
    }

    private void setAfterPad(List<Integer>  afterPad) {
        setParamData("postPadAfter", new Param(new ArrayList<>(afterPad)));
    }

    private void setPadValue(int padValue) {
        setParamData(PadParams.padValue, new Param(padValue));
    }

    private void setPadExpFlag(List<Boolean> padExpFlag) {
        setParamData(CopyZpTdb.padExpFlag, Param.setBoolList(padExpFlag));
    }

    private void setOffset(List<Integer> offset) {
        setParamData("sliceOffset", new Param(new ArrayList<>(offset)));
    }

    private void setInc(List<Integer> inc) {
        setParamData("sliceInc", new Param(new ArrayList<>(inc)));
    }

    private void setLength(List<Integer> length) {
        setParamData("sliceLength", new Param(new ArrayList<>(length)));
    }

    /**
     * The mantissa shift and unsigned2Signed are passed as raw values to a setParamData overload,
     * not wrapped in a Param here. The getters still read them back through getInt and getBoolean.
     */
    private void setMantShift(int val) {
        setParamData(CopyZpTdb.mantShift, val);
    }

    private void setUnsigned2Signed(boolean val) {
        setParamData(GeneralParams.unsigned2Signed, val);
    }

    public void setWriteOut2In(boolean writeOut2In) {
        setParamData(CopyZpTdb.writeOut2In, new Param(writeOut2In));
    }

    /**
     * Each getter reads back the key its setter wrote. A missing key depends on what getParamData
     * returns for it.
     */
    public List<Integer> getOffset() {return getParamData("sliceOffset").getIntList();}

    public List<Integer> getInc() {return getParamData("sliceInc").getIntList();}

    public List<Integer> getLength() {return getParamData("sliceLength").getIntList();}

    public List<Integer> getBeforePad() {return getParamData("prePadAfter").getIntList();}

    public List<Integer> getAfterPad() {return getParamData("postPadAfter").getIntList();}

    public int getPadValue() {return getParamData(PadParams.padValue).getInt();}

    public List<Boolean> getPadExpFlag() {return getParamData(padExpFlag).getBooleanList();}

    public int getMantShift() {return getParamData(mantShift).getInt();}

    public boolean getUnsigned2Signed() {return getParamData(GeneralParams.unsigned2Signed).getBoolean();}

    public boolean getWriteOut2In() {return getParamData(writeOut2In).getBoolean();}

    /**
     * Example: index 5 (L2_TO_VIRTUAL_EXP_IN_A) puts the input mantissa and exponent in L2, the
     * output mantissa in VIRTUAL and the output exponent in L1_SDSPA. Index 0 puts the input
     * mantissa in L2 and the output mantissa in L1_SDSPC, with both exponents in VIRTUAL.
     */
    @Override
    public void applyConstraints() {
        EtensorDescriptor input  = this.getPortData(inPort);
        EtensorDescriptor output = this.getPortData(outPort);

        switch (this.getMemConstraintsIdx()) {
            case MEMCONSTRAIND_IDX_L2_TO_C:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPC);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_L2:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L2);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_A:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case MEMCONSTRAIND_IDX_A_TO_A:
                input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_PSUM:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPC_PSUM);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_VIRTUAL_EXP_IN_A:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.L2);
                output.getMant().setMemBankName(MemBankNames.VIRTUAL);
                output.getExp().setMemBankName(MemBankNames.L1_SDSPA);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_A_EXP_L2_TO_VIRTUAL:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.L2);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_A_EXP_L2_TO_A:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.L2);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                output.getExp().setMemBankName(MemBankNames.L1_SDSPA);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_A_LUT:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPA_LUT);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            case MEMCONSTRAIND_IDX_L2_TO_A_BIAS:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L1_SDSPA_BIAS);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            default:
                break;
        }

        // This is reached after the default branch too, so an unknown index still marks the box as
        // constrained.
        this.setMemConstraint(true);
    }

    @Override
    public void calcInputs() {

        // With conversion on, the input mantissa is forced to unsigned whatever the output holds.
        // Otherwise the flag is derived from the outputs.
        if (getUnsigned2Signed()) {
            this.getPortData(inPort).getMant().setUnsigned(true);
        } else {
            setInputUnsignedFromOutputs();
        }

        // For an in-place write, the input takes the output's mantissa and exponent descriptors.
        // Each is taken only when its base is non-null, so an output part with a null base leaves
        // the matching input part unchanged.
        if (getWriteOut2In()) {
            TensorDescriptor outMant = this.getPortData(outPort).getMant();
            if (outMant.getBase() != null) {
                this.getPortData(inPort).setMant(outMant);
            }

            TensorDescriptor outExp = this.getPortData(outPort).getExp();
            if (outExp.getBase() != null) {
                this.getPortData(inPort).setExp(outExp);
            }
        }
    }

    @Override
    public void calcOutputDescriptor() {
        // This is the mirror of calcInputs: conversion forces the output mantissa to signed;
        // otherwise the flag follows the inputs.
        if (getUnsigned2Signed()) {
            this.getPortData(outPort).getMant().setUnsigned(false);
        } else {
            this.setOutputUnsignedFromInputs();
        }
    }

    @Override
    public CopyZpTdb copy() {
        return new CopyZpTdb(this);
    }

    /**
     * All state lives in the base class's parameters and ports, so the copy constructor only
     * delegates to TdBox.
     */
    public CopyZpTdb(CopyZpTdb a) {
        super(a);
    }
}
