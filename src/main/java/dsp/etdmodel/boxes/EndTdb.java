/*
 * Declares a sink box with one input port whose mantissa bank is filled in only when none was
 * chosen. Its mantissa or exponent can be replaced on its own while the other half, the type and
 * the old SIMD index are kept.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class EndTdb extends TdBox {

	// port names
	public static String inPort = "in";

	public EndTdb( String tag ) {

		super( tag );
		
		setInPort( inPort, new EtensorDescriptor() );

		setRealEngine(false);
	}

	public EndTdb( String tag,
			EtensorDescriptor inDesc ) {

		this( tag );
		
		setInPort( inPort, new EtensorDescriptor(inDesc) );
		
		applyConstraints();
	}

	/**
	 * DeepCopy constructor
	 */
	public EndTdb( EndTdb tdb2Copy ) {

		super( tdb2Copy );
	}

	/**
	 * deep copy
	 */
	@Override
	public EndTdb copy() {

		return new EndTdb( this );
	}
	
	@Override 
	public void applyConstraints() {
		
		EtensorDescriptor inputEt = getPortData( inPort );
		
		// A bank already set on the mantissa is kept; only a null or NONE bank becomes L2, and the
		// exponent bank is not touched.
		if(inputEt.getMant().getMemBankName() == null || inputEt.getMant().getMemBankName().equals(MemBankNames.NONE)) {
			inputEt.getMant().setMemBankName(MemBankNames.L2);
		}
		
		setMemConstraint( true );
	}
	
	@Override
	public void setMantData( String portName,
			TensorDescriptor mantDesc ) {
		
		
		// The old mantissa simdIdx is read before the port is replaced, then written onto the new
		// descriptor's mantissa so the incoming mantissa does not change it.
		Integer simdIdx = getPortData(portName).getMant().getSimdIdx();
		TensorDescriptor expDesc = getPortData(portName).getExp();
		EtensorType et = getPortData(portName).getType();
		EtensorDescriptor etdDesc = new EtensorDescriptor( mantDesc, expDesc, et);
		etdDesc.getMant().simdIdx = simdIdx;
		String dir = getPortDirection( portName );
		
		// Only the direction string "in" rebinds the port as an input; any other direction rebinds
		// it as an output.
		if ( dir.equals( "in" ) ) {
			
			setInPort( portName, etdDesc );
		}
		else {
			
			setOutPort( portName, etdDesc );
		}
	}
	
	@Override
	public void setExpData( String portName,
			TensorDescriptor expDesc ) {

		// Same steps as setMantData, applied to the exponent half and its simdIdx.
		Integer simdIdx = getPortData(portName).getExp().getSimdIdx();
		TensorDescriptor mantDesc = getPortData(portName).getMant();
		EtensorType et = getPortData(portName).getType();
		EtensorDescriptor etdDesc = new EtensorDescriptor( mantDesc, expDesc, et );
		String dir = getPortDirection( portName );
		
		etdDesc.getExp().simdIdx = simdIdx;
		
		if ( dir.equals( "in" ) ) {
			
			setInPort( portName, etdDesc );
		}
		else {
			
			setOutPort( portName, etdDesc );
		}
	}
}
