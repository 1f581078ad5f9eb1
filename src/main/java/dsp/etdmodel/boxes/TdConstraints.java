/*
 * Holds memory-bank and data-path constraints, with an empty flag that is true only after the
 * no-argument constructor. The constructors that take a bank clear the flag and add that bank to
 * the list.
 */
package dsp.etdmodel.boxes;

import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TdConstraints {
	
	List<MemBankNames> memBank; 
	Integer dataPaths;
	Integer dimDataPaths;
	Integer simd;
	boolean empty;
	
	public TdConstraints() {
		memBank = new ArrayList<MemBankNames>();
		empty = true;
	}
	
	public boolean isEmpty() {
		return empty;
	}
	
	public TdConstraints(MemBankNames memBank) {
		this();
		empty = false;
		this.memBank.add(memBank);
	}
	public TdConstraints(MemBankNames memBank, int dimDataPaths) {
		this(memBank);
		this.dimDataPaths = dimDataPaths;
	}
	
	
	public List<MemBankNames> getMemBank() {
		return memBank;
	}
	/**
	 * Replaces the list without touching the empty flag.
	 */
	public void setMemBank(List<MemBankNames> memBank) {
		this.memBank = memBank;
	}
	public Integer getDimDataPaths() {
		return dimDataPaths;
	}
	public void setDimDataPaths(Integer dimDataPaths) {
		this.dimDataPaths = dimDataPaths;
	}
	private List<MemBankNames> getAllBankNames(){
		// Arrays.asList gives a fixed-size list of the six banks, so adding to it or removing from
		// it throws.
		return Arrays.asList(MemBankNames.L0, MemBankNames.L1_SDSPA, MemBankNames.L1_SDSPC, 
												MemBankNames.L1_SDSPC_PSUM, MemBankNames.L2, MemBankNames.VIRTUAL);
	}
}
