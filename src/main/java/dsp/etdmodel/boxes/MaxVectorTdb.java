/*
 * Describes a box with one input tensor, one output tensor and three parameters: a channel index,
 * a SIMD index and a SIMD input logical size, stored under the static key names. The full
 * constructor attaches both descriptors and stores the parameters before it applies constraints.
 * Those constraints place the input mantissa in L2, the output mantissa in L1_SDSPA and both
 * exponents in VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class MaxVectorTdb extends TdBox {
    public static String inputPort = "input";
    public static String outputPort = "output";
    /**
     * The class has no getters for the three parameters, so they are read through getParamData
     * with these keys.
     */
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    public static String simdInLogicSizeParam = "simdInLogicSize";

    public MaxVectorTdb(String tag, EtensorDescriptor input, EtensorDescriptor output,
                        int ch, int simd, int simdInLogicalSize) {
        super(tag);
        this.setInPort(MaxVectorTdb.inputPort, input);
        this.setOutPort(MaxVectorTdb.outputPort, output);
        this.setParamData(MaxVectorTdb.chIdxParam, ch);
        this.setParamData(MaxVectorTdb.simdIdxParam, simd);
        this.setParamData(MaxVectorTdb.simdInLogicSizeParam, simdInLogicalSize);
        applyConstraints();
    }

    /**
     * Attaches no ports and stores no parameters.
     */
    public MaxVectorTdb(String tag) {
        super(tag);
    }

    public MaxVectorTdb(MaxVectorTdb other) {
        super(other);
    }

    public MaxVectorTdb copy() {
        return new MaxVectorTdb(this);
    }

    @Override
    public void applyConstraints() {
        // input memory level constraint
        EtensorDescriptor ifmap = this.getPortData(MaxVectorTdb.inputPort);
        ifmap.getMant().setMemBankName(MemBankNames.L2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // output memory level constraint
        EtensorDescriptor ofmap = this.getPortData(MaxVectorTdb.outputPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }

}
