/*
 * Models a processing box in a tensor-flow graph whose ports carry descriptors pairing a mantissa
 * tensor with an exponent tensor. Several flags are kept both as Java fields and as named params
 * in the base node, so setters such as setMemConstraint write both and parameter comparison sees
 * them. Ports can be linked as input-to-output bypass pairs. calcOutputDescriptor pushes mantissa
 * signedness and the bypassed base/meminc forward from inputs to outputs, and calcInputs pushes
 * them back the other way. The copy constructor and copy() duplicate a box with its params, flags
 * and bypass map.
 */
package dsp.etdmodel.general;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.ProcTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;

public class TdBox extends Node<EtensorDescriptor> {

    /**
     * Mirrored into the "memConstraint" param by its setter; realEngine, outputAffectInputs,
     * dynamicFlag and lastStaticTdBoxName have no param mirror, so checkEqualParams never compares
     * them.
     */
    protected boolean memConstraint = false;
    protected boolean realEngine = true;
    protected boolean memWrEngine = true;
    protected boolean outputAffectInputs = false;
    private int memConstraintsIdx = 0;
    /**
     * Key under which the process index is stored in the params map; getProcessIdx reads it back,
     * so it must exist, which the constructors ensure by writing 0 or the source box's value.
     */
    public String processIdxParam = "processIdx";

    protected boolean dynamicFlag = true;
    protected boolean lastStaticTdBox = false;
    protected String lastStaticTdBoxName;

    /**
     * Maps each bypassed input port name to its output port name, kept in insertion order so the
     * propagation loops visit pairs in the order they were added.
     */
    protected Map<String, String> bypassPortMap;

    public boolean isOutputAffectInputs() {
        return outputAffectInputs;
    }

    public void setOutputAffectInputs(boolean outputAffectInputs) {
        this.outputAffectInputs = outputAffectInputs;
    }

    public boolean isMemWrEngine() {
        return memWrEngine;
    }

    public void setMemWrEngine(boolean memWrEngine) {
        this.memWrEngine = memWrEngine;
        setParamData("memWrEngine",new Param(memWrEngine));
    }

    public void setRealEngine(boolean realEngine){ this.realEngine = realEngine; }

    public boolean isRealEngine() {return realEngine;}

    public boolean isMemConstraint() { return memConstraint; }

    public void setMemConstraint(boolean memConstraint) {
        this.memConstraint = memConstraint;
        this.setParamData("memConstraint", new Param(this.memConstraint));
    }

    public int getMemConstraintsIdx() {
        return memConstraintsIdx;
    }

    public void setMemConstraintsIdx(int memConstraintsIdx) {
        this.memConstraintsIdx = memConstraintsIdx;
        this.setParamData("memConstraintsIdx", memConstraintsIdx);
    }

    public void setProcessIdx(int processIdx) {
        this.setParamData(processIdxParam, processIdx);
    }

    public int getProcessIdx() {
        // Reads the int back from the param stored under processIdxParam rather than from a field.
        return this.getParamData(processIdxParam).getInt();
    }

    public void setProcType(ProcTypes procType) {
        // Stores the enum constant's name as the param value so getProcType can parse it back with
        // valueOf.
        this.setParamData("procType", new Param(ProcTypes.class.toString(), procType.name()));
    }

    public ProcTypes getProcType() {
        // Parses the stored param's string form with ProcTypes.valueOf, which throws
        // IllegalArgumentException if the string is not a constant name.
        return ProcTypes.valueOf(this.getParamData("procType").toString());
    }

    public void setDynamicFlag(boolean dynamicFlag) { this.dynamicFlag = dynamicFlag; }

    public boolean getDynamicFlag() { return dynamicFlag; }

    public void  setLastStaticTdBox(boolean isLastStaticTdBox) {
        this.lastStaticTdBox = isLastStaticTdBox;
        this.setParamData("lastStaticTdBox", isLastStaticTdBox);
    }

    public boolean getLastStaticTdBox() { return lastStaticTdBox; }

    public void  setLastStaticTdBoxName(String LastStaticTdBoxName) {
        this.lastStaticTdBoxName = LastStaticTdBoxName;
    }

    public String getLastStaticTdBoxName() { return lastStaticTdBoxName; }

    /**
     * Each setter call both sets a field and, where mirrored, writes the matching param, so a
     * fresh box starts with procType UNDEFINED, memConstraint false, memWrEngine true,
     * memConstraintsIdx 0 and processIdx 0 in its params.
     */
    public TdBox(String tag){
        super(tag);
        setProcType(ProcTypes.UNDEFINED);
        setMemConstraint(false);
        setRealEngine(true);
        setMemWrEngine(true);
        setOutputAffectInputs(false);
        setMemConstraintsIdx(0);
        bypassPortMap = new LinkedHashMap<String, String>();
        this.setParamData(processIdxParam,0);
    }

    public TdBox(TdBox other){
        super(other);
        // Takes the source's procType by reading it back as an enum, so a source whose procType
        // param cannot be parsed makes this constructor throw.
        setParamData("procType",new Param(other.getProcType()));
        setMemConstraint(other.isMemConstraint());
        setRealEngine(other.isRealEngine());
        setMemWrEngine(other.isMemWrEngine());
        setMemConstraintsIdx(other.getMemConstraintsIdx());
        setOutputAffectInputs(other.isOutputAffectInputs());
        setParamData(processIdxParam,other.getParamData(processIdxParam));
        // Takes its own LinkedHashMap of bypass pairs so adding a pair to the copy leaves the
        // source's map unchanged.
        bypassPortMap = new LinkedHashMap<String,String>(other.getBypassPortMap());
        setDynamicFlag(other.getDynamicFlag());
    }

    @Override
    public TdBox copy(){
        return new TdBox(this);
    }

    public void setInPort(String name, EtensorDescriptor data){
        super.setInPortData(name, data);
    }

    public void setInPort(String name){ super.setInPortData(name, new EtensorDescriptor()); }

    public void setMantData(String name, TensorDescriptor mant) {
        // Keeps the port's current exponent and type and swaps in only the new mantissa; a name
        // that is neither an input nor an output ("none") falls to the else branch and is written
        // as an output.
        TensorDescriptor exp = this.getPortData(name).getExp();
        EtensorType type = this.getPortData(name).getType();
        EtensorDescriptor descriptor = new EtensorDescriptor(mant, exp, type);
        String direction = getPortDirection(name);
        if (direction.equals("in"))
            setInPort(name, descriptor);
        else
            setOutPort(name, descriptor);
    }
    public void setExpData(String name, TensorDescriptor exp) {
        // Mirror of setMantData: the mantissa and type are kept and only the exponent descriptor
        // is replaced.
        TensorDescriptor mant = this.getPortData(name).getMant();
        EtensorType type = this.getPortData(name).getType();
        EtensorDescriptor descriptor = new EtensorDescriptor(mant, exp, type);
        String direction = getPortDirection(name);
        if (direction.equals("in"))
            setInPort(name, descriptor);
        else
            setOutPort(name, descriptor);
    }
    public void setOutPort(String name, EtensorDescriptor data){ super.setOutPortData(name, new EtensorDescriptor(data)); }

    public void setOutPort(String name){ super.setOutPortData(name, new EtensorDescriptor()); }

    public void setPortMantUnsigned(String name, Boolean value){
        this.getPortData(name).getMant().setUnsigned(value);
    }

    /**
     * Only ports named in the given box are checked; a port found only on this box does not cause
     * a false result, and a port missing here (null) does.
     */
    public boolean checkEqualPorts(TdBox tdBox) {
        if(!nodeType.equals(tdBox.getNodeType()))
            return false;
        Map<String,EtensorDescriptor> inPortMap = tdBox.getInPortsMap();
        for(Map.Entry<String,EtensorDescriptor> entry : inPortMap.entrySet())
        {
            String portName = entry.getKey();

            EtensorDescriptor current = getPortData(portName);
            EtensorDescriptor other = tdBox.getPortData(portName);
            if(current == null || !current.equals(other))
                return false;
        }
        Map<String,EtensorDescriptor> outPortMap = tdBox.getOutPortsMap();
        for(Map.Entry<String,EtensorDescriptor> entry : outPortMap.entrySet())
        {
            String portName = entry.getKey();

            EtensorDescriptor current = getPortData(portName);
            EtensorDescriptor other = tdBox.getPortData(portName);
            if(current == null || !current.equals(other))
                return false;
        }
        return true;
    }
    /**
     * Compares params by their string forms; a param that only this box has is not checked, while
     * a param missing here returns false.
     */
    public boolean checkEqualParams(TdBox tdBox) {
        if(!nodeType.equals(tdBox.getNodeType()))
            return false;
        Map<String, Param> paramsMap = tdBox.getParams();
        for(Map.Entry<String, Param> entry : paramsMap.entrySet())
        {
            String paramName = entry.getKey();
            if(!getParams().containsKey(paramName))
                return false;
            String current = getParamData(paramName).toString();
            String other = tdBox.getParamData(paramName).toString();
            if(!current.equals(other))
                return false;
        }
        return true;
    }
    public void applyConstraints() {}

    public String getPortDirection(String portName){
        if(inPortsMap.containsKey(portName))
            return "in";
        else if(outPortsMap.containsKey(portName)) {
            return "out";
        }
        else{
            return "none";
        }
    }

    /**
     * Fills an empty data-path dims list on either side from the other, separately for mantissa
     * and exponent; e.g. port1 mant dims empty and port2 mant dims [4] leaves both at [4], while
     * two non-empty lists are left unchanged.
     */
    public void balanceMemConstraints(String port1, String port2){
        TensorDescriptor mant1 = getPortData(port1).getMant();
        TensorDescriptor mant2 = getPortData(port2).getMant();
        TensorDescriptor exp1 = getPortData(port1).getExp();
        TensorDescriptor exp2 = getPortData(port2).getExp();
        if (mant1.getDataPathDims().isEmpty() && !mant2.getDataPathDims().isEmpty())
            mant1.setDataPathDims(mant2.getDataPathDims());
        else if (mant2.getDataPathDims().isEmpty() && !mant1.getDataPathDims().isEmpty())
            mant2.setDataPathDims(mant1.getDataPathDims());

        if (exp1.getDataPathDims().isEmpty() && !exp2.getDataPathDims().isEmpty())
            exp1.setDataPathDims(exp2.getDataPathDims());
        else if (exp2.getDataPathDims().isEmpty() && !exp1.getDataPathDims().isEmpty())
            exp2.setDataPathDims(exp1.getDataPathDims());

        // The bank name always flows from port2's mantissa to port1's; port1's mantissa bank name
        // must be non-null for the equals call.
        if (!mant1.getMemBankName().equals(mant2.getMemBankName()))
            mant1.setMemBankName(mant2.getMemBankName());
    }


    public Map<String,String> getBypassPortMap() {
        return bypassPortMap;
    }

    public void setPortBypass(String inPort, String outPort){
        // Hands the input's descriptor straight to the base setter, not through setOutPort's new
        // EtensorDescriptor wrapper, then records the pair.
        super.setOutPortData(outPort, getPortData(inPort));
        bypassPortMap.put(inPort,outPort);
    }

    /**
     * Records the pair only; the output port's existing descriptor is left as it is.
     */
    public void setPortBypassNoOverride(String inPort, String outPort){
        bypassPortMap.put(inPort,outPort);
    }

    public String getBypassOutPort(String inPort){
        return bypassPortMap.get(inPort);
    }

    public boolean isBypassInPort(String inPort){
        return bypassPortMap.containsKey(inPort);
    }

    public boolean isBypassOutPort(String outPort){
        // Linear scan over the pair values; a value must be non-null for the equals call.
        for (Map.Entry<String,String> entry : bypassPortMap.entrySet())
            if(entry.getValue().equals(outPort))
                return true;
        return false;
    }

    public List<String> getInstanceSeperationPorts() {
        // Returns a new empty list on each call.
        return new ArrayList<String>();
    }

    public void calcOutputDescriptor(){

        // Signedness is inferred only for boxes not marked as real engines, and before the bypass
        // copy below.
        if(!isRealEngine())
            setOutputUnsignedFromInputs();
        // copy base and meminc from bypassed input ports to their output ports
        for (Map.Entry<String,String> entry : getBypassPortMap().entrySet()) {
            String inPort = entry.getKey();
            String outPort = entry.getValue();
            EtensorDescriptor inDesc = getPortData(inPort);
            // Mantissa and exponent are copied independently, each only when the input's base is
            // set, so an input with a null base leaves the output's base and meminc untouched.
            if (inDesc.getMant().getBase() != null) {
                getPortData(outPort).getMant().setBase(inDesc.getMant().getBase());
                getPortData(outPort).getMant().setMeminc(inDesc.getMant().getMeminc());
            }
            if (inDesc.getExp().getBase() != null) {
                getPortData(outPort).getExp().setBase(inDesc.getExp().getBase());
                getPortData(outPort).getExp().setMeminc(inDesc.getExp().getMeminc());
            }
        }
    }

    public void calcInputs(){

        if(!isRealEngine())
            setInputUnsignedFromOutputs();
        // copy base and meminc from bypassed output ports back to their input ports
        for (Map.Entry<String,String> entry : getBypassPortMap().entrySet()) {
            String inPort = entry.getKey();
            String outPort = entry.getValue();
            EtensorDescriptor outDesc = getPortData(outPort);
            // Same rule as calcOutputDescriptor in reverse: a null output base leaves the input's
            // base and meminc as they are.
            if (outDesc.getMant().getBase() != null) {
                getPortData(inPort).getMant().setBase(outDesc.getMant().getBase());
                getPortData(inPort).getMant().setMeminc(outDesc.getMant().getMeminc());
            }
            if (outDesc.getExp().getBase() != null) {
                getPortData(inPort).getExp().setBase(outDesc.getExp().getBase());
                getPortData(inPort).getExp().setMeminc(outDesc.getExp().getMeminc());
            }
        }
    }

    protected void setInputUnsignedFromOutputs(){
        // The first port seeds the flag and later ports AND into it, so with no output ports the
        // flag stays false and inputs are left alone; e.g. outputs unsigned true and false give
        // false.
        boolean allOutputUnsigned = false;
        int cnt = 0;
        for (Map.Entry<String,EtensorDescriptor> entry : getOutPortsMap().entrySet()) {
            if(cnt==0)
                allOutputUnsigned = entry.getValue().getMant().getUnsigned();
            else
                allOutputUnsigned &= entry.getValue().getMant().getUnsigned();
            cnt++;
        }
        // Only ever sets inputs to unsigned; it never clears an unsigned flag already on an input.
        if(allOutputUnsigned)
            for (Map.Entry<String,EtensorDescriptor> entry : getInPortsMap().entrySet())
                entry.getValue().getMant().setUnsigned(true);
    }
    protected void setOutputUnsignedFromInputs(){
        // Same seed-then-AND rule as setInputUnsignedFromOutputs, applied from inputs to outputs.
        boolean allInputUnsigned = false;
        int cnt = 0;
        for (Map.Entry<String,EtensorDescriptor> entry : getInPortsMap().entrySet()) {
            if(cnt==0)
                allInputUnsigned = entry.getValue().getMant().getUnsigned();
            else
                allInputUnsigned &= entry.getValue().getMant().getUnsigned();
            cnt++;
        }
        if(allInputUnsigned)
            for (Map.Entry<String,EtensorDescriptor> entry : getOutPortsMap().entrySet())
                entry.getValue().getMant().setUnsigned(true);
    }
    public void setAllPortsAndParams(TdBox tdBox){
        // The new LinkedHashMap copies only the map, so both boxes hold the same Param objects.
        params = new LinkedHashMap<String,Param>(tdBox.getParams());
        setAllPorts(tdBox);
    }
    public void setAllPorts(TdBox tdBox) {
        // The port maps are copied only at map level, so both boxes share the same descriptor
        // objects, and edits to a descriptor's mantissa or exponent show in both.
        inPortsMap = new LinkedHashMap<String, EtensorDescriptor>(tdBox.getInPortsMap());
        outPortsMap = new LinkedHashMap<String, EtensorDescriptor>(tdBox.getOutPortsMap());
    }
}
