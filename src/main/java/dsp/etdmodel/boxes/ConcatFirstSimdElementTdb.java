/*
 * Declares a box whose single input and single output descriptors are stored under the port names
 * input and output. applyConstraints then places the input mantissa in L1_SDSPA, the output
 * mantissa in L2 and both exponents in VIRTUAL, and it sets the memory constraint flag.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class ConcatFirstSimdElementTdb extends TdBox {


    public static String inPort = "input";
    public static String outPort = "output";

    public ConcatFirstSimdElementTdb(String nameId, EtensorDescriptor inputDescriptor, EtensorDescriptor outputDescriptor){
        super(nameId);
        setInPort(inPort, inputDescriptor);
        setOutPort(outPort, outputDescriptor);
        // Runs after both ports are set, since it reads them by name.
        applyConstraints();
    }

    @Override
    public void applyConstraints() {

        EtensorDescriptor input = getPortData(inPort);

        //input
        input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        //output
        EtensorDescriptor output = getPortData(outPort);
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }

    public ConcatFirstSimdElementTdb(ConcatFirstSimdElementTdb a) {
        super(a);
    }

    @Override
    public ConcatFirstSimdElementTdb copy() {
        return new ConcatFirstSimdElementTdb(this);
    }
}
