/*
 * Describes a box that interleaves several input tensors into one output tensor. The number of
 * inputs equals the product of the per-dimension strides. The output shape sums, per dimension,
 * the sizes of the inputs that tile that dimension. Going forward, calcOutDesc derives the output
 * descriptor from the inputs. Going backward, calcInDesc derives each input's memory address and
 * per-dimension increments from the output's memory, so that each input writes its interleaved
 * slots. toTdbox converts the box into a MixerTdb that carries the stride list.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.IndexGenerator;
import dsp.common.Param;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MixerTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleIn1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class MixerBox extends DBoxMultipleIn1Out
{
    /**
     * Holds one stride per dimension. The input index is mixed-radix over these strides, with
     * dimension 0 varying fastest.
     */
    private List<Integer> strideList;

    public MixerBox(String tag, List<Integer> strideList) {
        super(tag);

        this.setStrideList(strideList);

        // default input ports Desc
        int nofInputs = Calc.vecProduct(strideList);
        for (int idx = 0; idx < nofInputs; idx++) {
            this.setInPort(this.getInPortName(idx), new DTensorDesc());
        }

        this.setOutPort(this.getOutPortName(), new DTensorDesc());
    }

    public MixerBox(String tag, List<Integer> strideList, List<DTensorDesc> inputs) {
        this(tag, strideList);

        int nofInputs = Calc.vecProduct(strideList);
        TestOptions.getInstance()
                .assertion(nofInputs == inputs.size(), "number of inputs must be equal to strideList product");

        // set the given input ports Desc
        for (int idx = 0; idx < nofInputs; idx++) {
            // Replaces the empty default descriptors installed by the delegated constructor. The
            // assertion above guarantees exactly one descriptor per port.
            this.setInPort(this.getInPortName(idx), inputs.get(idx));
        }

        this.calcOutDesc();
    }

    public MixerBox(MixerBox original) {
        super(original);
        // The copy shares the same stride list object as the original rather than going through
        // setStrideList.
        this.strideList = original.getStrideList();
    }

    @Override
    public MixerBox copy() {
        return new MixerBox(this);
    }

    /**
     * each derived class implements its on logic in this function
     */
    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc0 = this.getPortData(this.getInPortName(0));

        List<Integer> outShape = calcOutputShape();

        DQinfo outQinfo = new DQinfo(inDesc0.getQinfo());
        DMemInfo outMemInfo = this.calcOutMemInfo(outShape);
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc0.getLogicInfo());
        // Logic info is marked undefined because interleaving several inputs does not keep the
        // first input's logic layout.
        outLogicInfo.setUndefined();
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        this.setOutPort(this.getOutPortName(), outDesc);
    }

    private List<Integer> calcOutputShape() {
        DTensorDesc inDesc0 = this.getPortData(this.getInPortName(0));

        List<Integer> strideList = this.getStrideList();
        // The strideList must hold at least as many entries as the input has dimensions.
        int nofDim = inDesc0.getShape().size();
        int nofInputs = Calc.vecProduct(strideList);

        // validate
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
            int stride = strideList.get(dimIdx);
            // validate all input dim size and stride
            if (stride == 1) {
                int expectedDimSize = this.getPortData(this.getInPortName(0)).getShape().get(dimIdx);
                for (int idx = 1; idx < nofInputs; idx++) {
                    int curDimMantSize = this.getPortData(this.getInPortName(idx)).getShape().get(dimIdx);
                    TestOptions.getInstance()
                            .assertion(expectedDimSize == curDimMantSize, "dim Size of all inputs must be equal when stride=1",
                                    "MixerSb.calcOutputShape");
                }
            }

        }

        // calc output dimensions
        List<Integer> outMantDimSizes = new ArrayList();
        int nofPrevInputs = 1;
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
            int stride = strideList.get(dimIdx);

            int outMantSize = 0;
            for (int offsetIdx = 0; offsetIdx < stride; offsetIdx++) {
                // nofPrevInputs is the product of the strides of earlier dimensions, so this picks
                // the inputs whose index is zero in every dimension except the current one. With
                // strides [2, 1, 3]: dim 0 sums inputs 0 and 1, dim 1 uses input 0, and dim 2 sums
                // inputs 0, 2 and 4.
                int inputIdx = offsetIdx * nofPrevInputs;
                outMantSize += this.getPortData(this.getInPortName(inputIdx)).getShape().get(dimIdx);
            }

            outMantDimSizes.add(outMantSize);
            nofPrevInputs *= stride;
        }

        return outMantDimSizes;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // Unlike the other boxes, this reuses any non-null output memory info without checking
        // whether it is allocated.
        if (this.getPortData(this.getOutPortName()) != null
                && this.getPortData(this.getOutPortName()).getMemInfo() != null) {
            return this.getPortData(this.getOutPortName()).getMemInfo();
        }

        DMemInfo memInfo = new DMemInfo(MemBankNames.L2);
        // The fresh L2 descriptor gets increments from getDimDistances of the output shape.
        memInfo.setMemInc(new Shape(outShape).getDimDistances()); // todo need to update according to descriptors and not
        // to assume any continuous layout
        return memInfo;
    }

    public List<Integer> getStrideList() {
        return strideList;
    }


    public void setStrideList(List<Integer> strideList) {
        this.setParamData("strideList", new Param(strideList));
        this.strideList = strideList;
    }

    @Override
    public void calcInDesc() {
        // Expects the out port to already carry memory info with an address, because calcInMemInfo
        // reads both.
        List<DMemInfo> inMemInfos = calcInMemInfo();

        int nofInputs = Calc.vecProduct(strideList);
        for (int portIdx = 0; portIdx < nofInputs; portIdx++) {
            String portName = this.getInPortName(portIdx);
            // copyIfNull fills each input's memory info from the computed one, passing true as its
            // second argument.
            this.getPortData(portName).getMemInfo().copyIfNull(inMemInfos.get(portIdx),true);
        }
    }


    public List<DMemInfo> calcInMemInfo() {
        List<DMemInfo> inMemInfos = new ArrayList<>();

        DTensorDesc outDesc = this.getPortData(this.getOutPortName());
        List<Integer> outShape = outDesc.getShape();

        int nofInputs = Calc.vecProduct(strideList);
        int offset = 0;
        int nofDim = outShape.size();

        List<Pattern> patterns = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
            Pattern patten = new Pattern(0, 1, strideList.get(dimIdx));
            patterns.add(patten);
        }

        IndexGenerator indexGenerator = new IndexGenerator(patterns);
        List<Integer> outMemInc = new Shape(outShape).getDimDistances();
        // Each input steps over stride elements of the output per dimension. For example, output
        // increments [1, 8] and strides [2, 1] give input increments [2, 8].
        List<Integer> inMemInc = Calc.vecMul(outMemInc, new ArrayList<>(strideList));
        for (int inIdx = 0; inIdx < nofInputs; inIdx++) {
            // The index is advanced before it is read, so each input's offsets come from the
            // generator's state after one more increment.
            indexGenerator.incIndex();

            ArrayList<Integer> curOffsets = new ArrayList<>(indexGenerator.getCurIndices());
            int outBase = outDesc.getMemInfo().getAddress();
            // The input base is the output address plus its offset within each stride group times
            // the output increment. For example, offsets [1, 0] with increments [1, 8] give
            // outBase + 1.
            Integer inBase = outBase + Calc.dotProduct(curOffsets, outMemInc);

            inMemInfos.add(new DMemInfo(true, outDesc.getMemInfo().getMemBank(), inMemInc, inBase));
        }

        return inMemInfos;
    }

    @Override
    public MixerTdb toTdbox() {
        // The generic port and param conversion runs first; its result is then moved into a
        // MixerTdb built with this box's tag and strides.
        TdBox tdBox = super.toTdbox();
        MixerTdb tdb = new MixerTdb(tdBox.getTag(), this.getStrideList());

        tdb.setAllPortsAndParams(tdBox);
        return tdb;
    }
}
