/*
 * Models a reduce-sum box over the dimensions in dimsList, with one input and one output port
 * whose names come from the base class. All configuration lives in parameter data. setParams
 * writes twelve entries at once, and the getters read them back by the same keys, two of them
 * through literal keys rather than constants. The full constructor stores the parameters, ports
 * and mem constraints index, then calls applyConstraints, which picks one of four L1/L2
 * combinations for the mantissas. The copy constructor rebuilds the parameters from the source's
 * getters.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.List;

public class ReduceSumTdb extends SizeConstrainsTdb {
    /**
     * Compared in applyConstraints against an int local, so each Integer is unboxed and compared
     * by value rather than by reference.
     */
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L2 = 0;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L2 = 1;
    public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L1 = 2;
    public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L1 = 3;
    /*****************
    CONST CLASS - Init paramData
    ****************/
    public static String dimsList="dimsList";
    public static String keepDims="keepDims";
    public static String expIn="expIn";
    public static String expOut="expOut";
    public static String expNF="expNF";
    public static String normFactor="normFactor";
    public static String nofElementsSum="nofElementsSum";
    public static String nofVectorsSum="nofVectorsSum";
    public static String funcName="funcName";
    public static String unsigned="unsigned";

    public ReduceSumTdb(String tag) {
        super(tag);
        // Creates both ports under the base class's default names without attaching descriptors.
        this.setInPort(this.getInPortName(0));
        this.setOutPort(this.getOutPortName());
    }

    public ReduceSumTdb (String tag, EtensorDescriptor input, EtensorDescriptor output, List<Integer> dimsList ,
                         boolean keepDims , int expIn , int expOut, int expNF,  int normFactor,
                         int nofElementsSum, int nofVectorsSum, Integer memConstraintsIdx, String funcName, boolean isUnsignd, int simdIdx, int simdOrigSize){
        super(tag);
        // Parameters may be stored in any order relative to the ports, but the ports and the index
        // must be set before applyConstraints, which reads them.
        this.setParams(dimsList, keepDims, expIn, expOut, expNF, normFactor, nofElementsSum, nofVectorsSum, funcName, isUnsignd, simdIdx, simdOrigSize);
        this.setInPort(this.getInPortName(0), input);
        this.setOutPort(this.getOutPortName(), output);
        // Values 0 to 3 select the placements named by the constants above. For example, 3 puts
        // the input mantissa in L2 and the output mantissa in L1.
        this.setMemConstraintsIdx(memConstraintsIdx);
        this.applyConstraints();
    }
    /***************
     Getters
     ******************/

    public List<Integer> getDimsList() {
        return this.getParamData(dimsList).getIntList();
    }
    public boolean getKeepDims() {
        return this.getParamData(keepDims).getBoolean();
    }
    public int getExpIn() {
        return this.getParamData(expIn).getInt();
    }
    public int getExpOut() {
        return this.getParamData(expOut).getInt();
    }
    public int getExpNF() {
        return this.getParamData(expNF).getInt();
    }
    public int getNormFactor() {
        return this.getParamData(normFactor).getInt();
    }
    public int getNofElementsSum() {
        return this.getParamData(nofElementsSum).getInt();
    }
    public int getNofVectorsSum() {
        return this.getParamData(nofVectorsSum).getInt();
    }
    public String getFuncName() {
        // The name was stored wrapped in a Param, so it is read back through that Param's
        // toString.
        return this.getParamData(funcName).toString();
    }
    public int getSimdIdx (){
        // The key is a literal and must match the one setParams writes.
        return this.getParamData("simdInIdx").getInt();
    }
    public int getSimdOrigSize(){
        return this.getParamData("simdInLogicSize").getInt();
    }
    public boolean getIsUnsigned (){
    // Reads the flag under the "unsigned" key, which calcOutputDescriptor also reads by a literal
    // of the same spelling.
    return this.getParamData(unsigned).getBoolean();
}

    /***************
     setters (called Only from C'tor)
     ******************/

    public void setParams(List<Integer> dimsList , boolean keepDims , int expIn , int expOut, int expNF, int normFactor,
                          int nofElementsSum, int nofVectorsSum, String funcName, boolean isUnsignd, int simdIdx, int simdInOrigSize){
        this.setParamData(ReduceSumTdb.dimsList,dimsList);
        this.setParamData(ReduceSumTdb.keepDims, keepDims);
        this.setParamData(ReduceSumTdb.expIn, expIn);
        this.setParamData(ReduceSumTdb.expOut, expOut);
        this.setParamData(ReduceSumTdb.expNF, expNF);
        this.setParamData(ReduceSumTdb.normFactor, normFactor);
        this.setParamData(ReduceSumTdb.nofElementsSum, nofElementsSum);
        this.setParamData(ReduceSumTdb.nofVectorsSum, nofVectorsSum);
        // funcName, the unsigned flag and both simd values are wrapped in Param explicitly. The
        // other values go to setParamData as they are.
        this.setParamData(ReduceSumTdb.funcName, new Param(funcName));
        this.setParamData(unsigned, new Param(isUnsignd));
        this.setParamData("simdInIdx", new Param(simdIdx));
        this.setParamData("simdInLogicSize", new Param(simdInOrigSize));

    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor input=this.getPortData(this.getInPortName(0));
        EtensorDescriptor output=this.getPortData(this.getOutPortName());
        // Values other than 0 to 3 match no branch. The constraint flag is set in every case.
        int memConstraintsIdx = this.getMemConstraintsIdx();
        if(memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L2) {
            // In all four branches both exponents go to the virtual bank; only the mantissa banks
            // differ.
            input.getMant().setMemBankName(MemBankNames.L2);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L2);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        } else if(memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L2) {
            input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L2);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        } else if(memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L1) {
            input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        } else if(memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L1) {
            input.getMant().setMemBankName(MemBankNames.L2);
            input.getExp().setMemBankName(MemBankNames.VIRTUAL);
            output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
            output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }
        this.setMemConstraint(true);
    }

    @Override
    public void calcOutputDescriptor(){
        // Acts only when the flag is true, so it always sets unsigned to true. When the flag is
        // false, the output mantissa's unsigned setting is left as it was.
        if(this.getParamData("unsigned").getBoolean()) {
            this.getPortData(this.getOutPortName()).getMant().setUnsigned(this.getIsUnsigned());
        }
    }


    /*************************************
    C'TORS
    **********************************/
    public ReduceSumTdb(ReduceSumTdb rhs) {
        super(rhs);
        // Every parameter is re-read through a getter. funcName therefore comes back in its
        // toString form, and the simd values come back from their literal keys.
        this.setParams(rhs.getDimsList(), rhs.getKeepDims(), rhs.getExpIn(), rhs.getExpOut(), rhs.getExpNF(), rhs.getNormFactor(), rhs.getNofElementsSum(), rhs.getNofVectorsSum(), rhs.getFuncName(), rhs.getIsUnsigned(), rhs.getSimdIdx(), rhs.getSimdOrigSize() );
    }

    @Override
    public ReduceSumTdb copy() {
        // Delegates to the copy constructor, which rebuilds the parameters.
        return new ReduceSumTdb(this);
    }
}
