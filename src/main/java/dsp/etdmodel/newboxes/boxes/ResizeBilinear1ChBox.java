/*
 * Derives an output tensor description for a one-channel bilinear resize, taking the output size
 * from stored box parameters rather than from the input shape. Each parameter lives in the
 * inherited param store under the string keys declared below. The full constructor fills the input
 * port and all parameters before it calls calcOutDesc, which reads them back through the getters.
 * The output copies the input's logic info, and it keeps the quantization and memory info already
 * on the output port when they are set, so a later recalculation does not drop them.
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

public class ResizeBilinear1ChBox extends DBox1In1Out
{
    // box params:
    public static String nItemsOutY = "nItemsOutY";
    public static String nItemsOutX = "nItemsOutX";
    public static String quantOut = "quantOut";
    public static String halfPixelCenter = "halfPixelCenter";
    public static final String originalH = "originalH";
    public static final String originalW = "originalW";
    public static String modeNearest = "modeNearest";

    /**
     * Both ports start with empty descriptions, so the out-port checks in calcOutQInfo and
     * calcOutMemInfo have a description to look at on the first calcOutDesc.
     */
    public ResizeBilinear1ChBox(String tag)
    {
        super(tag);
        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
    }

    /**
     * The parameters must be stored before calcOutDesc runs, because it reads the output size back
     * through getnItemsOutX and getnItemsOutY. halfPixelCenter, originalH, originalW and
     * modeNearest are stored, but calcOutDesc does not read them.
     */
    public ResizeBilinear1ChBox(String tag, DTensorDesc input,  int nItemsOutX, int nItemsOutY, boolean halfPixelCenter, int originalH, int originalW,boolean modeNearest)
    {
        this(tag);
        setInPort(getInPortName(), input);
        setnItemsOutX(nItemsOutX);
        setnItemsOutY(nItemsOutY);
        setHalfPixelCenter(halfPixelCenter);
        setOriginalH(originalH);
        setOriginalW(originalW);
        setModeNearest(modeNearest);
        calcOutDesc();
    }

    public ResizeBilinear1ChBox(ResizeBilinear1ChBox source)
    {
        super(source);
    }

    @Override
    public ResizeBilinear1ChBox copy()
    {
        return new ResizeBilinear1ChBox(this);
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

    public boolean getHalfPixelCenter() {
        return getParamData(halfPixelCenter).getBoolean();
    }
    public void setHalfPixelCenter(boolean value) {
        setParamData(halfPixelCenter, value);
    }
    public int getOriginalH() {
        return getParamData(originalH).getInt();
    }
    public void setOriginalH(int value) {
        setParamData(originalH, value);
    }
    public int getOriginalW() {
        return getParamData(originalW).getInt();
    }
    public void setOriginalW(int value) {
        setParamData(originalW, value);
    }

    public boolean getModeNearest() {
        return getParamData(modeNearest).getBoolean();
    }
    public void setModeNearest(boolean value) {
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
     * Keeps the out-port quantization info only when it has at least one min/max entry. In every
     * other case, including the first call, where the port holds an empty description, it returns
     * a fresh DQinfo.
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
     * Memory info that is already allocated on the output port is returned as it is, so
     * recalculating after allocation keeps it. Otherwise a new L2 description is made with no
     * memory increments set.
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
     * Starts from a copy of the input logic info and updates the last-vector element count from
     * the single SIMD axis and the post-padding. The assert is checked only when Java assertions
     * are enabled.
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
