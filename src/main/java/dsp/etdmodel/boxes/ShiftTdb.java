package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * Defining parameters and boundaries of shift operation in TD
 */
public class ShiftTdb extends TdBox {
    public static String inPort       ="in";
    public static String shiftPort    ="shift";
    public static String outPort      ="out";
    public static String extraShift   ="extraShift";

    public ShiftTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);                
    }

    public ShiftTdb(String tag, EtensorDescriptor input, EtensorDescriptor shift, EtensorDescriptor output) {
        this(tag);
        setInPort(inPort, input);
        setInPort(shiftPort, shift);
        setOutPort(outPort, output);
        // applyConstraints reads all three ports, so it must run after the port setters.
        applyConstraints();
    }

    public ShiftTdb(String tag, EtensorDescriptor input, EtensorDescriptor shift, EtensorDescriptor output, Integer extraShift) {
        this(tag, input, shift, output);
        // The extra shift is stored only as a param and does not change memory placement, so it
        // can follow applyConstraints.
        setExtraShift(extraShift);
    }


    public ShiftTdb(ShiftTdb a) {
        super(a);
    }

    public ShiftTdb copy() {
        return new ShiftTdb(this);
    }

    /**
     * Defining the memory placement constraints of all the input and output descriptors into the bank names.
     * The function implies that the mantissas should reside in L1_SDSPA while the exponents are virtual.
     */
    public void applyConstraints() {
        EtensorDescriptor ifmap = getPortData(inPort);
        ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor shift = getPortData(shiftPort);
        shift.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        shift.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ofmap = getPortData(outPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
                
        // Set only after every mantissa and exponent bank has been assigned.
        setMemConstraint(true);
    }

    /**
     * Injecting extra shift param.
     *
     * @param value int representing the extra shift parameter
     */
    public void setExtraShift(Integer value) { setParamData(extraShift, value);}
    /**
     * Only setExtraShift, or the constructor that takes it, stores this param.
     */
    public Integer getExtraShift() { return getParamData(extraShift).getInt(); }

} //~ShiftTdb
