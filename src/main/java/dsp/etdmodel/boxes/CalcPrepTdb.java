/*
 * Describes a box with inputs beta, alphaTag and mu, outputs outAlpha and outBeta, and an integer
 * parameter muExp. The full constructor marks both outputs' mantissa and exponent as signed before
 * applying constraints. calcOutputDescriptor repeats that on whatever descriptors are registered
 * at the time. Every mantissa and exponent goes to L1_SDSPA except mu's exponent, which goes to
 * VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CalcPrepTdb extends TdBox {

    public static final String betaPort = "beta";
    public static final String alphaTagPort = "alphaTag";
    public static final String muPort = "mu";
    /**
     * A param-data key for the muE argument, not a port, despite sitting among the port names.
     */
    public static final String muExp = "muExp";
    public static final String outAlphaPort = "outAlpha";
    public static final String outBetaPort = "outBeta";

    public CalcPrepTdb(CalcPrepTdb other) {
        super(other);
    }

    public CalcPrepTdb(String tag, EtensorDescriptor inBeta, EtensorDescriptor inAlphaTag, EtensorDescriptor inMu, EtensorDescriptor outAlpha, EtensorDescriptor outBeta, int muE) {
        this(tag);
        setInPort(betaPort, inBeta);
        setInPort(alphaTagPort, inAlphaTag);
        setInPort(muPort, inMu);
        setOutPort(outAlphaPort, outAlpha);
        setOutPort(outBetaPort, outBeta);
        setParamData(muExp, muE);
        // Marks the caller's output descriptor objects signed; since the same objects were just
        // registered, the ports see the change.
        outAlpha.getMant().setUnsigned(false);
        outAlpha.getExp().setUnsigned(false);
        outBeta.getMant().setUnsigned(false);
        outBeta.getExp().setUnsigned(false);
        applyConstraints();
    }

    public CalcPrepTdb(String tag) {
        super(tag);


    }

    @Override
    public void applyConstraints() {
        EtensorDescriptor beta = getPortData(betaPort);
        EtensorDescriptor alphaTag = getPortData(alphaTagPort);
        EtensorDescriptor mu = getPortData(muPort);
        EtensorDescriptor outAlpha = getPortData(outAlphaPort);
        EtensorDescriptor outBeta = getPortData(outBetaPort);


        beta.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        alphaTag.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        mu.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outAlpha.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        outBeta.getMant().setMemBankName(MemBankNames.L1_SDSPA);

        beta.getExp().setMemBankName(MemBankNames.L1_SDSPA);
        alphaTag.getExp().setMemBankName(MemBankNames.L1_SDSPA);
        // mu is the only port whose exponent is VIRTUAL rather than held in L1_SDSPA.
        mu.getExp().setMemBankName(MemBankNames.VIRTUAL);

        outAlpha.getExp().setMemBankName(MemBankNames.L1_SDSPA);
        outBeta.getExp().setMemBankName(MemBankNames.L1_SDSPA);
        setMemConstraint(true);


    }

    @Override
    public CalcPrepTdb copy() {
        return new CalcPrepTdb(this);
    }

    /**
     * Reads the outputs through port lookups, so it acts on the currently registered descriptors,
     * for example after a copy or a port replacement.
     */
    @Override
    public void calcOutputDescriptor() {
       getPortData(outAlphaPort).getMant().setUnsigned(false);
       getPortData(outAlphaPort).getExp().setUnsigned(false);
       getPortData(outBetaPort).getMant().setUnsigned(false);
       getPortData(outBetaPort).getExp().setUnsigned(false);
    }

}
