/*
 * Describes a sum-of-absolute-squares box with one input and as many outputs as descriptors passed
 * in, using SizeConstrainsTdb's numbered port names. Its settings live only in the parameter map,
 * written by setParams and read back by the getters. These are the dims list, keepDims, exponents,
 * element and vector counts, function name, unsigned flag, and SIMD index and size.
 * applyConstraints picks the input and output mantissa banks from the memory-constraint index.
 * calcOutputDescriptor only marks the output mantissa unsigned.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.List;

public class SumAbsSquaredTdb extends SizeConstrainsTdb {
	
	/**
	 * The IN_L1 indices put the input mantissa in L1_SDSPA, the others in L2. The OUT_L1 indices
	 * put the output mantissas in L1_SDSPA, the others in L2.
	 */
	public final static Integer MEM_CONSTRAINTS_IN_L2_OUT_L2 = 0;
	public final static Integer MEM_CONSTRAINTS_IN_L1_OUT_L2 = 1;
	public final static Integer MEM_CONSTRAINTS_IN_L1_OUT_L1 = 2;
	public final static Integer MEM_CONSTRAINTS_IN_L2_OUT_L1 = 3;
	static public String dimsList = "dimsList";
	static public String keepDims = "keepDims";
	static public String expIn = "expIn";
	static public String expOut = "expOut";
	static public String nofElementsSum = "nofElementsSum"; 
	static public String nofVectorsSum = "nofVectorsSum";
	static public String funcName = "funcName";
	static public String unsigned= "unsigned";
	
	public SumAbsSquaredTdb(String tag, EtensorDescriptor input, List<EtensorDescriptor> outputs, List<Integer> dimsList,
						boolean keepDims, int expIn, int expOut, int nofElementsSum, int nofVectorsSum, Integer memConstraintsIdx, String funcName, boolean isUnsigned,
						int simdIdx, int simdOrigSize) {
		// Asks the base for one input and outputs.size() output ports, so the numbered port names
		// used below exist.
		super(tag,1,outputs.size());
		setParams(dimsList, keepDims, expIn, expOut, nofElementsSum, nofVectorsSum, funcName, isUnsigned, simdIdx, simdOrigSize);
		setInPort(getInPortName(0), input);
		for (int i = 0; i < outputs.size(); i++) {
			setOutPort(getOutPortName(i), outputs.get(i));
		}
		setMemConstraintsIdx(memConstraintsIdx);
		// Runs last because it reads the input descriptor, every output descriptor and the
		// memory-constraint index.
		applyConstraints();
	}
	public List<Integer> getDimsList() {
		return getParamData(dimsList).getIntList();
	}
	public boolean getKeepDims() {
		return getParamData(keepDims).getBoolean();
	}
	public int getExpIn() {
		return getParamData(expIn).getInt();
	}
	public int getExpOut() {
		return getParamData(expOut).getInt();
	}
	public int getNofElementsSum() {
		return getParamData(nofElementsSum).getInt();
	}
	public int getNofVectorsSum() {
		return getParamData(nofVectorsSum).getInt();
	}
	public String getFuncName() {
		// Returns the stored Param's toString(), which the copy constructor passes back into
		// setParams.
		return getParamData(funcName).toString();
	}
	public int getSimdIdx() {
		// The SIMD parameters use the literal keys simdInIdx and simdInLogicSize, which must match
		// the keys written in setParams.
		return getParamData("simdInIdx").getInt();
	}
	public int getSimdOrigSize() {
		return getParamData("simdInLogicSize").getInt();
	}
	public boolean getIsUnsigned() {
		return getParamData(unsigned).getBoolean();
	}
	
	public void setParams(List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int nofElementsSum, int nofVectorsSum, String funcName,  boolean isUnsigned, int simdIdx, int simdInOrigSize) {
		setParamData(SumAbsSquaredTdb.dimsList, dimsList);
		setParamData(SumAbsSquaredTdb.keepDims, keepDims);
		setParamData(SumAbsSquaredTdb.expIn, expIn);
		setParamData(SumAbsSquaredTdb.expOut, expOut);
		setParamData(SumAbsSquaredTdb.nofElementsSum, nofElementsSum);
		setParamData(SumAbsSquaredTdb.nofVectorsSum, nofVectorsSum);
		setParamData(SumAbsSquaredTdb.funcName, new Param(funcName));
		setParamData(unsigned, new Param(isUnsigned));
		setParamData("simdInIdx", new Param(simdIdx));
		setParamData("simdInLogicSize", new Param(simdInOrigSize));
	}
	@Override
	public void applyConstraints() {

		EtensorDescriptor input = getPortData(getInPortName(0));
		int memConstraintsIdx = getMemConstraintsIdx();
		// Only indices 1 and 2 put the input mantissa in L1_SDSPA; 0, 3 and any other value fall
		// to L2. Outputs go to L1_SDSPA only for indices 2 and 3.
		if(memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L2 || memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L1) {
			input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
		}else{
			input.getMant().setMemBankName(MemBankNames.L2);
		}
		input.getExp().setMemBankName(MemBankNames.VIRTUAL);

		// Every output port gets the same banks, however many outputs there are.
		for(EtensorDescriptor output : getOutPortsMap().values()){
			output.getMant().setMemBankName(memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L1 || memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L1
					? MemBankNames.L1_SDSPA : MemBankNames.L2);
			output.getExp().setMemBankName(MemBankNames.VIRTUAL);
		}

		setMemConstraint(true);
	}

	@Override
	public void calcOutputDescriptor(){
		// Only a true unsigned parameter leads to a write, so a signed box leaves the output flag
		// as it is.
		if(getParamData(unsigned).getBoolean()){
		    getPortData(getOutPortName()).getMant().setUnsigned(getIsUnsigned());
		}
	}
	
	public SumAbsSquaredTdb(SumAbsSquaredTdb other) {
		super(other);
		// Parameters are re-read from the other box through its getters and stored again with
		// setParams.
		setParams(other.getDimsList(), other.getKeepDims(), other.getExpIn(), other.getExpOut(),
				  other.getNofElementsSum(), other.getNofVectorsSum(), other.getFuncName(), other.getIsUnsigned(), other.getSimdIdx(), other.getSimdOrigSize());
	}

	@Override
	public SumAbsSquaredTdb copy() {
		return new SumAbsSquaredTdb(this);
	}
}
