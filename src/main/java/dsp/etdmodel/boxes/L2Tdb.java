/*
 * Builds ports from maps of port names to SB data, wrapping each entry in a new descriptor, and
 * then places every output in L2. Port names come from the map keys, and an empty map gives a box
 * with no ports on that side.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.Map;

/**
 * Box whose input and output ports are built from SB data.
 */
public class L2Tdb extends TdBox {

    public static String inPort = "input";
    public static String outPort = "output";

    public L2Tdb(String tag, Map<String, SbData> inPortMap, Map<String, SbData> outPortMap ) {

        super(tag);

        for (String portName : inPortMap.keySet()) {
            SbData portSbData = inPortMap.get(portName);
            setInPort(portName, new EtensorDescriptor(portSbData));
        }

        for (String portName : outPortMap.keySet()) {
            SbData portSbData = outPortMap.get(portName);
            setOutPort(portName, new EtensorDescriptor(portSbData));
        }
        applyConstraints();
    }


    public L2Tdb(L2Tdb other) {
        super(other);
    }

    @Override
    public L2Tdb copy() {
        return new L2Tdb(this);
    }

    @Override
    public void applyConstraints() {

        // Only output ports are constrained; inputs are left as constructed.
        Map<String, EtensorDescriptor> portOutMap = getOutPortsMapOrig();

        for (EtensorDescriptor desc : portOutMap.values()) {
            desc.getMant().setMemBankName(MemBankNames.L2);
            desc.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }

        /********* Set mem constraints flag *********/
        setMemConstraint(false);
    }

}
