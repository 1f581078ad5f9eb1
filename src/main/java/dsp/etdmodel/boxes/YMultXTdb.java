/*
 * Describes a box with inputs X and Y and one output, storing outputExp, chIdx and simdIdx as
 * parameters for runtime use. The full constructor attaches all three ports before
 * applyConstraints. That method places X entirely in L1_SDSPA, Y's mantissa in L1_SDSPA with a
 * virtual exponent, and the output mantissa in L2 with a virtual exponent.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class YMultXTdb extends TdBox {
    // Port names
    static public String inputXPort="inputX";
    static public String inputYPort="inputY";
    static public String outputPort="output";

    // parameter for runtime computation
    static public String outputExpParam = "outputExp";
    static public String chIdxParam = "chIdx";
    static public String simdIdxParam = "simdIdx";

    public YMultXTdb(String tag, EtensorDescriptor inputX, EtensorDescriptor inputY, EtensorDescriptor output, int outputExp, int chIdx, int simdIdx) {
        super(tag);
        setInPort(inputXPort,inputX);
        setInPort(inputYPort,inputY);
        setOutPort(outputPort,output);
        setParamData(outputExpParam,outputExp);
        setParamData(chIdxParam,chIdx);
        setParamData(simdIdxParam,simdIdx);
        applyConstraints();
    }


    /**
     * Sets only the tag; no ports or parameters are attached here.
     */
    public YMultXTdb(String tag) {
        super(tag);
    }

    public YMultXTdb(YMultXTdb other){
        super(other);
    }

    @Override
    public YMultXTdb copy(){
        return new YMultXTdb(this);
    }

    /**
     * X is input in L1 SDSPA, Y is input in L1 SDSPA and R is output in L2
     */
    @Override
    public void applyConstraints(){
        EtensorDescriptor inputX = getPortData(inputXPort);
        inputX.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        // X is the only port whose exponent goes to a real bank rather than to virtual memory.
        inputX.getExp().setMemBankName(MemBankNames.L1_SDSPA);

        EtensorDescriptor inputY = getPortData(inputYPort);
        inputY.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        inputY.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor output = getPortData(outputPort);
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);

    }


}
