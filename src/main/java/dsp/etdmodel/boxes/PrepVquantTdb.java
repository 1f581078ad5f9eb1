/*
 * Models a box that takes three input tensors (ifmap, coeff, expOut) and writes one output tensor,
 * with an extra shift stored as a parameter. The tag-only constructor marks the box as a real
 * engine and a memory-writing engine, and every other constructor starts from it. The full
 * constructor attaches all four ports, then calls applyConstraints, which reads each port back,
 * and stores the shift last. The five-argument constructor passes a shift of 0. Copies go through
 * the superclass copy constructor.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class PrepVquantTdb extends TdBox {
    /*****************
     CONST CLASS
     ****************/
    public static String ifmapPort = "ifmap";
    public static String coeffPort = "coeff";
    public static String expOutPort = "expOut";
    public static String outPort = "out";
    /**
     * Parameter key for the shift. The constructor's int argument of the same name hides it there,
     * but inside setExtraShift and getExtraShift this string is the key.
     */
    public static String extraShift = "extraShift";
    /***************
     C'TORS
     ******************/

    public PrepVquantTdb(String tag) {
        super(tag);
        // Set here so every constructor inherits the engine flags through this(tag).
        this.setRealEngine(true);
        this.setMemWrEngine(true);
    }

    public PrepVquantTdb(String tag, EtensorDescriptor ifmapExp, EtensorDescriptor coeffExp, EtensorDescriptor outExp, EtensorDescriptor ofmapExp) {
        this(tag, ifmapExp, coeffExp, outExp, ofmapExp, 0);
    }

    public PrepVquantTdb(String tag, EtensorDescriptor ifmapExp, EtensorDescriptor coeffExp, EtensorDescriptor outExp, EtensorDescriptor ofmapExp, int extraShift) {
        this(tag);
        setInPort(ifmapPort, ifmapExp);
        setInPort(coeffPort, coeffExp);
        setInPort(expOutPort, outExp);
        setOutPort(outPort, ofmapExp);

        // Must come after the four port assignments, because applyConstraints fetches each port's
        // descriptor and sets its banks.
        applyConstraints();
        setExtraShift(extraShift);
    }

    public PrepVquantTdb(PrepVquantTdb rhs) {
        // Adds nothing of its own, so a copy carries only what the superclass copy constructor
        // copies.
        super(rhs);
    }

    @Override
    public PrepVquantTdb copy() {
        return new PrepVquantTdb(this);
    }

    /*****************************************
     * applyConstraints
     * Places the mantissas of all tensors in L1 and their exponents in the virtual bank.
     *******************************************/
    @Override
    public void applyConstraints() {
        EtensorDescriptor ifmapExp = this.getPortData(ifmapPort);
        ifmapExp.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ifmapExp.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor coeffExp = this.getPortData(coeffPort);
        coeffExp.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        coeffExp.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor expOut = this.getPortData(expOutPort);
        expOut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        expOut.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor ofmap = this.getPortData(outPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // Raised only after all four descriptors have their mantissa and exponent banks set.
        this.setMemConstraint(true);
    }

    public void setExtraShift(Integer _val) {
        // Stored under the "extraShift" key, and getExtraShift reads it back with getInt.
        this.setParamData(extraShift, _val);
    }

    public Integer getExtraShift() {
        return this.getParamData(extraShift).getInt();
    }
}
