package dsp.etdmodel.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.IndexGenerator;
import dsp.common.Param;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a grid of inputs into one output tensor, and can also derive the inputs back from the
 * output. The inputs are named input0 .. input(N-1), where N is the product of strideList.
 */
public class MixerTdb extends OutAffectInputsTdb {

    /**
     * Number of inputs mixed along each dimension of the output tensor.
     */
    public List<Integer> strideList;


    public MixerTdb(String tag, List<Integer> strideList) {
        super(tag);
        setStrideList(strideList);
    }

    /**
     * Inputs are bound in list order as input0, input1, and so on. The list needs at least as many
     * entries as the product of strideList, because calcOutputDescriptor reads every one of them.
     */
    public MixerTdb(String tag, List<Integer> strideList, List<EtensorDescriptor> inputs) {
        this(tag, strideList);
        for (int idx = 0; idx < inputs.size(); idx++) {
            this.setInPort("input" + idx, inputs.get(idx));
        }
        this.calcOutputDescriptor();    // Will set the output port descriptor based on inputs ports descriptor.
    }

    /**
     * super(other) cannot fill this class's own field, so the stride list is set again here.
     */
    public MixerTdb(MixerTdb other) {
        super(other);
        setStrideList(other.getStrideList());
    }

    public List<Integer> getStrideList() {
        return strideList;
    }

    /**
     * Keeps the box parameter and the field in step; the calculations below read the field.
     */
    public void setStrideList(List<Integer> strideList) {
        this.setParamData("strideList", new Param(strideList));
        this.strideList = strideList;
    }

    @Override
    public MixerTdb copy() {
        return new MixerTdb(this);
    }

    // value is null if not exist.
    public EtensorDescriptor getOutPortData() {
        return super.getPortData("output");
    }

    // value is null if not exist.
    public EtensorDescriptor getInPortData(String name, int index) {
        return super.getPortData("input" + index);
    }

    /**
     * The function calculates the output descriptor from inputs descriptors.
     * The inputs are ordered according to the 'strideList', index 0 being the lowest dimension.
     * Input 0 is the reference for the memory layout, the exponent and the data type of the output.
     */
    @Override
    public void calcOutputDescriptor() {

        TensorDescriptor in0MantDesc = getPortData("input0").getMant();
        // e.g. strideList [2,3] gives 6 inputs over 2 dimensions.
        int nofInputs = Calc.vecProduct(this.getStrideList());
        int nofDim = this.getStrideList().size();

        // First generate strideList patten with base inc of 1.
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
            Pattern patten = new Pattern(0, 1, this.strideList.get(dimIdx));
            patterns.add(patten);
        }

        // Generate output shape according to the stride list.
        int inJump = 1;
        List<Integer> outDimSizes = new ArrayList<>();
        // Each output dimension is the sum of that dimension's size over the inputs lined up along
        // it. inJump is the product of the strides of all lower dimensions, so only inputs whose
        // index is a multiple of it count. With strides [2,3], inJump is 1 for dim 0 and 2 for dim
        // 1.
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
            int dimSize = 0;
            IndexGenerator indexGenerator = new IndexGenerator(patterns);

            for (int inIdx = 0; inIdx < nofInputs; inIdx++) {
                indexGenerator.incIndex();
                if ((inIdx % inJump) == 0) {
                    TensorDescriptor curretInMantDesc = getPortData("input" + inIdx).getMant();
                    dimSize += curretInMantDesc.getDimSize(dimIdx);
                }
                // Stop once the index along this dimension reaches its last value, so each input
                // along it is counted once.
                if (indexGenerator.getCurIndices().get(dimIdx) == (this.strideList.get(dimIdx) - 1)) {break;}
            }
            outDimSizes.add(dimIdx, dimSize);
            inJump *= this.strideList.get(dimIdx);
        }

        List<Integer> outMemInc = null;
        // When input 0 is placed, the inputs sit interleaved in the output. The output step per
        // dimension is then input 0's step divided by the stride, e.g. meminc [6,12] with strides
        // [2,3] gives [3,4]. Without a base, a dense layout of the new shape is used.
        if (in0MantDesc.getBase() != null) {
            outMemInc =
                    Calc.vecDivide(new ArrayList<Integer>(in0MantDesc.getMeminc()),
                            new ArrayList<Integer>(this.strideList));
        } else {outMemInc = new Shape(outDimSizes).getDimDistances();}

        // Data type, memory group and other fields follow input 0; only shape and meminc are
        // replaced.
        TensorDescriptor mantOut = new TensorDescriptor(in0MantDesc);
        mantOut.setShape(new Shape(outDimSizes));
        mantOut.setMeminc(outMemInc);
        // The exponent of the first input is used for the output.
        TensorDescriptor expOut = new TensorDescriptor(this.getPortData("input0").getExp());
        mantOut.setUnsigned(in0MantDesc.getUnsigned());
        EtensorDescriptor descriptorOut = new EtensorDescriptor(mantOut, expOut,
                this.getPortData("input0").getType());

        this.setOutPort("output", descriptorOut);
    }

    /*Replace (or add) input one after each other from the lower dim to the most one, the first
    is the ref.  */
    public void add(int idx, EtensorDescriptor input) {setInPort("input" + idx, input);}

    /**
     * Inverse of calcOutputDescriptor: each input becomes a strided view into the placed output.
     * Each input keeps its own shape and takes the output's exponent and type.
     */
    @Override
    public void calcInputs() {

        int nofInputs = Calc.vecProduct(this.getStrideList());
        TensorDescriptor mantOut = this.getPortData("output").getMant();
        TensorDescriptor expOut = this.getPortData("output").getExp();
        int nofDim = mantOut.getNofDim();
        // Without an output base there is nothing to place the inputs in, so the input ports are
        // left as they are.
        if (mantOut.getBase() == null) {return;} // exit if No base in output generated..

        // First generate stride list patten with base inc of 1.
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
            Pattern patten = new Pattern(0, 1, this.strideList.get(dimIdx));
            patterns.add(patten);
        }
        // Get current index patten.
        IndexGenerator indexGenerator = new IndexGenerator(patterns);

        // Generate input memInc per dimension.
        List<Integer> inMemInc =
                Calc.vecMul(new ArrayList<Integer>(mantOut.getMeminc()),
                        new ArrayList<Integer>(this.strideList));

        // Generate inputs descriptors
        for (int inIdx = 0; inIdx < nofInputs; inIdx++) {
            indexGenerator.incIndex();
            ArrayList<Integer> curOffsets = new ArrayList<>(indexGenerator.getCurIndices());

            // Input base is the output base plus the grid position weighted by the output meminc,
            // and the input step is the output step times the stride. E.g. output base 100, meminc
            // [1,4], strides [2,2]: the input at position [1,1] starts at 105 with meminc [2,8].
            Integer inMantBase =
                    mantOut.getBase() + Calc.dotProduct(curOffsets, new ArrayList<Integer>(mantOut.getMeminc()));

            // The output exponent descriptor is passed on here without a copy.
            TensorDescriptor expIn = expOut;
            TensorDescriptor mantInDesc = new TensorDescriptor(mantOut);// copy to align datatype and memGroup
            mantInDesc.setBase(inMantBase);
            // Shape comes from the current input port, so every input must already be bound.
            mantInDesc.setShape(this.getPortData("input" + inIdx).getMant().getShape());
            mantInDesc.setMeminc(inMemInc);
            if (mantInDesc.getUnsigned()) {mantInDesc.setUnsigned(mantOut.getUnsigned());}

            EtensorDescriptor descriptorIn = new EtensorDescriptor(mantInDesc, expIn,
                    this.getPortData("output").getType());
            this.setInPort("input" + inIdx, descriptorIn);
        }
    }
}
