package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

/**
 * recursive descriptor for a "depth-wise convolution" box
 */
public class ConvDwTdb extends TdBox {

    /*in-port names*/
    public static final String coeffPort = "coeff";
    public static final String biasPort = "bias";
    public static final String ifmapPort = "ifmap";

    /*out-port names*/
    public static final String ofmapPort = "ofmap";

    /*parameter names*/
    public static final String decompressionLut="decompression_lut";

    /**
     * Default stride is 1. The field and the "strideH"/"strideW" params stay in step only through
     * the setters, so the minimal constructor leaves the field at 1 with no param written.
     */
    private int strideH=1;
    private int strideW=1;

    /**
     * minimal constructor - creates the box and sets the input/output ports only.
     * use the set functions to complete all needed configurations
     */
    public ConvDwTdb(String tag){
        // Placeholder descriptors are put on every port so that applyConstraints always finds a
        // descriptor to cast, even on a box built with this constructor alone.
        super(tag);
        setInPort(coeffPort, new EtensorDescriptor());
        setInPort(biasPort,  new EtensorDescriptor());
        setInPort(ifmapPort, new EtensorDescriptor());
        setOutPort(ofmapPort, new EtensorDescriptor());
        // The LUT starts as an empty list, so getDecompressionLut has a value to return before any
        // LUT is set.
        setDecompressionLut(new ArrayList<>());
    }

    public ConvDwTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor bias, EtensorDescriptor ifmap,
                     EtensorDescriptor ofmap, int strideHeight, int strideWidth ) {
        // Placeholder ports are created first and then replaced by the given descriptors. This
        // keeps the LUT default from the minimal constructor.
        this(tag);
        setInPort(coeffPort, coeff);
        setInPort(biasPort,  bias);
        setInPort(ifmapPort, ifmap);
        setOutPort(ofmapPort, ofmap);
        setStrideH(strideHeight);
        setStrideW(strideWidth);
        // Runs only after all four ports and both strides are set, because it reads the ports
        // through getPortData.
        applyConstraints();
    }



    public ConvDwTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor bias,
                      EtensorDescriptor ifmap, EtensorDescriptor ofmap, int strideHeight, int strideWidth,
                      List<Integer> decompressionLut ) {
        this(tag, coeff, bias, ifmap, ofmap, strideHeight, strideWidth);
        // Set after the other constructor returns, replacing the empty default list.
        setDecompressionLut(decompressionLut);
    }

    /**
     * copy-constructor. make a *deep-copy*
     */
    public ConvDwTdb(ConvDwTdb other){
        // The strides are copied straight into the fields below. Only the LUT goes back through
        // its setter.
        super( other );
        setDecompressionLut( other.getDecompressionLut() );
        this.strideH = other.strideH;
        this.strideW = other.strideW;
    }


    /**
     * make a deep-copy of the object (can be used with inheriting classes to implement a deep-copy of the root)
     */
    @Override
    public ConvDwTdb copy(){
        return new ConvDwTdb(this);
    }


    // ------------------------------------------------------------------------------
    // ------------------------ getters/setters -------------------------------------
    // ------------------------------------------------------------------------------

    public int getStrideH() { return strideH; }
    public void setStrideH(int strideH) {
        // Writes the param entry and the field together, so getStrideH and the param map agree.
        setParamData("strideH", new Param(strideH));
        this.strideH = strideH;
    }

    public int getStrideW() {  return strideW; }
    public void setStrideW(int strideW) {
        setParamData("strideW", new Param(strideW));
        this.strideW = strideW;
    }

    public void setDecompressionLut(List<Integer> decompressionLut) {
        setParamData(ConvDwTdb.decompressionLut, decompressionLut);
    }

    public List<Integer> getDecompressionLut() {
        // this.decompressionLut here is the static key "decompression_lut", not an instance field.
        return getParamData(this.decompressionLut).getIntList();
    }


    // ------------------------------------------------------------------------------
    // -------------------------- virtual functions ---------------------------------
    // ------------------------------------------------------------------------------

    /**
     * update the constraints of the input/output ports according to the specific recursive-box
     * for dw conv modify the mant of the coeff to be on L2
     * for dw conv modify the mant of the inputFm to be on L1_SDSPC, of the bias on L1_SDSPC_PSUM
     * and of the outputFm on L1_SDSPA; all exps are virtual
     */
    @Override
    public void applyConstraints() {

        // Each port gets its mantissa bank, and every exponent goes to VIRTUAL. Only ifmap and
        // ofmap get the extra data-path dim 2; coeff and bias do not.
        EtensorDescriptor coeff = getPortData(coeffPort);
        coeff.getMant().setMemBankName(MemBankNames.L2);
        coeff.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ifmap = getPortData(ifmapPort);
        ifmap.getMant().setMemBankName(MemBankNames.L1_SDSPC);
        ifmap.getMant().addDataPathDim(2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor bias = getPortData(biasPort);
        bias.getMant().setMemBankName(MemBankNames.L1_SDSPC_PSUM);
        bias.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ofmap = getPortData(ofmapPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ofmap.getMant().addDataPathDim(2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // Called last, after every port has been updated.
        setMemConstraint(true);
    }

}
