/*
 * Builds the output descriptor of a broadcast step whose output shape comes from a parameter, not
 * from the input. The constructor stores the input descriptor, the target shape and the broadcast
 * list, and marks the box as broadcast-style. It calls calcOutDesc last, because that method reads
 * the shape parameter. Quantization, memory and logic info already on the output port are kept
 * when present, so later recomputation preserves them; otherwise fresh defaults are used.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Shape;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class BroadcastSizeConstriansBox extends SizeConstrainBox{

    public static final String broadcastList = "reshapeList";
    public static final String outputShape = "outputShape";

    public BroadcastSizeConstriansBox(String tag, DTensorDesc in, List<Integer> outShape, List<Integer> brocastList){
        super(tag, 1, 1, false);
        setInPort(getInPortName(0), in);
        setParamData(outputShape, outShape);
        setParamData(broadcastList, brocastList);
        multiInputsType = MultiInputsType.BROADCAST;
        calcOutDesc();
    }

    public BroadcastSizeConstriansBox(BroadcastSizeConstriansBox other) {
        super(other);
        // Parameters are copied before calcOutDesc because the output shape is read from them.
        setParamData(other.getParams());
        calcOutDesc();
    }

    @Override
    public BroadcastSizeConstriansBox copy() {
        return new BroadcastSizeConstriansBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(getInPortName());
        List<Integer> outShape = getParamData(outputShape).getIntList();
        DQinfo outQinfo = calcOutQInfo();
        DMemInfo outMemInfo = calcOutMemInfo(outShape);
        DLogicInfo outLogicInfo = calcOutLogicInfo();
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(),outDesc);
    }
    private DQinfo calcOutQInfo() {
        if(!isQinfoSet(getOutPortName())) return new DQinfo();
        return getPortData(getOutPortName()).getQinfo();
    }
    private DMemInfo calcOutMemInfo(List<Integer> outShape) {
        // Memory info is reused only when it is allocated. When the stored increments outnumber
        // the new shape's dimensions (for example 3 increments for a 2-D shape), they are rebuilt
        // from the shape's dimension distances so they match its rank.
        if(getPortData(getOutPortName())==null || getPortData(getOutPortName()).getMemInfo()==null || !getPortData(getOutPortName()).getMemInfo().isAllocated()){
            return new DMemInfo();
        }
        else{
            DMemInfo memInfo = getPortData(getOutPortName()).getMemInfo();
            if(memInfo.getMemInc().size()>outShape.size()){ // getting shape shorter
                List<Integer> newMemInc = new ArrayList<>(new Shape(outShape).getDimDistances());
                memInfo.setMemInc(newMemInc);
            }
            return memInfo;
        }
     }
    private DLogicInfo calcOutLogicInfo() {
        // A logic info with no SIMD axis counts as unset and is replaced by an empty one.
        if(getPortData(getOutPortName())==null || getPortData(getOutPortName()).getLogicInfo()==null || getPortData(getOutPortName()).getLogicInfo().getSimdAxis().isEmpty()) {
            return new DLogicInfo();
        }
        else{
            return getPortData(getOutPortName()).getLogicInfo();
        }
    }

    @Override
    public int getMaxNumOfDim() {
        return 2;
    }
}
