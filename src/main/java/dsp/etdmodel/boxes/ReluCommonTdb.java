/*
 * Describes an activation step (ReLU by default) from an "ifmap" input to an "ofmap" output, with
 * an optional "lut" input. Each setting is written to the parameter store and to a field of the
 * same meaning, and getters read the field, so the two stay in step only through these setters.
 * Both full constructors first run the tag constructor for the defaults, then bind ports, override
 * settings and finish with applyReluQConstraints, which needs the ofmap port bound. Only the
 * second full constructor binds a lut port.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class ReluCommonTdb extends TdBox {
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String lutPort = "lut";
    public static String convOutputExpParam = "convOutputExp";
    public static String nonLinearParam = "nonLinear";
    public static String paddingParam = "padding";
    public static String outLutExpParam = "outLutExp";
    public static String reluThHighParam = "reluThHigh";
    public static String ofmapExpParam = "ofmapExp";
    public static String activationInExpParam = "activationInExp";
    public static String activationOutExpParam = "activationOutExp";

    protected int activationInExp, activationOutExp, ofmapExp, outLutExp;
    protected String nonLinear;
    protected int reluThHigh;

    public ReluCommonTdb(String tag) {
        super(tag);
        this.setInPort(ifmapPort);
        // The default upper threshold is 2^15 - 1 = 32767, the largest signed 16-bit value.
        this.setReluThHigh((int)(Math.pow(2, 15)-1));
        this.setNonLinear("Relu");
        this.setPadding(0);
        this.setActivationInOutExp(0,0);
    }

    public ReluCommonTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor ofmap, int reluThHigh, int ofmapExp, int convOutputExp) {
        this(tag);
        this.setInPort(ifmapPort, ifmap);
        this.setOutPort(ofmapPort, ofmap);
        this.setConvOutputExp(convOutputExp);
        this.setNonLinear("Relu");
        this.setReluThHigh(reluThHigh);
        this.setOfmapExp(ofmapExp);
        this.applyReluQConstraints();
    }

    public ReluCommonTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor ofmap, String nonLinear, EtensorDescriptor lut,  int ofmapExp, int convOutputExp, int activationInExp, int activationOutExp){
        this(tag);
        this.setInPort(ifmapPort, ifmap);
        this.setOutPort(ofmapPort, ofmap);
        this.setConvOutputExp(convOutputExp);
        this.setPadding(0);
        this.setNonLinear(nonLinear);
        this.setInPort(lutPort, lut);
        this.setOfmapExp(ofmapExp);
        this.setActivationInOutExp(activationInExp, activationOutExp);
        this.applyReluQConstraints();
    }

    public void setOfmapExp(int ofmapExp) {
        this.setParamData(ofmapExpParam, new Param(ofmapExp));
        this.ofmapExp = ofmapExp;
    }

    public int getOfmapExp(){
        return this.ofmapExp;
    }

    public int getReluThHigh() {
        return this.reluThHigh;
    }

    public void setReluThHigh(int reluThHigh) {
        this.setParamData(reluThHighParam, new Param(reluThHigh));
        this.reluThHigh = reluThHigh;
    }

    public void setOutLutExp(int outLutExp) {
        this.setParamData(outLutExpParam, new Param(outLutExp));
        this.outLutExp = outLutExp;
    }

    public int getOutLutExp(){
        return outLutExp;
    }

    public void setPadding(int padding){
        this.setParamData(paddingParam, new Param(padding));
    }

    public void setNonLinear(String nonLinear){
        this.setParamData(nonLinearParam, new Param(nonLinear));
        this.nonLinear = nonLinear;
    }

    /**
     * Stored only in the parameter store as a raw int; there is no matching field or getter in
     * this class.
     */
    protected void setConvOutputExp(int convOutputExp) {
        this.setParamData(convOutputExpParam, convOutputExp);
    }

    public void setActivationInOutExp(int activationInExp, int activationOutExp){
        this.setParamData(activationInExpParam, new Param(activationInExp));
        this.activationInExp = activationInExp;
        this.setParamData(activationOutExpParam, new Param(activationOutExp));
        this.activationOutExp = activationOutExp;
    }

    public int getActivationInExp(){
        return this.activationInExp;
    }

    public int getActivationOutExp(){
        return this.activationOutExp;
    }

    public String getNonLinear(){
        return this.nonLinear;
    }

    public ReluCommonTdb(ReluCommonTdb source) {
        super(source);
        this.setActivationInOutExp(source.getActivationInExp(), source.getActivationOutExp());
        this.setNonLinear(source.getNonLinear());
        this.setReluThHigh(source.getReluThHigh());
        // Fields only: their params, where the source has them, come with super(source).
        this.ofmapExp = source.getOfmapExp();
        this.outLutExp = source.getOutLutExp();
        // Padding has no field, so it is read from the source's parameter store; every constructor
        // here sets it, so the key is present on any instance built through them.
        this.setPadding(source.getParamData(this.paddingParam).getInt());
    }

    @Override
    public void setPortMantUnsigned(String name, Boolean value) {
        super.setPortMantUnsigned(name, value);
    }

    @Override
    public ReluCommonTdb copy() {
        return new ReluCommonTdb(this);
    }

    /**
     * Constrains only ofmap, with the mantissa in L2 and the exponent VIRTUAL; the ifmap and lut
     * banks are left as the caller gave them.
     */
    public void applyReluQConstraints() {
        EtensorDescriptor ofmap = this.getPortData(ofmapPort);
        ofmap.getMant().setMemBankName(MemBankNames.L2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        super.setMemConstraint(true);
    }
}
