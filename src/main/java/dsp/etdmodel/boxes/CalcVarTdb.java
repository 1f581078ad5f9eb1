/*
 * Describes a box with inputs mu and sigma2, an output port, and two integer parameters, epsilon
 * and ifmapExp. The full constructor marks the output signed, stores both parameters and applies
 * memory constraints. calcOutputDescriptor marks the output signed again, on whichever descriptor
 * is currently registered.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CalcVarTdb extends TdBox {

    public static final String muPort = "mu";
    public static final String sigma2Port = "sigma2";
    public static final String outputPort = "output";
    /**
     * Param-data keys, not ports; they hold the eps and ifmapE constructor arguments.
     */
    public static final String epsilon = "epsilon";
    public static final String ifmapExp = "ifmapExp";

    public CalcVarTdb(CalcVarTdb other) {
        super(other);
    }

    public CalcVarTdb(String tag, EtensorDescriptor inMu, EtensorDescriptor inSigma2, EtensorDescriptor output, int eps, int ifmapE) {
        this(tag);
        setInPort(muPort, inMu);
        setInPort(sigma2Port, inSigma2);
        setOutPort(outputPort, output);
        // Sets signedness on the caller's object, which is the one just registered as the output
        // port.
        output.getMant().setUnsigned(false);
        output.getExp().setUnsigned(false);

        setParamData(epsilon, eps);
        setParamData(ifmapExp, ifmapE);

        applyConstraints();
    }

    public CalcVarTdb(String tag) {
        super(tag);


    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor mu = getPortData(muPort);
        EtensorDescriptor sigma2 = getPortData(sigma2Port);
        EtensorDescriptor ofmap = getPortData(outputPort);
        mu.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        sigma2.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        mu.getExp().setMemBankName(MemBankNames.VIRTUAL);
        sigma2.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // The output exponent is kept in L1_SDSPA, while the two input exponents are VIRTUAL.
        ofmap.getExp().setMemBankName(MemBankNames.L1_SDSPA);
        setMemConstraint(true);
    }

    @Override
    public CalcVarTdb copy() {
        return new CalcVarTdb(this);
    }

    /**
     * Repeats the constructor's signed marking through a port lookup, so a replaced or copied
     * output descriptor is also signed.
     */
    @Override
    public void calcOutputDescriptor() {
        getPortData(outputPort).getMant().setUnsigned(false);
        getPortData(outputPort).getExp().setUnsigned(false);
    }

}
