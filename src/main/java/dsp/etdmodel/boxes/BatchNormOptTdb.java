package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * Represents a tensor descriptor box for optimized batch normalization operations.
 * This class extends TdBox and provides functionality for batch normalization
 * with a ReLU threshold and memory constraints.
 * 
 */
public class BatchNormOptTdb extends TdBox {

    /** The port name for input data */
    public static final String inputPort = "input";
    /** The port name for gamma parameter */
    public static final String gammaPort = "gamma";
    /** The port name for beta parameter */
    public static final String betaPort = "beta";
    /** The port name for multiplication shift */
    public static final String mulShiftPort = "mulShift";
    /** The port name for beta shift */
    public static final String betaShiftPort = "betaShift";
    /** The port name for the ststMl shift */
    public static final String ststMlShiftPort = "ststMlShift";
    /** The port name for output data */
    public static final String outputPort = "output";

    // Parameters
    /** The parameter name for ReLU threshold */
    public static final String reluThrParam = "reluThr";
    /** The parameter name for output exponent */
    public static final String ofmapExpParam = "ofmapExp";
    /** The parameter name for input exponent */
    public static final String ifmapExpParam = "ifmapExp";

    /**
     * Creates a new BatchNormOptTdb with specified ports and parameters.
     * Initializes the instance with input/output ports and sets up parameters
     * for ReLU threshold, input exponent, and output exponent.
     * 
     * @param tag The identifier for this tensor descriptor box
     * @param input Input tensor descriptor
     * @param gamma Gamma parameter tensor descriptor
     * @param beta Beta parameter tensor descriptor
     * @param mulShift Multiplication shift tensor descriptor
     * @param betaShift Beta shift tensor descriptor
     * @param ststMlShift ststMl shift tensor descriptor
     * @param output Output tensor descriptor
     * @param reluTrh ReLU threshold value
     * @param ifmapExp Input exponent value
     * @param ofmapExp Output exponent value
     */
    public BatchNormOptTdb(String tag,
        EtensorDescriptor input,
        EtensorDescriptor gamma, EtensorDescriptor beta,
        EtensorDescriptor mulShift,
        EtensorDescriptor betaShift, EtensorDescriptor ststMlShift,
        EtensorDescriptor output, int reluTrh, int ifmapExp, int ofmapExp) {

        // There is no tag-only constructor, so every box has all seven ports bound. Ports are set
        // before applyConstraints, which reads all of them.
        super(tag);

        setInPort(inputPort, input);
        setInPort(gammaPort, gamma);
        setInPort(betaPort, beta);
        setInPort(mulShiftPort, mulShift);
        setInPort(betaShiftPort, betaShift);
        setInPort(ststMlShiftPort, ststMlShift);
        setOutPort(outputPort, output);

        // The threshold is stored under reluThr even though the argument is named reluTrh.
        setParamData(reluThrParam, reluTrh);
        setParamData(ifmapExpParam, ifmapExp);
        setParamData(ofmapExpParam, ofmapExp);

        applyConstraints();
    }

    /**
     * Copy constructor that creates a deep copy of the specified BatchNormOptTdb.
     * 
     * @param other The BatchNormOptTdb to copy
     * @throws NullPointerException if other is null
     */
    public BatchNormOptTdb(BatchNormOptTdb other) {
        // The class keeps no instance fields, so everything to copy is held by the superclass.
        super(other);
    }

    /**
     * Creates a deep copy of this BatchNormOptTdb instance.
     * 
     * @return A new BatchNormOptTdb instance that is a deep copy of this one
     */
    @Override
    public BatchNormOptTdb copy() {
        return new BatchNormOptTdb(this);
    }   

    /**
     * Applies memory constraints to all ports of this box.
     * Sets specific memory banks (L2 or L1_SDSPA) for the mantissa of each port
     * and the VIRTUAL memory bank for every exponent.
     */
    @Override
    public void applyConstraints() {

        // set input data
        EtensorDescriptor input = getPortData(inputPort);
        // Every mantissa except ststMlShift goes in L2, and all exponents go in VIRTUAL.
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set gamma data
        EtensorDescriptor gamma = getPortData(gammaPort);
        gamma.getMant().setMemBankName(MemBankNames.L2);
        gamma.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set beta data
        EtensorDescriptor beta = getPortData(betaPort);
        beta.getMant().setMemBankName(MemBankNames.L2);
        beta.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set mul-shift data
        EtensorDescriptor mulShift = getPortData(mulShiftPort);
        mulShift.getMant().setMemBankName(MemBankNames.L2);
        mulShift.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set beta shift data
        EtensorDescriptor betaShift = getPortData(betaShiftPort);
        betaShift.getMant().setMemBankName(MemBankNames.L2);
        betaShift.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set ststML shift data
        EtensorDescriptor ststMlShift = getPortData(ststMlShiftPort);
        // This is the only L1_SDSPA placement in the box; changing it puts this input in the same
        // bank as the other shift inputs.
        ststMlShift.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        ststMlShift.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // set output data
        EtensorDescriptor output = getPortData(outputPort);
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);

        // memConstraint is enabled only after all seven ports have their banks.
        setMemConstraint(true);

    }
}
