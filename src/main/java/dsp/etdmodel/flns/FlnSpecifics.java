/*
 * Converts tensors between a floating-point form (TensorFlp, with one multiplier or one per
 * element) and the fixed-point Etensor form (a mantissa tensor plus an exponent tensor). On the
 * way in, it adds SIMD vectors, leading unit dimensions and padding; on the way out, it removes
 * them. calcStart and calcStartSerInfo work inward: tensorFlpToEtensor quantizes the data and
 * reorders the axes, then the SIMD axis is padded and folded with Etensor.scalar2simd. calcEnd
 * works outward: simd2scalar unfolds the vectors and strips serialization padding, etensor2flp
 * slices to the physical shape, and etensorToFlpData turns the result into doubles, while NMS
 * outputs take the route in calcEndNms. All methods are static and share no state.
 */
package dsp.etdmodel.flns;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TestOptions;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.math.Services;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlnSpecifics {


    /**
     * Only startFlp and descriptor reach the conversion; flnType, flnId and name do not affect the
     * result.
     */
    public static Etensor calcStart(FlnType flnType, int flnId, String name, TensorFlp startFlp, EtensorDescriptor descriptor) {
        return calcStartSerInfo(startFlp, descriptor);
    }


    /**
     * NMS tensors are handled by calcEndNms, and every other type falls through to calcEndSerInfo.
     */
    public static TensorFlp calcEnd(FlnType flnType, String name, Etensor etensor, EtensorDescriptor descriptorFxp, TensorDescFlp descFlp) {
        switch (flnType){
            case NMS:
                return calcEndNms(name, etensor, descriptorFxp, descFlp);
        }

        return calcEndSerInfo(etensor, descriptorFxp, descFlp);
    }


    public static Etensor getUniqInputs(FlnType flnType, String nodeTag, EtensorDescriptor descriptor){
        switch (flnType){
            default:
                assert false : "no implementation for getUniqInputs for flnType=" + flnType;
        }
        return new Etensor();

    }


    /**
     * Quantizes the flp tensor with its serialization info, then inserts size-1 dimensions at axis
     * 0 until the rank equals the descriptor mantissa rank. For example, a rank-2 tensor against a
     * rank-4 descriptor gets two splitDim calls, after which one of two SIMD paths is taken.
     */
    public static Etensor calcStartSerInfo(TensorFlp tensorFlp, EtensorDescriptor descFxp){
        Etensor etensor = tensorFlpToEtensor(tensorFlp, true);
        int nofDimFlp = etensor.getNofDim();
        int nofDimRequired = descFxp.getMant().getNofDim();
        int nofLeadingOnes = nofDimRequired - nofDimFlp;

        if(nofDimFlp < nofDimRequired){ //need to add leading ones
            for(int iter = 0; iter < nofLeadingOnes; iter++){
                etensor = Etensor.splitDim(etensor, 0, 1);
            }
        }
        int simdLogicIdx = tensorFlp.getDesc().getSimdAxis();
        // With no SIMD axis the whole tensor is flattened to one dimension of length equal to the
        // product of the logical shape. The exponent is reduced to a 1x1 constant from element 0,
        // so only one shared exponent survives.
        if (simdLogicIdx < 0) {
            //currently support only one dimension of the input as SIMD pad vector
            //for all the input, before slicing we reshape the enire input to 1D and after slicing the scalar dim will be 0
            List<Integer> shape = Arrays.asList(Calc.vecProduct(tensorFlp.getDesc().getShape()));
            Tensor newMant = new Tensor(new Shape(shape), etensor.getMant().getData(), etensor.getMant().getNofBits(), etensor.getMant().isUnsigned());
            Tensor newExp = Tensor.getConst(Shape.getConst(1, 1), etensor.getExp().getDataElement(0), etensor.getExp().getNofBits());
            etensor = new Etensor(newMant, newExp);

            int simdIdx = 0;
            int sizeBeforePad = etensor.getMant().getDimSize(simdIdx);
            int nofBits = descFxp.getMant().getBits();
            // Lanes per vector come from the mantissa width, e.g. 8-bit mantissas give 256 / 8 =
            // 32; the pad count for the flattened axis 0 is taken from Services.getPadRequired.
            int simd = 256 / nofBits;
            int nofPad = Services.getPadRequired(sizeBeforePad, simd);
            // The final false keeps the exponent unpadded, which suits the single 1x1 exponent
            // built above.
            Etensor etensorPadded = Etensor.padding(etensor, simdIdx, 0, nofPad, 0, 0, false);

            Etensor simdEtensor = Etensor.scalar2simd(etensorPadded, simdIdx);
            return simdEtensor;
        } else { //simdLogicIdx >= 0
            // Inserting leading dimensions at axis 0 shifts every physical axis, so the SIMD index
            // is moved by the same count before being checked against the descriptor's own SIMD
            // index.
            int simdIdxFlp = Services.getPhySimdIndex(tensorFlp.getDesc()) + nofLeadingOnes; //simd index can be change due to splitDims required to match number of dimensions in Etensor
            int simdIdx = descFxp.getMant().getSimdIdx();
            TestOptions.getInstance().assertion(simdIdxFlp == simdIdx, "simdIdx of tensorDescFlp =" + simdIdxFlp +
                    ",simdIdx of Mantisa TensorDescriptor=" + simdIdx);
            int sizeBeforePad = etensor.getMant().getDimSize(simdIdx);
            int nofBits = descFxp.getMant().getBits();
            int simd = 256 / nofBits;
            int nofPad = Services.getPadRequired(sizeBeforePad, simd);
            boolean expFlag = false;
            // With more than one multiplier, the exponent is repeated up to the mantissa shape so
            // that padding can extend both together. For example, a 4x6 mantissa with a 4x1
            // exponent gives repeat counts 1x6.
            if (tensorFlp.getDesc().getMl().size() > 1) {
                expFlag = true;
                Tensor expAfterRepToMatchMantSize = Tensor.rep(etensor.getExp(), Shape.div(etensor.getMant().getShape(), etensor.getExp().getShape()));
                etensor = new Etensor(etensor.getMant(), expAfterRepToMatchMantSize);
            }
            Etensor etensorPadded = Etensor.padding(etensor, simdIdx, 0, nofPad, 0, 0, expFlag);
            Etensor simdEtensor = Etensor.scalar2simd(etensorPadded, simdIdx);
            return simdEtensor;
        }
    }

    /**
     * Builds the exponent as the integer log2 of each multiplier and the mantissa by quantizing
     * the doubles against those exponents. It then permutes the axes and applies any logical
     * pre/post padding.
     */
    static public Etensor tensorFlpToEtensor(TensorFlp flp, boolean useSerilizationInfo){
        int nofBits = flp.getNBits();
        int nofDims = flp.getShape().size();
        boolean unsigned = flp.getDesc().getUnsigned();
        List<Integer> mlOrigDims = flp.getDesc().getMlShape();
        int mlSize = flp.getMl().size();

        int [] expData;
        if(mlSize == 1){    //can be scalar/vector/gvect
            expData = new int[1];
            Double ml = flp.getMl().get(0);
            // A single multiplier is first looked up in the precomputed log2 map and otherwise
            // computed, then truncated to int, e.g. 0.25 gives -2.
            expData[0] = (int) (Calc.getLog2Map().containsKey(ml) ? Calc.getLog2Map().get(ml) : Calc.log2(ml));
        }
        else{   //ml for every element
            int mlSizeRequired = Calc.vecProduct(mlOrigDims);
            expData = new int[mlSizeRequired];
            // When there is one multiplier per element they are read with getMl(idx); otherwise
            // they are read from the list in order. Either way the cast truncates toward zero.
            if(mlSizeRequired == Calc.vecProduct(flp.getDesc().getShape())){ //flat
                for (int idx = 0; idx < mlSizeRequired; idx++){
                    expData[idx] = (int)Calc.log2(flp.getDesc().getMl(idx));
                }
            }
            else {  //not flat
                for (int idx = 0; idx < mlSizeRequired; idx++){
                    expData[idx] = (int)Calc.log2(flp.getDesc().getMl().get(idx));
                }
            }
        }

        // Etensor dimensions run in the reverse order of the flp shape, so both the multiplier
        // dimensions and a copy of the data dimensions are reversed.
        Collections.reverse(mlOrigDims);
        Tensor expOrig = new Tensor(new Shape(mlOrigDims), expData, flp.getDesc().getMlNBits());

        List<Integer> mantOrigDims = new ArrayList<>(flp.getShape());
        Collections.reverse(mantOrigDims);
        Shape mantOrigShape = new Shape(mantOrigDims);
        // Per-dimension ratio of mantissa size to exponent size, used below to expand the exponent
        // to one value per element.
        Shape repShape = Shape.div(mantOrigShape, expOrig.getShape());

        int[] mantData;
        // One exponent for the whole tensor uses the scalar-exponent overload of flpToInt;
        // otherwise the expanded exponent gives each element its own scale.
        if (expOrig.getTotalSize() == 1)
            mantData = flp.flpToInt(flp.getData(), expOrig.getData()[0], nofBits, unsigned, true);
        else {
            Tensor expRep = Tensor.rep(expOrig, repShape);
            mantData = flp.flpToInt(flp.getData(), expRep.getData(), nofBits, unsigned);
        }
        Tensor mant = new Tensor(mantOrigShape, mantData, flp.getNBits());
        mant.setUnsigned(unsigned);
        Etensor origEtensor = new Etensor(mant, expOrig);
        List<Integer> permuteDims;
        // With serialization info, each entry is (nofDims - 1) minus the axis-list entry. For
        // example, nofDims 3 and axis list [0,2,1] give [2,0,1].
        if (useSerilizationInfo )
           permuteDims = Calc.vecSubtract(new ArrayList(Calc.getConstList(nofDims, nofDims - 1)),
                new ArrayList(flp.getDesc().getAxisList()));

        else
            permuteDims = Calc.getSeries(origEtensor.getNofDim() - 1, -1, mant.getNofDim());
        Etensor permuted = Etensor.permute(origEtensor, permuteDims);

        ArrayList<Integer> prePad = new ArrayList<>(flp.getDesc().getPrePad());
        ArrayList<Integer> postPad = new ArrayList<>(flp.getDesc().getPostPad());

        Etensor paddedEtensor;
        // Padding is applied only if some pre or post pad is nonzero. Logical pad indices are
        // mapped to physical ones, and the exponent is never padded here.
        if(Calc.isAllEqualTo(prePad,0) && Calc.isAllEqualTo(postPad,0)) paddedEtensor = permuted;
        else {
            ArrayList<Integer> prePadPhy = new ArrayList(Services.logicIndicesToPhyIndices(flp.getDesc(), prePad));
            ArrayList<Integer> postPadPhy = new ArrayList(Services.logicIndicesToPhyIndices(flp.getDesc(), postPad));
            List<Boolean> padExpFlag = Calc.getConstList(flp.getDesc().getShape().size(), false); //todo support padBeforeSimd and or padAfterSimd = > true
            paddedEtensor = Etensor.padding(permuted, prePadPhy, postPadPhy, 0, 0, padExpFlag);
        }
        return paddedEtensor;

    }



    /**
     * Inverse of calcStartSerInfo: it removes the SIMD folding and serialization padding, then
     * rebuilds the flp tensor.
     */
    static public TensorFlp calcEndSerInfo(Etensor etensor, EtensorDescriptor descFxp, TensorDescFlp descFlp) throws RuntimeException{
        Etensor noSerPaddingEtensor = simd2scalar(etensor, descFxp, descFlp);
        TensorFlp tensorFlp = etensor2flp(noSerPaddingEtensor, descFlp);
        return tensorFlp;
    }

    /**
     * Same as the overload above, but the DTensorDesc drives the slicing of partly filled SIMD
     * vectors in etensor2flp.
     */
    static public TensorFlp calcEndSerInfo(Etensor etensor, int simdIdx, TensorDescFlp descFlp, DTensorDesc dTensorDesc) throws RuntimeException{
        Etensor noSerPaddingEtensor = simd2scalar(etensor, simdIdx, descFlp);
        TensorFlp tensorFlp = etensor2flp(noSerPaddingEtensor, descFlp, dTensorDesc);
        return tensorFlp;
    }

    public static TensorFlp calcEndSerInfo(Etensor etensor, int simdIdx, TensorDescFlp descFlp) throws RuntimeException {
        Etensor noSerPaddingEtensor = simd2scalar(etensor, simdIdx, descFlp);
        TensorFlp tensorFlp = etensor2flp(noSerPaddingEtensor, descFlp);
        return tensorFlp;
    }


    public static Etensor simd2scalar(Etensor etensor, EtensorDescriptor descFxp, TensorDescFlp descFlp){
        return simd2scalar(etensor, descFxp.getMant().getSimdIdx(), descFlp);
    }

    public static Etensor simd2scalar(Etensor etensor, int simdIdx, TensorDescFlp descFlp){
        Etensor scalarEtensor = Etensor.simd2scalar(etensor, simdIdx + 1); //simd axis is before scalar in cpp descriptor
        int nofDimFxp = scalarEtensor.getNofDim();
        int nofDimRequired = descFlp.getShape().size();
        // Merges the extra leading dimensions into axis 0 until the rank equals the flp rank,
        // undoing the splitDim calls made on the way in.
        if(nofDimRequired < nofDimFxp){ //need to lower dims
            for(int iter = 0; iter < nofDimFxp - nofDimRequired; iter++){
                scalarEtensor = Etensor.uniteDim(scalarEtensor, 0);
            }
        }

        ArrayList<Integer> prePad = new ArrayList<>(descFlp.getPrePad());
        ArrayList<Integer> postPad = new ArrayList<>(descFlp.getPostPad());

        Etensor noSerPaddingEtensor;
        if(Calc.isAllEqualTo(prePad,0) && Calc.isAllEqualTo(postPad,0)) noSerPaddingEtensor = scalarEtensor;
        else{
            ArrayList<Integer> prePadPhy = new ArrayList(Services.logicIndicesToPhyIndices(descFlp, prePad));
            ArrayList<Integer> postPadPhy = new ArrayList(Services.logicIndicesToPhyIndices(descFlp, postPad));
            // Each dimension keeps the range between its pads. For example, size 10 with pre 2 and
            // post 3 gives offset 2, stride 1 and length 5.
            List<Pattern> patterns = new ArrayList<>();
            for (int dimIdx = 0; dimIdx < scalarEtensor.getNofDim(); dimIdx++) {
                int offset = prePadPhy.get(dimIdx);
                int length = scalarEtensor.getMant().getDimSize(dimIdx) - prePadPhy.get(dimIdx) - postPadPhy.get(dimIdx);
                patterns.add(new Pattern(offset, 1, length));
            }
            noSerPaddingEtensor = scalarEtensor.getSlice(patterns);
        }

        return noSerPaddingEtensor;
    }

    /**
     * Slices every dimension from 0 to its physical length, which drops the SIMD padding, and
     * converts the result to doubles. A single multiplier is rewritten as 2 to the power of
     * exponent element 0, e.g. -3 gives 0.125, on a new descriptor built from descFlp.
     */
    public static TensorFlp etensor2flp(Etensor etensor, TensorDescFlp descFlp){
        int nofDimRequired = descFlp.getShape().size();
        List<Pattern> patterns = new ArrayList<>();
        for(int dimIdx = 0; dimIdx < nofDimRequired; dimIdx++){
            int expectedDimLength = descFlp.getPhysicalShape().get(dimIdx);
            patterns.add(new Pattern(0, 1, expectedDimLength));
        }
        Etensor slice = etensor.getSlice(patterns);
        double[] flpData = etensorToFlpData(slice, descFlp);

        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);
        if (descFlp.getMl().size() == 1) {
            double ml = Math.pow(2, slice.getExp().getDataElement(0));
            descFlpNew.setMl(new ArrayList<>(Arrays.asList(ml)));
        }
        return new TensorFlp(descFlpNew, flpData);
    }

    /**
     * Keeps only the valid part of the SIMD axis and concatenates the pieces. For example, with
     * simdSize 16, nonFullVecOffset 2, lastVecNofElements 5 and nonFullVecInc 3, piece 0 covers
     * 0..36 (length 37) and piece 1 starts at (2+1)*16 = 48 with length 2*16+5 = 37. When
     * nonFullVecLen is 0 the tensor is used whole.
     */
    public static TensorFlp etensor2flp(Etensor etensor, TensorDescFlp descFlp, DTensorDesc tensorDesc){
        int nofDimRequired = descFlp.getShape().size();
        DSimdAxis simdAxis = tensorDesc.getLogicInfo().getSimdAxis().get(0);
        Etensor res = new Etensor();
        if(simdAxis.nonFullVecLen == 0) res = etensor;
        for(int i = 0 ; i < simdAxis.nonFullVecLen ; i++) {
            List<Pattern> patterns = new ArrayList<>();
            for (int dimIdx = 0; dimIdx < nofDimRequired; dimIdx++) {
                int startIdx = 0;
                if (dimIdx == simdAxis.axis) {
                    int dimLen;
                    if (i == 0) {
                        dimLen = simdAxis.nonFullVecOffset * simdAxis.simdSize + simdAxis.lastVecNofElements;
                    } else {
                        startIdx = (simdAxis.nonFullVecOffset + 1 + (i - 1) * simdAxis.nonFullVecInc) * simdAxis.simdSize;
                        dimLen = (simdAxis.nonFullVecInc - 1) * simdAxis.simdSize + simdAxis.lastVecNofElements;
                    }
                    patterns.add(new Pattern(startIdx, 1, dimLen));
                } else {
                    int simdOriginDimSize = descFlp.getPhysicalShape().get(dimIdx);
                    patterns.add(new Pattern(0, 1, simdOriginDimSize));
                }

            }
            Etensor slice = etensor.getSlice(patterns);
            res =  Etensor.cat(simdAxis.axis, Arrays.asList(res , slice) , false);
        }

        double[] flpData = etensorToFlpData(res, descFlp);

        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);
        if (descFlp.getMl().size() == 1) {
            double ml = Math.pow(2, res.getExp().getDataElement(0));
            descFlpNew.setMl(new ArrayList<>(Arrays.asList(ml)));
        }
        return new TensorFlp(descFlpNew, flpData);
    }

    /**
     * Each permutation entry is the position of idx in the axis list, which inverts the forward
     * permutation; for example, axis list [2,0,1] gives [1,2,0]. The dimensions are then reversed
     * back to flp order.
     */
    private static double[] etensorToFlpData(Etensor etensor, TensorDescFlp descFlp) {
        ArrayList<Integer> permuteDims = new ArrayList<>();
        int nofDims = descFlp.getAxisList().size();
        for(int idx = 0; idx < nofDims; idx++) permuteDims.add(descFlp.getAxisList().indexOf(idx));

        Etensor permuted = Etensor.permute(etensor, permuteDims);
        Etensor reversed = Etensor.reverseDim(permuted);

        Shape expOutShape = reversed.getExp().getShape();
        // A single multiplier means the exponent is shaped all ones, e.g. 1x1x1 for rank 3.
        if (descFlp.getMl().size() == 1)
            expOutShape = new Shape(Calc.getConstList(reversed.getNofDim(), 1));

        Etensor outputEtensor = reversed;
        // The descriptor's own exponent values replace the tensor's only when their count matches
        // the exponent shape's element count; otherwise the tensor's exponents are kept.
        if (Calc.vecProduct(expOutShape.getDimSizes()) == descFlp.getExp().length) {
            Tensor expOut = new Tensor(expOutShape, descFlp.getExp(), reversed.getExp().getNofBits(), reversed.getExp().isUnsigned());
            outputEtensor = new Etensor(reversed.getMant(), expOut);
        }

        return outputEtensor.getFloatData();
    }

    /**
     * For the output named ofmapClasses, the exponent is overwritten everywhere with the log2 of
     * the first multiplier, and the tensor is converted without pad stripping or axis permutation.
     * Any other name takes the normal serialized path.
     */
    public static TensorFlp calcEndNms(String name, Etensor etensor, EtensorDescriptor descFxp, TensorDescFlp descFlp) throws RuntimeException{
        if (name.equals("ofmapClasses")) {
            double ml = descFlp.getMl().get(0);
            int exp = (int) Calc.log2(ml);
            Tensor newExp = Tensor.getConst(etensor.getExp().getShape(), exp, etensor.getExp().getNofBits());
            Etensor etensorChangedExp = new Etensor(etensor.getMant(), newExp);
            return calcEndNoSer(etensorChangedExp, descFxp, descFlp);
        }
        else
            return calcEndSerInfo(etensor, descFxp, descFlp);
    }


    /**
     * Unfolds the SIMD axis and merges leading dimensions as simd2scalar does. It then slices each
     * dimension to the logical shape from 0, ignoring pre/post pads, and returns descFlp unchanged
     * with the data.
     */
    public static TensorFlp calcEndNoSer(Etensor etensor, EtensorDescriptor descFxp, TensorDescFlp descFlp) throws RuntimeException{
        int simdIdx = descFxp.getMant().getSimdIdx();
        Etensor scalarEtensor = Etensor.simd2scalar(etensor, simdIdx + 1); //simd axis is before scalar in cpp descriptor
        int nofDimFxp = scalarEtensor.getNofDim();
        int nofDimRequired = descFlp.getShape().size();
        if(nofDimRequired < nofDimFxp){ //need to lower dims
            for(int iter = 0; iter < nofDimFxp - nofDimRequired; iter++){
                scalarEtensor = Etensor.uniteDim(scalarEtensor, 0);
            }
        }

        List<Pattern> patterns = new ArrayList<>();
        for(int dimIdx = 0; dimIdx < nofDimRequired; dimIdx++){
            int expectedDimLength = descFlp.getShape().get(dimIdx);
            patterns.add(new Pattern(0, 1, expectedDimLength));
        }
        Etensor slice = scalarEtensor.getSlice(patterns);
        double[] flpData = etensorToFlpData(slice);
        return new TensorFlp(descFlp, flpData);
    }

    /**
     * Only reverses the dimension order; there is no axis permutation and no exponent
     * substitution, unlike the descriptor-based overload.
     */
    private static double[] etensorToFlpData(Etensor etensor) {
        return Etensor.reverseDim(etensor).getFloatData();
    }



}
