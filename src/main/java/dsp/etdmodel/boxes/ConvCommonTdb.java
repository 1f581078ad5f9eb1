/*
 * Describes a box with coeff and ifmap inputs and an ofmap output, plus optional psum, bias and
 * deltaQInfo inputs depending on the constructor used. Every constructor other than the copy
 * constructor ends in the seven-argument one, which stores the three base ports and the
 * numOfShifts, backOffOptim and decompression lut parameters. The longer constructors then add
 * ports and either dw or convOutputExp. applyConstraints constrains only the coeff and ifmap
 * ports.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.List;

public class ConvCommonTdb extends TdBox {
    public static final String coeffPort = "coeff";
    public static final String ifmapPort = "ifmap";
    public static final String ofmapPort = "ofmap";
    public static final String psumPort = "psum";
    public static final String biasPort = "bias";

    public void setPipeSupported(boolean pipeSupported) {
        this.pipeSupported = pipeSupported;
    }

    protected boolean pipeSupported = false;
    public static final String deltaQInfoPort = "deltaQInfo";
    public static final String decompressionLut = "decompression_lut";
    public static final String numOfShifts = "numOfShifts";
    public static final String dw = "dw";

    public ConvCommonTdb(String id,
                         EtensorDescriptor coeffInDesc, EtensorDescriptor ifmapInDesc, EtensorDescriptor ofmapOutDesc,
                         EtensorDescriptor deltaQInfoInDesc,EtensorDescriptor biasInDesc,
                         List<Integer> decompressionLutValues,
                         int numOfShiftsValue, int backOffOptim, int ConvOutputValue) {
        // Builds the base ports and parameters first, then adds deltaQInfo and bias and stores the
        // convolution output exponent under convOutputExp.
        this(id, coeffInDesc, ifmapInDesc, ofmapOutDesc,  decompressionLutValues, numOfShiftsValue, backOffOptim);
        setInPort(deltaQInfoPort, deltaQInfoInDesc);
        setInPort(biasPort, biasInDesc);
        setParamData(convOutputExpParam, ConvOutputValue);
    }

    public ConvCommonTdb(String id,
                         EtensorDescriptor coeffInDesc, EtensorDescriptor ifmapInDesc, EtensorDescriptor ofmapOutDesc,
                         EtensorDescriptor deltaQInfoInDesc, EtensorDescriptor biasInDesc, EtensorDescriptor psumPortDesc,
                         List<Integer> decompressionLutValues,
                         int numOfShiftsValue, int backOffOptim, int ConvOutputValue) {
        // Same as the bias constructor, followed by the psum port.
        this(id, coeffInDesc, ifmapInDesc, ofmapOutDesc, deltaQInfoInDesc, biasInDesc, decompressionLutValues, numOfShiftsValue, backOffOptim, ConvOutputValue);
        setInPort(psumPort, psumPortDesc);
    }

//    constructor of convoution with psumPort
    public ConvCommonTdb(String id,
                         EtensorDescriptor coeffInDesc, EtensorDescriptor ifmapInDesc, EtensorDescriptor ofmapOutDesc, EtensorDescriptor psumPortDesc, List<Integer> decompressionLutValues,
                         int numOfShiftsValue, int backOffOptim, int dW) {
        // This overload takes dW explicitly, unlike the eight-argument psum constructor, which
        // always stores dw as 1.
        this(id, coeffInDesc, ifmapInDesc, ofmapOutDesc,  decompressionLutValues, numOfShiftsValue, backOffOptim);
        setInPort(psumPort, psumPortDesc);
        setParamData(ConvCommonTdb.dw, dW);
    }


    public static String convOutputExpParam = "convOutputExp";
    public static String backOffOptim = "backOffOptim";

    //constructor of convolution without psumPort
    public ConvCommonTdb(String id, EtensorDescriptor coeffInDesc, EtensorDescriptor ifmapInDesc, EtensorDescriptor ofmapPortDesc,
                         List<Integer> decompressionLutValues,
                         int numOfShiftsValue, int backOffOptim) {
        // Base constructor that all the others reach; it alone attaches coeff, ifmap and ofmap and
        // sets numOfShifts, backOffOptim and the decompression lut.
        super(id);
        setInPort(coeffPort, coeffInDesc);
        setInPort(ifmapPort, ifmapInDesc);
        setOutPort(ofmapPort, ofmapPortDesc);
        setParamData(numOfShifts, numOfShiftsValue);
        setParamData(ConvCommonTdb.backOffOptim,backOffOptim);
        setDecompressionLut(decompressionLutValues);
    }

    //constructor of convoution with psumPort
    public ConvCommonTdb(String id, EtensorDescriptor coeffInDesc, EtensorDescriptor ifmapInDesc, EtensorDescriptor ofmapPortDesc, EtensorDescriptor psumPortDesc,
                         List<Integer> decompressionLutValues,
                         int numOfShiftsValue, int backOffOptim) {
        this(id, coeffInDesc, ifmapInDesc, ofmapPortDesc, decompressionLutValues, numOfShiftsValue, backOffOptim);
        setInPort(psumPort, psumPortDesc);
        // Without an explicit dW, the psum variant stores dw as 1.
        setParamData(dw, 1);
    }

    public void setDecompressionLut(List<Integer> decompressionLutValues) {
        setParamData(decompressionLut,  decompressionLutValues);
    }

    public List<Integer> getDecompressionLut() {
        return getParamData(decompressionLut).getIntList();
    }

    public void setNumOfShifts(int numOfShiftsValue) {
        setParamData(numOfShifts, numOfShiftsValue);
    }

    public int getNumOfShifts() {
        return getParamData(numOfShifts).getInt();
    }


    /**
     * After super(a), only the lut and the shift count are set again, read back from the source;
     * the other parameters are not touched here.
     */
    public ConvCommonTdb(ConvCommonTdb a) {
        super(a);
        setDecompressionLut(a.getDecompressionLut());
        setNumOfShifts(a.getNumOfShifts());
    }


    @Override
    public ConvCommonTdb copy() {
        return new ConvCommonTdb(this);
    }


    /**
     * No constructor calls this, so callers must invoke it after the ports exist. The output,
     * psum, bias and deltaQInfo ports are left unconstrained.
     */
    @Override
    public void applyConstraints() {
        // Coefficients go to L2, with their exponent in VIRTUAL.
        EtensorDescriptor coeff = getPortData(coeffPort);
        coeff.getMant().setMemBankName(MemBankNames.L2);
        coeff.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ifmap = getPortData(ifmapPort);
        // The ifmap mantissa goes to L1_SDSPC and also gains data path dimension 2.
        ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPC);
        //input
        ifmap.getMant().addDataPathDim(2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
    }

}
