/*
 * Describes a box with one input and one output port plus an integer parameter for the channel
 * dimension size before padding. It pins both ports to fixed memory banks. The full constructor
 * stores the ports and the parameter, then calls applyConstraints. applyConstraints reads both
 * port descriptors, so they must be set before it runs.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class MuTdb extends TdBox {

    public static String inputPort = "input";
    public static String outputPort = "output";
    public static String chDimSizeBeforePaddingParam = "chDimSizeBeforePadding";

    public MuTdb(String tag, EtensorDescriptor input, EtensorDescriptor output, int chDimSizeBeforePadding) {

        super(tag);

        // set input port
        this.setInPort(inputPort, input);
        // set output port
        this.setOutPort(outputPort, output);
        // set method parameters
        this.setParamData(chDimSizeBeforePaddingParam, chDimSizeBeforePadding);

        applyConstraints();
    }

    public MuTdb(MuTdb other) {super(other);}

    /**
     * Registers the two port names without descriptors and does not call applyConstraints, so no
     * bank names are assigned here.
     */
    public MuTdb(String tag) {
        super(tag);
        this.setInPort(inputPort);
        this.setOutPort(outputPort);
    }

    @Override
    public MuTdb copy() { return new MuTdb(this); }

    @Override
    public void applyConstraints() {

        // The input mantissa is placed in L2 and the output mantissa in L1_SDSPA, while both
        // exponents go to VIRTUAL.
        EtensorDescriptor input = this.getPortData(inputPort);
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor output = this.getPortData(outputPort);
        output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        this.setMemConstraint(true);
    }
}
