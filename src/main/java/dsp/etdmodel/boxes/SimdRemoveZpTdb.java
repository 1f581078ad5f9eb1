/*
 * Describes an engine box with one input and one output descriptor and a single dimension value.
 * The mantissa memory banks are chosen by a constraints index that has the same four values and
 * bank mappings as SimdAddZpTdb. The full constructor stores the dimension, attaches the ports and
 * records the index before calling applyConstraints, which reads all of them.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class SimdRemoveZpTdb extends TdBox {
	public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L2=0;
	public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L2=1;
	public static final Integer MEM_CONSTRAINTS_IN_L1_OUT_L1=2;
	public static final Integer MEM_CONSTRAINTS_IN_L2_OUT_L1=3;

	public static String inPort  ="in";
    public static String outPort ="out";	
	
	/**
	 * Mirrors the dim0WithotZp param entry; going through setDim0WithotZp keeps the two in step.
	 */
	private int dim0WithotZp; 
	


    public SimdRemoveZpTdb(String tag) {
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    public SimdRemoveZpTdb(String tag, int dim0WithotZp, EtensorDescriptor input,EtensorDescriptor output,Integer memConstraintsIdx) {
        this(tag);
        setDim0WithotZp(dim0WithotZp);
		setInPort(inPort, input);      
        setOutPort(outPort, output);
		// The index must be set before applyConstraints reads it.
		setMemConstraintsIdx(memConstraintsIdx);
		applyConstraints();
    }
		
	
    /**
     * Re-runs the setter so the copy's field and its param entry both carry the source's value.
     */
    public SimdRemoveZpTdb(SimdRemoveZpTdb a) {
        super(a);
        setDim0WithotZp(a.getDim0WithotZp());
    }


	
	public int getDim0WithotZp() { return dim0WithotZp; }

	public void setDim0WithotZp(int dim0WithotZp){
		setParamData("dim0WithotZp", new Param(dim0WithotZp));
		this.dim0WithotZp=dim0WithotZp;
	}


   @Override
    public SimdRemoveZpTdb copy() {
        return new SimdRemoveZpTdb(this);
    }


	/**
	 * Index 0 puts both mantissas in L2. Index 1 puts the input in L1_SDSPA and the output in L2.
	 * Index 2 puts the input in L1_SDSPC_PSUM and the output in L1_SDSPA. Index 3 puts the input
	 * in L2 and the output in L1_SDSPC. Exponents are VIRTUAL in all four cases.
	 */
	public void applyConstraints(){
		EtensorDescriptor ifmap = getPortData(inPort);   
		EtensorDescriptor ofmap = getPortData(outPort); 		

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

		// Set even when the index matches none of the four branches; in that case no bank names
		// change.
		setMemConstraint(true);
	}

} //~SimdRemoveZpTdb
