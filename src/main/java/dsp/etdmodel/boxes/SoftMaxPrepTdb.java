/*
 * Describes a box with three inputs (ifmap, lut, maxPerChDim), two outputs (accOutput, expOutput)
 * and five integer params, and fixes the memory bank of each mantissa. The full constructor
 * attaches every port and param and then calls applyConstraints, which reads all five ports, so
 * every port must be set first. No constructor sets the real-engine or memory-write flags.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class SoftMaxPrepTdb extends TdBox {
    public static String ifmapPort = "ifmap";
    public static String lutPort = "lut";
    public static String maxPerChDimPort = "maxPerChDim";
    public static String accOutputPort = "accOutput";
    public static String expOutputPort = "expOutput";

    public static String lutExpParam = "lutExp";
    public static String inputExpParam = "inputExp";
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    public static String simdInLogicSizeParam = "simdInLogicSize";

    /**
     * simdInLogicalSize is stored under the param name simdInLogicSize.
     */
    public SoftMaxPrepTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor lut, EtensorDescriptor maxPerChDim,
            EtensorDescriptor accOutput, EtensorDescriptor expOutput, int lutExp, int inputExp, int chIdx, int simdIdx,
            int simdInLogicalSize) {
        super(tag);

        setInPort(ifmapPort, ifmap);
        setInPort(lutPort, lut);
        setInPort(maxPerChDimPort, maxPerChDim);
        setParamData(lutExpParam, lutExp);
        setParamData(inputExpParam, inputExp);
        setOutPort(accOutputPort, accOutput);
        setOutPort(expOutputPort, expOutput);
        setParamData(chIdxParam, chIdx);
        setParamData(simdIdxParam, simdIdx);
        setParamData(simdInLogicSizeParam, simdInLogicalSize);

        applyConstraints();

    }


    /**
     * Sets no ports or params; all five ports must be attached before applyConstraints is called.
     */
    public SoftMaxPrepTdb(String tag) {
        super(tag);
    }


    public SoftMaxPrepTdb(SoftMaxPrepTdb a) {
        super(a);
    }

    @Override
    public SoftMaxPrepTdb copy() {
        return new SoftMaxPrepTdb(this);
    }

    /**
     * The ifmap mantissa goes to L2 and the other four mantissas go to L1_SDSPA; every exponent is
     * VIRTUAL.
     */
    public void applyConstraints() {
        EtensorDescriptor ifmap = getPortData(ifmapPort);
        ifmap.getMant().setMemBankName(MemBankNames.L2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor maxPerChDim = getPortData(maxPerChDimPort);
        maxPerChDim.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        maxPerChDim.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor lut = getPortData(lutPort);
        lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lut.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor accOutput = getPortData(accOutputPort);
        accOutput.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        accOutput.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor expOutput = getPortData(expOutputPort);
        expOutput.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        expOutput.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // Sets the memory-constraint flag once every port has its bank names, as the other boxes'
        // applyConstraints methods do.
        setMemConstraint(true);
    }
    
} //~SoftMaxPrepTdb
