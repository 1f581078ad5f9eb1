/*
 * Describes an ISP format box with one input, one output and a scratch output, plus an ispMode
 * integer parameter. The full constructor attaches descriptors, records the mode and applies
 * banks. The tag-only constructor creates the three ports by name without descriptors and applies
 * no constraints.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class IspFormatTdb extends TdBox {

    public static String ifmapPort = "input";
    public static String outputPort = "output";
    public static String ispModeParam = "ispMode";
    public static String scratchPort = "scratchPort";



    /**
     * Calls super directly, so no engine flags are set here; the scratch port is created without a
     * caller-supplied descriptor.
     */
    public IspFormatTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor muInput,EtensorDescriptor ofmap, int ispMode) {

        super(tag);
        setInPort(ifmapPort, ifmap);
        setOutPort(outputPort, ofmap);
        setOutPort(scratchPort);
        setParamData(ispModeParam, (Integer) ispMode);
        applyConstraints();
    }


    public IspFormatTdb(IspFormatTdb other) {
        super(other);
    }


    public IspFormatTdb(String tag) {
        super(tag);
        setInPort(ifmapPort );
        setOutPort(outputPort);
        setOutPort(scratchPort);
    }
    @Override
    public IspFormatTdb copy() {
        return new IspFormatTdb(this);
    }

    @Override
    public void applyConstraints() {

        /********* Input port, L2 *********/
        EtensorDescriptor ifmap = getPortData(ifmapPort);
        // Input and scratch use L2 and the output uses L1_SDSPA, each with a VIRTUAL exponent.
        ifmap.getMant().setMemBankName(MemBankNames.L2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        /********* Output port, L1 *********/
        EtensorDescriptor ofmap = getPortData(outputPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        /********* Scratch port, L2 *********/
        EtensorDescriptor scratch = getPortData(scratchPort);
        scratch.getMant().setMemBankName(MemBankNames.L2);
        scratch.getExp().setMemBankName(MemBankNames.VIRTUAL);

        /********* Set mem constraints flag *********/
        setMemConstraint(true);
    }

}
