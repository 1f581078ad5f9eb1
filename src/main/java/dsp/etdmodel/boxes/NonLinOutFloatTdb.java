/*
 * Describes a box that takes an input and a lookup table and produces an output, with integer
 * epsilon and input-exponent parameters. The full constructor fills all three ports before calling
 * applyConstraints. applyConstraints places every mantissa in L1_SDSPA and the input and lut
 * exponents in VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class NonLinOutFloatTdb extends TdBox {

    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputPort = "output";

    public static String epsilonParam = "epsilon";
    public static String inputExpParam = "inputExp";

    public NonLinOutFloatTdb(String tag, EtensorDescriptor input, EtensorDescriptor lut, EtensorDescriptor output,
                             int epsilon, int inputExp)  {
        super(tag);
        this.setInPort(inputPort, input);
        this.setInPort(lutPort, lut);
        this.setParamData(epsilonParam, epsilon);
        this.setParamData(inputExpParam, inputExp);

        // set output port
        this.setOutPort(outputPort, output);

        applyConstraints();
    }

    public NonLinOutFloatTdb(NonLinOutFloatTdb other) {super(other);}

    /**
     * Registers the three port names without descriptors and applies no constraints.
     */
    public NonLinOutFloatTdb(String tag) {
        super(tag);
        this.setInPort(inputPort);
        this.setInPort(lutPort);
        this.setOutPort(outputPort);
    }

    @Override
    public NonLinOutFloatTdb copy() {return new NonLinOutFloatTdb(this);}

    @Override
    public void applyConstraints() {

        EtensorDescriptor input = this.getPortData(inputPort);
        input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor lut = this.getPortData(lutPort);
        lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lut.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // Unlike the other ports, the output exponent gets L1_SDSPA instead of VIRTUAL, just like
        // its mantissa.
        EtensorDescriptor output = this.getPortData(outputPort);
        output.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        output.getExp().setMemBankName(MemBankNames.L1_SDSPA);

        this.setMemConstraint(true);
    }
}
