/*
 * Declares a box with three input ports, two output ports and a unitType parameter. The argument
 * constructor stores unitType, binds all five ports and then calls applyConstraints, which puts
 * every mantissa in L1_SDSPA and every exponent in VIRTUAL. calcOutputDescriptor lets the base
 * class compute outputs first and then carries an unsigned scores mantissa over to the max-vector
 * output.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class FindMaxVector2ndTdb extends TdBox {

	// port names
	public static String inScoresPort = "inScores";
	public static String inClassIndxPort = "inClassIndx";
	public static String inIOUConditionPort = "inIOUCondition";
	public static String outMaxVectorPort = "outMaxVector";
	public static String outMaxClassIndexPort = "outMaxVecIndex";

	// param names
	public static String unitTypeParam = "unitType";

	/**
	 * Sets only the tag and binds no ports; the argument constructor fills them in.
	 */
	public FindMaxVector2ndTdb( String tag ) {

		super( tag );
	}

	public FindMaxVector2ndTdb( String tag,
			EtensorDescriptor inScores,
			EtensorDescriptor inClassIndx,
			EtensorDescriptor inIOUCondition,
			EtensorDescriptor outMaxVector,
			EtensorDescriptor outMaxVectorIndex,
			String unitType ) {
		
		this( tag );

		setParamData( unitTypeParam, new Param( unitType ) );
		
		setInPort( inScoresPort, inScores );
		setInPort( inClassIndxPort, inClassIndx );
		setInPort( inIOUConditionPort, inIOUCondition );
		setOutPort( outMaxVectorPort, outMaxVector );
		setOutPort( outMaxClassIndexPort, outMaxVectorIndex );
		
		applyConstraints();
	}

	/**
	 * DeepCopy constructor
	 */
	public FindMaxVector2ndTdb( FindMaxVector2ndTdb tdb2Copy ) {

		super( tdb2Copy );
	}

	/**
	 * deep copy
	 */
	@Override
	public FindMaxVector2ndTdb copy() {

		return new FindMaxVector2ndTdb( this );
	}

	@Override
	public void calcOutputDescriptor() {
		super.calcOutputDescriptor();
		
		// Runs after the base computation so it overrides that result; a signed scores mantissa
		// leaves the max-vector output as the base computed it, and the index output is not
		// changed here.
		boolean unsignedScoresFlag = getPortData( FindMaxVector2ndTdb.inScoresPort ).getMant().getUnsigned();
		if (unsignedScoresFlag) {
			getPortData( FindMaxVector2ndTdb.outMaxVectorPort ).getMant().setUnsigned(unsignedScoresFlag);
		}
	}


	@Override
	public void applyConstraints() {
		EtensorDescriptor etdDesc = getPortData( inScoresPort );
		etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );

		etdDesc = getPortData( inIOUConditionPort );
		etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );

		etdDesc = getPortData( outMaxVectorPort );
		etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );

		etdDesc = getPortData( outMaxClassIndexPort );
		etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );

		etdDesc = getPortData( inClassIndxPort );
		etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );

		// Set once all five ports have their banks.
		setMemConstraint( true );
	}
}
