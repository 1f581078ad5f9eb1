/*
 * Describes a ReLU-style activation with one input and one output. Unlike ReluCommonTdb, every
 * setting lives only in the parameter store, and getters read it from there. The short full
 * constructor delegates with the L2-to-L2 memory choice. The long one stores the settings, sets
 * the output mantissa's signedness, records the constraint index and applies the banks.
 * applyConstraints chooses the mantissa banks from that index and always puts the exponents in
 * VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.Arrays;

public class ReluTdb extends SizeConstrainsTdb {
    public static String funcName = "funcName";
    public static String alpha = "alpha";
    public static String alphaShift = "alphaShift";
    public static String inputShift = "inputShift";
    public static String reluThHigh = "reluThHigh";
    /**
     * The stored key is "isOutput8U"; the constructor and calcOutputDescriptor both reach it
     * through this field.
     */
    public static String isOutputUnsigned = "isOutput8U";
    public static String shiftMlOut = "mlOut";

    /**
     * Declared as int compile-time constants so they can serve as case labels in applyConstraints.
     */
    public static final int MEM_CONSTRAINTS_L2_TO_L2 = 0;
    public static final int MEM_CONSTRAINTS_L1_TO_L1 = 1;
    public static final int MEM_CONSTRAINTS_L1_TO_L2 = 2;

    public ReluTdb(ReluTdb source) {
        super(source);
    }

    public ReluTdb(String tag, EtensorDescriptor input, EtensorDescriptor output, int reluThHigh,
                   int alpha, int alphaShift, int inputShift, String funcName, Boolean isOutput8U, int MlOfmap) {
        this(tag, input, output, reluThHigh, alpha, alphaShift, inputShift, funcName, isOutput8U, MlOfmap, MEM_CONSTRAINTS_L2_TO_L2);
    }

    public ReluTdb(String tag, EtensorDescriptor input, EtensorDescriptor output, int reluThHigh,
                   int alpha, int alphaShift, int inputShift, String funcName, Boolean isOutput8U, int MlOfmap, int memConstraintsIdx) {
        super(tag, Arrays.asList(input), output);
        setParamData(ReluTdb.isOutputUnsigned, new Param(isOutput8U));
        setParamData(ReluTdb.shiftMlOut, new Param(MlOfmap));
        setParamData(ReluTdb.funcName, new Param(funcName));
        setParamData(ReluTdb.reluThHigh, new Param(reluThHigh));
        setParamData(ReluTdb.alpha, new Param(alpha));
        setParamData(ReluTdb.alphaShift, new Param(alphaShift));
        setParamData(ReluTdb.inputShift, new Param(inputShift));
        // Sets the signedness directly from the flag, so false can clear it here, whereas
        // calcOutputDescriptor only ever sets it to true.
        output.getMant().setUnsigned(isOutput8U);
        this.setMemConstraintsIdx(memConstraintsIdx);
        this.applyConstraints();
    }

    public ReluTdb(String tag) {
        super(tag);
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor ifmap = this.getPortData(this.getInPortName(0));
        EtensorDescriptor ofmap = this.getPortData(this.getOutPortName());
        switch (this.getMemConstraintsIdx()) {
            case MEM_CONSTRAINTS_L2_TO_L2:
                ifmap.getMant().setMemBankName(MemBankNames.L2);
                ofmap.getMant().setMemBankName(MemBankNames.L2);
                break;
            case MEM_CONSTRAINTS_L1_TO_L1:
                ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                break;
            case MEM_CONSTRAINTS_L1_TO_L2:
                ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
                ofmap.getMant().setMemBankName(MemBankNames.L2);
                break;
            // An unknown index falls back to the same L2-to-L2 placement as
            // MEM_CONSTRAINTS_L2_TO_L2.
            default:
                ifmap.getMant().setMemBankName(MemBankNames.L2);
                ofmap.getMant().setMemBankName(MemBankNames.L2);
        }
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        super.setMemConstraint(true);
    }


    @Override
    public ReluTdb copy() {
        return new ReluTdb(this);
    }

    @Override
    public void calcOutputDescriptor() {
        if (this.getParamData(isOutputUnsigned).getBoolean()) {
            this.getPortData(this.getOutPortName()).getMant().setUnsigned(true);
        }
    }

    public Integer getReluThHigh() {
        return this.getParamData(reluThHigh).getInt();
    }

    public double getAlpha() {
        return this.getParamData(alpha).getDouble();
    }

    public String getFuncName() {
        return this.getParamData(funcName).toString();
    }

}
