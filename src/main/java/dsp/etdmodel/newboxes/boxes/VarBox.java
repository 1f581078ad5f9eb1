/*
 * Computes the output descriptor of a variance step from two inputs: the ifmap supplies the
 * quantization ranges and the CG size, and the mu input supplies the shape and SIMD layout. Shapes
 * are indexed as HW, CG and groups dims. The output narrows the SIMD width from MU_SIMD to
 * VAR_SIMD and grows the HW dim by the same ratio, while the CG dim collapses to 1. Memory is
 * placed in L1_SDSPA unless an allocated output already exists, and toTdbox hands the ports and
 * params to a VarTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.VarTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/*
    Variance box: takes the ifmap and the mu input and produces a 32 bit output
 */
public class VarBox extends DBox {

    public static String outPort = "output";
    public static String ifmapPort = "ifmap";
    public static String muInputPort = "muInput";

    private final int VAR_SIMD = 8;
    private final int MU_SIMD =  16;

    private final int HW_DIM = 0;
    private final int CG_DIM = 1;
    private final int GROUPS_DIM = 2;

    public VarBox(String tag, DTensorDesc ifmap, DTensorDesc muInput) {
        super(tag);
        setInPort(ifmapPort, ifmap);
        setInPort(muInputPort, muInput);
        calcOutDesc();
    }

    public VarBox(VarBox other) {
        super(other);
    }

    @Override
    public VarBox copy() {
        return new VarBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc ifmapDesc = getPortData(ifmapPort);
        DTensorDesc inMuDesc = getPortData(muInputPort);

        // E.g. a mu shape [4, c, 3] gives [4*16/8, 1, 3] = [8, 1, 3].
        List<Integer> outShape = List.of(inMuDesc.getShape().get(HW_DIM) * MU_SIMD / VAR_SIMD, 1, inMuDesc.getShape().get(GROUPS_DIM));
        DQinfo outQinfo = calcOutQInfo(ifmapDesc);
        DMemInfo outMemInfo = calcOutMemInfo(outShape);
        DLogicInfo outLogicInfo = calcOutLogicInfo(inMuDesc);
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(outPort, outDesc);
    }

    private DQinfo calcOutQInfo(DTensorDesc inDesc){
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        List<DMinMax> origMinMaxList = outQinfo.getMinMaxList();
        List<DMinMax> newMinMaxList = new ArrayList<>();

        int C = inDesc.getShape().get(CG_DIM);

        double mulValue = Math.sqrt(1.0 / C);

        // For C = 16: mulValue is 0.25, mulExp is -2, deltaExp is -(-4 - (-4)) = 0 and S is 4, so
        // newExpVal reduces to 2*log2(max), and an input max of 8 becomes the range ±64.
        int mulExp = (int) Math.ceil(Calc.log2((mulValue)));
        int deltaExp = -(int)(2.0 * Math.ceil(Calc.log2(mulValue)) - Math.floor(Calc.log2(1.0 / C)));
        int S = (int) Math.ceil(Calc.log2(C));

        for(int i=0; i<origMinMaxList.size(); i++){
            double expVal = Calc.log2(origMinMaxList.get(i).max);
            double newExpVal = 2.0 * (expVal + 1.0 + mulExp) + 1.0 + (deltaExp + S) - 3.0;
            double newMaxMlVal = Math.pow(2.0, newExpVal);
            // The new range is symmetric around zero; only the input max is used.
            newMinMaxList.add(new DMinMax(-newMaxMlVal, newMaxMlVal));
        }
        outQinfo.setMinMaxList(newMinMaxList);
        outQinfo.setnBits(32);

        return outQinfo;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape){
        // An already allocated output memory info is returned as it is, so recomputing the
        // descriptor keeps its allocation; otherwise fresh strides come from the output shape.
        if(getPortData(outPort) == null || getPortData(outPort).getMemInfo() == null || !getPortData(outPort).getMemInfo().isAllocated()){
            DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
            memInfo.setMemInc(new Shape(outShape).getDimDistances());


            return memInfo;
        }
        else
            return getPortData(outPort).getMemInfo();
    }

    private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc){
        DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        // This check runs only when Java assertions are enabled.
        assert inLogicInfo.getSimdAxis().size() == 1: "need to add support for multiple simd axes";

        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        // Resizes the SIMD axis to VAR_SIMD, the same width used to scale the HW dim in
        // calcOutDesc.
        outLogicInfo.updateSimdAxisOnSimdSizeChange(VAR_SIMD, inDesc.getSimdFirstDim());

        return  outLogicInfo;
    }

    @Override
    public VarTdb toTdbox() {
        TdBox tdBox = super.toTdbox();
        VarTdb tdb = new VarTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);
        return tdb;
    }

}
