/*
 * Models a relu box that also takes a deltaQInfo tensor and tracks whether its input is unsigned.
 * A variant applies a nonlinearity read from a LUT tensor. Constructors pass ifmap, ofmap and
 * exponent values to the ReluCommonTdb constructors, add the deltaQInfo port and the coeffMlPowOf2
 * parameter, then call applyQReluQConstraints. That method runs the parent's applyReluQConstraints
 * before its own placements. The inputUnsigned value lives both in a field and in the parameter
 * data, and setInputUnsigned writes both.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;

public class QReluQTdb extends ReluCommonTdb {
    /*****************
    CONST CLASS - Init params and PortNames
    ****************/
    public static String deltaQInfoPort = "deltaQInfo";
    public static String coeffMlPowOf2 ="coeffMlPowOf2";
    /**
     * Mirrors the "inputUnsigned" parameter. getInputUnsigned returns this field, not the
     * parameter.
     */
    protected boolean inputUnsigned;
    /***************
     C'TORS
     ******************/
    public QReluQTdb(String tag){
        super(tag);
        // Defaults to signed input. Subclasses that start from this constructor may overwrite the
        // value afterwards.
        this.setInputUnsigned(false);
    }

    public QReluQTdb(String tag, EtensorDescriptor deltaQInfo,
                     EtensorDescriptor ifmap, EtensorDescriptor ofmap,
                     boolean inputUnsigned, int ofmapExp, int reluTh, boolean coeffMlPowOf2, int outExpConv){
        super(tag, ifmap, ofmap, reluTh, ofmapExp, outExpConv);
        this.setInPort(deltaQInfoPort,deltaQInfo);
        this.setInputUnsigned(inputUnsigned);
        this.setParamData(QReluQTdb.coeffMlPowOf2,coeffMlPowOf2);
        this.applyQReluQConstraints();
    }
    /**
     * QRelu with a nonlinearity given through a LUT.
     */
    public QReluQTdb(String tag, EtensorDescriptor deltaQInfo,
                     EtensorDescriptor ifmap, EtensorDescriptor ofmap, int reluInExp, int reluOutExp,
                     String nonLinear, EtensorDescriptor lutET, boolean coeffMlPowOf2, int outExpConv, int outExp){
        super(tag, ifmap, ofmap, nonLinear, lutET, outExp, outExpConv, reluInExp, reluOutExp);
        this.setInPort(deltaQInfoPort,deltaQInfo);
        this.setParamData(QReluQTdb.coeffMlPowOf2, coeffMlPowOf2);
        // The LUT variant always treats its input as signed.
        this.setInputUnsigned(false);
        this.applyQReluQConstraints();
    }

    public QReluQTdb(QReluQTdb rhs){
        super(rhs);
        // Goes through the setter, so the copy gets both the field and the parameter. ofmapExp is
        // re-stored the same way.
        this.setInputUnsigned(rhs.getInputUnsigned());
        this.setOfmapExp(rhs.getOfmapExp());
    }

    @Override
    public QReluQTdb copy() {
        return new QReluQTdb(this);
    }

    public boolean getInputUnsigned() {
        return inputUnsigned;
    }

    public void setInputUnsigned(boolean inputUnsigned) {
        this.setParamData("inputUnsigned", new Param(inputUnsigned));
        this.inputUnsigned = inputUnsigned;
    }

    /***************
     applyConstraints
     ******************/

    public void applyQReluQConstraints() {
        // The placements below run after the parent's, so for any tensor both of them touch, these
        // settings are the ones left.
        super.applyReluQConstraints();

        // The LUT port is attached only by the nonlinear constructors, so it is placed only when
        // present.
        if(this.containsPort(lutPort)) {
            EtensorDescriptor lut = this.getPortData(lutPort);
            lut.getMant().setMemBankName(MemBankNames.L2);
            lut.getExp().setMemBankName(MemBankNames.VIRTUAL);
        }

        EtensorDescriptor convCoeffExpOut = this.getPortData(deltaQInfoPort);
        convCoeffExpOut.getMant().setMemBankName(MemBankNames.L2);
        // Unlike the other tensors here, whose exponents go to the virtual bank, both parts of
        // deltaQInfo are placed in L2.
        convCoeffExpOut.getExp().setMemBankName(MemBankNames.L2);

        EtensorDescriptor ifmapEt = this.getPortData(ifmapPort);
        ifmapEt.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ifmapEt.getMant().addDataPathDim(2);
        ifmapEt.getExp().setMemBankName(MemBankNames.VIRTUAL);
        this.setMemConstraint(true);
    }
}
