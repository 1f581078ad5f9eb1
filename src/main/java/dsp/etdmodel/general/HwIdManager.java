/*
 * Maps a TdBox to the number used as its etdId. ConvTdb and ConvPsumTdb share ConvTdb's value,
 * copy-engine nodes get 100 to 107 depending on the memory banks at their ports, and every other
 * type uses its EtdType value. A node type that names no EtdType constant makes valueOf throw
 * IllegalArgumentException.
 */
package dsp.etdmodel.general;

import dsp.common.enums.EtdType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;

/**
 * Calculates hardware ids for nodes based on nodeType and, for copy nodes, on
 * the memory banks of their port connections.
 */
public class HwIdManager {
    
// Compute ETD task IDs for the nodes

    public static int getHwId(TdBox tdBox) {
	// For copy nodes, the bank pairs are tested in a fixed order and the first match wins. Each
	// test passes if either the mantissa pair or the exponent pair matches, so mantissa L2->L2
	// with exponent L2->L1_SDSPC gives 100, because that test comes before L2->L2. All four bank
	// names must be non-null, since equals is called on them.
	String nodeType = tdBox.getNodeType();
	if (nodeType.equals(EtdType.ConvTdb.toString()) || nodeType.equals(EtdType.ConvPsumTdb.toString())) {
	    return EtdType.ConvTdb.getValue();
	} else if (nodeType.equals(EtdType.CopyEngTdb.toString())) {
	    int copyIdStart = 100;
	    CopyEngTdb copy = (CopyEngTdb) tdBox;

	    MemBankNames srcMantBank = copy.getPortData(CopyEngTdb.inPort).getMant()
		    .getMemBankName();
	    MemBankNames srcExpBank = copy.getPortData(CopyEngTdb.inPort).getExp()
		    .getMemBankName();

	    MemBankNames dstMantBank = copy.getPortData(CopyEngTdb.outPort).getMant()
		    .getMemBankName();
	    MemBankNames dstExpBank = copy.getPortData(CopyEngTdb.outPort).getExp()
		    .getMemBankName();

	    if ((srcMantBank.equals(MemBankNames.L2) && dstMantBank.equals(MemBankNames.L1_SDSPC))
		    || (srcExpBank.equals(MemBankNames.L2) && dstExpBank.equals(MemBankNames.L1_SDSPC))) // L2->L1SDSPC
	    {
		return copyIdStart;
	    }
	    if ((srcMantBank.equals(MemBankNames.L2) && dstMantBank.equals(MemBankNames.L1_SDSPC_PSUM))
		    || (srcExpBank.equals(MemBankNames.L2) && dstExpBank.equals(MemBankNames.L1_SDSPC_PSUM))) // L2->L1SDSPC_PSUM
	    {
		return copyIdStart + 1 ;
	    }
	    if ((srcMantBank.equals(MemBankNames.L2) && dstMantBank.equals(MemBankNames.L1_SDSPA))
		    || (srcExpBank.equals(MemBankNames.L2) && dstExpBank.equals(MemBankNames.L1_SDSPA))) // L2->L1SDSPA
	    {
		return copyIdStart + 2 ;
	    }
	    if ((srcMantBank.equals(MemBankNames.L1_SDSPC) && dstMantBank.equals(MemBankNames.L2))
		    || (srcExpBank.equals(MemBankNames.L1_SDSPC) && dstExpBank.equals(MemBankNames.L2))) // L1SDSPC->L2
		    
	    {
		return copyIdStart + 3 ;
	    }

	    if ((srcMantBank.equals(MemBankNames.L1_SDSPC_PSUM) && dstMantBank.equals(MemBankNames.L2))
		    || (srcExpBank.equals(MemBankNames.L1_SDSPC_PSUM) && dstExpBank.equals(MemBankNames.L2))) // L1SDSPC_PSUM->L2
		    
	    {
		return copyIdStart + 4 ;
	    }

	    if ((srcMantBank.equals(MemBankNames.L1_SDSPA) && dstMantBank.equals(MemBankNames.L2))
		    || (srcExpBank.equals(MemBankNames.L1_SDSPA) && dstExpBank.equals(MemBankNames.L2))) // L1SDSPA->L2
		    
	    {
		return copyIdStart + 5 ;
	    }

	    if ((srcMantBank.equals(MemBankNames.L2) && dstMantBank.equals(MemBankNames.L2))
		    || (srcExpBank.equals(MemBankNames.L2) && dstExpBank.equals(MemBankNames.L2))) // L2->L2
		    
	    {
		return copyIdStart + 6 ;
	    }
	    
	    if ((srcMantBank.equals(MemBankNames.L1_SDSPA) && dstMantBank.equals(MemBankNames.L1_SDSPA))
		    || (srcExpBank.equals(MemBankNames.L1_SDSPA) && dstExpBank.equals(MemBankNames.L1_SDSPA))) { // L1_SDSPA->L1_SDSPA
		return copyIdStart + 7 ;
	    }

	    // With assertions disabled, an unmatched bank combination falls back to 100, the same id
	    // as L2->L1_SDSPC.
	    assert (false) : "unknown copy configuration for node: " + copy.getTag() + "[srcMantBank=" + srcMantBank
		    + ",dstMantBank=" + dstMantBank + ",srcExpBank=" + srcExpBank + ",dstExpBank=" + dstExpBank;
	    
	    return copyIdStart;
	} else {
	    return EtdType.valueOf(nodeType).getValue();
	}
    }

}
