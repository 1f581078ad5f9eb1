/*
 * Declares a box with one input and one output port, named by literal strings, whose mantissas go
 * to L2 and exponents to VIRTUAL; the function name given to the constructor is kept as a Param.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;

public class ExplorationTdb extends SizeConstrainsTdb {

	// parameter names
	public static String funcName = "funcName";

	public ExplorationTdb( 	String tag,
							EtensorDescriptor inDesc,
							EtensorDescriptor outDesc,
							String funcName ) {

		super( tag, 0 );
		
		// Replaces the inherited port-name lists so each holds exactly one name before the
		// matching port is bound.
		inPortNames = new ArrayList<String>();
		inPortNames.add( "input" );
		
		setInPort( "input", inDesc );

		outPortNames = new ArrayList<String>();
		outPortNames.add( "output" );
		
		setOutPort( "output", outDesc );
		
		// Stored before applyConstraints runs, which reads only the two ports.
		setParamData( ExplorationTdb.funcName, new Param( funcName ) );
		applyConstraints();
	}

	public void setFuncName(String funcName) {}

	@Override
	public void applyConstraints() {

		EtensorDescriptor inDesc = getPortData( "input" );
		EtensorDescriptor outDesc = getPortData( "output" );

		inDesc.getMant().setMemBankName( MemBankNames.L2 );
		inDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );

		outDesc.getMant().setMemBankName( MemBankNames.L2 );
		outDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );

		setMemConstraint( true );
	}

	/**
	 * deep copy
	 */
	@Override
	public ExplorationTdb copy() {

		return new ExplorationTdb( this );
	}

	/**
	 * DeepCopy constructor
	 */
	public ExplorationTdb( ExplorationTdb tdb2Copy ) {

		super( tdb2Copy );
	}

}
