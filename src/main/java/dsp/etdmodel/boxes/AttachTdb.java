/*
 * Describes a box with two input ports, "first" and "second", and one output port, where
 * applyConstraints places every mantissa in L2 and every exponent in VIRTUAL. Its settings
 * (overlap, element count of the second input, dimension index, mantissa shift, signedness change
 * and two padding lists) live only as named param data, not as fields. The output is tied to the
 * first input. calcInputs pushes the output's bound base and meminc back onto the first port, and
 * calcOutputDescriptor derives the output's signedness from the first port's.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.params.GeneralParams;

import java.util.ArrayList;
import java.util.List;

public class AttachTdb extends OutAffectInputsTdb {
    public static final String firstPort = "first";
    public static final String secondPort = "second";
    public static final String outputPort = "output";

    public static String overlap = "overlap";
    public static String nofElementsSecond = "nofElementsSecond";
    public static String dimIdx = "dimIdx";
    public static String secondMantShift = "secondMantShift";
    public static String afterPad1st  = "afterPad1st";
    public static String afterPad2nd = "afterPad2nd";

    /**
     * Starts with empty descriptors on all three ports and zero or empty settings, so every port
     * and param name already holds a value before real data is supplied.
     */
    public AttachTdb(String tag) {
        super(tag);

        setInPort(firstPort, new EtensorDescriptor());
        setInPort(secondPort, new EtensorDescriptor());
        setOutPort(outputPort, new EtensorDescriptor());

        setRealEngine(true);
        setMemWrEngine(true);

        setOverlap(0);
        setNofElementsSecond(0);
        setDimIdx(0);
        setSecondMantShift(0);
        setUnsigned2Signed(false);
        setAfterPad1(new ArrayList<>());
        setAfterPad2(new ArrayList<>());

        setPortBypassNoOverride(firstPort, outputPort);
        setOutputAffectInputs(true);
    }

    public AttachTdb(String tag, EtensorDescriptor first, EtensorDescriptor second, EtensorDescriptor output, int overlap, int nofElementsSecond, int dimIdx,  int secondMantShift,
                      boolean unsigned2Signed, List<Integer> afterPad1, List<Integer> afterPad2) {
        // this(tag) fills the defaults first, and each setter below replaces them.
        // applyConstraints runs last so the bank names land on the caller's descriptors rather
        // than on the placeholders.
        this(tag);

        setInPort(firstPort, first);
        setInPort(secondPort, second);
        setOutPort(outputPort, output);
        setOverlap(overlap);
        setNofElementsSecond(nofElementsSecond);
        setDimIdx(dimIdx);
        setSecondMantShift(secondMantShift);
        setUnsigned2Signed(unsigned2Signed);
        setAfterPad1(afterPad1);
        setAfterPad2(afterPad2);
        // The first-to-output bypass is declared again now that both ports hold the caller's
        // descriptors instead of the defaults.
        setPortBypassNoOverride(firstPort, outputPort);
        applyConstraints();
    }

    /**
     * AttachTdb declares no fields of its own, so nothing beyond the base copy is set here.
     */
    public AttachTdb(AttachTdb other) {
        super(other);
    }

    @Override
    public AttachTdb copy() {
        return new AttachTdb(this);
    }

    private void setOverlap(int dimSize) {        
        setParamData(overlap, new Param(dimSize));
    }

    private void setDimIdx(int value) {
        setParamData(dimIdx, new Param(value));
    }

    private void setNofElementsSecond(int whc) {
        setParamData(nofElementsSecond, new Param(whc));
    }

    private void setSecondMantShift(int val) {
        setParamData(secondMantShift, val);
    }

    public void setUnsigned2Signed(boolean boolVal) {
        setParamData(GeneralParams.unsigned2Signed, boolVal);
    }

    /**
     * Both padding setters copy the list, so later changes to the caller's list leave the stored
     * param unchanged. A null list throws NullPointerException from the ArrayList constructor.
     */
    public void setAfterPad1(List<Integer> intList) {        
        setParamData(afterPad1st, new Param(new ArrayList<>(intList)));
    }

    public void setAfterPad2(List<Integer> intList) {
        setParamData(afterPad2nd, new Param(new ArrayList<>(intList)));
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor first = getPortData(firstPort);
        first.getMant().setMemBankName(MemBankNames.L2);
        first.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor second = getPortData(secondPort);
        second.getMant().setMemBankName(MemBankNames.L2);
        second.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor output = getPortData(outputPort);
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);            
    }

    @Override
    public void calcInputs() {
        TensorDescriptor mantOut = getPortData(outputPort).getMant();
        TensorDescriptor expOut = getPortData(outputPort).getExp();
        // Only a bound base is pushed back, together with its meminc, so the first port keeps its
        // own placement while the output has none. Mantissa and exponent are checked separately,
        // and the second port is never touched.
        if (mantOut.getBase() != null) {
            getPortData(firstPort).getMant().setBase(mantOut.getBase());
            getPortData(firstPort).getMant().setMeminc(mantOut.getMeminc());
        }
        if (expOut.getBase() != null) {
            getPortData(firstPort).getExp().setBase(expOut.getBase());
            getPortData(firstPort).getExp().setMeminc(expOut.getMeminc());
        }
    }

    @Override
    public void calcOutputDescriptor() {
        // A signed first input leaves the output's flag as it is. For an unsigned first input, the
        // output becomes signed only when unsigned2Signed is true. For example, an unsigned first
        // input with unsigned2Signed false gives an unsigned output.
        if (getPortData(firstPort).getMant().getUnsigned()) {
            boolean unsigned2sign = getParamData(GeneralParams.unsigned2Signed).getBoolean();
            if (unsigned2sign)
                getPortData(outputPort).getMant().setUnsigned(false);
            else
                getPortData(outputPort).getMant().setUnsigned(true);
        }
    }
}
