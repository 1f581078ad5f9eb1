package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MaxVectorTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

/**
 * Finds the maximum of a matrix along one axis and returns a 1xN vector with the max values.
 * Param chIdx selects N: when chIdx is 0, N is input dimension 1; otherwise N is input dimension 0.
 * The output Q info and logic info are copied from the input.
 */

public class MaxVectorBox extends DBox1In1Out {

    public static String chIdxParam = "chIdx";

    public MaxVectorBox(String tag, DTensorDesc in, int chIdx) {
        super(tag);

        setInPort(getInPortName(), in);
        setParamData(chIdxParam, chIdx);
        calcOutDesc();
    }

    @Override
    public MaxVectorBox copy() {
        return new MaxVectorBox(this);
    }

    public MaxVectorBox(MaxVectorBox other) {
        super(other);
    }

    @Override
    public void calcOutDesc() {
        final DTensorDesc inDesc = getPortData(getInPortName());

        // For example, input shape [8, 64] gives N = 64 when chIdx is 0 and N = 8 otherwise.
        int hwDimSize = getParamData(chIdxParam).getInt() == 0 ? inDesc.getShape().get(1) : inDesc.getShape().get(0);

        // List.of is unmodifiable, so later code cannot change this shape in place.
        List<Integer> outShape = List.of(1, hwDimSize);

        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        DMemInfo outMemInfo = calcOutMemInfo();
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());

        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private DMemInfo calcOutMemInfo() {
        if ((getPortData(getOutPortName()) == null) ||
                (getPortData(getOutPortName()).getMemInfo() == null) ||
                (!getPortData(getOutPortName()).getMemInfo().isAllocated()))
        {
            // An output that is not yet allocated defaults to the L1_SDSPA bank. An allocated one
            // is kept.
            return new DMemInfo(MemBankNames.L1_SDSPA);
        }
        return getPortData(getOutPortName()).getMemInfo();
    }

    @Override
    public TdBox toTdbox() {
        // Built from the base TdBox and then moved into a MaxVectorTdb with the same tag, ports
        // and params.
        final TdBox tdBox = super.toTdbox();

        MaxVectorTdb tdb = new MaxVectorTdb(tdBox.getTag());

        tdb.setAllPortsAndParams(tdBox);

        // Passes the input logic size along its first SIMD dimension, together with that
        // dimension's index.
        tdb.setParamData(MaxVectorTdb.simdInLogicSizeParam, getInPort().getLogicSize(getInPort().getSimdFirstDim()));
        tdb.setParamData(MaxVectorTdb.simdIdxParam, getInPort().getSimdFirstDim());

        return tdb;
    }
}
