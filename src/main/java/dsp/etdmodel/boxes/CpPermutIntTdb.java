/*
 * Builds a graph node that copies a tensor while permuting it. It stores the permutation list, the
 * input and output SIMD indices, an output interleave mask and whether the data is an exponent
 * vector. Port names come from the SizeConstrainsTdb base rather than from static strings. The
 * full constructor stores the parameters, binds the ports and the memory-constraint index, then
 * calls applyConstraints to choose the bank of each mantissa and exponent from that index.
 * calcInputs and calcOutputDescriptor only carry the unsigned flag between the ports.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;

public class CpPermutIntTdb extends SizeConstrainsTdb {
    public static String inSimdIdx = "inSimdIdx";
    public static String outSimdIdx = "outSimdIdx";
    public static String interlMaskOut = "interlMaskOut";

    /**
     * These indices are numbered on their own: here 1 means L2 to A, while in CopyZpTdb the same
     * value means L2 to L2.
     */
    public static final int MEMCONSTRAIND_IDX_A_TO_L2 = 0;
    public static final int MEMCONSTRAIND_IDX_L2_TO_A  = 1;
    public static final int MEMCONSTRAIND_IDX_A_TO_A  = 2;
    public static final int MEMCONSTRAIND_IDX_L2_TO_L2 = 3;

    /**
     * Sets only the tag; the ports and parameters stay unset until the full constructor or a copy
     * fills them.
     */
    public CpPermutIntTdb(String tag) {
        super(tag);
    }

    public CpPermutIntTdb(String tag,
                          int inSimdIdx,
                          int outSimdIdx,
                          List<Integer> permuteIndexs,
                          int interlMaskOut,
                          EtensorDescriptor input,
                          EtensorDescriptor output,
                          Integer memConstraint,
                          boolean isExpVec) {
        this(tag);

        setPermuteIndexs(permuteIndexs);
        setInSimdIdx(inSimdIdx);
        setOutSimdIdx(outSimdIdx);
        setInterlMaskOut(interlMaskOut);
        // Binds the first input port and the single output port by the base class's names.
        // applyConstraints looks up the same names.
        setInPort(getInPortName(0),input);
        setOutPort(getOutPortName(),output);
        // The index is stored before applyConstraints, which switches on it.
        setMemConstraintsIdx(memConstraint);
        setIsExpVector(isExpVec);

        applyConstraints();
    }

    /**
     * The permutation list is copied into a new ArrayList so the caller's list stays separate; a
     * null list throws NullPointerException.
     */
    private void setPermuteIndexs(List<Integer> permuteIndexs) { setParamData("permuteList",new Param(new ArrayList<>(permuteIndexs))); }

    private void setInSimdIdx(int val) { setParamData(CpPermutIntTdb.inSimdIdx, val); }

    private void setOutSimdIdx(int val) { setParamData(CpPermutIntTdb.outSimdIdx, val); }

    private void setInterlMaskOut(int val) { setParamData(CpPermutIntTdb.interlMaskOut, val); }

    /**
     * This flag is stored under a literal key with no matching static name; getIsExpVector reads
     * the same literal.
     */
    private void setIsExpVector(boolean val) { setParamData("isExpVector", val); }

    public int getInSimdIdx() { return this.getParamData(CpPermutIntTdb.inSimdIdx).getInt(); }

    public int getOutSimdIdx() { return this.getParamData(CpPermutIntTdb.outSimdIdx).getInt(); }

    public int getInterlMaskOut() { return this.getParamData(CpPermutIntTdb.interlMaskOut).getInt(); }

    public List<Integer> getPermuteIndexs() { return this.getParamData("permuteList").getIntList(); }

    public boolean getIsExpVector() { return this.getParamData("isExpVector").getBoolean(); }

    @Override
    public CpPermutIntTdb copy() {
        return new CpPermutIntTdb(this);
    }

    public CpPermutIntTdb(CpPermutIntTdb a) {
        super(a);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor input = this.getPortData(getInPortName(0));
        EtensorDescriptor output = this.getPortData(getOutPortName());

        // Example: index 0 puts the input mantissa in L1_SDSPA and the output mantissa in L2, with
        // both exponents in VIRTUAL. An index outside 0 to 3 changes no bank.
        switch (this.getMemConstraintsIdx()) {
            case MEMCONSTRAIND_IDX_A_TO_L2:
                input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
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
            case MEMCONSTRAIND_IDX_L2_TO_L2:
                input.getMant().setMemBankName(MemBankNames.L2);
                input.getExp().setMemBankName(MemBankNames.VIRTUAL);
                output.getMant().setMemBankName(MemBankNames.L2);
                output.getExp().setMemBankName(MemBankNames.VIRTUAL);
                break;
            default:
                break;
        }
        // Runs for every index, including the default, so the box counts as constrained even when
        // no bank was set.
        this.setMemConstraint(true);
    }

    @Override
    public void calcInputs() {
        // Unsigned flags are derived from the outputs only; this node has no conversion option.
        this.setInputUnsignedFromOutputs();
    }

    @Override
    public void calcOutputDescriptor() {
        this.setOutputUnsignedFromInputs();
    }

}
