/*
 * Applies a ReLU-style operation on one input and one output, built on SizeConstrainBox with the
 * GENERIC multi-input type. The output keeps the input's shape and logic info. Its signedness
 * comes from the isOutput8U param, and each min/max range becomes symmetric around the input max
 * scaled by 2^-inputShift. toTdbox builds a ReluTdb whose isOutput8U is read back from the output
 * port's quantization info.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.ReluTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReluBox extends SizeConstrainBox {


    /**
     * Keys into the param map; the shiftMlOut key is stored under the string "mlOut".
     */
    public static String funcName = "funcName";
    public static String alpha = "alpha";
    public static String alphaShift = "alphaShift";
    public static String inputShift = "inputShift";
    public static String reluThHigh = "reluThHigh";
    public static String isOutput8U = "isOutput8U";
    public static String shiftMlOut = "mlOut";

    public ReluBox(String tag) {
        // Sets no operation params and computes no output descriptor.
        super(tag, 1, 1, SizeConstrainBox.MultiInputsType.GENERIC, false);
    }

    public ReluBox(String tag, DTensorDesc in, int rh, int alpha, int alphaShift, int shiftIn, String func, int shiftMl, boolean unsignedOutputFlag) {
        super(tag, 1, 1, Arrays.asList(in), SizeConstrainBox.MultiInputsType.GENERIC, false);
        setParamData(this.funcName, new Param(func));
        setParamData(this.reluThHigh, new Param(rh));
        setParamData(this.alpha, new Param(alpha));
        setParamData(this.alphaShift, new Param(alphaShift));
        setParamData(this.inputShift, new Param(shiftIn));
        setParamData(this.shiftMlOut, new Param(shiftMl));
        setParamData(this.isOutput8U, unsignedOutputFlag);
        // Must follow the param writes, because calcOutQInfo reads isOutput8U and inputShift.
        calcOutDesc();
    }

    public ReluBox(ReluBox a) {
        super(a);
    }

    public Integer getReluThHigh() {
        return getParamData(this.reluThHigh).getInt();
    }

    public Integer getAlpha() {
        return getParamData(this.alpha).getInt();
    }

    public String getFuncName() {
        return getParamData(this.funcName).toString();
    }

    @Override
    public ReluBox copy() {
        return new ReluBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(this.getInPortName(0));
        // The shape is copied unchanged, element for element.
        List<Integer> outShape = new ArrayList<>(inDesc.getShape());

        //qInfo
        DQinfo outQinfo = calcOutQInfo();

        //logic info -> copy from input, assume no pad
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());

        //memInfo -> keep the output memInfo if set, otherwise a new empty one
        DMemInfo outMemInfo = calcOutMemInfo(outShape);

        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(this.getOutPortName(0), outDesc);
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // An output memory info that is already set is kept, so recomputation does not drop it;
        // otherwise an empty DMemInfo is used.
        if (!isMemInfoSet(this.getOutPortName())) {
            return new DMemInfo();
        } else {
            return getPortData(this.getOutPortName()).getMemInfo();
        }
    }

    private DQinfo calcOutQInfo() {
        // qInfo -> signedness taken from the isOutput8U param
        DTensorDesc inDesc = getPortData(this.getInPortName());
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        outQinfo.setUnsigned(getParamData(this.isOutput8U).getBoolean());

        // update min max according to changes done by shift stage
        int shiftIn = getParamData(this.inputShift).getInt();
        List<DMinMax> origMinMaxList = outQinfo.getMinMaxList();
        List<DMinMax> newMinMaxList = new ArrayList<>();
        for (int i = 0; i < origMinMaxList.size(); i++) {
            // Each entry's stored min is discarded and replaced by the negated scaled max. Max 100
            // with inputShift 2 becomes [-25, 25]; a negative shift enlarges the range.
            double newMaxMlVal = origMinMaxList.get(i).max * Math.pow(2, -shiftIn);
            newMinMaxList.add(new DMinMax(-newMaxMlVal, newMaxMlVal));
        }
        outQinfo.setMinMaxList(newMinMaxList);
        return outQinfo;
    }

    @Override
    public ReluTdb toTdbox() {
        TdBox tdBox = super.toTdbox();
        ReluTdb tdb = new ReluTdb(tdBox.getTag());
        //copy the common properties
        tdb.setAllPortsAndParams(tdBox);
        // The flag comes from the quantization info on the output port, not from the param, so the
        // Tdb matches the descriptor currently on the output.
        boolean isOutputUnsigned = getOutPortData().getQinfo().isUnsigned();
        tdb.setParamData(isOutput8U, new Param(isOutputUnsigned));
        return tdb;
    }
}
