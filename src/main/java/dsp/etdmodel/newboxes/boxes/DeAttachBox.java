/*
 * Models a one-in, one-out box whose output shape comes from slicing the input and then padding
 * the result. The slice offset, increment and length are stored under the literal keys
 * sliceOffset, sliceInc and sliceLength, while the padding lists and overlap use the static key
 * names. calcOutDesc builds a temporary SliceBox to get the sliced shape, then changes the first
 * one or two dims using the padding lists. Quantization and logic info are copied from the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeAttachBox extends DBox1In1Out {

    /**
     * Param keys. The offset, inc and length names are not used as storage keys; the slice lists
     * live under sliceOffset, sliceInc and sliceLength.
     */
    public static String overlap = "overlap";
    public static String addZpAfter = "addZpAfter";
    public static String addZpBefore = "addZpBefore";
    public static String offset = "offset";
    public static String inc = "inc";
    public static String length = "length";

    public DeAttachBox(String tag) {
        super(tag);

        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(),new DTensorDesc());
    }

    /**
     * addZpBefore is not taken as an argument; it is filled with one zero per input dimension, so
     * a 2-D input gets [0, 0]. calcOutDesc runs last because it reads every list set above.
     */
    public DeAttachBox(String tag,
                       DTensorDesc input,
                       List<Integer> offset,
                       List<Integer> inc,
                       List<Integer> length,
                       List<Integer> addZpAfter,
                       int overlap) {
        this(tag);

        setInPort(getInPortName(), input);
        int nofDim =  input.getShape().size();
        setOffset(offset);
        setInc(inc);
        setLength(length);
        setAddZpAfter(addZpAfter);
        setAddZpBefore(Collections.nCopies(nofDim,0));
        setOverlap(overlap);
        calcOutDesc();
    }

    public DeAttachBox(DeAttachBox box){
        super(box);
    }

    @Override
    public DeAttachBox copy(){
        return new DeAttachBox(this);
    }

    public int getOverlap() {
        return getParamData(overlap).getInt();
    }

    public void setOverlap(int value) {
        this.setParamData(overlap, new Param(Integer.valueOf(value)));
    }

    public List<Integer> getOffset() {
        return getParamData("sliceOffset").getIntList();
    }

    public List<Integer> getInc() {
        return getParamData("sliceInc").getIntList();
    }

    public List<Integer> getLength() {
        return getParamData("sliceLength").getIntList();
    }

    public List<Integer> getAddZpAfter() {
        return getParamData(addZpAfter).getIntList();
    }

    public List<Integer> getAddZpBefore() {
        return getParamData(addZpBefore).getIntList();
    }

    /**
     * Each list is copied into a new ArrayList before it is stored, so later changes to the
     * caller's list do not reach the box.
     */
    private void setOffset(List<Integer> list) {
        this.setParamData("sliceOffset", new Param(new ArrayList<>(list)));
    }

    private void setInc(List<Integer> list) {
        this.setParamData("sliceInc", new Param(new ArrayList<>(list)));
    }

    private void setLength(List<Integer> list) {
        this.setParamData("sliceLength", new Param(new ArrayList<>(list)));
    }

    private void setAddZpAfter(List<Integer> list) {
        this.setParamData(addZpAfter, new Param(new ArrayList<>(list)));
    }
    private void setAddZpBefore(List<Integer> list) {
        this.setParamData(addZpBefore, new Param(new ArrayList<>(list)));
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getPortData(getInPortName());
        List<Integer> outShape = calcOutputShape();

        DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
        // An output mem info that is already set is kept; otherwise a fresh, empty DMemInfo is
        // used.
        DMemInfo outMemInfo = isMemInfoSet(getOutPortName()) ? getOutPort().getMemInfo() : new DMemInfo();
        DLogicInfo outLogicInfo = new DLogicInfo(inDesc.getLogicInfo());

        DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        setOutPort(getOutPortName(), outDesc);
    }

    private List<Integer> calcOutputShape() {
        List<Integer> offsetShape = getParamData("sliceOffset").getIntList();
        List<Integer> incShape = getParamData("sliceInc").getIntList();
        List<Integer> lengthShape = getParamData("sliceLength").getIntList();

        // A throwaway SliceBox turns the input descriptor and the three slice lists into a sliced
        // descriptor; only its shape is used afterwards.
        SliceBox slice = new SliceBox("slice", offsetShape, incShape, lengthShape,
                this.getPortData(this.getInPortName()));
        DTensorDesc inputSliceSbData = new DTensorDesc(slice.getOutPort());

        List<Integer> inputShape = inputSliceSbData.getShape();
        List<Integer> output = new ArrayList<>(inputShape);

        // Dim 0 loses one element before padding. For example, a sliced length of 10 with
        // addZpAfter 2 and addZpBefore 0 gives 10 - 1 + 2 + 0 = 11.
        int outputLengthDim1 = (inputShape.get(0) - 1) + getAddZpAfter().get(0)+getAddZpBefore().get(0);
        output.set(0, outputLengthDim1);

        // Dim 1 is padded without the minus one, so 8 + 1 + 0 = 9. Dims past the second keep their
        // sliced size, and the padding lists need an entry for each dim they adjust.
        if (inputShape.size() > 1) {
            int outputLengthDim2 = (inputShape.get(1)) + getAddZpAfter().get(1)+getAddZpBefore().get(1);
            output.set(1, outputLengthDim2);

        }

        return output;
    }


}
