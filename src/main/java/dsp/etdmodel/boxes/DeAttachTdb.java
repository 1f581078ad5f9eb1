package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class DeAttachTdb extends TdBox
{
	// port names
	public static final String inputPort  = "input";			///< Input port of tensor
	public static final String outputPort = "output";			///< Output port of tensor

	// parameter names
    public static String overlap = "overlap";           		///< Overlap
    public static String addZpAfter = "addZpAfter";   			///< zero padding after
    public static String addZpBefore = "addZpBefore";   		///< zero padding before

    /**
     * DeAttach argument constructor.
     * @param  tag Box tag.
     * @param  input DeAttach input port (port 0).
     * @param  output DeAttach output port (port 0).
     * @param  overlap Overlap.
     */
    public DeAttachTdb (
    		String tag,
    		EtensorDescriptor input,
    		EtensorDescriptor output,
    		List<Integer> offset,
    		List<Integer> inc,
    		List<Integer> length,
    		List<Integer> addZpBefore,
    		List<Integer> addZpAfter,
    		int overlap)
    {
        // Ports are attached before the parameters and before applyConstraints, which reads both
        // ports.
        super( tag );
        setInPort(inputPort,input);
        setOutPort(outputPort,output);
        // The list setters build new ArrayList(list), so a null list throws NullPointerException
        // here. Later changes to the caller's list are not seen by the box.
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setOverlap(overlap);
        setAddZpBefore(addZpBefore);
        setAddZpAfter(addZpAfter);
        applyConstraints();
    }

    /**
    * DeepCopy constructor
    */
    public DeAttachTdb(DeAttachTdb tdb2Copy)
    {
        // Only super(tdb2Copy) runs, so parameters and ports are carried over solely by the base
        // copy.
        super(tdb2Copy);
    }

    /**
     * deep copy
     */
    @Override
    public DeAttachTdb copy()
    {
        return new DeAttachTdb(this);
    }

    /**
     * @brief Set overlap parameter
     * @param value Overlap
     */
    private void setOverlap(int value)
    {
        // Parameters are wrapped in Param objects here, unlike the raw Integer values stored by
        // CropResizeTdb.
        setParamData(overlap, new Param(Integer.valueOf(value)));
    }

    /**
     * @brief Set offset parameter
     * @param list Offset
     */
    private void setOffset(List<Integer> list)
    {
        // "sliceOffset", "sliceInc" and "sliceLength" are literal keys with no public constant.
        // Readers must use exactly these strings.
        setParamData("sliceOffset",new Param(new ArrayList<Integer>(list)));
    }

    /**
     * @brief Set increment parameter
     * @param list Increment
     */
    private void setInc(List<Integer> list)
    {
        setParamData("sliceInc",new Param(new ArrayList<Integer>(list)));
    }

    /**
     * @brief Set length parameter
     * @param list Length
     */
    private void setLength(List<Integer> list)
    {
        setParamData("sliceLength",new Param(new ArrayList<Integer>(list)));
    }

    /**
     * @brief Set addZpAfter parameter
     * @param list AddZpAfter
     */
    private void setAddZpAfter(List<Integer> list)
    {
        setParamData(addZpAfter,new Param(new ArrayList<Integer>(list)));
    }

    /**
     * @brief Set addZpBefore parameter
     * @param list AddZpBefore
     */
    private void setAddZpBefore(List<Integer> list)
    {
        setParamData(addZpBefore,new Param(new ArrayList<Integer>(list)));
    }

	/**
	 * Both ports place mantissa in L2 and exponent in VIRTUAL.
	 */
	@Override
	public void applyConstraints()
	{
		EtensorDescriptor etdInput = getPortData(inputPort);
		etdInput.getMant().setMemBankName(MemBankNames.L2);
		etdInput.getExp().setMemBankName(MemBankNames.VIRTUAL);
		
		EtensorDescriptor etdOutput = getPortData(outputPort);
		etdOutput.getMant().setMemBankName(MemBankNames.L2);
		etdOutput.getExp().setMemBankName(MemBankNames.VIRTUAL);
		
        setMemConstraint(true);
	}
}
