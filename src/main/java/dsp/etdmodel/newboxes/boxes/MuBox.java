/*
 * Describes a box that reshapes a three-dimensional input into the output layout used by the MU
 * stage, with 16-bit quantization and the MU SIMD width. calcOutDesc rescales the HW dimension
 * from the ifmap SIMD width to the MU SIMD width and collapses dimension 1 to 1. It keeps the
 * groups dimension, places new memory in L1_SDSPA, and updates the SIMD axis for the new width.
 * toTdbox converts the box into a MuTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MuTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

public class MuBox extends DBox1In1Out {
    private final int MU_SIMD = 16;
    private final int IFMAP_SIMD = 32;
    private final int HW_DIM = 0;
    private final int GROUPS_DIM = 2;

    public MuBox(String tag, DTensorDesc input) {
        super(tag);

        // The input must be set before calcOutDesc, which reads its shape, quantization and logic
        // info.
        this.setInPort(this.getInPortName(),input);

        this.calcOutDesc();
    }

    public MuBox(MuBox original) {
        // The copy is not recomputed here, so its descriptors come from the base copy.
        super(original);
    }

    @Override
    public MuBox copy() {
        return new MuBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = this.getPortData(this.getInPortName());

        // HW dim is rescaled from the ifmap simd width to the MU simd width
        List<Integer> outShape =  List.of(
                (inDesc.getShape().get(HW_DIM)*IFMAP_SIMD)/MU_SIMD,
                1,
                inDesc.getShape().get(GROUPS_DIM));

        DQinfo outQinfo = this.calcOutQInfo(inDesc);
        DMemInfo outMemInfo = this.calcOutMemInfo(outShape);
        DLogicInfo outLogicInfo = this.calcOutLogicInfo(inDesc);
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        this.setOutPort(this.getOutPortName(), outDesc);
    }

    private DQinfo calcOutQInfo(DTensorDesc inDesc) {
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        // The input's quantization info is kept except for the bit width, which is forced to 16.
        outQinfo.setnBits(16);
        return outQinfo;
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // An allocated output memory descriptor is reused. Otherwise a new L1_SDSPA descriptor is
        // created with increments from getDimDistances of the output shape.
        if(this.getPortData(this.getOutPortName())!=null && this.getPortData(this.getOutPortName()).getMemInfo() != null && this.getPortData(this.getOutPortName()).getMemInfo().isAllocated()){
            return this.getPortData(this.getOutPortName()).getMemInfo();
        }

        DMemInfo memInfo = new DMemInfo(MemBankNames.L1_SDSPA);
        memInfo.setMemInc(new Shape(outShape).getDimDistances());
        return memInfo;
    }
    private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc) {
        DLogicInfo inLogicInfo =inDesc.getLogicInfo();
        // This check only runs when JVM assertions are enabled; otherwise an input with several
        // SIMD axes passes through unchecked.
        assert(inLogicInfo.getSimdAxis().size()==1) : "need to add support for multiple simd axes";
        DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        // Rescales the SIMD axis from the input's width to MU_SIMD, passing the input's first SIMD
        // dimension.
        outLogicInfo.updateSimdAxisOnSimdSizeChange(MU_SIMD,inDesc.getSimdFirstDim());
        return  outLogicInfo;
    }


    @Override
    public MuTdb toTdbox() {
        // The base conversion supplies the tag, ports and params, which are copied into a new
        // MuTdb.
        TdBox tdBox = super.toTdbox();
        MuTdb tdb = new MuTdb(tdBox.getTag());

        tdb.setAllPortsAndParams(tdBox);
        return tdb;
    }

}
