package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a tensor descriptor box for appending tensors along a specified dimension.
 * This class extends OutAffectInputsTdb and provides functionality to calculate and balance
 * the allocation sizes of input and output tensors.
 *
 */
public class AppendTdb extends OutAffectInputsTdb {
    /** The counter for input ports */
    public int inputPortCounter;
    
    /** The dimension index along which to append tensors */
    private int dimIndex;
    
    /** Flag indicating whether to append exponent tensors */
    private boolean appendExpFlag;

    /**
     * Creates a new AppendTdb with only a tag.
     * @param tag The tag for this tensor descriptor box
     */
    public AppendTdb(String tag) {
        // Tag-only form: setDimIndex is never called here, so dimIndex stays at 0 and this
        // constructor writes no dimIndex param. Exponent appending is off.
        super(tag);
        setInputPortCounter(0);
        setAppendExpFlag(false);
    }

    /**
     * Creates a new AppendTdb with a tag and dimension index.
     * @param tag The tag for this tensor descriptor box
     * @param dim The dimension index along which to append tensors
     */
    public AppendTdb(String tag, int dim) {
        // Once a dimension is given, exponents are appended by default. The three-argument
        // constructor overrides this flag afterwards.
        super(tag);
        setDimIndex(dim);
        setInputPortCounter(0);
        setAppendExpFlag(true);
    }

    /**
     * Creates a new AppendTdb with a tag, dimension index, and exponent flag.
     * @param tag The tag for this tensor descriptor box
     * @param dim The dimension index along which to append tensors
     * @param appendExpFlag Flag indicating whether to append exponent tensors
     */
    public AppendTdb(String tag, int dim, boolean appendExpFlag) {
        // this(tag, dim) first sets the flag to true, and the setter below then replaces it with
        // the caller's value. Both writes also go into the param data.
        this(tag, dim);
        setInputPortCounter(0);
        setAppendExpFlag(appendExpFlag);
    }

    /**
     * Creates a new AppendTdb with a tag, dimension index, and one input port.
     * @param tag The tag for this tensor descriptor box
     * @param dim The dimension index along which to append tensors
     * @param input The first input tensor descriptor
     */
    public AppendTdb(String tag, int dim, EtensorDescriptor input) {

        this(tag, dim);
        setAppendExpFlag(true);
        add(input);

    }

    /**
     * Creates a new AppendTdb with a tag, dimension index, and two input ports.
     * @param tag The tag for this tensor descriptor box
     * @param dim The dimension index along which to append tensors
     * @param input0 The first input tensor descriptor
     * @param input1 The second input tensor descriptor
     */
    public AppendTdb(String tag, int dim, EtensorDescriptor input0, EtensorDescriptor input1) {

        this(tag, dim);
        setAppendExpFlag(true);
        // Each add recomputes the output, so after the second add the output already spans both
        // inputs.
        add(input0);
        add(input1);

    }

    /**
     * Copy constructor for AppendTdb.
     * @param other The AppendTdb to copy
     * @throws NullPointerException if other is null
     */
    public AppendTdb(AppendTdb other) {
        super(other);
        setInputPortCounter(other.getInputPortCounter());
        setDimIndex(other.getDimIndex());
        setAppendExpFlag(other.isAppendExpFlag());
    }

    public int getInputPortCounter() {
        return inputPortCounter;
    }

    /**
     * Adds an input tensor descriptor to the box.
     * @param input The input tensor descriptor to add
     */
    public void add(EtensorDescriptor input) {
        // Ports are named input0, input1, ... in add order. The counter must be bumped before
        // calcOutputDescriptor so that its loop includes the new port. Adding the same descriptor
        // twice creates two ports.
        setInPort("input" + inputPortCounter, input);
        setInputPortCounter(inputPortCounter + 1);
        calcOutputDescriptor();
    }

    public int getDimIndex() {
        return dimIndex;
    }

    /**
     * Each setter writes the param data and the field together, so param readers and copies see
     * the same value.
     */
    public void setDimIndex(int dimIndex) {
        setParamData("dimIndex", new Param(dimIndex));
        this.dimIndex = dimIndex;
    }

    public boolean isAppendExpFlag() {
        return appendExpFlag;
    }

    public void setAppendExpFlag(boolean appendExpFlag) {
        setParamData("appendExpFlag", new Param(appendExpFlag));
        this.appendExpFlag = appendExpFlag;
    }

    public void setInputPortCounter(int inputPortCounter) {
        setParamData("inputPortCounter", new Param(inputPortCounter));
        this.inputPortCounter = inputPortCounter;
    }

    /**
     * Creates a deep copy of this AppendTdb.
     * @return A new AppendTdb instance with the same properties
     */
    @Override
    public AppendTdb copy() {
        return new AppendTdb(this);
    }

    public EtensorDescriptor getOutPortData() {
        return super.getPortData("output");

    }

    public EtensorDescriptor getInPortData(String portName, int idx) {
        return super.getPortData("input" + idx);

    }

    /**
     * Calculates the output tensor descriptor based on input tensor descriptors.
     * A base and meminc already bound to the output are kept.
     * 
     */
    @Override
    public void calcOutputDescriptor() {
        // ####
        // # Update the dataPathDims of the output port from input0.
        // ####
        List<Integer> dataPathDims = getPortData("input0").getMant().getDataPathDims();

        // #########################
        // Save output port data for later restore.
        // #########################
        // Mant
        boolean outputMantAlreadySet = false;
        // The output's mant and exp base and meminc are saved here because setOutPort below
        // replaces the whole output descriptor. A base that is still null counts as unbound and is
        // not restored.
        TensorDescriptor outMantOrigDesc = new TensorDescriptor();
        if (getOutPortsMap().containsKey("output")) {
            outMantOrigDesc = new TensorDescriptor (getPortData("output").getMant());
            if (outMantOrigDesc.getBase() != null) {
                outputMantAlreadySet = true;
            }
        }


        // Exp
        boolean outputExpAlreadySet = false;
        TensorDescriptor outExpOrigDesc = new TensorDescriptor();
        if (getOutPortsMap().containsKey("output")) {
            outExpOrigDesc = new TensorDescriptor (getPortData("output").getExp());
            if (outExpOrigDesc.getBase() != null) {
                outputExpAlreadySet = true;
            }
        }
        // Apply dataPathDims.
        if (getOutPortsMap().containsKey("output")) {
            getPortData("output").getMant().setDataPathDims(dataPathDims);
        }

        // With a single input, the output is a copy of input0; nothing is appended or balanced.
        if (inputPortCounter == 1) {
            setOutPort("output", new EtensorDescriptor(getPortData("input0")));
        } else {
            TensorDescriptor mantOut = getPortData("input0").getMant();
            TensorDescriptor expOut = getPortData("input0").getExp();
                    
            // Inputs are appended in port order along dimIndex, as ((input0 + input1) + input2).
            for (int idx = 1; idx < inputPortCounter; idx++) {        
                mantOut = mantOut.append(getPortData("input" + idx).getMant(), dimIndex);
            }

            // Without the flag, the output exponent is input0's exponent unchanged.
            if (isAppendExpFlag()) {
                expOut = getPortData("input0").getExp();
                for (int idx = 1; idx < inputPortCounter; idx++) {
                    expOut = expOut.append(getPortData("input" + idx).getExp(), dimIndex);
                }
            }
            // Signedness and type come from input0 only; the other inputs' values are not
            // consulted.
            mantOut.setUnsigned(getPortData("input0").getMant().getUnsigned());
            EtensorDescriptor descriptorOut = new EtensorDescriptor(mantOut, expOut, 
            getPortData("input0").getType());
            setOutPort("output", descriptorOut);
            // Balanced against the new output, so what the inputs give it is kept.
            for (int idx = 1; idx < inputPortCounter; idx++) {
                balanceMemConstraints("input" + idx, "output");
            }
        }

        // ###############
        // # Restore prebound
        // ###############
        if (outputMantAlreadySet) {
            // The saved base and meminc are put back on the new output, so an earlier memory
            // placement survives every add.
            TensorDescriptor mantOut = getPortData("output").getMant();
            mantOut.setBase(outMantOrigDesc.getBase());
            mantOut.setMeminc(outMantOrigDesc.getMeminc());
        }

        if (outputExpAlreadySet) {
            TensorDescriptor expOut = getPortData("output").getExp();
            expOut.setBase(outExpOrigDesc.getBase());
            expOut.setMeminc(outExpOrigDesc.getMeminc());
        }

    }


    /**
     * Splits the output tensor along the dimension index into one part per input port,
     * each part sized by that input's size along the dimension, and sets the parts
     * as the input descriptors.
     */
    @Override
    public void calcInputs() {
        TensorDescriptor mantOut = getPortData("output").getMant();
        TensorDescriptor expOut = getPortData("output").getExp();
        List<Integer> inputMantSizes = new ArrayList<>();
        for (int partIdx = 0; partIdx < inputPortCounter; partIdx++) {
            // dimIndex must lie in [0, number of output mant dims). The check is logged once per
            // input.
            TestOptions.getInstance().logger.assertLog((dimIndex >= 0) && (dimIndex < mantOut.getNofDim()), "dimIndex out of bound = " + dimIndex, "AppendTdb.calcInputs");
            // Part sizes are read from the current inputs. For example, inputs 3 and 5 wide along
            // dimIndex cut the output into parts of 3 and 5, in port order.
            inputMantSizes.add(getPortData("input" + partIdx).getMant().getDimSize(dimIndex));
        }
        List<TensorDescriptor> inputMant = mantOut.split(dimIndex, inputMantSizes);

        List<TensorDescriptor> inputExp = new ArrayList<>();
        if (isAppendExpFlag()) {
            List<Integer> inputExpSizes = new ArrayList<>();
            for (int partIdx = 0; partIdx < inputPortCounter; partIdx++) {
                inputExpSizes.add(getPortData("input" + partIdx).getExp().getDimSize(dimIndex));
                
            }

            inputExp = expOut.split(dimIndex, inputExpSizes);
        }

        for (int idx = 0; idx < inputPortCounter; idx++) {
            String curPortName = "input" + idx;
            // Without exponent appending, each input keeps its own exponent. One that has no base
            // yet takes the output exponent's base and meminc, so such inputs share the output's
            // exponent memory.
            TensorDescriptor expIn = getPortData(curPortName).getExp();
            if (isAppendExpFlag()) {
                expIn = inputExp.get(idx);
            } else if (expIn.getBase() == null) {
                expIn.setBase(expOut.getBase());
                expIn.setMeminc(expOut.getMeminc());
            }

            TensorDescriptor curInMant = inputMant.get(idx);
            // Each part takes the output's signedness and type, overriding what the input had.
            curInMant.setUnsigned(mantOut.getUnsigned());

            EtensorDescriptor descriptorIn = new EtensorDescriptor(curInMant, expIn, 
                getPortData("output").getType());
            
            setInPort(curPortName, descriptorIn);
            // Balanced after setInPort so that the new part is used, not the old input.
            balanceMemConstraints(curPortName, "output");
        }
    }
}
