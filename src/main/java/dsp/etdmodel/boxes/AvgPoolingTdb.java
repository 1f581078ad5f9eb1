package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * AvgPoolingTdb represents the TensorDescriptor Box for the average pooling operation.
 * This class is used in TensorDescriptorNet to define and configure the parameters and
 * constraints necessary for performing average pooling operations.
 * 
 */

public class AvgPoolingTdb extends TdBox {

    /** Input port identifier */
    public static String inPort = "input";
    /** Output port identifier */
    public static String outPort = "output";
    /** L1 lookup table port identifier for H dimension */
    public static String lutHPort = "lutHPort";
    /** L1 lookup table port identifier for W dimension */
    public static String lutWPort = "lutWPort";
    /** Intermediate output port identifier for H dimension */
    public static String nfHoutPort = "nfHoutPort";
    /** Intermediate output port identifier for W dimension */
    public static String nfWoutPort = "nfWoutPort";
    /** Output shift parameter identifier */
    public static String outShift = "outShift";

    /**
     * Constructs a new AvgPoolingTdb with the specified tag.
     * Initializes the box with the input, output and intermediate output ports.
     * 
     * @param tag The identifier for this tensor descriptor box
     */
    public AvgPoolingTdb(String tag) {
        // The LUT ports are not created here; they exist only after the full constructor.
        // applyConstraints reads them, so it should not run on a tag-only box.
        super(tag);

        setInPort(inPort);
        setOutPort(outPort);
        setOutPort(nfHoutPort);
        setOutPort(nfWoutPort);
    }

    /**
     * Constructs a new AvgPoolingTdb with all required parameters.
     * 
     * @param tag The identifier for this tensor descriptor box
     * @param input Input tensor descriptor
     * @param output Output tensor descriptor
     * @param lutH L1 lookup table for H dimension
     * @param lutW L1 lookup table for W dimension
     * @param nfIntermidH Intermediate output for H dimension
     * @param nfIntermidW Intermediate output for W dimension
     * @param kernelH Kernel height
     * @param kernelW Kernel width
     * @param strideH Stride in H dimension
     * @param strideW Stride in W dimension
     * @param padTop Padding at top
     * @param padBot Padding at bottom
     * @param padLeft Padding at left
     * @param padRight Padding at right
     * @param outShift Output shift amount
     */
    public AvgPoolingTdb(String tag, EtensorDescriptor input, EtensorDescriptor output, EtensorDescriptor lutH, EtensorDescriptor lutW, EtensorDescriptor nfIntermidH, EtensorDescriptor nfIntermidW, int kernelH, int kernelW, int strideH, int strideW, int padTop, int padBot, int padLeft, int padRight, int outShift) {

        this(tag);

        // Kernel, stride and padding go into the param data before the ports are bound; outShift
        // is written after them.
        setParams(kernelH, kernelW, strideH, strideW, padTop, padBot, padLeft, padRight);

        setInPort(inPort, input);
        setInPort(lutHPort, lutH);
        setInPort(lutWPort, lutW);
        setOutPort(outPort, output);
        setOutPort(nfHoutPort, nfIntermidH);
        setOutPort(nfWoutPort, nfIntermidW);

        setOutShift(outShift);

        applyConstraints();
    }

    /**
     * Sets the output shift parameter.
     * @param outShift The output shift amount
     */
    public void setOutShift(int outShift) {
        setParamData(AvgPoolingTdb.outShift, Integer.valueOf(outShift));
    }

    /**
     * Returns the kernel height parameter.
     * @return Kernel height
     */
    public int getKh() {
        // These getters call getInt on the stored param, so they expect setParams to have run.
        return getParamData("kernelH").getInt();
    }

    /**
     * Returns the kernel width parameter.
     * @return Kernel width
     */
    public int getKw() {
        return getParamData("kernelW").getInt();
    }

    /**
     * Returns the stride height parameter.
     * @return Stride height
     */
    public int getSh() {
        return getParamData("strideH").getInt();
    }

    /**
     * Returns the stride width parameter.
     * @return Stride width
     */
    public int getSw() {
        return getParamData("strideW").getInt();
    }

    /**
     * Returns the top padding parameter.
     * @return Top padding
     */
    public int getPt() {
        // Padding keys are top zpHTop, bottom zpHLow, left zpWLeft and right zpWRight. setParams
        // writes the same keys, so rename them together.
        return getParamData("zpHTop").getInt();
    }

    /**
     * Returns the bottom padding parameter.
     * @return Bottom padding
     */
    public int getPb() {
        return getParamData("zpHLow").getInt();
    }

    /**
     * Returns the left padding parameter.
     * @return Left padding
     */
    public int getPl() {
        return getParamData("zpWLeft").getInt();
    }

    /**
     * Returns the right padding parameter.
     * @return Right padding
     */
    public int getPr() {
        return getParamData("zpWRight").getInt();
    }

    /**
     * Returns the output shift parameter.
     * @return Output shift amount
     */
    public int getOutShift() {
        return getParamData(outShift).getInt();
    }

    /**
     * Sets all the pooling parameters.
     * 
     * @param kernelH_val Kernel height
     * @param kernelW_val Kernel width
     * @param strideH_val Stride height
     * @param strideW_val Stride width
     * @param padTop_val Top padding
     * @param padBot_val Bottom padding
     * @param padLeft_val Left padding
     * @param padRight_val Right padding
     */
    public void setParams(int kernelH_val, int kernelW_val, int strideH_val, int strideW_val, int padTop_val,
        int padBot_val, int padLeft_val, int padRight_val) {
        // Arguments come in kernel, stride, padding order: H before W, then top, bottom, left,
        // right. Swapping two arguments silently swaps the params.
        setParamData("kernelH", kernelH_val);
        setParamData("kernelW", kernelW_val);
        setParamData("strideH", strideH_val);
        setParamData("strideW", strideW_val);
        setParamData("zpHTop", padTop_val);
        setParamData("zpHLow", padBot_val);
        setParamData("zpWLeft", padLeft_val);
        setParamData("zpWRight", padRight_val);
    }

    /**
     * Sets the memory constraints for all ports.
     * Configures:
     * - Input port: L2 memory bank
     * - Output port: L2 memory bank
     * - LUT ports: L1_SDSPA memory bank
     * - Intermediate ports: L1_SDSPA memory bank
     * - All exponent components: VIRTUAL memory bank
     */
    @Override
    public void applyConstraints() {
        // set input data
        EtensorDescriptor input = getPortData(inPort);
        // Input and output mantissas go in L2; both LUTs and both intermediate outputs go in
        // L1_SDSPA; every exponent goes in VIRTUAL.
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set output data
        EtensorDescriptor output = getPortData(outPort);
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set lut H data
        EtensorDescriptor lutH = getPortData(lutHPort);
        lutH.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutH.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set lut W data
        EtensorDescriptor lutW = getPortData(lutWPort);
        lutW.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lutW.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set intermid PortH
        EtensorDescriptor intermidPortH = getPortData(nfHoutPort);
        intermidPortH.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        intermidPortH.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set intermid PortW
        EtensorDescriptor intermidPortW = getPortData(nfWoutPort);
        intermidPortW.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        intermidPortW.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);
    }

    /**
     * Copy constructor for creating a deep copy of an AvgPoolingTdb instance.
     * @param other The AvgPoolingTdb to copy
     * @throws NullPointerException if other is null
     */
    public AvgPoolingTdb(AvgPoolingTdb other) {
        super(other);
        
        // Every param is read back from other and written again, so other must have all eight
        // pooling params and outShift set.
        setParams(other.getKh(), other.getKw(), other.getSh(), other.getSw(), other.getPt(), other.getPb(),
        other.getPl(), other.getPr());
        setOutShift(other.getOutShift());
    }

    /**
     * Creates and returns a deep copy of this AvgPoolingTdb instance.
     * @return A new AvgPoolingTdb instance that is a deep copy of this instance
     */
    @Override
    public AvgPoolingTdb copy() {
        return new AvgPoolingTdb(this);
    }
}
