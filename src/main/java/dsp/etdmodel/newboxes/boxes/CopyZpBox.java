/*
 * Copies a tensor with one input and one output: it slices the input by per-dimension offset,
 * increment and length, can pad it, and can shift it right and turn unsigned data into signed. All
 * settings are stored as named parameters through the setters. The constructors chain into the
 * full constructor, which stores the parameters, binds the input descriptor and then calls
 * calcOutDesc. calcOutDesc builds the output shape, logic info and Q-info by running a temporary
 * SliceBox over the input and scaling its min/max by the shift. toTdbox turns the stored
 * parameters into a CopyEngTdb engine.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.List;

/*
    This box performs zero padding (insertion of zero values to existing mantissa) and data copying (filling new mantissa
    with existing mantissa).
    List<Integer> prePad: Default pre-padding
    List<Integer> postPad: Default post-padding
    List<Integer> inc: Which entries to take from each dimension? If, e.g., egInc=[1,2], this will fetch every second
         entry from the second dimension only
    List<Boolean> padQinfo: For each dimension, should we re-compute Q-info if additional values are added?
 */
public class CopyZpBox extends DBox1In1Out {

    //--------------------------------------------------------------------------------------
    // VARIABLES
    //--------------------------------------------------------------------------------------
    public static String padQinfoFlag = "padQinfoFlag";
    /**
     * Parameter key for the shift count; calcOutDesc divides each min and max by two to the power
     * of this count.
     */
    public static String mantShift = "mantShift"; // shift to n times right.

    //--------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //--------------------------------------------------------------------------------------
    public CopyZpBox(String tag) {
        super(tag);
        super.realEngine=true;

        // Ports
        setInPort(getInPortName(), new DTensorDesc());
        // Both ports start with empty descriptors, so this constructor alone gives no real shape;
        // the full constructor replaces the input port and computes the output.
        setOutPort(getOutPortName(), new DTensorDesc());
    }

    public CopyZpBox(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padQinfo,
                     int padValue, List<Integer> offset, List<Integer> inc, List<Integer> length,DTensorDesc in){


        // Each list should hold one entry per input dimension; the setters store new ArrayList
        // copies, so the caller's later edits do not reach the stored parameters.
        this(tag);
        setBeforePad(beforePad);
        setAfterPad(afterPad);
        setPadQinfo(padQinfo);
        setPadValue(padValue);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        // The shift and sign flag must be stored before calcOutDesc runs, because it reads both
        // back from the parameters.
        setMantShift(0);
        setUnsigned2Signed(false); // default

        setInPort(getInPortName(),in);
        // This must follow setInPort, since calcOutDesc reads the input port data.
        calcOutDesc();
    }

    /**
     * Default box: zero pads, no Q-info padding, offset 0, increment 1 and length equal to the
     * input shape, so the whole tensor is copied.
     */
    public CopyZpBox(String tag, DTensorDesc in){
        this(tag, getDefaultPad(in), getDefaultPad(in), getDefaultPadQInfo(in),
                0, getDefaultOffset(in), getDefaultInc(in), getDefaultLen(in), in);
    }

    public CopyZpBox(String tag, List<Integer> beforePad, List<Integer> afterPad,
                     List<Boolean> padQinfo, DTensorDesc in){ // padValue = 0
        // Length is before pad plus after pad plus input shape, per dimension; e.g. shape [4,6],
        // before [1,0], after [1,2] gives length [6,8].
        this(tag, beforePad, afterPad, padQinfo, 0,
                getDefaultOffset(in), getDefaultInc(in), Calc.vecAdd(Calc.vecAdd(beforePad,afterPad),getDefaultLen(in)), in);
        // update outputDesc's Pre,Post paddings
        DTensorDesc out = this.getOutPort();
        List<Integer> calculatedPrePad = out.getLogicInfo().getPrePad();
        List<Integer> calculatedPostPad = out.getLogicInfo().getPostPad();
        // The requested pads are added element-wise to the pads that the slice gave the output
        // descriptor, e.g. computed pre [0,0] plus before [1,0] gives [1,0]; this edits the stored
        // output descriptor in place.
        out.getLogicInfo().setPrePad(Calc.vecAdd(calculatedPrePad,beforePad));
        out.getLogicInfo().setPostPad(Calc.vecAdd(calculatedPostPad,afterPad));
        // this is for "asymmetric" padding.
    }

    // unsigned 2 signed
    public CopyZpBox(String tag, DTensorDesc in, List<Integer> offset, List<Integer> inc, List<Integer> length,
                     boolean unsigned2signed) {
        this(tag, getDefaultPad(in), getDefaultPad(in), getDefaultPadQInfo(in),
                0, offset, inc, length, in);
        setUnsigned2Signed(unsigned2signed);
        // Recomputed because the full constructor built the output with unsigned2Signed false.
        calcOutDesc();
    }

    public CopyZpBox(String tag, DTensorDesc in, List<Integer> offset, List<Integer> inc, List<Integer> length) {
        this(tag, getDefaultPad(in), getDefaultPad(in), getDefaultPadQInfo(in),
                0, offset, inc, length, in);
    }

    // pad & no-pad-of-q-info
    public CopyZpBox(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                     List<Integer> offset, List<Integer> inc, List<Integer> length, int mantShift,DTensorDesc in){

        // The pad value is fixed to 0 here, and the output is first computed with shift 0, so it
        // is recomputed once the real shift is stored.
        this(tag,beforePad,afterPad,padExpFlag,0,offset, inc, length, in); // default value 0
        setMantShift(mantShift);
        calcOutDesc();
    }

    // no pad, but sft
    public CopyZpBox(String tag, DTensorDesc in, int mantShift, boolean unsigned2Signed){
        // The whole tensor is copied unsliced; only the shift and the sign change differ from the
        // default box.
        this(tag, in);
        setMantShift(mantShift);
        setUnsigned2Signed(unsigned2Signed);
        calcOutDesc();
    }

    private static int getInNumOfDim(DTensorDesc in){
        return in.getShape().size();
    }

    private static List<Integer> getDefaultPad(DTensorDesc in){ // default pad
        return Calc.getConstList(getInNumOfDim(in), 0);
    }

    private static List<Boolean> getDefaultPadQInfo(DTensorDesc in){

        return Calc.getConstList(getInNumOfDim(in), false);
    }

    private static List<Integer> getDefaultOffset(DTensorDesc in){
        return Calc.getConstList(getInNumOfDim(in), 0);
    }

    private static List<Integer> getDefaultInc(DTensorDesc in){ // default inc = 1 (no skip)
        return Calc.getConstList(getInNumOfDim(in), 1);
    }

    private static List<Integer> getDefaultLen(DTensorDesc in){ // default length = in shape size.
        // Returns the input's own shape list; setLength stores a copy of it.
        return in.getShape();
    }

    //--------------------------------------------------------------------------------------
    // COPY
    //--------------------------------------------------------------------------------------
    public CopyZpBox(CopyZpBox other) {
        // All settings live in the superclass parameters, so the copy constructor only delegates.
        super(other);
    }

    @Override
    public CopyZpBox copy() {
        return new CopyZpBox(this);
    }

    //--------------------------------------------------------------------------------------
    // GET/SET
    //--------------------------------------------------------------------------------------
    @Override
    public void calcOutDesc() {
        // Local vars
        DTensorDesc inDesc = new DTensorDesc(getPortData(getInPortName()));

        // The slice settings alone decide the output shape, logic info and starting Q-info; pads
        // play no part here.
        SliceBox sliceBox = new SliceBox("temp", this.getOffset(), this.getInc(), this.getLength(), inDesc);
        sliceBox.calcOutDesc();
        DTensorDesc tempDesc = sliceBox.getPortData(sliceBox.getOutPortName());

        // by defualt, mantShift = 0.

        int expMantShift = this.getMantShift(); // control
        // An existing output descriptor is reused, so pads added by the asymmetric-padding
        // constructor are kept across later recomputes.
        DTensorDesc outDesc = (getOutPort()==null)?(new DTensorDesc()):(getOutPort());
        boolean outputSigned = this.getUnsigned2Signed();
        // Signed output costs one more bit of shift: mantShift 2 with unsigned2Signed gives
        // expMantShift 3 and a factor of 8, so a range [0,255] becomes [0,31.875].
        if (outputSigned)
            expMantShift++;
        double mlOutFactor = Math.pow(2,expMantShift);

        List<DMinMax> minMaxList = tempDesc.getQinfo().getMinMaxList();
        for (DMinMax minMax:
                minMaxList) {
            // The scaling edits the min/max objects of the temporary slice descriptor in place.
            minMax.min /= mlOutFactor;
            minMax.max /= mlOutFactor;
        } // min & max as n times of out value.
        // The output min/max list is replaced with an empty list before the Q-info merge below,
        // dropping values left by an earlier call on a reused descriptor.
        outDesc.getQinfo().setMinMaxList(new ArrayList<>());

        if (outputSigned) {
            // tempDesc is marked signed, and the output flag is set to null so the copy-if-null
            // step below can take the flag from tempDesc.
            tempDesc.getQinfo().setUnsigned(!outputSigned);
            outDesc.getQinfo().setUnsigned(null);
        }

        // shape
        outDesc.setShape(tempDesc.getShape());

        // logic info
        outDesc.getLogicInfo().copyIfNull(tempDesc.getLogicInfo());

        // q-info
        outDesc.getQinfo().copyIfNull(tempDesc.getQinfo());

        // Set out desc
        setOutPort(getOutPortName(), outDesc);
    }

    @Override
    public TdBox toTdbox() {
        // The base TdBox supplies only the tag and the resolved port descriptors; the returned
        // object is the engine built from them.
        TdBox tdBox = super.toTdbox();
        // generate box's engine, copy.
        CopyEngTdb Cpzp2CpEng = new CopyEngTdb(tdBox.getTag(), this.getBeforePad(), this.getAfterPad(),this.getPadValue(),
                this.getPadQinfo(), this.getOffset(), this.getInc(), this.getLength(),
                tdBox.getPortData(this.getInPortName()),
                tdBox.getPortData(this.getOutPortName()),
                this.getMantShift(), this.getUnsigned2Signed());
        // Source and sink parallel dimensions are the same series, built from the input mantissa's
        // dimension count.
        Cpzp2CpEng.setParallelEngSrcDims(Calc.getSeries(0,1,tdBox.getPortData(this.getInPortName()).getMant().getNofDim()));
        Cpzp2CpEng.setParallelEngSnkDims(Cpzp2CpEng.getParallelEngSrcDims());
        Cpzp2CpEng.setProcessIdx(this.getProcessIdx());

        return Cpzp2CpEng;
    }

    // ↓pad-related.
    public void setBeforePad(List<Integer> beforePad) {
        // These keys must match the ones read by getBeforePad and getAfterPad.
        setParamData("prePadAfter", new Param(new ArrayList<>(beforePad)));
    }

    public void setAfterPad(List<Integer> afterPad) {
        setParamData("postPadAfter", new Param(new ArrayList<>(afterPad)));
    }

    private void setPadValue(int padValue){
        setParamData(PadParams.padValue, new Param(padValue));
    }

    private void setPadQinfo(List<Boolean> requantFlag) {
        // One flag per dimension says whether Q-info is recomputed when padded values are added.
        setParamData(padQinfoFlag, Param.setBoolList(requantFlag));
    }

    // ↓copy-related.
    private void setOffset(List<Integer> offset){
        // The slice keys are read back by getOffset, getInc and getLength, which calcOutDesc
        // passes to SliceBox.
        setParamData("sliceOffset", new Param(new ArrayList<>(offset)));
    }

    private void setInc(List<Integer> inc){
        setParamData("sliceInc", new Param(new ArrayList<>(inc)));
    }

    private void setLength(List<Integer> length){
        setParamData("sliceLength", new Param(new ArrayList<>(length)));
    }

    private void setUnsigned2Signed(boolean signedQ){
        setParamData(GeneralParams.unsigned2Signed, signedQ);
    }

    private boolean getUnsigned2Signed(){
        return getParamData(GeneralParams.unsigned2Signed).getBoolean();
    }

    // set/get for mantShift
    private void setMantShift(int mShift) {setParamData(mantShift, mShift);}
    /**
     * Read by calcOutDesc, so every constructor path stores a shift before the first output
     * computation.
     */
    private int getMantShift() {return getParamData(mantShift).getInt();}

    //--------------------------------------------------------------------------------------
    // GET-RELATED
    //--------------------------------------------------------------------------------------
    public List<Integer> getOffset(){
        return getParamData("sliceOffset").getIntList();
    }

    public List<Integer> getInc(){
        return getParamData("sliceInc").getIntList();
    }

    public List<Integer> getLength(){
        return getParamData("sliceLength").getIntList();
    }

    public List<Integer> getBeforePad(){
        return getParamData("prePadAfter").getIntList();
    }

    public List<Integer> getAfterPad(){
        return getParamData("postPadAfter").getIntList();
    }

    /**
     * The pad value is stored here and handed to the copy engine in toTdbox.
     */
    public int getPadValue(){ return getParamData(PadParams.padValue).getInt();}

    public List<Boolean> getPadQinfo(){
        return getParamData(padQinfoFlag).getBooleanList();
    }
}
