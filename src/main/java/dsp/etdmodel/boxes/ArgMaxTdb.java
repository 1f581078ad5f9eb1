package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

/**
 * ArgMaxTdb class represents a tensor descriptor box for ArgMax operation. It extends SizeConstrainsTdb.
 * This class handles the configuration and constraints of ArgMax operations within a tensor descriptor network.
 * 
 */
public class ArgMaxTdb extends SizeConstrainsTdb {
    /** Name of the parameter that stores the ArgMax dimension */
    public static String argMaxDimName = "argMaxDim";

    /**
     * Constructs a new ArgMaxTdb with the specified tag.
     * Initializes the instance with real engine and memory write engine enabled by default.
     * 
     * @param tag The identifier for this tensor descriptor box
     */
    public ArgMaxTdb(String tag) {
        // Both engine flags are set here. No params are written, so the getters below cannot be
        // used until their setters have run.
        super(tag);
        setRealEngine(true);
        setMemWrEngine(true);
    }

    /**
     * Constructs a new ArgMaxTdb with specific parameters.
     * Initializes input and output ports, and sets ArgMax configuration parameters.
     * 
     * @param tag The identifier for this tensor descriptor box
     * @param in Input tensor descriptor
     * @param out Output tensor descriptor
     * @param argMaxDim The dimension along which to perform ArgMax
     * @param simdIdx SIMD index parameter
     * @param simdDimOriginSize Original SIMD dimension size
     * @param inSimdDimOriginSize Input SIMD dimension original size
     */
    public ArgMaxTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int argMaxDim, int simdIdx, int simdDimOriginSize, int inSimdDimOriginSize) {
        this(tag);
        // Ports are bound before applyConstraints, which reads both of them.
        setInPort(getInPortName(0), in); 
        setOutPort(getOutPortName(), out);
        setArgMaxDim(argMaxDim);
        setsimdIdx(simdIdx);
        setsimdDimOriginSize(simdDimOriginSize);
        setInSimdDimOriginSize(inSimdDimOriginSize);
        applyConstraints();
    }

    /**
     * Copy constructor for ArgMaxTdb.
     * 
     * @param other The ArgMaxTdb instance to copy from
     * @throws NullPointerException if other is null
     */
    public ArgMaxTdb(ArgMaxTdb other) {
        // This class has no fields of its own; the ArgMax settings live only in the param data.
        super(other);
    }

    /**
     * Creates a deep copy of this ArgMaxTdb instance.
     * 
     * @return A new ArgMaxTdb instance with the same configuration
     */
    @Override
    public ArgMaxTdb copy() {
        return new ArgMaxTdb(this);
    }

    /**
     * Applies memory constraints to the input and output tensors.
     * Sets memory bank names for both tensors' mantissa and exponent components.
     * Enables memory constraints for this operation.
     */
    @Override
    public void applyConstraints() {
        EtensorDescriptor in = getPortData(getInPortName(0));
        // Mantissas go in L2 and exponents in VIRTUAL for both ports. memConstraint is enabled
        // only after every bank is assigned.
        in.getMant().setMemBankName(MemBankNames.L2);
        in.getExp().setMemBankName(MemBankNames.VIRTUAL);
        
        // set output data
        EtensorDescriptor out = getPortData(getOutPortName());
        out.getMant().setMemBankName(MemBankNames.L2);
        out.getExp().setMemBankName(MemBankNames.VIRTUAL);
        
        setMemConstraint(true);
    }

    /**
     * Sets the dimension along which ArgMax operation is performed.
     * 
     * @param argMaxDim The dimension index for ArgMax operation
     */
    public void setArgMaxDim(int argMaxDim) {
        setParamData(argMaxDimName, argMaxDim);
    }

    /**
     * Sets the SIMD index parameter.
     * 
     * @param simdIdx The SIMD index value
     */
    public void setsimdIdx(int simdIdx) {
        // Param keys differ from the method names: simdIdx is stored as simdInIdx,
        // simdDimOriginSize as simdOutPhySize, and the input size as simdInLogicSize. Each getter
        // reads the same key as its setter, so rename them together.
        setParamData("simdInIdx", simdIdx);
    }

    /**
     * Sets the original SIMD dimension size.
     * 
     * @param simdDimOriginSize The original SIMD dimension size
     */
    public void setsimdDimOriginSize(int simdDimOriginSize) {
        setParamData("simdOutPhySize", simdDimOriginSize);
    }

    /**
     * Sets the input SIMD dimension original size.
     * 
     * @param simdDimOriginSize The input SIMD dimension original size
     */
    public void setInSimdDimOriginSize(int simdDimOriginSize) {
        setParamData("simdInLogicSize", simdDimOriginSize);
    }

    /**
     * Gets the configured ArgMax dimension.
     * 
     * @return The dimension index for ArgMax operation
     */
    public int getArgMaxDim() {
        // getInt is called on whatever getParamData returns, so call this only after setArgMaxDim.
        return getParamData(argMaxDimName).getInt();
    }

    /**
     * Gets the SIMD index parameter.
     * 
     * @return The SIMD index value
     */
    public int getsimdIdx() {
        return getParamData("simdInIdx").getInt();
    }

    /**
     * Gets the original SIMD dimension size.
     * 
     * @return The original SIMD dimension size
     */
    public int getsimdDimOriginSize() {
        return getParamData("simdOutPhySize").getInt();
    }

    /**
     * Gets the input SIMD dimension original size.
     * 
     * @return The input SIMD dimension original size
     */
    public int getInSimdDimOriginSize() {
        return getParamData("simdInLogicSize").getInt();
    }
}
