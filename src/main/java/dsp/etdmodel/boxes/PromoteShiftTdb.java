/*
 * Models a box that carries one input tensor to one output tensor, with a shift flag, an exponent
 * delta and a dimension index kept as parameters. The tag-only constructor sets the engine flags
 * and defaults shiftFlag to true and deltaExp to 0. The longer constructors then attach ports,
 * overwrite those parameters and call applyConstraints last. Exponents of both tensors always go
 * to the virtual bank and the output mantissa to L1. The input mantissa goes to L2 only when the
 * mem constraints index equals MEM_CONSTRAINTS_L2_TO_L1.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class PromoteShiftTdb extends TdBox {
    /**
     * Values for the mem constraints index. applyConstraints tests only the L2_TO_L1 value, so 0
     * and any other value fall into its else branch.
     */
    public static final int MEM_CONSTRAINTS_L1_TO_L1 = 0;
    public static final int MEM_CONSTRAINTS_L2_TO_L1 = 1;
    /*****************
     CONST CLASS
     ****************/
    public static String inPort = "in";
    public static String outPort = "out";
    public static String shiftFlag = "shiftFlag";
    public static String deltaExp = "deltaExp";
    public static String doubleDimIdx = "doubleDimIdx";

    public PromoteShiftTdb(String tag) {
        super(tag);
        this.setRealEngine(true);
        this.setMemWrEngine(true);
        this.setShiftFlag(true);
        this.setDeltaExp(0);
    }

    public PromoteShiftTdb(String tag, EtensorDescriptor input,
                           EtensorDescriptor vshiftExp,
                           boolean shiftFlag, int doubleDimIdx) {
        this(tag);

        this.setInPort(inPort, input);
        this.setOutPort(outPort, vshiftExp);
        this.setShiftFlag(shiftFlag);
        this.setDoubleDimIdx(doubleDimIdx);
        // Resets deltaExp to 0, the same value this(tag) already stored.
        this.setDeltaExp(0);
        // This constructor does not set the mem constraints index, so applyConstraints uses
        // whatever value the base class already holds.
        applyConstraints();
    }

    public PromoteShiftTdb(String tag, EtensorDescriptor input,
                           EtensorDescriptor vshiftExp,
                           boolean shiftFlag, int doubleDimIdx, int deltaExp, int memConstraintsIdx) {
        this(tag);
        this.setInPort(inPort, input);
        this.setOutPort(outPort, vshiftExp);
        this.setShiftFlag(shiftFlag);
        this.setDoubleDimIdx(doubleDimIdx);
        this.setDeltaExp(deltaExp);
        // Must be set before applyConstraints, which reads it. For example, passing 1 places the
        // input mantissa in L2.
        this.setMemConstraintsIdx(memConstraintsIdx);
        applyConstraints();
    }

    public PromoteShiftTdb(PromoteShiftTdb rhs) {
        super(rhs);

    }

    @Override
    public PromoteShiftTdb copy() {
        return new PromoteShiftTdb(this);
    }

    public int getDoubleDimIdx() {
        return this.getParamData(doubleDimIdx).getInt();
    }

    public void setDoubleDimIdx(int _val) {
        // Wraps the int in a Param, and getDoubleDimIdx unwraps it with getInt.
        this.setParamData(doubleDimIdx, new Param(_val));
    }

    public boolean getShiftFlag() {
        return this.getParamData(shiftFlag).getBoolean();
    }

    public void setShiftFlag(boolean _val) {
        this.setParamData(shiftFlag, new Param(_val));
    }

    /**
     * Stored under the "deltaExp" key. This class has no getter for it.
     */
    public void setDeltaExp(Integer _val) {
        this.setParamData(deltaExp, new Param(_val));
    }

    /*****************************************
     * applyConstraints
     * Exponents go to the virtual bank and the output mantissa to L1; the input mantissa
     * is read from L2 or L1 according to the mem constraints index.
     *******************************************/
    @Override
    public void applyConstraints() {
        EtensorDescriptor ifmap = this.getPortData(inPort);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor ofmap = this.getPortData(outPort);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        if (this.getMemConstraintsIdx() == PromoteShiftTdb.MEM_CONSTRAINTS_L2_TO_L1) {
            // The output mantissa lands in L1 in both branches. Only the input mantissa's bank
            // differs.
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap.getMant().setMemBankName(MemBankNames.L2);
        } else {
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        }

        this.setMemConstraint(true);
    }


}
