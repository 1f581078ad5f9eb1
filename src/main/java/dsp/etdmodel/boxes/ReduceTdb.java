/*
 * Describes a reduction step with three ports: the input at index 0, a "lut" table input and the
 * output. Reduction settings live in the inherited parameter store under the string keys below,
 * and each getter reads them back from that store. The full constructor stores the settings, binds
 * the three ports and the constraint index, and then calls applyConstraints, which needs all three
 * ports to hold descriptors. The copy constructor rebuilds every setting through setParams, using
 * the source's getters.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.List;

public class ReduceTdb extends SizeConstrainsTdb{
    /**
     * Selectors for getMemConstraintsIdx; applyConstraints maps each one to an input and output
     * mantissa bank, such as IN_L1_OUT_L2 putting the input in L1_SDSPA and the output in L2.
     */
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L2 = 0;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L2 = 1;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L1 = 2;
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L1 = 3;

    public static String lutPort = "lut";
    public static String dimsList = "dimsList";
    public static String keepDims = "keepDims";
    public static String expIn = "expIn";
    public static String expOut = "expOut";
    public static String expNF = "expNF";
    public static String normFactor = "normFactor";
    public static String nofElementsSum = "nofElementsSum";
    public static String nofVectorsSum = "nofVectorsSum";
    public static String funcName = "funcName";
    public static String unsigned = "unsigned";

    public ReduceTdb(String tag)
    {
        super(tag);
        // Registers only the input and output port names, without descriptors; the lut port is not
        // registered on this path.
        this.setInPort(this.getInPortName(0));
        this.setOutPort(this.getOutPortName());
    }

    public ReduceTdb(String tag, EtensorDescriptor input, EtensorDescriptor lut, EtensorDescriptor output, List<Integer> dimsList,
    		boolean keepDims, int expIn, int expOut, int expNF, int normFactor, int nofElementsSum, int nofVectorsSum, Integer memConstraintsIdx, String funcName, boolean isUnsigned, int simdIdx, int simdOrigSize) {
        super(tag);
        this.setParams(dimsList, keepDims, expIn, expOut, expNF, normFactor, nofElementsSum, nofVectorsSum, funcName, isUnsigned, simdIdx, simdOrigSize);
        this.setInPort(this.getInPortName(0), input);
        this.setInPort(lutPort, lut);
        this.setOutPort(this.getOutPortName(), output);
        this.setMemConstraintsIdx(memConstraintsIdx);
        // Comes last because applyConstraints reads the descriptors of the input, lut and output
        // ports bound just above.
        this.applyConstraints();
    }

    public List<Integer> getDimsList()
    {
        return this.getParamData(dimsList).getIntList();
    }
    public boolean getKeepDims()
    {
        return this.getParamData(keepDims).getBoolean();
    }
    public int getExpIn()
    {
        return this.getParamData(expIn).getInt();
    }
    public int getExpOut()
    {
        return this.getParamData(expOut).getInt();
    }
    public int getExpNF()
    {
        return this.getParamData(expNF).getInt();
    }
    public int getNormFactor()
    {
        return this.getParamData(normFactor).getInt();
    }
    public int getNofElementsSum()
    {
        return this.getParamData(nofElementsSum).getInt();
    }
    public int getNofVectorsSum()
    {
        return this.getParamData(nofVectorsSum).getInt();
    }
    public String getFuncName() {
        return this.getParamData(funcName).toString();
    }
    public int getSimdIdx()
    {
    	// The key "simdInIdx" is a literal rather than a static field, so it must match the one
    	// used in setParams; the same holds for "simdInLogicSize" below.
    	return this.getParamData("simdInIdx").getInt();
    }
    public int getSimdOrigSize()
    {
    	return this.getParamData("simdInLogicSize").getInt();
    }
    public boolean getIsUnsigned()
    {
    	return this.getParamData(unsigned).getBoolean();
    }

    public void setParams(List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int expNF, int normFactor, int nofElementsSum, int nofVectorsSum, String funcName, boolean isUnsigned, int simdIdx, int simdInOrigSize)
    {
        // Qualified with the class name because each parameter shadows the static key of the same
        // name; for funcName, a String, an unqualified name would still compile and would use the
        // function name itself as the key.
        this.setParamData(ReduceTdb.dimsList, dimsList);
        this.setParamData(ReduceTdb.keepDims, keepDims);
        this.setParamData(ReduceTdb.expIn, expIn);
        this.setParamData(ReduceTdb.expOut, expOut);
        this.setParamData(ReduceTdb.expNF, expNF);
        this.setParamData(ReduceTdb.normFactor, normFactor);
        this.setParamData(ReduceTdb.nofElementsSum, nofElementsSum);
        this.setParamData(ReduceTdb.nofVectorsSum, nofVectorsSum);
        this.setParamData(ReduceTdb.funcName, new Param(funcName));
        this.setParamData(unsigned, new Param(isUnsigned));
        this.setParamData("simdInIdx", new Param(simdIdx));
        this.setParamData("simdInLogicSize", new Param(simdInOrigSize));
    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor input = this.getPortData(this.getInPortName(0));
        EtensorDescriptor output = this.getPortData(this.getOutPortName());
        int memConstraintsIdx = this.getMemConstraintsIdx();
        // In all four cases the exponents go to VIRTUAL and only the mantissa bank changes; an
        // index that matches none of the four leaves the input and output banks as they were.
        if(memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L2){
            input.getMant().setMemBankName(MemBankNames.L2);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L2);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        else if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L2){
            input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L2);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        else if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L1){
            input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        else if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L1){
            input.getMant().setMemBankName(MemBankNames.L2);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        // The lut mantissa is pinned to L1_SDSPA whatever the index is, and the constraint flag is
        // set even when no index matched.
        EtensorDescriptor lut = this.getPortData(lutPort);
        lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lut.getExp().setMemBankName(MemBankNames.VIRTUAL);
        super.setMemConstraint(true);
    }

    @Override
    public void calcOutputDescriptor() {
        // Can only mark the output mantissa unsigned, since the value passed is the same flag that
        // was just tested; a signed setting leaves the output's current signedness unchanged.
        if(this.getParamData(unsigned).getBoolean())
        	this.getPortData(this.getOutPortName()).getMant().setUnsigned(this.getIsUnsigned());
    }

    public ReduceTdb(ReduceTdb source) {
        super(source);
        // super(source) runs first, and then every setting is written again from the source's
        // stored parameters.
        this.setParams(source.getDimsList(), source.getKeepDims(), source.getExpIn(), source.getExpOut(), source.getExpNF(), source.getNormFactor(),
        source.getNofElementsSum(), source.getNofVectorsSum(),source.getFuncName(), source.getIsUnsigned(), source.getSimdIdx(), source.getSimdOrigSize());
    }

    @Override
    public ReduceTdb copy() {
        return new ReduceTdb(this);
    }
}
