package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class VarTdb extends TdBox{
    // Port list of input ports
    static public String ifmapPort = "ifmap";
    static public String muInputPort = "muInput";
    static public String outputPort = "output";
	// Parameters the particular layer
    static public String chDimSizeBeforePaddingParam="chDimSizeBeforePadding";

    /**
     * Ports and the parameter are set first, since applyConstraints reads the port data.
     */
    public VarTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor muInput, EtensorDescriptor ofmap, int chDimSizeBeforePadding) {
        super(tag);
        setInPort(ifmapPort, ifmap);
        setInPort(muInputPort, muInput);
        setOutPort(outputPort, ofmap);
        setParamData(chDimSizeBeforePaddingParam, chDimSizeBeforePadding);

        applyConstraints();
    }
    public VarTdb(VarTdb other) {
        super(other);
    }
    /**
     * Declares the ports without data and does not call applyConstraints, which reads that data.
     */
    public VarTdb(String tag) {
        super(tag);
        setInPort(ifmapPort);
        setInPort(muInputPort);
        setOutPort(outputPort);
    }

    @Override
    public VarTdb copy() {
        return new VarTdb(this);
    }
    /**
     * Constraints:
     * 1. ifmap located at L2
     * 2. ifmap exponent located at virtual memory
     * 3. mu located at L1
     * 4. mu exponent located at virtual memory
     * 5. output located at L1
     * 6. output exponent located at virtual memeory
     */
    @Override
    public void applyConstraints(){
        // Bank names are written into the port descriptors themselves; nothing is returned.
        EtensorDescriptor ifmap=getPortData(ifmapPort);
        ifmap.getMant().setMemBankName(MemBankNames.L2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor mu=getPortData(muInputPort);
        mu.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        mu.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ofmap=getPortData(outputPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // Set only after all six banks have been assigned.
        setMemConstraint(true);
    }

}
