/*
 * Defines a one-input, one-output copy box described by six integer lists: offset, increment and
 * length, once for the source side and once for the sink side. Each list is stored as a named
 * parameter. The full constructor stores the input descriptor and all six lists, then calls
 * calcOutDesc. calcOutDesc builds the output descriptor from the sink lengths and the input's
 * quantization info. toTdbox turns the box into a CopyAguSrcSnkTdb that carries the same ports and
 * parameters.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.CopyAguSrcSnkTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

public class CopyAguSrcSnkBox extends DBox1In1Out {
    /**
     * Each of these strings is the key under which the matching list is stored with setParamData
     * and read back by its getter.
     */
    public static String offsetSrc = "offsetSrc";
    public static String incSrc = "incSrc";
    public static String lengthSrc = "lengthSrc";
    public static String offsetSnk = "offsetSnk";
    public static String incSnk = "incSnk";
    public static String lengthSnk = "lengthSnk";

    /**
     * Both ports start with empty descriptors, so the box exists before any address lists are
     * supplied.
     */
    public CopyAguSrcSnkBox(String tag) {
        super(tag);
         setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
    }

    public CopyAguSrcSnkBox(String tag, DTensorDesc in, List<Integer> offsetSrc,
                            List<Integer> incSrc, List<Integer> lengthSrc,
                            List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk) {
        // The lists must be stored before calcOutDesc runs, because it reads lengthSnk to build
        // the output shape.
        this(tag);
        setInPort(getInPortName(), in);
        setOffsetSrc(offsetSrc);
        setIncSrc(incSrc);
        setLengthSrc(lengthSrc);
        setOffsetSnk(offsetSnk);
        setIncSnk(incSnk);
        setLengthSnk(lengthSnk);
        calcOutDesc();
    }

    private void setOffsetSrc(List<Integer> list) {
        // Wrapping the list in a new ArrayList means later changes to the caller's list do not
        // alter the stored parameter; the other five setters do the same.
        setParamData(offsetSrc, new Param(new ArrayList<>(list)));
    }

    private void setIncSrc(List<Integer> list) {
        setParamData(incSrc, new Param(new ArrayList<>(list)));
    }

    private void setLengthSrc(List<Integer> list) {
        setParamData(lengthSrc, new Param(new ArrayList<>(list)));
    }

    private void setOffsetSnk(List<Integer> list) {
        setParamData(offsetSnk, new Param(new ArrayList<>(list)));
    }

    private void setIncSnk(List<Integer> list) {
        setParamData(incSnk, new Param(new ArrayList<>(list)));
    }

    private void setLengthSnk(List<Integer> list) {
        setParamData(lengthSnk, new Param(new ArrayList<>(list)));
    }

    public List<Integer> getOffsetSrc(){
        return getParamData(offsetSrc).getIntList();
    }

    public List<Integer> getIncSrc(){
        return getParamData(incSrc).getIntList();
    }

    public List<Integer> getLengthSrc(){
        return getParamData(lengthSrc).getIntList();
    }

    public List<Integer> getOffsetSnk(){
        return getParamData(offsetSnk).getIntList();
    }

    public List<Integer> getIncSnk(){
        return getParamData(incSnk).getIntList();
    }

    public List<Integer> getLengthSnk(){
        return getParamData(lengthSnk).getIntList();
    }

    /**
     * Copy constructor
     */
    public CopyAguSrcSnkBox(CopyAguSrcSnkBox other) {
        // Ports and parameters come only from the base copy constructor, since this class declares
        // no instance fields of its own.
        super(other);
    }

    @Override
    public CopyAguSrcSnkBox copy(){
        return new CopyAguSrcSnkBox(this);
    }

    @Override
    public void calcOutDesc(){
        DTensorDesc inDesc = getInPort();
        // The output shape is taken from the sink lengths alone, so lengthSnk [4, 16] gives an
        // output of shape [4, 16] whatever the input shape is.
        List<Integer> shapeList = getLengthSnk();
        List<Integer> outShape = new ArrayList<>(shapeList);
        // The quantization info is copied into a new DQinfo built from the input's, so output and
        // input do not share one object.
        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        DMemInfo outMemInfo = calcOutMemInfo(outShape);
        DLogicInfo outLogicInfo = calcOutLogicInfo();
        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private DMemInfo calcOutMemInfo(List<Integer> outShape){
        // Memory info already assigned to the output port is kept across recalculation; otherwise
        // the output gets a fresh DMemInfo.
        if (!isMemInfoSet(getOutPortName())) {
            return new DMemInfo();
        }
        return getPortData(getOutPortName()).getMemInfo();
    }

    private DLogicInfo calcOutLogicInfo(){
        // The existing logic info is reused only if the output port has one with a non-empty SIMD
        // axis list; a missing port, missing info or empty axis list all fall back to a new
        // DLogicInfo.
        if(getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getLogicInfo() != null
        && !getPortData(getOutPortName()).getLogicInfo().getSimdAxis().isEmpty()){
            return getPortData(getOutPortName()).getLogicInfo();
        }
        return new DLogicInfo();
    }

    @Override
    public TdBox toTdbox(){
        // The base class builds a generic TdBox, and its ports and parameters are then moved into
        // the specialised type under the same tag.
        TdBox tdBox = super.toTdbox();
        CopyAguSrcSnkTdb cpTdBox = new CopyAguSrcSnkTdb(tdBox.getTag());
        cpTdBox.setAllPortsAndParams(tdBox);
        return cpTdBox;
    }
}
