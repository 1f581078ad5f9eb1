/*
 * Describes a float-to-fixed conversion box with an input, a shift input and one output, plus an
 * optional expS integer parameter. Construction registers the ports, stores a memory-constraint
 * index and calls applyConstraints, which uses that index only to choose the output bank.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class FloatToFixTdb extends TdBox {
    /**
     * Indices passed to setMemConstraintsIdx; applyConstraints compares only against
     * MEM_CONSTRAINTS_IN_L2_OUT_L1.
     */
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L2 = 0;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L2 = 1;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L1 = 2;
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L1 = 3;

    public static String inPort = "in";
    public static String shiftPort = "shift";
    public static String outPort = "out";
    public static String expS = "expS";

    public FloatToFixTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    public FloatToFixTdb(String tag, EtensorDescriptor input, EtensorDescriptor shift, EtensorDescriptor output, Integer memConstraintsIdx) {

        this(tag);

        setInPort(inPort, input);
        setInPort(shiftPort, shift);
        setOutPort(outPort, output);
        setMemConstraintsIdx(memConstraintsIdx);

        applyConstraints();
    }

    public FloatToFixTdb(String tag, EtensorDescriptor input, EtensorDescriptor shift, EtensorDescriptor output, Integer expS, Integer memConstraintsIdx) {

        // Delegates so ports and constraints are set first; expS is stored afterwards and is not
        // set at all by the shorter constructor.
        this(tag, input, shift, output, memConstraintsIdx);
        setExpS(expS);
    }

    public FloatToFixTdb(FloatToFixTdb other) {
        super(other);
    }

    @Override
    public FloatToFixTdb copy() {
        return new FloatToFixTdb(this);
    }

    @Override
    public void applyConstraints() {

        /********* Input port, L1 *********/
        EtensorDescriptor ifmap = getPortData(inPort);
        // Input and shift mantissas go to L1_SDSPA whatever the constraint index is.
        ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor shift = getPortData(shiftPort);
        shift.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        shift.getExp().setMemBankName(MemBankNames.VIRTUAL);

        /********* Output port, L2 or L1 by mem constraints index *********/
        EtensorDescriptor ofmap = getPortData(outPort);
        int memConstraintsIdx = getMemConstraintsIdx();
        ofmap.getMant().setMemBankName(MemBankNames.L2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // Only index 3 moves the output mantissa to L1_SDSPA; indices 0, 1 and 2, or any other
        // value, keep it in L2.
        if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L1) {
            ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        } else {
            ofmap.getMant().setMemBankName(MemBankNames.L2);
        }
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        /********* Set mem constraints flag *********/
        setMemConstraint(true);
    }

    public void setExpS(Integer value){
        setParamData(expS, value);
    }

    public Integer getExpS(){
        // Reads the value stored by setExpS under the expS key.
        return getParamData(expS).getInt();
    }
}
