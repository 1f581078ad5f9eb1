/*
 * Describes a threshold box with four input tensors, one output tensor and an integer IoU
 * threshold parameter, and assigns their memory banks. The full constructor sets the engine flags
 * through the tag-only constructor, binds the ports, and then calls applyConstraints. That method
 * puts the mantissas of heightInters, lengthInters, inSqr and the output in L2, puts inMaxScoreSqr
 * in L1_SDSPA, and puts every exponent in VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class ThrIOUValueTdb extends TdBox {

    public static String heightIntersPort = "heightInters";
    public static String lengthIntersPort = "lengthInters";
    public static String inSqrPort = "inSqr";
    public static String ThrIOUParam = "ThrIOU";
    public static String inMaxScoreSqrPort = "inMaxScoreSqr";
    public static String outIOUCondPort = "outIOUCond";



    /**
     * Sets the engine flags only; the full constructor chains here before binding ports.
     */
    public ThrIOUValueTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    public ThrIOUValueTdb(String tag, EtensorDescriptor heightInters, EtensorDescriptor lengthInters,
                          EtensorDescriptor inSqr, EtensorDescriptor inMaxScoreSqr, EtensorDescriptor outIOUCond,
                          int thrIou) {
        this(tag);

        setInPort(heightIntersPort, heightInters);
        setInPort(lengthIntersPort,lengthInters);
        setInPort(inSqrPort, inSqr);
        setInPort(inMaxScoreSqrPort, inMaxScoreSqr);
        // The threshold is a parameter, not a port, so applyConstraints assigns it no bank.
        setParamData(ThrIOUParam, thrIou);
        setOutPort(outIOUCondPort, outIOUCond);
        // Runs last because applyConstraints reads all five ports back with no null check.
        applyConstraints();
    }


    /**
     * Copies through the superclass only; the engine flags are not set here.
     */
    public ThrIOUValueTdb(ThrIOUValueTdb a) {
        super(a);
    }

    @Override
    public ThrIOUValueTdb copy() {
        return new ThrIOUValueTdb(this);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor heightInters = getPortData(heightIntersPort);
        heightInters.getMant().setMemBankName(MemBankNames.L2);
        heightInters.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor lengthInters = getPortData(lengthIntersPort);
        lengthInters.getMant().setMemBankName(MemBankNames.L2);
        lengthInters.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor inSqr = getPortData(inSqrPort);
        inSqr.getMant().setMemBankName(MemBankNames.L2);
        inSqr.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor inMaxScoreSqr = getPortData(inMaxScoreSqrPort);
        inMaxScoreSqr.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inMaxScoreSqr.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor outIOUCond = getPortData(outIOUCondPort);
        outIOUCond.getMant().setMemBankName(MemBankNames.L2);
        outIOUCond.getExp().setMemBankName(MemBankNames.VIRTUAL);


        // Raised after every bank is assigned.
        setMemConstraint(true);
    }
}
