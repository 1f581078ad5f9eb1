/*
 * Models a nonlinear activation box whose output keeps the input's shape and logic info. The
 * output range comes either from an optional lookup-table port or from a stored output exponent.
 * The public constructors all funnel into the private one, which stores the mask,
 * memory-constraint index, nonlinear type name and output exponent as params; the LUT constructor
 * then adds the LUT port and the LUT input exponent. calcOutDesc derives the output descriptor but
 * keeps any qinfo or mem info already on the output port. toTdbox then turns the box into a
 * NonLinActFuncTdb, using a different constructor depending on whether the LUT port is set.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class NonLinActFuncBox extends SizeConstrainBox {

    private static final String lutPort = "lut";

    public static String nonLinTypeName = "nonLinType";
    private static final String maskName = "mask";
    private static final String lutInExpName = "lutInExp";
    private static final String memeConstraints = "memeConstraints";
    private static final String outExpName = "outExp";

    public NonLinActFuncBox(String tag, DTensorDesc inDesc, DTensorDesc lutDesc, Double lutIntMl, String nonLinfunc, int memConstraintsIndex) {
        // Without an explicit mask, 0xFFFF is passed on as the mask param.
        this(tag, inDesc, lutDesc, lutIntMl, 0xFFFF, nonLinfunc, memConstraintsIndex);
    }

    public NonLinActFuncBox(String tag, DTensorDesc inDesc, Double ofmapMlExp, String nonLinfunc, int memConstraintsIndex) {
        this(tag, inDesc, ofmapMlExp, 0xFFFF, nonLinfunc, memConstraintsIndex);
    }

    public NonLinActFuncBox(String tag, DTensorDesc inDesc, DTensorDesc lutDesc, Double lutIntMl, int mask, String nonLinType, int memConstraintsIndex) {
        // The output exponent is the log2 of the LUT's first max, so a LUT with max 8 gives outExp
        // 3. The LUT port and lutInExp are set only after the delegated constructor returns, so
        // only this path has them.
        this(tag, inDesc, Calc.log2(lutDesc.getQinfo().getMinMaxList().get(0).max), mask, nonLinType, memConstraintsIndex);
        setInPort(lutPort, lutDesc);
        setParamData(lutInExpName, (int) lutIntMl.doubleValue());//TODO: to change int conversion with some calc.toInt(..)
    }

    private NonLinActFuncBox(String tag, DTensorDesc inDesc, Double outExp, int mask, String nonLinType, int memConstraintsIndex) {
        super(tag, 1, 1, MultiInputsType.LUT, false);
        setInPort(getInPortName(), inDesc);
        setParamData(maskName, mask);
        setParamData(memeConstraints, memConstraintsIndex);
        setParamData(nonLinTypeName, new Param(nonLinType));
        // Read back by calcOutQInfo only when no LUT port is present.
        setParamData(outExpName, outExp);
    }

    public NonLinActFuncBox(NonLinActFuncBox other) {
        super(other);
    }

    @Override
    public NonLinActFuncBox copy() {
        return new NonLinActFuncBox(this);
    }

    public String getLutPortName() {
        return lutPort;
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(getInPortName());
        List<Integer> outShape = inDesc.getShape();
        DQinfo outQInfo = calcOutQInfo();
        DMemInfo outMemInfo = calcOutMemInfo();
        // Logic info is a new DLogicInfo built from the input's, so later edits to it go through
        // that new object rather than the input's reference.
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());
        DTensorDesc outDesc = new DTensorDesc(outShape, outQInfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private DQinfo calcOutQInfo() {
        // A qinfo already on the output port wins, so rerunning calcOutDesc never replaces it.
        // Otherwise the output copies the LUT's qinfo, or without a LUT gets a default DQinfo with
        // the range [-2^outExp, 2^outExp].
        if (getOutPortData() != null && getOutPortData().getQinfo() != null) {
            return getOutPortData().getQinfo();
        }

        DQinfo outQInfo;
        if (getPortData(lutPort) != null) {
            outQInfo = new DQinfo(getPortData(lutPort).getQinfo());
        } else {
            outQInfo = new DQinfo();
            double outMl = Math.pow(2, getParamData(outExpName).getDouble());
            outQInfo.setMinMaxList(new ArrayList<>(List.of(new DMinMax(-outMl, outMl))));
        }
        return outQInfo;
    }

    private DMemInfo calcOutMemInfo() {
        // Existing mem info is returned as is, so rerunning calcOutDesc after allocation keeps it.
        if (getOutPortData() != null && getOutPortData().getMemInfo() != null) {
            return getOutPortData().getMemInfo();
        }

        // A memory-constraint index of 2 selects the L1_SDSPA bank; any other value gets a default
        // DMemInfo. In both cases the memory increments are taken from the input port.
        DMemInfo outMemInfo = getParamData(NonLinActFuncBox.memeConstraints).getInt() == 2 ? new DMemInfo(MemBankNames.L1_SDSPA) : new DMemInfo();
        outMemInfo.setMemInc(getPortData(getInPortName()).getMemInfo().getMemInc());
        return outMemInfo;
    }

    @Override
    public TdBox toTdbox() {
        // The base conversion supplies the converted port data that both NonLinActFuncTdb variants
        // take for their ports.
        TdBox tdBox = super.toTdbox();
        NonLinActFuncTdb nonLinTdbox;
        if (getPortData(lutPort) != null) {
            // Exponents are the log2 of each tensor's first max, cast to int so fractions are
            // truncated; a max of 16 gives 4. The output port's qinfo must already exist, so
            // calcOutDesc has to run before this.
            nonLinTdbox = new NonLinActFuncTdb(tdBox.getTag(),
                    (int) Calc.log2(getPortData(getInPortName()).getQinfo().getMinMaxList().get(0).max),
                    getParamData(lutInExpName).getInt(),
                    (int) Calc.log2(getPortData(lutPort).getQinfo().getMinMaxList().get(0).max),
                    (int) Calc.log2(getOutPortData().getQinfo().getMinMaxList().get(0).max),
                    tdBox.getPortData(getInPortName()),
                    tdBox.getPortData(lutPort),
                    tdBox.getPortData(getOutPortName()),
                    getParamData(memeConstraints).getInt(),
                    getParamData(nonLinTypeName).getString(),
                    getOutPortData().getQinfo().isUnsigned(),
                    getParamData(maskName).getInt());
        } else {
            // Without a LUT, neither the LUT exponents nor the mask are passed; a false flag and
            // an empty list go in their place.
            nonLinTdbox = new NonLinActFuncTdb(tdBox.getTag(),
                    (int)Calc.log2(getPortData(getInPortName()).getQinfo().getMinMaxList().get(0).max),
                    (int)Calc.log2(getOutPortData().getQinfo().getMinMaxList().get(0).max),
                    tdBox.getPortData(getInPortName()),
                    tdBox.getPortData(getOutPortName()),
                    getParamData(memeConstraints).getInt(),
                    getParamData(nonLinTypeName).getString(),
                    false, new ArrayList<>(0),
                    getOutPortData().getQinfo().isUnsigned());
        }
        return nonLinTdbox;
    }
}
