/*
 * Declares a box with one input and one output whose exponent banks depend on two integer
 * indicators stored as parameters. The argument constructor marks both mantissas signed or
 * unsigned, binds the ports, stores the indicators and then calls applyConstraints, which reads
 * them back.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class DuplicateElementTdb extends TdBox {
	
	public static String inPort = "in";
	public static String outPort = "out";
	
	public static String numOfElementsInSimd = "numOfElementsInSimd";
	public static String simdIndex = "simdIndex";
	public static String simdBroadcastIndicator = "simdBroadcastIndicator";
	public static String vectorExponentIndicator = "vectorExponentIndicator";
	
	public DuplicateElementTdb( String tag ) {

		super( tag );
		
		setRealEngine( true );
		
		setMemWrEngine(true);
	}
	
	public DuplicateElementTdb(
				String tag,
				EtensorDescriptor inEt,
				EtensorDescriptor outEt,
				int simdBroadcastIndicator,
				boolean simdBroadcastInputUnsigned,
				int vectorExponentIndicator) {
		
		this(tag);
		// Changes the caller's descriptors before they are bound; the unsigned flag itself is not
		// stored as a parameter.
		setUnsigned(inEt, outEt, simdBroadcastInputUnsigned);
		setInPort(inPort, inEt);
		setOutPort(outPort, outEt);
		
		setParamData(
				DuplicateElementTdb.simdBroadcastIndicator, 
				Integer.valueOf(simdBroadcastIndicator));
		setParamData(
				DuplicateElementTdb.vectorExponentIndicator,  
				Integer.valueOf(vectorExponentIndicator));
		
		applyConstraints();
	}

	private void setUnsigned(EtensorDescriptor inEt, EtensorDescriptor outEt, boolean flag) {
		
		inEt.getMant().setUnsigned(flag);
		outEt.getMant().setUnsigned(flag);
	}

	public DuplicateElementTdb( DuplicateElementTdb tdb2Copy ) {

		super( tdb2Copy );
	}

	@Override
	public DuplicateElementTdb copy() {

		return new DuplicateElementTdb( this );
	}
	
	@Override
	public void applyConstraints() {
		EtensorDescriptor input0 = getPortData( inPort );
		
		EtensorDescriptor output0 = getPortData( outPort );
		
		int indicator = getParamData(vectorExponentIndicator).getInt();
		int simdIndi = getParamData(simdBroadcastIndicator).getInt();
		
		input0.getMant().setMemBankName(MemBankNames.L2);
		// The exponent shares the mantissa's bank only when both indicators are equal: with both 1
		// the input exponent goes to L2 and the output exponent to L1_SDSPA, while 1 and 0 send
		// both exponents to VIRTUAL.
		input0.getExp().setMemBankName((indicator == simdIndi) ? MemBankNames.L2 : MemBankNames.VIRTUAL);
		
		output0.getMant().setMemBankName(MemBankNames.L1_SDSPA);
		output0.getExp().setMemBankName((indicator == simdIndi) ? MemBankNames.L1_SDSPA : MemBankNames.VIRTUAL);
		
		setMemConstraint( true );
	}
}
