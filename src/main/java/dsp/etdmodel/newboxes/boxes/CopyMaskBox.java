/*
 * Defines a one-input, one-output masked copy box. Its output descriptor follows the input's shape
 * and memory info. The box also carries a mask value, a writeOut2In flag and a process index. The
 * mask and the flag are stored as parameters, while the process index lives only in a field.
 * toTdbox passes all three, along with both port descriptors, into a CopyMaskTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.CopyMaskTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

public class CopyMaskBox extends DBox1In1Out {
    /**
     * The mask is held both here and as the "maskVal" parameter; getMask and toTdbox read this
     * field.
     */
    protected Integer maskVal;
    public static String writeOut2In = "writeOut2In";
    public static final int SIMD = 32;
    /**
     * processIdx is not a parameter, so the copy constructor and toTdbox must pass it on
     * explicitly.
     */
    private int processIdx = 0;

    public CopyMaskBox(String tag){
        super(tag);
        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
        // The mask defaults to -1 and writeOut2In to false until a constructor supplies them.
        setMask(-1);
        setWriteOut2In(false);
    }

    public CopyMaskBox(String tag, DTensorDesc input){
        this(tag);
        setInPort(getInPortName(), input);
        calcOutDesc();
    }

    public CopyMaskBox(String tag, DTensorDesc input, DTensorDesc output, Integer Mask, boolean writeOut2In, int processIdx){
        this(tag);
        setInPort(getInPortName(), input);
        // The caller's output descriptor is set before calcOutDesc, so that descriptor is updated
        // in place rather than replaced.
        setOutPort(getOutPortName(), output);

        calcOutDesc();
        setMask(Mask);
        setWriteOut2In(writeOut2In);
        setProcessIdx(processIdx);
    }

    public CopyMaskBox(String tag, DTensorDesc input, Integer Mask, boolean writeOut2In, int processIdx){
        // The constructor chain runs through the input-only constructor, so the output is computed
        // before the mask, the flag and then the index are set.
        this(tag, input, Mask, writeOut2In);
        setProcessIdx(processIdx);
    }

    public CopyMaskBox(String tag, DTensorDesc input, Integer Mask, boolean writeOut2In){
        this(tag, input);
        setMask(Mask);
        setWriteOut2In(writeOut2In);
    }

    public CopyMaskBox(String tag, DTensorDesc input, Integer Mask){
        this(tag, input);
        setMask(Mask);
        setWriteOut2In(false);
    }

    /**
     * Copy constructor
     */
    public  CopyMaskBox(CopyMaskBox other) {
        super(other);
        // The mask and the process index live in fields, so they are copied here explicitly.
        setMask(other.getMask());
        setWriteOut2In(other.getWriteOut2In());
        setProcessIdx(other.getProcessIdx());
    }

    public Integer getMask() {
        return maskVal;
    }

    public void setMask(Integer maskVal) {
        setParamData("maskVal", new Param(maskVal));
        this.maskVal = maskVal;
    }

    public boolean getWriteOut2In() {
        return getParamData(writeOut2In).getBoolean();
    }

    public void setWriteOut2In(boolean writeOut2In) {
        setParamData(CopyMaskBox.writeOut2In, new Param(writeOut2In));
    }

    @Override
    public void setProcessIdx(int processIdx) {
        this.processIdx = processIdx;
    }
    @Override
    public int getProcessIdx() {
        return this.processIdx;
    }

    @Override
    public CopyMaskBox copy(){
        return new CopyMaskBox(this);
    }

    @Override
    public void calcOutDesc(){
        // An existing output descriptor is reused when present. Its shape and memory info are
        // always overwritten from the input, while its logic and quantization info are filled in
        // through copyIfNull.
        DTensorDesc output = ((getOutPort() == null) ? new DTensorDesc() : getOutPort());
        DTensorDesc input = getInPort();
        output.setShape(input.getShape());
        output.setMemInfo(input.getMemInfo());
        output.getLogicInfo().copyIfNull(input.getLogicInfo());
        output.getQinfo().copyIfNull(input.getQinfo());

        // The descriptor is written back so that the port data records the edits made above.
        setOutPortData(getOutPortName(), output); // to update changes

    }

    @Override
    public TdBox toTdbox(){
        TdBox tdBox = super.toTdbox();
        // Port descriptors come from the TdBox built by the base class, while the mask and the
        // index come from this box's fields.
        return new CopyMaskTdb(getTag(),
                maskVal, tdBox.getPortData(getInPortName()),
                tdBox.getPortData(getOutPortName()), getWriteOut2In(), processIdx);
    }
}
