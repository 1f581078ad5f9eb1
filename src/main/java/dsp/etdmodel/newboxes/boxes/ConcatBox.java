/*
 * Models the concatenation of several input tensors along one axis. The axis, the input count and
 * the per-channel quantization flag are kept as named box parameters. Going forward, calcOutDesc
 * builds the output descriptor: the concat dimension is summed, and quantization, memory bank,
 * pads and SIMD layout are derived from the inputs, mostly from the first one, unless the output
 * port already holds them. Going backward, calcInDesc walks a described output and gives each
 * input the part of the output that lies at its running offset along the concat axis, cut with
 * temporary SliceBox instances. toTdbox turns the box into an AppendTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Pattern;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.AppendTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.TensorGeneral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConcatBox extends DBoxMultipleIn1Out {


    /**
     * Parameter keys under which the box settings are stored with setParamData and read back with
     * getParamData; the getters below depend on these exact keys.
     */
    public static String qinfoCat = "qinfoCat"; // concat per-channel quantization information
    public static String dimIndex = "dimIndex"; // axis index to concat the tensors
    public static String nofInputs = "nofInputs"; // number of inputs

    // create ConcatBox - directly from descriptors of inputs
    public ConcatBox(String tag, int dimIndex, boolean qinfoCat, List<DTensorDesc> inputs) {
        // Input ports are filled from the list in order and named getInPortName(0..n-1). nofInputs
        // is stored before calcOutDesc because the logic-info calculation loops up to
        // getNofInputs.
        super(tag);
        this.realEngine = false;
        this.isOutAffectIn = true;
        setDimIndex(dimIndex);
        setQinfoCat(qinfoCat);
        for (Integer i = 0; i < inputs.size(); i++) {
            setInPort(getInPortName(i), inputs.get(i));
        }
        setNofInputs(inputs.size());
        calcOutDesc();
    }

    // create ConcatBox with empty port descriptors
    public ConcatBox(String tag, int dimIndex, int numOfInputs, boolean qinfoCat) {
        // Every input port and the output port start as empty descriptors, so the next two
        // constructors can delegate here and then overwrite the ports they know.
        super(tag);
        this.realEngine = false;
        this.isOutAffectIn = true;
        setDimIndex(dimIndex);
        setQinfoCat(qinfoCat);
        setNofInputs(numOfInputs);
        for (Integer i = 0; i < numOfInputs; i++) {
            setInPort(getInPortName(i), new DTensorDesc());
        }
        setOutPort(getOutPortName(), new DTensorDesc());
    }

    // create ConcatBox from given inputs and calculate the output
    public ConcatBox(String tag, int dimIndex, int nofInputs, List<DTensorDesc> inputs, boolean qinfoCat) {
        // The delegated constructor left the output empty, so calcOutDesc runs once the real
        // inputs are in place; only the first nofInputs entries of the list are read, so it must
        // hold at least that many.
        this(tag, dimIndex, nofInputs, qinfoCat);
        for (int idx = 0; idx < nofInputs; idx++) {
            setInPort(getInPortName(idx), inputs.get(idx));
        }
        calcOutDesc();
    }

    // create ConcatBox with given output
    public ConcatBox(String tag, int dimIndex, int nofInputs, List<DTensorDesc> inputs, DTensorDesc output,
            boolean qinfoCat) {
        // The output descriptor is taken as given and calcOutDesc is not run, so nothing checks it
        // against the inputs.
        this(tag, dimIndex, nofInputs, qinfoCat);
        for (int idx = 0; idx < nofInputs; idx++) {
            setInPort(getInPortName(idx), inputs.get(idx));
        }
        setOutPort(getOutPortName(), output);
    }

    public void setDimIndex(int dimIndex) {
        setParamData(ConcatBox.dimIndex, dimIndex);
    }

    public void setNofInputs(int nofInputs) { setParamData(ConcatBox.nofInputs, nofInputs); }

    public int getNofInputs() { return getParamData(nofInputs).getInt(); }

    public boolean getQinfoCat() {
        return getParamData(qinfoCat).getBoolean();
    }

    public void setQinfoCat(boolean qinfoCat) {
        setParamData(ConcatBox.qinfoCat, qinfoCat);
    }

    public int getDimIndex() {
        return getParamData(dimIndex).getInt();
    }

    /**
     * ConcatBox has no instance fields of its own, since its settings are kept as base-class
     * parameters, so nothing else is copied here.
     */
    public ConcatBox(ConcatBox other) {
        super(other);
    }

    @Override
    public ConcatBox copy() {
        return new ConcatBox(this);
    }

    /**
     * The steps run in this order because calcOutLogicInfo takes the new shape. Each helper except
     * the shape first keeps what the output port already holds, so running this again on a filled
     * output returns the stored quantization and logic info and keeps the stored memory info.
     */
    @Override
    public void calcOutDesc() {
        // 1. create out tensor shape
        List<Integer> outShape = calcOutShape();
        // 2. create out quantization-info
        DQinfo outQinfo = calcOutQInfo();
        // 3. create out mem-info
        DMemInfo outMemInfo = calcOutMemInfo();
        // 4. create out logic-info
        DLogicInfo outLogicInfo = calcOutLogicInfo(outShape);
        // 5. create out tensor-desc
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        // 6. set out tensor-desc
        setOutPort(getOutPortName(), outDesc);
    }

    /**
     * Backward pass from an already described output: each input gets quantization and memory
     * info, then logic info. calcInQinfo and calcInMemInfo must return one entry per input in port
     * order, because the loop indexes them by port index.
     */
    @Override
    public void calcInDesc() {
        // 1. calculate quantization-info
        List<DQinfo> inQinfos = calcInQinfo();
        // 2. calculate mem-info
        List<DMemInfo> inMemInfos = calcInMemInfo();
        for (int portIdx = 0; portIdx < getNofInputs(); portIdx++) {
            String portName = getInPortName(portIdx);
            getPortData(portName).setQinfo(inQinfos.get(portIdx));
            getPortData(portName).setMemInfo(inMemInfos.get(portIdx));
        }
        // 3. calculate logic-info
        calcInLogicInfo();
    }

    /**
     * Sums the concat-axis length of every input port and copies every other dimension from input
     * 0. For example, inputs [2,5,4] and [2,3,4] with dimIndex 1 give [2,8,4]. The other
     * dimensions of later inputs are not compared.
     */
    private List<Integer> calcOutShape() {
        //// out-shape ////
        int outDimLength = 0;
        int dimIndex = getDimIndex();
        for (int idx = 0; idx < inPortsMap.size(); idx++) {
            outDimLength += getPortData(getInPortName(idx)).getShape().get(dimIndex);
        }
        List<Integer> outShape = new ArrayList<>(inPortsMap.get(getInPortName(0)).getShape());
        outShape.set(dimIndex, outDimLength);
        return outShape;
    }

    /**
     * An output quantization with a non-empty min/max list is kept as it is; otherwise the first
     * input's quantization is returned, whatever the qinfoCat flag says.
     */
    private DQinfo calcOutQInfo() {
        if (!(getPortData(getOutPortName()) == null || getPortData(getOutPortName()).getQinfo() == null
                || getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty())) {
            // already set
            return getPortData(getOutPortName()).getQinfo();
        }
        return (inPortsMap.get(getInPortName(0))).getQinfo();
    }

    private DQinfo calcOutQInfoOld() {
        if (!(getPortData(getOutPortName()) == null || getPortData(getOutPortName()).getQinfo() == null
                || getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty())) {
            // already set
            return getPortData(getOutPortName()).getQinfo();
        }

        if (getQinfoCat()) {
            if (!isQinfoSet(getInPortName(0))) {
                return new DQinfo();
            }
            TensorGeneral<DMinMax> outTensorGeneral = getInPortsMap().get(getInPortName(0)).getMinMaxTensor();
            // concat input quant-info
            for (int i = 1; i < getNofInputs(); i++) {
                TensorGeneral<DMinMax> curInput = getInPortsMap().get(getInPortName(i)).getMinMaxTensor();
                outTensorGeneral.concat(getDimIndex() + 1, curInput);
            }
            DQinfo inQinfo = inPortsMap.get(getInPortName(0)).getQinfo();
            DQinfo outQinfo = new DQinfo(inQinfo.getType(), outTensorGeneral.getDataList(),
                    inQinfo.getAxes(), inQinfo.getnBits(), inQinfo.isUnsigned(), inQinfo.getCompressionInfo());
            return outQinfo;
        }
        return (inPortsMap.get(getInPortName(0))).getQinfo();
    }

    /**
     * Starts from a new DMemInfo built from the output's memory info when there is one, so its
     * other settings survive, and fills only a missing memory bank.
     */
    private DMemInfo calcOutMemInfo() {
        //// out-mem-info ////
        DMemInfo memInfo;
        if (!(getPortData(getOutPortName()) == null || getPortData(getOutPortName()).getMemInfo() == null)) {
            // already set
            memInfo = new DMemInfo(getPortData(getOutPortName()).getMemInfo());
        } else {
            // create new descriptor
            memInfo = new DMemInfo();
        }

        // OutMemoryInfo(memBank) from First Input
        if (memInfo.getMemBank() == null) {
            // Input 0 must already have memory info at this point.
            memInfo.setMemBank(getPortData(getInPortName(0)).getMemInfo().getMemBank());
        }
        return memInfo;
    }

    /**
     * Keeps logic info already set on the output. Otherwise it copies input 0's logic info and,
     * only when the concat axis is a SIMD axis, rebuilds that axis for the joined tensor. Pre-pad
     * comes from the first input and post-pad from the last, since those are the outer edges of
     * the result.
     */
    private DLogicInfo calcOutLogicInfo(List<Integer> outShape) {
        //// out-logic-info ////
        if (isLogicInfoSet(getOutPortName())) {
            return getPortData(getOutPortName()).getLogicInfo();
        }
        DLogicInfo inLogicInfo = inPortsMap.get(getInPortName(0)).getLogicInfo();

        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);

        // When the concat axis is not a SIMD axis, the SIMD description copied from input 0 is
        // left as it is.
        if (inLogicInfo.isAxisSimd(getDimIndex())) {
            // concat simd data
            int simdAxis = getDimIndex();


            // vectorCounter is the running start of the current input along the SIMD axis, counted
            // in that axis's shape units, so the first non-full input's offset can be shifted into
            // output coordinates.
            int outNonFullVecLength = 0, vectorCounter = 0, outNonFullVecOffsetSet = 0, outNonFullVecInc = 0,
                    outLastVecNofEl = 0;
            // The output SIMD size is taken from input 0's axis.
            int outSimdSize = outLogicInfo.getSimdAxis(simdAxis).simdSize;
            boolean firstNonFullVecInputNotReached = true;

            for (int inIdx = 0; inIdx < getNofInputs(); inIdx++) {
                DTensorDesc curInDesc = this.getPortData(getInPortName(inIdx));
                DSimdAxis curSimdAxis = curInDesc.getLogicInfo().getSimdAxis(simdAxis);
                // Non-full vector counts add up across inputs, but only the first input that has
                // any sets the output offset and increment. For example, inputs of length 3 and 2,
                // each with one non-full vector at offsets 2 and 1, give length 2 and offset 0 + 2
                // = 2; the increment comes from the first input only.
                if (curSimdAxis.nonFullVecLen > 0) {// non-full vec exits
                    outNonFullVecLength += curSimdAxis.nonFullVecLen;

                    // The last input with a positive logic size on the axis decides the element
                    // count of the last vector, since its last vector ends the output.
                    if (curInDesc.getLogicSize(simdAxis) > 0) {
                        outLastVecNofEl = curSimdAxis.lastVecNofElements;
                    }
                    if (firstNonFullVecInputNotReached && curSimdAxis.nonFullVecLen > 0) {
                        outNonFullVecOffsetSet = vectorCounter + curSimdAxis.nonFullVecOffset;
                        outNonFullVecInc = curSimdAxis.nonFullVecInc;
                        firstNonFullVecInputNotReached = false;
                    }
                } else { // (curSimdAxis.nonFullVecLen == 0)
                    // Same rule as above for inputs with no non-full vectors: a later non-empty
                    // input overrides earlier ones.
                    if(curInDesc.getLogicSize(curSimdAxis.axis)>0) {
                        outLastVecNofEl = curSimdAxis.lastVecNofElements;
                    }
                }
                // Advances the running start by this input's length on the axis, whether or not it
                // had non-full vectors.
                vectorCounter += curInDesc.getShape().get(simdAxis);
            }
            // setSimdAxis receives a one-entry list that holds only the merged concat axis.
            outLogicInfo.setSimdAxis(Arrays.asList(new DSimdAxis(simdAxis, outLastVecNofEl, outSimdSize,
                    outNonFullVecOffsetSet, outNonFullVecInc, outNonFullVecLength)));
        }
            outLogicInfo.setPrePad(getPortData(getInPortName(0)).getLogicInfo().getPrePad());
            outLogicInfo.setPostPad(getPortData(getInPortName(getNofInputs() - 1)).getLogicInfo().getPostPad());

            return outLogicInfo;
    }



    private Pattern getNonFullVecPattern() {
        // nonFullVecOffset is the index of first non-full simd-vector in the result tensor
        // nonFullVecInc is the increment between non-full simd-vectors in the result tensor
        // nonFullVecLen is the number of non-full simd-vectors of result tensor
        int nofElementsLastVecOut = inPortsMap.get(getInPortName(getNofInputs() - 1)).getLogicInfo()
                .getSimdAxis(getDimIndex()).lastVecNofElements;
        boolean lastNofElementsIsZero = (nofElementsLastVecOut == 0);
        boolean noOfElemInLastVecAreAllTheSameOrFull = true;
        boolean newIncIsLegel = true;

        int accInc = 0, newInc = 0, expectedInc = 0,firstOffset=0,accLen = 0,firstFullInputs = 0;
        boolean firstNotFullInput = true;
        for (DTensorDesc inPort : inPortsMap.values()) {
            int nofElementsLastVecOutForCheck = inPort.getLogicInfo().getSimdAxis(getDimIndex()).lastVecNofElements;
            boolean allVecsFull = (nofElementsLastVecOutForCheck == inPort.getLogicInfo().getSimdAxis(getDimIndex()).simdSize);
            if(allVecsFull) {
               if (firstFullInputs++ >= 0) {
                    firstOffset += inPort.getShapeWithoutPad().get(getDimIndex());
                } else {
                    accInc += inPort.getShapeWithoutPad().get(getDimIndex());
                }
            } else {
                if(firstNotFullInput) {
                    firstOffset += inPort.getLogicInfo().getSimdAxis(getDimIndex()).nonFullVecOffset;
                    expectedInc = inPort.getLogicInfo().getSimdAxis(getDimIndex()).nonFullVecInc;
                }
                firstFullInputs = -1;
                DSimdAxis currDSimdAxis = inPort.getLogicInfo().getSimdAxis(getDimIndex());
                accInc += inPort.getLogicInfo().getSimdAxis(getDimIndex()).nonFullVecOffset;
                newInc = inPort.getLogicInfo().getSimdAxis(getDimIndex()).nonFullVecInc;

                boolean accIncIsEqInAllTensors = firstNotFullInput || currDSimdAxis.nonFullVecLen==1 || accInc == expectedInc;
                boolean accIncIsEqInTensor = firstNotFullInput || expectedInc==newInc ||  inPort.getLogicInfo().getSimdAxis(getDimIndex()).nonFullVecLen==1;
                newIncIsLegel = newIncIsLegel && accIncIsEqInAllTensors && accIncIsEqInTensor;
                accInc = (inPort.getShapeWithoutPad().get(getDimIndex()) - (currDSimdAxis.nonFullVecOffset +
                        currDSimdAxis.nonFullVecInc * (currDSimdAxis.nonFullVecLen-1)) );
                firstNotFullInput = false;
            }
            accLen += inPort.getLogicInfo().getSimdAxis(getDimIndex()).nonFullVecLen;

            noOfElemInLastVecAreAllTheSameOrFull = noOfElemInLastVecAreAllTheSameOrFull &&
                    (nofElementsLastVecOut == nofElementsLastVecOutForCheck || allVecsFull || lastNofElementsIsZero );
        }

        TestOptions.getInstance().assertion(noOfElemInLastVecAreAllTheSameOrFull && newIncIsLegel,"");

        return new Pattern(firstOffset,newInc,accLen);
    }

    /**
     * Returns one entry per input only when qinfoCat is off or the output quantization is set;
     * with qinfoCat on and no output quantization, the list stays empty.
     */
    public List<DQinfo> calcInQinfo() {
        List<DQinfo> inQinfos = new ArrayList<>();
        if (getQinfoCat()) {
            if (isQinfoSet(getOutPortName())) {
                int concatDimAxis = getDimIndex();
                DTensorDesc outDesc = getPortData(getOutPortName());
                DQinfo outQinfo = outDesc.getQinfo();
                // Only quantization along the concat axis with more than one min/max entry is
                // split. Each input takes the quantization of an output slice at its running
                // offset, so input lengths 3 and 5 take offsets 0 and 3. Otherwise each input gets
                // a new DQinfo built from the output's.
                if (outQinfo.getAxes().contains(concatDimAxis) && outQinfo.getMinMaxList().size() != 1) {
                    int offset = 0;
                    for (int i = 0; i < getNofInputs(); i++) {
                        int length = getPortData(getInPortName(i)).getShape().get(concatDimAxis);
                        SliceBox sliceBox = new SliceBox("temp", outDesc, concatDimAxis, offset, 1, length);
                        inQinfos.add(
                                sliceBox.getPortData(sliceBox.getOutPortName()).getQinfo());
                        offset += length;
                    }
                } else {
                    // copy the output quant-info to every input
                    for (int portIdx = 0; portIdx < getNofInputs(); portIdx++) {
                        inQinfos.add(new DQinfo(getPortData(getOutPortName()).getQinfo()));
                    }
                }
            }
        } else {
            // regular pass through
            for (int portIdx = 0; portIdx < getNofInputs(); portIdx++) {
                // Without qinfoCat, the output quantization is passed to every input whole, even
                // when it is per-channel along the concat axis.
                inQinfos.add(new DQinfo(getPortData(getOutPortName()).getQinfo()));
            }
        }

        return inQinfos;
    }

    /**
     * Does nothing when the output logic info is not set, and looks only at the first SIMD axis
     * entry of the output.
     */
    public void calcInLogicInfo() {
        int concatDimAxis = getDimIndex();
        if (isLogicInfoSet(getOutPortName())) {
            DTensorDesc outDesc = getPortData(getOutPortName());
            DLogicInfo outLogicInfo = outDesc.getLogicInfo();
            DSimdAxis outDsimdAxis = outLogicInfo.getSimdAxis().get(0);
            if (concatDimAxis != outDsimdAxis.axis) {
                // the output simd axis differs from the concat axis: every input gets the output simd axis
                for (int i = 0; i < getNofInputs(); i++) {
                    getPortData(getInPortName(i)).getLogicInfo().setSimdAxis(Arrays.asList(outDsimdAxis));
                }
            } else {
                // The concat axis is the output SIMD axis, so each input takes the logic info of
                // the output slice at its running offset along that axis.
                int offset = 0;
                for (int i = 0; i < getNofInputs(); i++) {
                    int length = getPortData(getInPortName(i)).getShape().get(concatDimAxis);
                    SliceBox sliceBox = new SliceBox("temp", outDesc, concatDimAxis, offset, 1, length);
                    getPortData(getInPortName(i)).setLogicInfo(
                            sliceBox.getPortData(sliceBox.getOutPortName()).getLogicInfo());
                    offset += length;
                }
            }
        }
    }

    /**
     * Slices the output once per input at cumulative offsets along the concat axis and keeps each
     * slice's memory info; for example, lengths 4 and 6 give slices at offsets 0 and 4. The output
     * port must already be described.
     */
    public List<DMemInfo> calcInMemInfo() {
        List<DMemInfo> inMemInfos = new ArrayList<>();
        int offset = 0;
        for (int i = 0; i < getNofInputs(); i++) {
            DTensorDesc curInDesc = getPortData(getInPortName(i));
            int curLength = curInDesc.getShape().get(getDimIndex());
            SliceBox sliceBox = new SliceBox("temp", getPortData(getOutPortName()), getDimIndex(), offset, 1, curLength);
            offset += curLength;
            inMemInfos.add(sliceBox.getOutPort().getMemInfo());
        }
        return inMemInfos;
    }

    /**
     * Maps the box to an AppendTdb built with the concat axis; the input count and qinfoCat, set
     * as the append exp flag, are carried over, and ports are taken from the generic TdBox built
     * by the base class.
     */
    @Override
    public TdBox toTdbox() {
        TdBox tdBox = super.toTdbox();
        AppendTdb tdb = new AppendTdb(tdBox.getTag(), getDimIndex());
        tdb.setInputPortCounter(getNofInputs());
        tdb.setAppendExpFlag(getQinfoCat());
        tdb.setAllPorts(tdBox);
        return tdb;
    }

}
