/*
 * Describes one crop-and-resize box as named ports plus named parameters kept by the TdBox base
 * class. Each getter and setter pair reads or writes one parameter under its static key. The
 * argument constructors store the parameters, bind descriptors to the ports and then call
 * applyConstraints. applyConstraints branches on modeNearest to decide which ports get memory
 * banks, so modeNearest and every port it reads must be in place first. The copy constructor
 * relies on the base copy and then writes the ten crop and resize parameters again from the
 * source.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * Crop and Resize layer box. Some models have only the input0 port, others
 * have up to 4 input ports. In case of more than 1 port, the parameter
 * modeNearest is set to false. Otherwise, modeNearest is true and only the
 * input0 port is used.
 */

public class CropResizeTdb extends TdBox {

	// port names
	static public String input0Port = "input0";
	static public String input1Port = "input1";
	static public String input2Port = "input2";
	static public String input3Port = "input3";
	static public String outputPort = "outPort";

	// parameter names
	static public String startX = "startX";
	static public String startY = "startY";

	static public String rateX = "rateX";
	static public String rateY = "rateY";

	static public String nItemsInX = "nItemsInX";
	static public String nItemsInY = "nItemsInY";
	static public String nItemsOutX = "nItemsOutX";
	static public String nItemsOutY = "nItemsOutY";

	static public String oobValue = "oobValue";
	static public String mode4Buffers = "mode4Buffers";

	static public String modeNearest = "modeNearest";

	static public String expIn = "expIn";
	static public String expOut = "expOut";
	
	/**
	 * Registers all four inputs and the output by name only, with no descriptors and no
	 * applyConstraints call, so no memory banks are assigned here.
	 */
	public CropResizeTdb( String tag ) {

		super( tag );
		
		setInPort( input0Port );
		
		setInPort( input1Port );
		setInPort( input2Port );
		setInPort( input3Port );
		
		setOutPort( outputPort );
		
		// oobValue is the only parameter given a default here; modeNearest and the crop and resize
		// parameters are left unset.
		setOobValue(666);
	}

	/**
	 * modeNearest = true - input 0 port 0 is used only
	 * modeNearest = false - input 0 port 0 , other input ports is used only
	 */
	public CropResizeTdb( String tag,
			int startX,
			int startY,
			int rateX,
			int rateY,
			int nItemsInX,
			int nItemsInY,
			int nItemsOutX,
			int nItemsOutY,
			boolean modeNearest,
			int oobValue,
			EtensorDescriptor input0,
			EtensorDescriptor input1,
			EtensorDescriptor input2,
			EtensorDescriptor input3,
			EtensorDescriptor output0 ) {

		super( tag );
		
		
		setStartX( startX );
		setStartY( startY );
		setRateX( rateX );
		setRateY( rateY );
		setnItemsInX( nItemsInX );
		setnItemsInY( nItemsInY );
		setnItemsOutX( nItemsOutX );
		setnItemsOutY( nItemsOutY );
		setOobValue(oobValue);
		// modeNearest must be stored before applyConstraints, which branches on it.
		setModeNearest( modeNearest );

		// All four inputs are bound even when modeNearest is true; applyConstraints then assigns
		// banks only to input0 and the output.
		setInPort( input0Port, input0 );
		setInPort( input1Port, input1 );
		setInPort( input2Port, input2 );
		setInPort( input3Port, input3 );
	
		setOutPort( outputPort, output0 );
		
		// Runs last because it reads the stored modeNearest and the descriptors of the bound
		// ports.
		applyConstraints();
	}


	
	/**
	 * modeNearest = true - input 0 port 0 is used only
	 */
	public CropResizeTdb( String tag,
			int startX,
			int startY,
			int rateX,
			int rateY,
			int nItemsInX,
			int nItemsInY,
			int nItemsOutX,
			int nItemsOutY,
			boolean modeNearest,
			int oobValue,
			EtensorDescriptor input0,
			EtensorDescriptor output0 ) {

		super( tag );
		
		
		setStartX( startX );
		setStartY( startY );
		setRateX( rateX );
		setRateY( rateY );
		setnItemsInX( nItemsInX );
		setnItemsInY( nItemsInY );
		setnItemsOutX( nItemsOutX );
		setnItemsOutY( nItemsOutY );
		setOobValue(oobValue);
		setModeNearest( modeNearest );

		// Only input0 and the output are bound, which matches modeNearest true, where
		// applyConstraints reads no other input port.
		setInPort( input0Port, input0 );
	
		setOutPort( outputPort, output0 );
		
		applyConstraints();
	}


	/**
	 * DeepCopy constructor
	 */
	public CropResizeTdb( CropResizeTdb tdb2Copy ) {
		
		// The base copy runs first, then the ten parameters are written again through the source's
		// getters; expIn and expOut are not set here and no applyConstraints call follows.
		super( tdb2Copy );
		
		setStartX( tdb2Copy.getStartX() );
		setStartY( tdb2Copy.getStartY() );
		setRateX( tdb2Copy.getRateX() );
		setRateY( tdb2Copy.getRateY() );
		setnItemsInX( tdb2Copy.getnItemsInX() );
		setnItemsInY( tdb2Copy.getnItemsInY() );
		setnItemsOutX( tdb2Copy.getnItemsOutX() );
		setnItemsOutY( tdb2Copy.getnItemsOutY() );
		setOobValue( tdb2Copy.getOobValue() );
		setModeNearest( tdb2Copy.isModeNearest() );
	}

	/**
	 * deep copy
	 */
	@Override
	public CropResizeTdb copy() {

		return new CropResizeTdb( this );
	}

	public int getStartX() {
		
		// Reads the parameter stored under the startX key and unboxes it with getInt; the other
		// integer getters follow the same pattern with their own keys.
		return getParamData( startX ).getInt();
	}

	public void setStartX( int startX ) {
		
		// The argument startX shadows the static key of the same name, so the key is reached as
		// CropResizeTdb.startX; every setter below qualifies its key the same way.
		setParamData( CropResizeTdb.startX,  Integer.valueOf( startX ) );
	}

	public int getStartY() {
		
		return getParamData( startY ).getInt();
	}

	public void setStartY( int startY ) {
		
		setParamData( CropResizeTdb.startY,  Integer.valueOf( startY ) );
	}

	public int getRateX() {
		
		return getParamData( rateX ).getInt();
	}

	public void setRateX( int rateX ) {
		
        setParamData( CropResizeTdb.rateX,  Integer.valueOf( rateX ) );
	}

	public int getRateY() {
		
		return getParamData( rateY ).getInt();
	}

	public void setRateY( int rateY ) {
		
		setParamData( CropResizeTdb.rateY,  Integer.valueOf( rateY ) );
	}

	public int getnItemsInX() {
		
		return getParamData( nItemsInX ).getInt();
	}

	public void setnItemsInX( int nItemsInX ) {
		
		setParamData( CropResizeTdb.nItemsInX,  Integer.valueOf( nItemsInX ) );
	}

	public int getnItemsInY() {
		
		return getParamData( nItemsInY ).getInt();
	}

	public void setnItemsInY( int nItemsInY ) {
		
		setParamData( CropResizeTdb.nItemsInY,  Integer.valueOf( nItemsInY ) );
	}
	
	public int getnItemsOutX() {
		
		return getParamData( nItemsOutX ).getInt();
	}

	public void setnItemsOutX( int nItemsOutX ) {
		
		setParamData( CropResizeTdb.nItemsOutX,  Integer.valueOf( nItemsOutX ) );
	}

	public int getnItemsOutY() {
		
		return getParamData( nItemsOutY ).getInt();
	}

	public void setnItemsOutY( int nItemsOutY ) {
		
		setParamData( CropResizeTdb.nItemsOutY,  Integer.valueOf( nItemsOutY ) );
	}
	
	public int getOobValue() {
		
		return getParamData(oobValue).getInt();
	}

	public void setOobValue( int oobValue ) {
		
		setParamData( CropResizeTdb.oobValue,  Integer.valueOf( oobValue ) );
	}
	
	public boolean isModeNearest() {
		
		// Read with getBoolean to match the Boolean stored by setModeNearest; it is the only
		// non-integer parameter of this box.
		return getParamData( modeNearest ).getBoolean();
	}

	public void setModeNearest( boolean modeNearest ) {
		
		setParamData( CropResizeTdb.modeNearest,  Boolean.valueOf( modeNearest ) );
	}
	
	public void setInOutExpParam(int inExp, int outExp) {
		
		// No getter for expIn or expOut appears in this class, and applyConstraints does not read
		// them.
		setParamData(CropResizeTdb.expIn, Integer.valueOf(inExp));
		
		setParamData(CropResizeTdb.expOut, Integer.valueOf(outExp));
	}

	@Override
	public void applyConstraints() {

		// Every constrained port gets its mantissa in L1_SDSPA and its exponent in VIRTUAL; input0
		// and the output are constrained in both modes.
		EtensorDescriptor etdDesc = getPortData( input0Port );
		etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );
		
		
		// With modeNearest false, inputs 1 to 3 get the same banks; with it true they are not
		// read, which lets the single-input constructor leave them unbound.
		if ( !isModeNearest() ) {
				
		   etdDesc = getPortData( input1Port );
		   etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		   etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );
		
	       etdDesc = getPortData( input2Port );
		   etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		   etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );
		
		   etdDesc = getPortData( input3Port );
		   etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		   etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );
		}
		
		etdDesc = getPortData( outputPort );
		etdDesc.getMant().setMemBankName( MemBankNames.L1_SDSPA );
		etdDesc.getExp().setMemBankName( MemBankNames.VIRTUAL );
		
		// Marks the box as memory-constrained once all port banks are assigned.
		setMemConstraint( true );
	}
}
