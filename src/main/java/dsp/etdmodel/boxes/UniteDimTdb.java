package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

/**
 * take 2 dimensions and make one dim in concatenate them
 *
 */

public class UniteDimTdb extends TdBox {
    /**
     * port names for input and output
     */
    static public String inPort = "input";
    static public String outPort = "output";
    static public String dimIdx = "dimIdx";

    /**
     * Only stores the dim index; no port is set, so calcOutputDescriptor cannot run until an input
     * is attached.
     */
    public UniteDimTdb(String tag, int dimIdx) {
        super(tag);
        setDimIdx(dimIdx);
        setRealEngine(false);
        setMemWrEngine(false);
    }

    /**
     * The input port must be set before calcOutputDescriptor, which reads it to derive the output
     * shape and memInc.
     */
    public UniteDimTdb(String tag, int dimIdx, EtensorDescriptor input) {
        this(tag, dimIdx);
        setInPort(inPort, input);
        calcOutputDescriptor();
    }

    public int getDimIdx() {
        return getParamData(dimIdx).getInt();
    }

    /**
     * Private, so the united dim index is fixed once the box is built.
     */
    private void setDimIdx(int dimIdxVal) {
        setParamData(dimIdx, new Param(dimIdxVal));
    }

    public UniteDimTdb(UniteDimTdb other) {
        super(other);
    }

    /**
     * Backward pass: a base address the output already has is pushed onto the input, for mantissa
     * and exponent separately.
     */
    @Override
    public void calcInputs() {
        super.calcInputs();
        EtensorDescriptor inDesc = getPortData(inPort);
        TensorDescriptor mantOut = getPortData(outPort).getMant();
        TensorDescriptor expOut = getPortData(outPort).getExp();
        TensorDescriptor mantIn = inDesc.getMant();
        TensorDescriptor expIn = inDesc.getExp();
        // Read before any base is copied below, and taken from the mantissa shape.
        boolean oneOfTheUnitedDimsIsOne = inDesc.getMant().getDimSize(getDimIdx()) == 1
                || inDesc.getMant().getDimSize(getDimIdx() + 1) == 1;
        // if one of unit dims is one and base address is given, then find memInc value for
        // unit dim, by copying the unit dim value from the same dim in that is != 1
        if (oneOfTheUnitedDimsIsOne && mantOut.getBase() != null && mantIn.getBase() == null) {
            // current memInc for not appended dims
            List<Integer> memInc = new ArrayList<>(mantOut.getMeminc());
            // place of missing MemInc value of appended dim
            int idxToAddMissingMemInc = getDimIdx();
            // index to copy missing memIncValue from
            int idxToTakeMemIncFrom = inDesc.getMant().getDimSize(getDimIdx()) == 1 && getDimIdx() != 0 ? getDimIdx() - 1
                    : getDimIdx();
            // value of meminc for the appended dim, which is found bu copy the memIncValue
            // from "non-one" unit dim
            int missingMemInc = mantOut.getMeminc().get(idxToTakeMemIncFrom);
            memInc.add(idxToAddMissingMemInc, missingMemInc);
            mantIn.setMeminc(memInc);
        }
        // backward calc for mant, by update meminc
        // if base address is given by out, then copy it to in
        if (mantOut.getBase() != null && mantIn.getBase() == null) {
            // An input base that is already set is never overwritten; only a missing one is filled
            // from the output.
            int outBaseMant = mantOut.getBase();
            mantIn.setBase(outBaseMant);
        }
        // if one of unit dims is one and base address is given, then find memInc value for
        // unit dim, by copying the unit dim value from the same dim in that is != 1
        if (oneOfTheUnitedDimsIsOne && expOut.getBase() != null && expIn.getBase() == null) {
            // current memInc for not appended dims
            List<Integer> memInc = new ArrayList<>(expOut.getMeminc());
            // place of missing MemInc value of appended dim
            int idxToAddMissingMemInc = getDimIdx();
            // index to copy missing memIncValue from
            int idxToTakeMemIncFrom = inDesc.getExp().getDimSize(getDimIdx()) == 1 && getDimIdx() != 0 ? getDimIdx() - 1
                    : getDimIdx();
            // value of meminc for the appended dim, which is found bu copy the memIncValue
            // from "non-one" unit dim
            int missingMemInc = expOut.getMeminc().get(idxToTakeMemIncFrom);
            memInc.add(idxToAddMissingMemInc, missingMemInc);
            expIn.setMeminc(memInc);
        }
        // backward calc for exponent, by update meminc
        // if base address is given by out, then copy it to in
        if (expOut.getBase() != null && expIn.getBase() == null) {
            // Same rule for the exponent, independent of the mantissa: each part copies only its
            // own output base.
            int outBaseExp = expOut.getBase();
            expIn.setBase(outBaseExp);
        }
    }

    @Override
    public UniteDimTdb copy() {
        return new UniteDimTdb(this);
    }

    // calculated meminc considering unit dims. works for output dim and input exp/mant
    private List<Integer> calcMemInc(List<Integer> inMemInc, List<Integer> inDims, Integer base, int dimIdx) {
        // Works on a copy, so the caller's list is left as is; exactly one entry is dropped so the
        // length matches the united rank.
        List<Integer> outMemInc = new ArrayList<Integer>(inMemInc);
        // Continuous means a step in dimIdx+1 equals a full pass over dimIdx, e.g. dims [4,3] with
        // memInc [1,4]: 4 == 1*4, so the united dim of 12 keeps stride 1.
        boolean memIsContinuous = inMemInc.get(dimIdx + 1) == inMemInc.get(dimIdx) * inDims.get(dimIdx);
        boolean oneOfTheUnitDimsIsOne = inDims.get(dimIdx) == 1 || inDims.get(dimIdx + 1) == 1;
        if (memIsContinuous) {
            outMemInc.remove(dimIdx + 1);
        } else if (oneOfTheUnitDimsIsOne) {
            // remove the memInc of unit dim
            int dimToRemove = inDims.get(dimIdx) == 1 ? dimIdx
                    : dimIdx + 1;
            // The stride of a size-1 dim is never stepped, so the other dim's stride is kept, e.g.
            // dims [1,5] with memInc [1,8] gives [8].
            outMemInc.remove(dimToRemove);
        } else if (base == null) { // if there is no malloc, it should be removed
            // Without a base address the dimIdx+1 stride is dropped, as in the continuous case.
            outMemInc.remove(dimIdx + 1);
        } else { // both dims are uncontinous , this case is not resolved at the moment
            // Two dims larger than 1 with a gap between them cannot be expressed by one stride.
            TestOptions.getInstance().assertion(false,
                    "unit dim does not support uncontinuous mem, when both dims are not one ",
                    "UniteDimTdb.calcMemInc");
        }

        return outMemInc;
    }

    @Override
    /**
     * calculate descriptor for the output port from inputPort
     */
    public void calcOutputDescriptor() {
        // get input TD for input port
        TensorDescriptor mantIn = getPortData(inPort).getMant();
        TensorDescriptor expIn = getPortData(inPort).getExp();
        Shape mantInShape = mantIn.getShape();
        List<Integer> inMantDims = mantInShape.getDimSizes();
        List<Integer> inExpDims = expIn.getShape().getDimSizes();
        List<Integer> outMantDims = new ArrayList<>(inMantDims);

        int dimIdx = getDimIdx();
        // unit 2 dims and remove the original dim
        int newDimSize = inMantDims.get(dimIdx) * inMantDims.get(dimIdx + 1);
        // For example dims [2,4,3] with dimIdx 1 become [2,12]; dimIdx+1 must exist, so dimIdx is
        // at most rank-2.
        outMantDims.set(dimIdx, newDimSize);
        outMantDims.remove(dimIdx + 1);
        Shape mantOutShape = new Shape(outMantDims);

        List<Integer> inMantMemInc = mantIn.getMeminc();
        List<Integer> inExpMemInc = expIn.getMeminc();

        // Mantissa and exponent strides are each derived from their own dims and base, since the
        // exponent shape can differ from the mantissa's.
        List<Integer> outMantMemInc = calcMemInc(inMantMemInc, inMantDims, mantIn.base, dimIdx);
        List<Integer> outExpMemInc = calcMemInc(inExpMemInc, inExpDims, expIn.base, dimIdx);

        // mantIn and expIn have the same simdIdx, check if it point to a larger area than the
        // dimIdx if so, decrease simdIdx by 1
        int simdIdx = mantIn.getSimdIdx();
        // Dims after dimIdx shift down by one, e.g. rank 4, dimIdx 1, simdIdx 3 becomes 2; simdIdx
        // dimIdx+1 lands on the united dim.
        if (simdIdx > dimIdx) {
            simdIdx = simdIdx - 1;
        }

        // Bits, simd, bank and base come from the input unchanged; shape, memInc, simdIdx and the
        // data path dims are recomputed, the dims moving down like simdIdx.
        TensorDescriptor outMant = new TensorDescriptor(mantOutShape, outMantMemInc, mantIn.getBits(),
                mantIn.getSimd(), simdIdx, mantIn.getMemBankName(), new ArrayList<>(), mantIn.getBase());
        for (int dim : mantIn.getDataPathDims())
            outMant.addDataPathDim(dim > dimIdx ? dim - 1 : dim);
        outMant.setUnsigned(mantIn.getUnsigned());

        // Either both exponent dims are 1, or the united exponent size equals the united mantissa
        // size, e.g. mantissa [4,3] with exponent [12,1] passes.
        boolean expDimLegal = inExpDims.get(dimIdx) == 1 && inExpDims.get(dimIdx + 1) == 1
                || inExpDims.get(dimIdx) * inExpDims.get(dimIdx + 1) == inMantDims.get(dimIdx) * inMantDims.get(dimIdx + 1);
        TestOptions.getInstance().assertion(expDimLegal,
                "exponent in dim " + dimIdx + " is not 1 or equal to mantSize- can't unite Dim",
                "UniteDimTdb.calcOutputDescriptor");

        // out dims for exponent
        List<Integer> outExpDims = new ArrayList<>(inExpDims);

        // unit 2 dims of exponent and remove the original dim
        int newDimSizeExp = inExpDims.get(dimIdx) * inExpDims.get(dimIdx + 1);
        outExpDims.set(dimIdx, newDimSizeExp);
        outExpDims.remove(dimIdx + 1);
        Shape expOutShape = new Shape(outExpDims);

        // The exponent reuses the mantissa's simdIdx rather than computing its own.
        TensorDescriptor outExp = new TensorDescriptor(expOutShape, outExpMemInc, expIn.getBits(),
                expIn.getSimd(), simdIdx, expIn.getMemBankName(),
                new ArrayList<>(), expIn.getBase());
        for (int dim : expIn.getDataPathDims())
            outExp.addDataPathDim(dim > dimIdx ? dim - 1 : dim);

        // create output
        EtensorDescriptor outDesc = new EtensorDescriptor(outMant, outExp, getPortData(inPort).getType());

        // set output port with calculated value
        setOutPort(outPort, outDesc);
    }
}
