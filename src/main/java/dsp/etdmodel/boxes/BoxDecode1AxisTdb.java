/*
 * Describes a processing box with three inputs (anchors, ifmap, lut) and five outputs (ofmap and
 * four loop ports), plus six integer parameters. Each parameter is held both in a field and in the
 * box's param data, and its setter keeps the two in step. The tag constructor registers every port
 * with an empty descriptor and sets default parameter values. The full constructor then replaces
 * those descriptors and values with the caller's. applyConstraints places each port's mantissa in
 * a memory bank and its exponent in VIRTUAL, then sets the memory-constraint flag.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class BoxDecode1AxisTdb extends TdBox {

    /**
     * Port keys shared by the constructors and applyConstraints; anchors, ifmap and lut are
     * registered as inputs, the rest as outputs.
     */
    public static String anchorsPort = "anchors";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String lutPort = "lut";
    public static String loops1c3cPort = "loops1c3c";
    public static String loops1w3wPort = "loops1w3w";
    public static String loops2Qtx4lowPort = "loops2Qtx4low";
    public static String loops2ExpLut4hghPort = "loops2ExpLut4hgh";
    
    /**
     * Every parameter is stored twice: here for the getter, and in param data under the same name;
     * only the setters write both.
     */
    private int    factorX;
    private int    factorWX;
    private int    thrXlow;
    private int    thrXhigh;
    private int    expIn;
   
    private int    expDelta;


    /**
     * Registers all eight ports before anything reads them, so applyConstraints can look up each
     * one. Defaults: factorX 5, factorWX 5, thrXlow 0, thrXhigh 1, expIn 1, expDelta 1.
     */
    public BoxDecode1AxisTdb(String tag) {
        

        super(tag);
        setInPort(anchorsPort, new EtensorDescriptor());
        setInPort(ifmapPort, new EtensorDescriptor());
        setOutPort(ofmapPort, new EtensorDescriptor());
        setInPort(lutPort, new EtensorDescriptor());
        setOutPort(  loops1c3cPort  ,   new EtensorDescriptor()   );
        setOutPort(  loops1w3wPort  ,   new EtensorDescriptor()   );
        setOutPort(  loops2Qtx4lowPort  ,   new EtensorDescriptor()   );
        setOutPort(  loops2ExpLut4hghPort  ,   new EtensorDescriptor()   );
        this.setFactorX(5);
        this.setFactorWX(5);
        this.setThrXlow(0);
        this.setThrXhigh(1);
        this.setexpIn(1);
        this.setexpDelta(1);
        applyConstraints();
    }


    /**
     * Chains to the tag constructor so every port and parameter already exists, then overwrites
     * each of them with the caller's value.
     */
    public BoxDecode1AxisTdb(String tag, int factorX, int factorWX ,int thrXlow, int thrXhigh, int expIn, int expDelta, EtensorDescriptor anchors, EtensorDescriptor ifmap, EtensorDescriptor ofmap, EtensorDescriptor lut, EtensorDescriptor loops1c3c, EtensorDescriptor loops1w3w, EtensorDescriptor  loops2Qtx4low , EtensorDescriptor loops2ExpLut4hgh ) {
        this(tag);
        setInPort(anchorsPort, anchors);
        setInPort(ifmapPort, ifmap);
        setOutPort(ofmapPort, ofmap);
        setInPort(lutPort, lut);
        this.setFactorX(factorX);
        this.setFactorWX(factorWX);
        this.setThrXlow(thrXlow);
        this.setThrXhigh(thrXhigh);
        this.setexpIn(expIn);
        this.setexpDelta(expDelta);
        setOutPort(  loops1c3cPort  ,   loops1c3c   );
        setOutPort(  loops1w3wPort  ,   loops1w3w   );
        setOutPort(  loops2Qtx4lowPort  ,   loops2Qtx4low   );
        setOutPort(  loops2ExpLut4hghPort  ,   loops2ExpLut4hgh   );
        // Runs again because the descriptors passed in replaced the ones already constrained
        // inside this(tag), and the new ones carry no bank settings yet.
        applyConstraints();
    }


    /**
     * Re-applies all six parameters through the setters, so the fields and param data both match
     * other; anything else comes from the TdBox copy constructor.
     */
    public BoxDecode1AxisTdb(BoxDecode1AxisTdb other) {
        super(other);
        this.setFactorX(other.getFactorX());
        this.setFactorWX(other.getFactorWX());
        this.setThrXlow(other.getThrXlow());
        this.setThrXhigh(other.getThrXhigh());
        this.setexpIn(other.getexpIn());
        this.setexpDelta(other.getexpDelta());
    }


    @Override
    public BoxDecode1AxisTdb copy() {
        return new BoxDecode1AxisTdb(this);
    }


    public int getFactorX() {
        return factorX;
    }


    /**
     * Writes the param entry, then the field; the other five setters follow the same pattern, so
     * assign through a setter rather than the field directly.
     */
    public void setFactorX(int factorX) {
        setParamData("factorX", new Param(factorX));
        this.factorX = factorX;
    }


    public int getFactorWX() {
        return factorWX;
    }


    public void setFactorWX(int factorWX) {
        setParamData("factorWX", new Param(factorWX));
        this.factorWX = factorWX;
    }


    public int getThrXlow() {
        return thrXlow;
    }


    public void setThrXlow(int thrXlow) {
        setParamData("thrXlow", new Param(thrXlow));
        this.thrXlow = thrXlow;
    }


    public int getexpIn() {
        return expIn;
    }

    public int getexpDelta() {
        return expDelta;
    }

    public void setexpIn(int expIn) {
        setParamData("expIn", new Param(expIn));
        this.expIn = expIn;
    }

    public void setexpDelta(int expDelta) {
        setParamData("expDelta", new Param(expDelta));
        this.expDelta = expDelta;
    }


    public int getThrXhigh() {
        return thrXhigh;
    }


    public void setThrXhigh(int thrXhigh) {
        setParamData("thrXhigh", new Param(thrXhigh));
        this.thrXhigh = thrXhigh;
    }


    /**
     * Looks up each of the eight ports by key, so every key must be registered first. All
     * mantissas go to L1_SDSPA except ofmap; all exponents go to VIRTUAL.
     */
    @Override
    public void applyConstraints() {
        EtensorDescriptor input  = getPortData(ifmapPort);
        input.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);
       
        EtensorDescriptor anchor  = getPortData(anchorsPort);
        anchor.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        anchor.getExp().setMemBankName(MemBankNames.VIRTUAL);
      
        EtensorDescriptor  output  = getPortData(ofmapPort);
        // The output map mantissa is the only one placed in L2.
        output.getMant().setMemBankName(MemBankNames.L2);
        output.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor  lut  = getPortData(lutPort);
        lut.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        lut.getExp().setMemBankName(MemBankNames.VIRTUAL);
        
        EtensorDescriptor loop1c3cPortmap= getPortData(loops1c3cPort);
        loop1c3cPortmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        loop1c3cPortmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor loop1w3wPortmap= getPortData(loops1w3wPort);
        loop1w3wPortmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        loop1w3wPortmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor loop2Qtx4lowPortmap= getPortData(loops2Qtx4lowPort);
        loop2Qtx4lowPortmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        loop2Qtx4lowPortmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        EtensorDescriptor loop2ExpLut4hghPortmap= getPortData(loops2ExpLut4hghPort);
        loop2ExpLut4hghPortmap.getMant().setMemBankName(MemBankNames.L1_SDSPA);
        loop2ExpLut4hghPortmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        setMemConstraint(true);

    }

}
