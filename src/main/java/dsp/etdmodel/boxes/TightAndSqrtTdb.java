/*
 * Describes a box that applies a lookup-table function to a variable number of input tensors. It
 * records the exponents, function name, signedness, SIMD index and size, and an element count as
 * parameters. Both constructors follow the same order: setParams, bind the inputs and the LUT,
 * bind the output or outputs, store the memory-constraint index, and then call applyConstraints,
 * which reads that index to choose the output bank. calcOutputDescriptor marks the output mantissa
 * unsigned when the unsigned flag is set. The copy constructor rebuilds the parameters from the
 * source box's getters.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.List;

public class TightAndSqrtTdb extends SizeConstrainsTdb {

    /**
     * Memory-constraint indices. applyConstraints only singles out MEM_CONSTRAINTS_IN_L1_OUT_L2,
     * which sends the output mantissa to L2; any other index leaves it in L1_SDSPA.
     */
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L2 = 0;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L2 = 1;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L1 = 2;
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L1 = 3;
    public static String lutPort = "lut";
    public static String expIn = "expIn";
    public static String expNF = "expNF";
    public static String nofElementsSum = "nofElementsSum";
    public static String expS = "expS";
    public static String funcName = "funcName";
    public static String unsigned = "unsigned";
    public static String mantOutPort = "outMant";
    public static String expOutPort = "outExp";



    /**
     * Variant with a separate exponent output port, outExp, which applyConstraints places in
     * L1_SDSPA.
     */
    public TightAndSqrtTdb(String tag, List<EtensorDescriptor> inputs, EtensorDescriptor lut, EtensorDescriptor output, EtensorDescriptor outputExp,
                           int expIn, int expNF, Integer memConstraintsIdx, String funcName, boolean isUnsigned,
                           int simdIdx, int simdOrigSize, int nofElementsSum2) {
        // The input count goes to the superclass, and getInPortName(i) supplies the port name for
        // the i-th list entry, so list order defines port order.
        super(tag, inputs.size(), 1);

        setParams(expIn, expNF, funcName, isUnsigned, simdIdx, simdOrigSize, nofElementsSum2);

        for (int i = 0; i < inputs.size(); i++) {
            setInPort(getInPortName(i), inputs.get(i));
        }
        setInPort(lutPort, lut);
        setOutPort(mantOutPort, output);
        setOutPort(expOutPort, outputExp);
        setMemConstraintsIdx(memConstraintsIdx);
        applyConstraints();
    }

    /**
     * Variant without outExp that stores an extra expS parameter instead. applyConstraints skips
     * the exponent-output block when that port's lookup returns null.
     */
    public TightAndSqrtTdb(String tag, List<EtensorDescriptor> inputs, EtensorDescriptor lut, EtensorDescriptor output,
                           int expIn, int expNF, Integer memConstraintsIdx, String funcName, boolean isUnsigned,
                           int simdIdx, int simdOrigSize, int nofElementsSum2, int expS) {
        super(tag, inputs.size(), 1);
        setParams(expIn, expNF, funcName, isUnsigned, simdIdx, simdOrigSize, nofElementsSum2);
        setParamData(TightAndSqrtTdb.expS, expS);
        for (int i = 0; i < inputs.size(); i++) {
            setInPort(getInPortName(i), inputs.get(i));
        }
        setInPort(lutPort, lut);
        setOutPort(mantOutPort, output);
        setMemConstraintsIdx(memConstraintsIdx);
        applyConstraints();
    }

    public int getExpIn() {
        return getParamData(TightAndSqrtTdb.expIn).getInt();
    }

    public int getExpNF() {
        return getParamData(TightAndSqrtTdb.expNF).getInt();
    }

    public String getFuncName() {
        return getParamData(TightAndSqrtTdb.funcName).toString();
    }

    /**
     * The SIMD keys are string literals rather than constants, so setParams and these two getters
     * must use the same spelling.
     */
    public int getSimdIdx() {
        return getParamData("simdInIdx").getInt();
    }

    public int getSimdOrigSize() {
        return getParamData("simdInLogicSize").getInt();
    }

    public int getNofElementsSum() {
        return getParamData(TightAndSqrtTdb.nofElementsSum).getInt();
    }

    public boolean getIsUnsigned() {
        return getParamData(TightAndSqrtTdb.unsigned).getBoolean();
    }

    /**
     * Writes the seven shared parameters; expS is not among them. Both constructors and the copy
     * constructor call this method.
     */
    public void setParams(int expIn, int expNF, String funcName, boolean isUnsigned, int simdIdx, int simdInOrigSize, int nofElementsSum2) {
        setParamData(TightAndSqrtTdb.expIn, expIn);
        setParamData(TightAndSqrtTdb.expNF, expNF);
        setParamData(TightAndSqrtTdb.funcName, new Param(funcName));
        setParamData(TightAndSqrtTdb.unsigned, new Param(isUnsigned));
        setParamData("simdInIdx", new Param(simdIdx));
        setParamData("simdInLogicSize", new Param(simdInOrigSize));
        setParamData(TightAndSqrtTdb.nofElementsSum, nofElementsSum2);
    }


    @Override
    public void applyConstraints() {
        // Every bound input port, including the lut port, gets its mantissa in L1_SDSPA whatever
        // the constraint index is. The lut port is set again below with the same banks.
        for (EtensorDescriptor input : getInPortsMap().values()) {
            input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        EtensorDescriptor output = getPortData(TightAndSqrtTdb.mantOutPort);
        // For example, index 1 gives L2, while index 0, 2 or 3 gives L1_SDSPA.
        output.getMant().setMemBankName(getMemConstraintsIdx() == MEM_CONSTRAINTS_IN_L1_OUT_L2 ? MemBankNames.L2 : MemBankNames.L1_SDSPA);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        if (getPortData(expOutPort) != null){
            EtensorDescriptor outputExp = getPortData(TightAndSqrtTdb.expOutPort);
            outputExp.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            outputExp.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        EtensorDescriptor lut = getPortData(lutPort);
        lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lut.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }

    @Override
    public void calcOutputDescriptor() {
        // Acts only when the flag is true, and then sets unsigned to true. A false flag leaves the
        // output's existing signedness untouched.
        if (getParamData(TightAndSqrtTdb.unsigned).getBoolean()){
            getPortData(TightAndSqrtTdb.mantOutPort).getMant().setUnsigned(getIsUnsigned());
        }
    }

    public TightAndSqrtTdb(TightAndSqrtTdb other) {
        super(other);
        // After the superclass copy, the parameters are rewritten from the source box's getters.
        setParams(other.getExpIn(), other.getExpNF(), other.getFuncName(), other.getIsUnsigned(), other.getSimdIdx(), other.getSimdOrigSize(), other.getNofElementsSum());

    }


    @Override
    public TightAndSqrtTdb copy() {
        return new TightAndSqrtTdb(this);
    }
}
