/*
 * Describes an engine box that binds one input and one output descriptor, holds two dimension
 * values, and places the mantissas of both ports in memory banks chosen by a constraints index.
 * The full constructor stores the dimensions, attaches both ports and records the index, then
 * calls applyConstraints, which reads all three, so that order must be kept. Each dimension is
 * held twice, as a named param and as a field, and the copy constructor re-runs the setters so
 * both copies stay in step.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class SimdAddZpTdb extends TdBox {
	/**
	 * Index values understood by applyConstraints; each one picks the bank pair for the input and
	 * output mantissas.
	 */
	public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L2=0;
	public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L2=1;
	public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L1=2;
	public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L1=3;

	public static String inPort  ="in";
    public static String outPort ="out";	

	private int dim0WithotZp; 
	private int dim1value; 
	



    /**
     * Marks the box as running on the real engine and writing memory; ports and params are left
     * for the full constructor or for callers to fill.
     */
    public SimdAddZpTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    public SimdAddZpTdb(String tag,int dim0WithotZp, int dim1value,  EtensorDescriptor input,EtensorDescriptor output,Integer memConstraintsIdx) {
        this(tag);
        setDim0WithotZp(dim0WithotZp);
        setDim1value(dim1value);
		setInPort(inPort, input);  
        setOutPort(outPort, output);    		
		// The index must be recorded before applyConstraints, which reads it back through
		// getMemConstraintsIdx.
		setMemConstraintsIdx(memConstraintsIdx);
		applyConstraints();
    }

	
    /**
     * Calls the setters rather than assigning fields, so the copy gets both the param entries and
     * the fields from the source box.
     */
    public SimdAddZpTdb(SimdAddZpTdb a) {
        super(a);
        setDim0WithotZp(a.getDim0WithotZp());
        setDim1value(a.getDim1value());
    }

   @Override
    public SimdAddZpTdb copy() {
        return new SimdAddZpTdb(this);
    }

	



	/**
	 * Stores the value under the param name dim1value as well as in the field; the getter reads
	 * only the field.
	 */
	public void setDim1value(int dim1value) {
		setParamData("dim1value", new Param(dim1value));
		this.dim1value = dim1value;
	}

	public int getDim1value() {
		return dim1value;
	}	

	public void setDim0WithotZp(int dim0WithotZp) {
		setParamData("dim0WithotZp", new Param(dim0WithotZp));
		this.dim0WithotZp = dim0WithotZp;
	}

	public int getDim0WithotZp() {
		return dim0WithotZp;
	}	
	/**
	 * Defining the memory placement constraints of the input and output descriptors into the bank names,
	 * selected by the memory constraints index. The exponents are always virtual.
	 */
	public void applyConstraints(){
		EtensorDescriptor ifmap = getPortData(inPort);   
		EtensorDescriptor ofmap = getPortData(outPort); 		

		// Assigning to an int unboxes the index, so the comparisons against the Integer constants
		// below test values, not object identity.
		int memConstraintsIdx = getMemConstraintsIdx();

		if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L2){ 		
			ifmap.getMant().setMemBankName(MemBankNames.L2);
			ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
			
			ofmap.getMant().setMemBankName(MemBankNames.L2);
			ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
		}
		
		else if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L2){ 		
			ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
			ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
			
			ofmap.getMant().setMemBankName(MemBankNames.L2);
			ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
		}
		
		else if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L1_OUT_L1){ 		
			ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPC_PSUM);
			ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
			
			ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
			ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
		}

		else if (memConstraintsIdx == MEM_CONSTRAINTS_IN_L2_OUT_L1){ 		
			ifmap.getMant().setMemBankName(MemBankNames.L2);
			ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
			
			ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPC);
			ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
		}

		// Reached for any index; a value outside 0 to 3 leaves every bank name as it was but still
		// sets the flag.
		setMemConstraint(true);
	}
} //~SimdAddZpTdb
