package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * creates a box for a const in a neural network.
 * The outport is needed for connectivity.
 */
public class ConstTdb extends TdBox {
    public static String outPort = "out";

    /**
     * Creates an empty output descriptor and leaves applyConstraints and the dynamic flag unset.
     */
    public ConstTdb(String blockId) {
        super(blockId);
        setOutPort(outPort, new EtensorDescriptor());
        setRealEngine(false);

    }

    public ConstTdb(String blockId, EtensorDescriptor out) {
        super(blockId);
        setOutPort(outPort, new EtensorDescriptor(out));
        applyConstraints();
        setRealEngine(false);
        setDynamicFlag(false);
    }

    public ConstTdb(ConstTdb a) { super(a); }


    @Override
    public ConstTdb copy() {
        return new ConstTdb(this);
    }


    /**
     * Only the output mantissa memory bank is constrained: it is set to L2 when not yet assigned.
     */
    @Override
    public void applyConstraints() {
        EtensorDescriptor out = getPortData(outPort);

        if (out.getMant().getMemBankName() == null || out.getMant().getMemBankName().equals(MemBankNames.NONE))
            out.getMant().setMemBankName(MemBankNames.L2);
        // The memory constraint is flagged even when the bank had already been chosen.
        setMemConstraint(true);
    }


}
