/*
 * Extends the QRelu box with a residual input tensor. It stores the residual exponent, a
 * residual-before-relu flag, several intermediate output exponents, the maximum coefficient
 * exponent and padding as named parameters. One constructor takes no nonlinearity, and the other
 * takes a nonlinearity name plus a LUT tensor. Both start from the parent's tag-only constructor,
 * attach every port themselves, fill the parameters and end with applyConstraints. That method
 * applies the parent's QRelu placement and then puts the residual mantissa in L2 and its exponent
 * in the virtual bank.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

public class QReluQResTdb extends QReluQTdb {
    /*****************
     CONST CLASS - Init params and PortNames
     ****************/
    public static String resPort = "residual";
    /**
     * Parameter key for the largest coefficient exponent, passed in as the maxCoeffExp argument.
     */
    public static String maxCoeffExp = "maxCoeffExp";
    /***************
     C'TORS
     ******************/
    public QReluQResTdb(String tag, EtensorDescriptor expConvCoeff,
                        EtensorDescriptor ifmap, EtensorDescriptor ofmap, EtensorDescriptor residual,
                        int residualExp, boolean inputUnsigned,
                        int ofmapExp, int reluTh, boolean resBeforeReluFlag,  int outAddExp, int outReluExp, int outExpConv, int maxCoeffExp, int padding, boolean coeffMlPowOf2) {
        // Uses the parent's tag-only constructor, which skips its port-setting constructors, so
        // deltaQInfo, ifmap, ofmap and residual are all attached here.
        super(tag);
        this.setInPort(deltaQInfoPort,expConvCoeff);
        this.setInPort(ifmapPort, ifmap);
        this.setOutPort(ofmapPort, ofmap);
        this.setInPort(resPort, residual);

        // Several parameters use literal string keys instead of class constants, so any reader
        // must spell the keys the same way.
        this.setParamData("residualExp", residualExp);
        this.setOfmapExp(ofmapExp);
        this.setInputUnsigned(inputUnsigned);
        this.setReluThHigh(reluTh);
        this.setParamData("resBeforeReluFlag", resBeforeReluFlag);
        this.setParamData("addOutputExp", outAddExp);
        this.setParamData("reluOutputExp", outReluExp);
        this.setParamData("convOutputExp", outExpConv);
        // The key is the coeffMlPowOf2 constant inherited from QReluQTdb, reached through this
        // class.
        this.setParamData(QReluQResTdb.coeffMlPowOf2, coeffMlPowOf2);

        this.setPadding(padding);
        this.setParamData(QReluQResTdb.maxCoeffExp, maxCoeffExp);
        // Runs only after the residual port is set, because the override reads resPort.
        this.applyConstraints();
    }

    public QReluQResTdb(String tag, EtensorDescriptor expConvCoeff,
                        EtensorDescriptor ifmap, EtensorDescriptor ofmap, EtensorDescriptor residual,
                        int residualExp, boolean inputUnsigned,
                        int ofmapExp, int reluTh, boolean resBeforeReluFlag, String nonLinear, EtensorDescriptor lutEt, int outAddExp, int outReluExp, int outExpConv, int maxCoeffExp, int padding, boolean coeffMlPowOf2) {
        super(tag);
        this.setInPort(deltaQInfoPort,expConvCoeff);
        this.setInPort(ifmapPort, ifmap);
        this.setOutPort(ofmapPort, ofmap);
        this.setInPort(resPort, residual);
        this.setParamData("residualExp", residualExp);
        this.setOfmapExp(ofmapExp);
        this.setInputUnsigned(inputUnsigned);
        this.setReluThHigh(reluTh);
        this.setParamData("resBeforeReluFlag", resBeforeReluFlag);
        this.setParamData("addOutputExp", outAddExp);
        this.setParamData("reluOutputExp", outReluExp);
        this.setParamData("convOutputExp", outExpConv);
        this.setNonLinear(nonLinear);
        // With this port present, applyQReluQConstraints finds it through containsPort and places
        // the LUT mantissa in L2.
        this.setInPort(lutPort,lutEt);
        this.setParamData(QReluQResTdb.maxCoeffExp, maxCoeffExp);
        this.setParamData(QReluQResTdb.coeffMlPowOf2, coeffMlPowOf2);
        this.setPadding(padding);
        this.applyConstraints();
    }

    public QReluQResTdb(QReluQResTdb rhs) {
        super(rhs);
        // Padding is copied explicitly by reading the source's "padding" parameter as an int. The
        // parent copy constructor also re-sets inputUnsigned and ofmapExp.
        this.setPadding(rhs.getParamData("padding").getInt());
    }

    @Override
    public QReluQResTdb copy() {
        return new QReluQResTdb(this);
    }
    /*************************
     applyConstraints
     *************************/

    @Override
    public void applyConstraints(){
        // Runs the parent's placement for deltaQInfo, ifmap and the LUT first, then adds the
        // residual's banks on top.
        super.applyQReluQConstraints();
        EtensorDescriptor resEt = getPortData(resPort);
        resEt.getMant().setMemBankName(MemBankNames.L2);
        resEt.getExp().setMemBankName(MemBankNames.VIRTUAL);
    }
}
