/*
 * Declares a box with a single input port and no output port, flagged with setRealEngine(false).
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

public class DataHolderTdb extends TdBox {

	// port names
	public static String inPort = "in";

	public DataHolderTdb( String tag ) {

		super( tag );
		
		setInPort( inPort, new EtensorDescriptor() );

		setRealEngine(false);
	}

	public DataHolderTdb( String tag,
			EtensorDescriptor inDesc ) {

		this( tag );
		
		// Replaces the placeholder descriptor from the tag constructor with a new one built from
		// inDesc, then applies the base class constraints.
		setInPort( inPort, new EtensorDescriptor(inDesc) );
		
		applyConstraints();
	}

	/**
	 * DeepCopy constructor
	 */
	public DataHolderTdb( DataHolderTdb tdb2Copy ) {

		super( tdb2Copy );
	}

	/**
	 * deep copy
	 */
	@Override
	public DataHolderTdb copy() {

		return new DataHolderTdb( this );
	}
}
