/*
 * Describes a box that adds a zero point to SIMD-packed data. It turns a length given in elements
 * into a count of SIMD vectors, and that count becomes the first output dimension. Two integer
 * parameters are stored both in the param store and in fields, but calcOutDesc reads only the
 * param store. From them it builds the output shape, L2 memory increments taken from that shape,
 * and logic info whose padding and SIMD axis are matched to the new rank.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

public class SimdAddZpBox extends DBox1In1Out
{
    private static String inPort = "in";
    private static String outPort = "out";
    /**
     * These fields are written by the setters, but the getters and calcOutDesc read the param
     * store instead.
     */
    private int dim0WithotZp;
    private int dim1value;

    /**
     * The constructors use the port names directly, and the overrides below return the same
     * strings, so both routes address the same ports.
     */
    public SimdAddZpBox(String tag)
    {
        super(tag);
        this.setInPort(inPort, new DTensorDesc());
        this.setOutPort(outPort, new DTensorDesc());
    }

    /**
     * The parameters and the input are set before calcOutDesc, which needs both the input's SIMD
     * size and the stored dim0WithotZp.
     */
    public SimdAddZpBox(String tag, int dim0WithotZp, int dim1value, DTensorDesc in)
    {
        this(tag);
        this.setDim0WithotZp(dim0WithotZp);
        this.setDim1value(dim1value);
        this.setInPort(inPort, in);
        calcOutDesc();
    }

    public SimdAddZpBox(SimdAddZpBox source)
    {
        super(source);
    }

    public int getDim0WithotZp()
    {
        return this.getParamData("dim0WithotZp").getInt();
    }

    public void setDim1value(int dim1value)
    {
        this.setParamData("dim1value", new Param(dim1value));
        this.dim1value = dim1value;
    }

    public int getDim1value()
    {
        return this.getParamData("dim1value").getInt();
    }

    public void setDim0WithotZp(int dim0WithotZp)
    {
        this.setParamData("dim0WithotZp", new Param(dim0WithotZp));
        this.dim0WithotZp = dim0WithotZp;
    }

    @Override
    public SimdAddZpBox copy()
    {
        return new SimdAddZpBox(this);
    }

    @Override
    public String getInPortName()
    {
        return inPort;
    }

    @Override
    public String getOutPortName()
    {
        return outPort;
    }

    @Override
    public void calcOutDesc()
    {
        final DTensorDesc inDesc = getPortData(getInPortName());
        final int dim0WithotZp = getParamData("dim0WithotZp").getInt();
        final int simdSize = inDesc.getSimdSize();
        // Dividing by simdSize / 1.0 forces floating-point division so the ceiling rounds up. With
        // dim0WithotZp 70 and a SIMD size of 32: 70 / 32.0 = 2.1875, which gives 3 vectors.
        final int dim1Out = (int) Math.ceil(dim0WithotZp / (simdSize / 1.0));
        final int dim2Out = getParamData("dim1value").getInt();
        // Example result: [3, dim1value]. List.of makes the list immutable.
        final List<Integer> outShape = List.of(dim1Out, dim2Out);
        final DQinfo outQinfo = calcOutQInfo();
        final DMemInfo outMemInfo = calcOutMemInfo(outShape);
        final DLogicInfo outLogicInfo = calcOutLogicInfo(outShape);
        final DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private DQinfo calcOutQInfo()
    {
        if (getPortData(getOutPortName()) != null && getPortData(getOutPortName()).getQinfo() != null && !getPortData(getOutPortName()).getQinfo().getMinMaxList().isEmpty())
        {
            return getPortData(getOutPortName()).getQinfo();
        }
        return new DQinfo();
    }

    /**
     * The increments come straight from the output shape's dimension distances. Unlike
     * calcOutQInfo, this never reuses memory info already on the output port.
     */
    private DMemInfo calcOutMemInfo(final List<Integer> outShape)
    {
        final DMemInfo outMemInfo = new DMemInfo(MemBankNames.L2);
        outMemInfo.setMemInc(new Shape(outShape).getDimDistances());
        return outMemInfo;
    }

    private DLogicInfo calcOutLogicInfo(final List<Integer> outShape)
    {
        final DTensorDesc inDesc = getPortData(getInPortName());
        final DLogicInfo inLogicInfo = inDesc.getLogicInfo();
        assert (inLogicInfo.getSimdAxis().size() == 1) : "need to add support for multiple simd axes";
        final DLogicInfo outLogicInfo = new DLogicInfo(inLogicInfo);
        // Pads each padding list with zeros until it covers every output dimension. Lists that are
        // already long enough are left unchanged.
        while (outLogicInfo.getPrePad().size() < outShape.size())
        {
            outLogicInfo.getPrePad().add(0);
            outLogicInfo.getPostPad().add(0);
        }
        DSimdAxis inSimdAxis = inLogicInfo.getSimdAxis().get(0);
        int simdSize = inSimdAxis.simdSize;
        int simdIdx = inSimdAxis.axis;
        // The second argument is the remainder of elements in the last vector. With 70 and 32 it
        // is 6; an exact multiple gives 0. simdSize must be non-zero or the modulo throws, and the
        // SIMD axis index must be 0 or 1 for outShape.get to succeed.
        final DSimdAxis outSimdAxis = new DSimdAxis(simdIdx, getDim0WithotZp() % simdSize, simdSize, outShape.get(simdIdx));
        outLogicInfo.setSimdAxis(List.of(outSimdAxis));
        return outLogicInfo;
    }
}
