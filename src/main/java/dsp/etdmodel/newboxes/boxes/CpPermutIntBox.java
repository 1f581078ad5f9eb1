/*
 * Models a copy step that permutes the dims of an integer tensor and can move its SIMD (vector)
 * axis to another dim, then lowers that step into a copy-engine box. Constructors store the
 * permutation, the target SIMD dim, the interleaver mask, the original SIMD-dim size and the
 * exponent-vector flag as box params, then call calcOutDesc. calcOutDesc reads those params and
 * the input port to build the output shape, quantization, memory and logic descriptors. toTdbox
 * wraps the params in a CpPermutIntTdb and hands it to replaceCpPermuteInt. That method emits a
 * plain strided copy when the input and target SIMD dims match; otherwise it delegates to
 * replaceCpPermuteIntPermSimdXtoY, which adds an interleaver and one extra leading sink dim.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.CpPermutIntTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.math.Services;
import dsp.etdmodel.newboxes.api.CpServices;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.TensorGeneral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CpPermutIntBox extends DBox {

    /**
     * Param keys shared by the setters and getters below, so each pair must use the same string.
     */
    public static String outSimdIdx = "outSimdIdx";
    public static String interlMaskOut = "interlMaskOut";

    /**
     * Port names for the single input and output descriptor; replaceCpPermuteInt reads the Tdb
     * ports with the literals "input" and "output", so these values must stay in step with them.
     */
    public static String inPort = "input";
    public static String outPort = "output";
    /**
     * Default lane count stored as simdInLogicSize by the constructors that take no explicit size.
     */
    public static final int SIMD = 32;

    public CpPermutIntBox(String tag) {super(tag);}

    /**
     * Each constructor stores every param before calling calcOutDesc, because calcOutShape and the
     * other calc methods read them back through getParamData. An interlMaskOut of -1 means no mask
     * is given, so calcOutShape uses the input SIMD size instead of the mask's bit count.
     */
    public CpPermutIntBox(String tag, DTensorDesc input, int outSimdIdx, List<Integer> permuteIndexs) {
        this(tag);
        setInPort(inPort, input);
        setPermuteIndexs(permuteIndexs);
        setOutSimdIdx(outSimdIdx);
        setSimdInDimOrigSize(SIMD);
        setInterlMaskOut(-1);
        setIsExpVector(false);
        calcOutDesc();
    }
    public CpPermutIntBox(String tag, DTensorDesc input, int outSimdIdx, int simdInDimOrigSize, List<Integer> permuteIndexs, boolean isExpVector) {
        this(tag);
        setInPort(inPort, input);
        setPermuteIndexs(permuteIndexs);
        setOutSimdIdx(outSimdIdx);
        setSimdInDimOrigSize(simdInDimOrigSize);
        setInterlMaskOut(-1);
        setIsExpVector(isExpVector);
        calcOutDesc();
    }
    public CpPermutIntBox(String tag, DTensorDesc input, int outSimdIdx, int simdInDimOrigSize, List<Integer> permuteIndexs, int interlMaskOut) {
        this(tag);
        setInPort(inPort, input);
        setPermuteIndexs(permuteIndexs);
        setOutSimdIdx(outSimdIdx);
        setInterlMaskOut(interlMaskOut);
        setSimdInDimOrigSize(simdInDimOrigSize);
        setIsExpVector(false);
        calcOutDesc();
    }

    private void setIsExpVector(boolean isExpVector) {
        setParamData("isExpVector", isExpVector);
    }

    public CpPermutIntBox(String tag, DTensorDesc input, int outSimdIdx, List<Integer> permuteIndexs, int interlMaskOut) {
        this(tag);
        setInPort(inPort, input);
        setPermuteIndexs(permuteIndexs);
        setOutSimdIdx(outSimdIdx);
        setInterlMaskOut(interlMaskOut);
        setSimdInDimOrigSize(SIMD);
        setIsExpVector(false);
        calcOutDesc();
    }

    /**
     * Wraps a new list built from the argument, so later changes to the caller's list do not alter
     * the box's permutation.
     */
    private void setPermuteIndexs(List<Integer> list){
        setParamData("permuteList", new Param(new ArrayList<>(list)));

    }

    private void setInterlMaskOut(int value){
        setParamData(interlMaskOut, value);
    }

    private void setSimdInDimOrigSize(int value){
        setParamData("simdInLogicSize", value);
    }

    private void setOutSimdIdx(int value){
        setParamData(outSimdIdx, value);
    }


    public int getInterlMaskOut(){
        return getParamData(interlMaskOut).getInt();
    }


    public int getOutSimdIdx(){
        return getParamData(outSimdIdx).getInt();
    }
    /**
     * Returns the simdInLogicSize param, the original size of the input SIMD dim that calcOutShape
     * uses.
     */
    public int getSimdInDimOrigSizeName(){
        return getParamData("simdInLogicSize").getInt();
    }
    public List<Integer> getPermuteIndexs(){
        return getParamData("permuteList").getIntList();
    }


    /**
     * Re-stores the permutation through setPermuteIndexs, so the copy holds a fresh list built
     * from the source box's permutation.
     */
    public CpPermutIntBox(CpPermutIntBox other) {
        super(other);
        setPermuteIndexs(other.getPermuteIndexs());
    }

    @Override
    public CpPermutIntBox copy() {
        return new CpPermutIntBox(this);
    }

    @Override
    public void calcOutDesc() {
        // The logic info needs the finished output shape, so the shape is computed first; all four
        // parts are rebuilt on every call and set on the output port.
        DTensorDesc inDesc = getPortData(inPort);
        List<Integer> outShape = calcOutShape();
        DQinfo outQinfo = calcOutQInfo(inDesc);
        DMemInfo outMemInfo = calcOutMemInfo(inDesc);
        DLogicInfo outLogicInfo = calcOutLogicInfo(inDesc, outShape);
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(outPort, outDesc);
    }

    /**
     * Output dim i takes the size of input dim permuteIndexs[i]. When the SIMD axis moves, the
     * target dim shrinks to a vector count and the old SIMD dim widens by the lanes it held.
     * Example: input shape [2, 64], SIMD axis 0, SIMD size 32, permutation [1, 0], outSimdIdx 1,
     * no mask, simdInLogicSize 32. outDim starts as [64, 2]. The target dim lands at position 0
     * and becomes ceil(64 / 32) = 2. Because 32 % 2 == 0, position 1 becomes 2 * 32 = 64, giving
     * [2, 64].
     */
    private List<Integer> calcOutShape() {
        DTensorDesc inDesc = getPortData(inPort);
        List<Integer> outDim = new ArrayList<>();
        List<Integer> permuteIndexs = getPermuteIndexs();
        // Lane count on the input side: the number of set bits in the interleaver mask, or the
        // input SIMD size when the mask is -1.
        int SimdInSize = getInterlMaskOut() != -1 ? Integer.bitCount(getInterlMaskOut()) : inDesc.getSimdSize();
        int simdOutIdx = getOutSimdIdx();
        int simdInIdx = inDesc.getLogicInfo().getSimdAxis().get(0).axis;
        int simdOutSize = inDesc.getSimdSize();
        List<Integer> mantInList = (inDesc).getShape();
        int idx = 0;
        for(int i=0; i< (permuteIndexs).size();i++){
            outDim.add(idx,  mantInList.get(permuteIndexs.get(i)));
            idx++;
        }
        // This is the size of input dim 0, not a lane count; it serves only as the divisor that
        // decides how the old SIMD dim is sized.
        int simdSize = (inDesc.getShape()).get(0);
        if(simdOutIdx!=simdInIdx){
            int newSimdOutIdx = permuteIndexs.indexOf(simdOutIdx);
            int newSimdInIdx = permuteIndexs.indexOf(simdInIdx);
            int newSimdOutSize = (int) Math.ceil((double) outDim.get(newSimdOutIdx) / simdOutSize);
            int newSimdInSize = getSimdInDimOrigSizeName();
            // When simdInLogicSize is not a multiple of input dim 0, the stored size is used
            // directly for the old SIMD dim instead of multiplying by the lane count.
            if (getSimdInDimOrigSizeName() % simdSize == 0) {
                newSimdInSize = outDim.get(newSimdInIdx)*SimdInSize;
            }
            outDim.set(newSimdInIdx,newSimdInSize);

            outDim.set(newSimdOutIdx,newSimdOutSize);
        }
        return outDim;
    }

    /**
     * Copies the input quantization info; the min/max tensor is permuted and the axes narrowed to
     * outSimdIdx only when isMlVec is set, otherwise both pass through unchanged.
     */
    private DQinfo calcOutQInfo(DTensorDesc inDesc) {
        List<Integer> permuteIndexs = getPermuteIndexs();
        TensorGeneral<DMinMax> outMinMaxTensor = new TensorGeneral<>(inDesc.getMinMaxTensor());
        if(inDesc.getQinfo().isMlVec()){
            outMinMaxTensor.permute(permuteIndexs);
        }
        List<Integer> outAxes = new ArrayList<>(inDesc.getQinfo().getAxes());
        int simdOutIdx = getOutSimdIdx();
        int simdInIdx = inDesc.getLogicInfo().getSimdAxis().get(0).axis;
        if(simdOutIdx!=simdInIdx&&(inDesc.getQinfo().isMlVec())){
            outAxes = new ArrayList<>(List.of(simdOutIdx));
        }
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        outQinfo.setMinMaxList(outMinMaxTensor.getDataList());
        outQinfo.setAxes(outAxes);
        return outQinfo;
    }

    private DMemInfo calcOutMemInfo(DTensorDesc inDesc) {
        DMemInfo inMemInfo = inDesc.getMemInfo();
        // Reuses output memory info that is already allocated, so recomputing the descriptor
        // afterwards keeps its placement. Otherwise it starts a fresh L2 entry that carries the
        // input's memInc.
        if (getPortData(outPort) != null && getPortData(outPort).getMemInfo() != null && getPortData(outPort).getMemInfo().isAllocated()){
            return getPortData(outPort).getMemInfo();
        }
        DMemInfo memInfo = new DMemInfo(MemBankNames.L2);
        memInfo.setMemInc(inMemInfo.getMemInc());
        return memInfo;
    }

    private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc, List<Integer> outShape) {
        DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        List<Integer> outPrePad = new ArrayList<>();
        List<Integer> outpostPad = new ArrayList<>();
        int outSimdIdxVal = getParamData(outSimdIdx).getInt();
        // Lanes per vector, computed as 256 divided by the bit width; 8-bit data gives 32 lanes.
        int simdSize = 256 / inDesc.getQinfo().getnBits();
        // The logic size is read at input index outSimdIdxVal, before permutation. The lanes used
        // in the last vector are simdSize minus the padding that Services.getPadRequired reports
        // for that size.
        int logicSizeInSimdAxis = inDesc.getLogicSize(outSimdIdxVal);
        int lastVecNofElements = simdSize - Services.getPadRequired(logicSizeInSimdAxis, simdSize);
        // outSimdIdx names an input dim; the permutation puts it at this output position.
        int outSimdPos = getPermuteIndexs().indexOf(outSimdIdxVal);
        // The vector count on the SIMD axis is the output-shape size at that position, which
        // calcOutShape replaces with a vector count when the SIMD axis moves.
        int nofVecsSimdAxis = outShape.get(outSimdPos);
        List<DSimdAxis> outSimdAxisList = Arrays.asList(
                new DSimdAxis(
                        outSimdPos,
                        lastVecNofElements,
                        simdSize,
                        nofVecsSimdAxis)
        );
        List<Integer> permuteIndexs = getPermuteIndexs();
        // Pre- and post-padding follow the same permutation as the shape: output dim idx gets the
        // padding of input dim permuteIndexs[idx].
        for(int idx = 0; idx < permuteIndexs.size(); idx++){
            outPrePad.add((inLogicInfo.getPrePad().get(permuteIndexs.get(idx))));
            outpostPad.add((inLogicInfo.getPostPad().get(permuteIndexs.get(idx))));
        }
        return new DLogicInfo(outSimdAxisList, outPrePad, outpostPad);
    }
    @Override
    public CopyEngTdb toTdbox() {
        // Params go onto both the generic box and the CpPermutIntTdb. The Tdb also gets inSimdIdx
        // from the input's first SIMD axis, which replaceCpPermuteInt compares against outSimdIdx.
        TdBox tdBox = super.toTdbox();
        tdBox.setParamData(params);
        CpPermutIntTdb tdb = new CpPermutIntTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);
        tdb.setParamData(params);
        tdb.setParamData(CpPermutIntTdb.inSimdIdx, getInPortsMap().get(inPort).getLogicInfo().getSimdAxis().get(0).axis);
        CopyEngTdb copyEngTdb = replaceCpPermuteInt(tdb);
        // Replaces the tag-plus-"Eng" name set inside replaceCpPermuteInt with this box's own tag.
        copyEngTdb.setTag(getTag());
        return copyEngTdb;
    }
    /**
     * Turns the permute Tdb into a copy-engine box. When the input and target SIMD dims match, no
     * interleaving is needed and the copy is a pure stride permutation built here; otherwise
     * replaceCpPermuteIntPermSimdXtoY does the work. When isExpVector is set, the permutation and
     * SIMD params are also copied onto the result.
     */
    public CopyEngTdb replaceCpPermuteInt(CpPermutIntTdb cpPremutIntTdb) {
        String tempTag = cpPremutIntTdb.getTag() + "Eng";
        EtensorDescriptor ifmap = cpPremutIntTdb.getPortData("input");
        EtensorDescriptor ofmap = cpPremutIntTdb.getPortData("output");
        int nofDimIn = ifmap.getMant().getNofDim();
        int nofDimOut = ofmap.getMant().getNofDim();
        //reading input side variables
        List<Integer> InmantLength = new ArrayList<>(ifmap.getMant().getShape().getDimSizes());
        List<Integer> InmantMemInc = new ArrayList<>(ifmap.getMant().getShape().getDimDistances());
        //output side variables
        List<Integer> outputShape = new ArrayList<>(ofmap.getMant().getShape().getDimSizes());
        //logic
        List<Integer> inShapeMant = new ArrayList<>(ifmap.getMant().getShape().getDimSizes());
        List<Integer> inShapeExp = new ArrayList<>(ifmap.getExp().getShape().getDimSizes());
        int simdSize = ofmap.getMant().getSimd();
        List<Integer> permuteIndexs = new ArrayList<>(cpPremutIntTdb.getPermuteIndexs());
        int inSimdIdx = cpPremutIntTdb.getInSimdIdx();
        int outSimdIdx = cpPremutIntTdb.getOutSimdIdx();
        Boolean interleaverBypass = (inSimdIdx == outSimdIdx);
        // The exponent counts as vector-shaped when its shape equals the mantissa shape, and that
        // value fills padExpFlag for every input dim.
        boolean isVecExp = inShapeMant.equals(inShapeExp);
        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDimIn, isVecExp));
        List<Integer> afterPad = Calc.getConstList(nofDimIn, 0);
        int outSimdIdxMod = InmantLength.get(outSimdIdx) % simdSize;
        int outSimdIdxPad = (!interleaverBypass && outSimdIdxMod != 0) ? (simdSize - InmantLength.get(outSimdIdx) % simdSize) : 0; //calculate if the dim which we take the input SIMD from needs to pad.
        afterPad.set(outSimdIdx, outSimdIdxPad);
        if (!interleaverBypass) {
            int d_idx = (outSimdIdx == 0) ? (InmantLength.get(outSimdIdx) + outSimdIdxPad) : InmantLength.get(0);
            for (int idx = 1; idx < InmantMemInc.size(); idx++) {
                InmantMemInc.set(idx, d_idx * InmantMemInc.get(idx - 1));
                d_idx = (outSimdIdx == idx) ? (InmantLength.get(outSimdIdx) + outSimdIdxPad) : InmantLength.get(idx);
            }
            int d0Length = InmantLength.get(outSimdIdx) + outSimdIdxPad;
            InmantLength.remove(outSimdIdx);
            InmantLength.add(0, d0Length);
            int d0MemInc = InmantMemInc.get(outSimdIdx);
            InmantMemInc.remove(outSimdIdx);
            InmantMemInc.add(0, d0MemInc);

            int simdDimKept = permuteIndexs.get(inSimdIdx);
            int outSimdPlaceBeforeFix = permuteIndexs.indexOf(outSimdIdx);
            for (int i = 0; i < permuteIndexs.size(); i++) {
                if (permuteIndexs.get(i) < outSimdIdx) {
                    permuteIndexs.set(i, permuteIndexs.get(i) + 1);
                }
            }
            permuteIndexs.set(outSimdPlaceBeforeFix, 0);
        }
        List<Integer> aguOffsetSrc = Calc.getConstList(nofDimIn, 0);
        List<Integer> aguLengthSrc = new ArrayList<>(InmantLength);
        List<Integer> aguIncSrc = new ArrayList<>(InmantMemInc);

        CopyEngTdb CpDirect2CpEng = new CopyEngTdb("CopyEngTdb not init");
        List<Integer> EmptyList = new ArrayList<Integer>();
        CpDirect2CpEng.setParallelEngSrcDims(EmptyList);
        CpDirect2CpEng.setParallelEngSnkDims(EmptyList);

        // Sink lengths equal the source lengths, while sink increments are dense strides laid out
        // in permuted order. Example: lengths [32, 4, 8] and permutation [0, 2, 1] give
        // output-order strides [1, 32, 256], so source dims 0, 1 and 2 get sink increments 1, 256
        // and 32.
        if (interleaverBypass) {
            List<Integer> aguOffsetSnk = Calc.getConstList(nofDimOut, 0);
            List<Integer> aguLengthSnk = new ArrayList<>(InmantLength);
            List<Integer> aguIncSnk = Calc.getConstList(nofDimOut, 1);
            List<Integer> MemInc = Calc.getConstList(nofDimOut, 1);
            for (int i = 1; i < permuteIndexs.size(); i++) {
                MemInc.set(i, MemInc.get(i - 1) * aguLengthSnk.get(permuteIndexs.get(i - 1)));
            }
            for (int i = 0; i < permuteIndexs.size(); i++) {
                // Source dim i sits at output position permuteIndexs.indexOf(i), so it takes the
                // stride of that position.
                aguIncSnk.set(i, MemInc.get(permuteIndexs.indexOf(i)));
            }
            // Source memory increments come from the input mantissa's meminc field as they stand.
            List<Integer> agumemincSrc = new ArrayList<>(ifmap.getMant().meminc);
            CpDirect2CpEng = new CopyEngTdb(tempTag, padExpFlag, aguOffsetSrc, aguIncSrc, agumemincSrc, aguLengthSrc, aguOffsetSnk, aguIncSnk, aguLengthSnk, outputShape, ifmap, ofmap,cpPremutIntTdb.getParamData("isExpVector").getBoolean());
            List<Integer> pEngList = new ArrayList<>();
            // Every dim is marked for the parallel engine on both sides when source and sink
            // lengths are identical; otherwise both lists stay empty.
            if (aguLengthSnk.equals(aguLengthSrc)) {
                for (int i = 0; i < aguLengthSnk.size(); i++) {
                    pEngList.add(i);
                }
            }
            CpDirect2CpEng.setParallelEngSrcDims(pEngList);
            CpDirect2CpEng.setParallelEngSnkDims(pEngList);
        } else {
            CpDirect2CpEng = replaceCpPermuteIntPermSimdXtoY(cpPremutIntTdb);
        }
        // The engine box keeps the permutation, both SIMD indices and simdInLogicSize as extra
        // params only for exponent vectors.
        if (cpPremutIntTdb.getParamData("isExpVector").getBoolean()){
            CpDirect2CpEng.setParamData("permuteList",cpPremutIntTdb.getPermuteIndexs());
            CpDirect2CpEng.setParamData("simdInIdx",cpPremutIntTdb.getInSimdIdx());
            CpDirect2CpEng.setParamData("simdOutIdx",cpPremutIntTdb.getOutSimdIdx());
            CpDirect2CpEng.setParamData("simdInLogicSize",cpPremutIntTdb.getParamData("simdInLogicSize"));
        }
        return CpDirect2CpEng;
    }

    /**
     * Builds the interleaving copy used when the SIMD axis moves. The source pads the target SIMD
     * dim up to the lane count and brings that dim to the front. The sink gets one extra leading
     * dim sized by the mask's bit count. Its lengths and increments are worked out in permuted
     * order and then mapped back to source loop order.
     */
    private CopyEngTdb replaceCpPermuteIntPermSimdXtoY(CpPermutIntTdb cpPremutIntTdb) {
        EtensorDescriptor ifmap = cpPremutIntTdb.getPortData("input");
        EtensorDescriptor ofmap = cpPremutIntTdb.getPortData("output");
        TensorDescriptor mantIn = ifmap.getMant();
        TensorDescriptor expIn = ifmap.getExp();
        TensorDescriptor mantOut = ofmap.getMant();
        int nofDimIn = mantIn.getNofDim();
        //pads and exponent related vars
        List<Integer> beforePad = Calc.getConstList(nofDimIn, 0);
        List<Integer> afterPad = Calc.getConstList(nofDimIn, 0);
        boolean isVecExp = mantIn.getShape().equals(expIn.getShape()) ? true : false;
        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDimIn, isVecExp));
        List<Integer> outputShape = new ArrayList<>(ofmap.getMant().getShape().getDimSizes());


        List<Integer> mantInLen = new ArrayList<>(mantIn.getShape().getDimSizes());
        int simdSize = mantOut.getSimd();
        List<Integer> permuteIndexs = new ArrayList<>(cpPremutIntTdb.getPermuteIndexs());
        int inSimdIdx = cpPremutIntTdb.getInSimdIdx();
        int outSimdIdx = cpPremutIntTdb.getOutSimdIdx();
        // interleaverType is 5 minus log2 of the lane count, truncated to int; 32 lanes gives 0.
        Integer interleaverType = (int) (5 - Math.log(simdSize) / Math.log(2));
        Integer interleaverMaskIn = -1;
        Integer InterleaverMaskOut = cpPremutIntTdb.getInterlMaskOut();
        // Bit count of the mask that CpServices.maskBasedInterType derives for this type; it
        // becomes the size of the extra leading sink dim.
        Integer MaskOut = Integer.bitCount(CpServices.maskBasedInterType(InterleaverMaskOut, interleaverType));

        //calculation IN side
        int padInVal = mantInLen.get(outSimdIdx);
        mantInLen.set(outSimdIdx, CpServices.roundUp(mantInLen.get(outSimdIdx), simdSize));
        padInVal = mantInLen.get(outSimdIdx) - padInVal;
        afterPad.set(outSimdIdx, padInVal);
        Shape mantInShapePadded = new Shape(mantInLen);
        // move the out SIMD dim to the front
        List<Integer> mantInLenReorder = CpServices.reorderList(mantInShapePadded.getDimSizes(), 0, outSimdIdx);
        List<Integer> mantInIncReorder = CpServices.reorderList(mantInShapePadded.getDimDistances(), 0, outSimdIdx);

        List<Integer> pemuteIndexsInFixed = CpServices.replaceIndUniqueList(permuteIndexs, permuteIndexs.indexOf(outSimdIdx), 0);

        //calculation IN side for AGU
        List<Integer> aguOffsetSrc = Calc.getConstList(nofDimIn, 0);
        List<Integer> aguLengthSrc = new ArrayList<>(mantInLenReorder);
        List<Integer> aguIncSrc = new ArrayList<>(mantInIncReorder);

        //calculation OUT side


        List<Integer> mantOutLen = new ArrayList<>(mantInLen);
        // Dividing the padded length by the lane count gives the number of vectors along the
        // target SIMD dim.
        mantOutLen.set(outSimdIdx, mantInLen.get(outSimdIdx) / simdSize);
        List<Integer> mantOutLenOutFixed = CpServices.reorderList(mantOutLen, 0, outSimdIdx);  //reorder fix
        // This leading dim is why the sink has nofDimIn + 1 dims, matching the size of
        // aguOffsetSnk.
        mantOutLenOutFixed.add(0, MaskOut);
        int fixedSimdInd = inSimdIdx;
        // Moving the target SIMD dim to the front shifts every lower index up by one, so an input
        // SIMD index below outSimdIdx is raised to match the reordered list.
        if (inSimdIdx < outSimdIdx) {
            fixedSimdInd = fixedSimdInd + 1;
        }

        List<Integer> permuteIndexesFixed = CpServices.increaseIndList(pemuteIndexsInFixed, pemuteIndexsInFixed.indexOf(fixedSimdInd), 0);
        // Lengths and distances are taken from a Shape of the permuted lengths; invPermuteList
        // then maps both back, so each sink dim lines up with the source loop order.
        List<Integer> mantOutPerm = CpServices.permuteList(mantOutLenOutFixed, permuteIndexesFixed);
        Shape mantOutPermShape = new Shape(mantOutPerm);
        List<Integer> mantOutLenPermFixed = mantOutPermShape.getDimSizes();
        List<Integer> mantOutIncPermFixed = mantOutPermShape.getDimDistances();
        List<Integer> mantOutLenReorder = CpServices.invPermuteList(mantOutLenPermFixed, permuteIndexesFixed);
        List<Integer> mantOutIncReorder = CpServices.invPermuteList(mantOutIncPermFixed, permuteIndexesFixed);


        //calculation OUT side for AGU
        List<Integer> aguOffsetSnk = Calc.getConstList(nofDimIn + 1, 0);
        List<Integer> aguLengthSnk = new ArrayList<>(mantOutLenReorder);
        List<Integer> aguIncSnk = new ArrayList<>(mantOutIncReorder);
        CopyEngTdb CpDirect2CpEng = new CopyEngTdb(cpPremutIntTdb.getTag() + "Eng", beforePad, afterPad, padExpFlag, aguOffsetSrc, aguIncSrc, aguLengthSrc, aguOffsetSnk, aguIncSnk, aguLengthSnk, interleaverType, interleaverMaskIn, InterleaverMaskOut, outputShape, ifmap, ofmap,cpPremutIntTdb.getParamData("isExpVector").getBoolean());

        List<Integer> pEngListSrc = new ArrayList<>();
        List<Integer> pEngListSnk = new ArrayList<>();

        // Parallel engine dims are paired only for a three-dim source with a four-dim sink, or a
        // two-dim source with a three-dim sink, and only when the trailing lengths match. Sink
        // indices are one higher because of the leading mask dim. Any other shape leaves both
        // lists empty.
        if ((aguLengthSrc.size() == 3) && (aguLengthSnk.size() == 4) && Objects.equals(aguLengthSrc.get(1), aguLengthSnk.get(2)) && Objects.equals(aguLengthSrc.get(2), aguLengthSnk.get(3))) {
            pEngListSrc.add(1);
            pEngListSrc.add(2);
            pEngListSnk.add(2);
            pEngListSnk.add(3);
        }
        if ((aguLengthSrc.size() == 2) && (aguLengthSnk.size() == 3) && Objects.equals(aguLengthSrc.get(1), aguLengthSnk.get(2))) {
            pEngListSrc.add(1);
            pEngListSnk.add(2);
        }
        CpDirect2CpEng.setParallelEngSrcDims(pEngListSrc);
        CpDirect2CpEng.setParallelEngSnkDims(pEngListSnk);
        return CpDirect2CpEng;
    }
}
