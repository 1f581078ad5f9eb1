/*
 * Derives the output tensor description for one tile of a bilinear resize. The stored parameters
 * are the tile's output size, start offsets, per-axis rates and a nearest-mode flag, all kept in
 * the inherited param store under the keys below. The full constructor stores the input port and
 * every parameter, then calls calcOutDesc. That method builds the output shape from the tile size
 * alone, copies the input's logic info, and keeps any quantization or allocated memory info that
 * is already on the output port.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.List;

public class ResizeBilinearTileBox extends DBox1In1Out
{
    // box params:
    public static String nItemsOutY = "nItemsOutY";
    public static String nItemsOutX = "nItemsOutX";
    public static String quantOut = "quantOut";
    public static String startX = "startX";
    public static String startY = "startY";

    public static String rateX = "rateX";

    public static String rateY = "rateY";
    public static String modeNearest = "modeNearest";


    /**
     * Both ports start with empty descriptions, so the output-port checks made during calcOutDesc
     * work on the first call.
     */
    public ResizeBilinearTileBox(String tag)
    {
        super(tag);
        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
    }

    /**
     * The arguments ratex and ratey are stored under the rateX and rateY keys. calcOutDesc reads
     * only nItemsOutX and nItemsOutY, so the start offsets, rates and mode flag are carried along
     * for whatever consumes the box, not used in the shape.
     */
    public ResizeBilinearTileBox(String tag, DTensorDesc input, int nItemsOutX, int nItemsOutY, int startX, int startY,int ratex,int ratey,boolean modeNearest)
    {
        this(tag);
        setInPort(getInPortName(), input);
        setnItemsOutX(nItemsOutX);
        setnItemsOutY(nItemsOutY);
        setStartX(startX);
        setStartY(startY);
        setRateX(ratex);
        setRateY(ratey);
        setModeNearest(modeNearest);
        calcOutDesc();
    }

    public ResizeBilinearTileBox(ResizeBilinearTileBox source)
    {
        super(source);
    }

    @Override
    public ResizeBilinearTileBox copy()
    {
        return new ResizeBilinearTileBox(this);
    }

    // setters / getters:
    public int getnItemsOutX() {
        return getParamData(nItemsOutX).getInt();
    }

    public void setnItemsOutX(int value) {
        setParamData(nItemsOutX, value);
    }

    public int getnItemsOutY() {
        return getParamData(nItemsOutY).getInt();
    }

    public void setnItemsOutY(int value) {
        setParamData(nItemsOutY, value);
    }

    public int getStartX() {
        return getParamData(startX).getInt();
    }

    public void setStartX(int value) {
        setParamData(startX, value);
    }

    public int getStartY() {
        return getParamData(startY).getInt();
    }

    public void setStartY(int value) {
        setParamData(startY, value);
    }

    public int getRateX() {
        return getParamData(rateX).getInt();
    }

    public void setRateX(int value) {
        setParamData(rateX, value);
    }

    public int getRateY() {
        return getParamData(rateY).getInt();
    }

    public void setRateY(int value) {
        setParamData(rateY, value);
    }

    public boolean getModeNearest() {
        return getParamData(modeNearest).getBoolean();
    }

    /**
     * Because this setter is private, the full constructor is the only place in this class that
     * sets modeNearest.
     */
    private void setModeNearest(boolean value) {
        setParamData(modeNearest, value);
    }

    @Override
    public void calcOutDesc()
    {
        final DTensorDesc inDesc = getPortData(getInPortName());
        final List<Integer> outShape = Arrays.asList(getnItemsOutX(), getnItemsOutY(), 1);
        final DQinfo outQinfo = calcOutQInfo();
        final DMemInfo outMemInfo = calcOutMemInfo();
        final DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo()); // fixme - implement
        final DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    /**
     * An existing output qinfo counts as set only when its min/max list is non-empty. Otherwise a
     * new empty DQinfo replaces it.
     */
    private DQinfo calcOutQInfo()
    {
        if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getQinfo() != null && !getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty())
        {
            return getPortData(getOutPortName()).getQinfo();
        }
        return new DQinfo();
    }

    /**
     * An allocated memory description on the output port takes priority. Without one, the box gets
     * a fresh L2 DMemInfo whose increments are left unset.
     */
    private DMemInfo calcOutMemInfo()
    {
        if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getMemInfo() != null && getPortData(getOutPortName()).getMemInfo().isAllocated())
        {
            return getPortData(getOutPortName()).getMemInfo();
        }
        final DMemInfo memInfo = new DMemInfo(MemBankNames.L2);
        // todo - need to calc mem-inc
        return memInfo;
    }

    /**
     * Copies the input logic info and updates the last-vector element count from its single SIMD
     * axis; the assert is checked only when assertions are enabled.
     */
    private DLogicInfo calcOutLogicInfo(final DTensorDesc inDesc)
    {
        final DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        assert (inLogicInfo.getSimdAxis().size() == 1) : "need to add support for multiple simd axes";
        final DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        outLogicInfo.setUpdateLastVecNofElements(inLogicInfo.getSimdAxis(0).simdSize, inLogicInfo.getSimdAxis(0).lastVecNofElements, inLogicInfo.getPostPad());
        return outLogicInfo;
    }

}
