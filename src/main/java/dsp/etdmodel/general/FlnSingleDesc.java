/*
 * Bundles the descriptive data of one Fln: its ids, its type, and tensor descriptor maps keyed by
 * name. Every field is set once in the constructor and then only read through getters, and
 * FlnSingle forwards its id, type and map queries here. The maps are kept and returned as the same
 * references that were passed in, so a change made through one is seen by every holder.
 */
package dsp.etdmodel.general;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.Map;

public class FlnSingleDesc {

    private int flnId;
    private FlnType flnType;
    private int dnnConvFlnId;

    private Map<String, TensorDescFlp> inputMap;
    private Map<String, TensorDescFlp> constMap;
    private Map<String, TensorDescFlp> outputMap;
    private Map<String, EtensorDescriptor> startEtensordescMap;
    private Map<String, EtensorDescriptor> constEtensordescMap;
    private Map<String, EtensorDescriptor> endEtensordescMap;
    /**
     * Boxed, so it may be null; unboxing a null value throws.
     */
    private Boolean comparebleFln;
    /**
     * The constructor always overwrites this initial true with its argument.
     */
    private boolean realActionFln = true;
    public FlnSingleDesc(int flnId,
	    FlnType flnType,
	    int dnnConvFlnId,
	    Map<String, TensorDescFlp> inputMap,
	    Map<String, TensorDescFlp> constMap,
	    Map<String, TensorDescFlp> outputMap,
	    Map<String, EtensorDescriptor> startEtensordescMap,
	    Map<String, EtensorDescriptor> constEtensordescMap,
	    Map<String,EtensorDescriptor> endEtensordescMap,
	    Boolean comparebleFln,
	    boolean realActionFln
	    ) {
	// Every argument is stored as given, without copies or null checks.
	this.flnId = flnId;
	this.flnType = flnType;
	this.dnnConvFlnId = dnnConvFlnId;
	this.inputMap = inputMap;
	this.constMap = constMap;
	this.outputMap = outputMap;
	this.startEtensordescMap = startEtensordescMap;
	this.constEtensordescMap = constEtensordescMap;
	this.endEtensordescMap = endEtensordescMap;
	this.comparebleFln = comparebleFln;
	this.realActionFln = realActionFln;
    }
    public int getFlnId() {
	return flnId;
    }
    public FlnType getFlnType() {
	return flnType;
    }
    public int getDnnConvFlnId() {
	return dnnConvFlnId;
    }
    public Map<String, TensorDescFlp> getInputMap() {
	return inputMap;
    }
    public Map<String, TensorDescFlp> getConstMap() {
	return constMap;
    }
    public Map<String, TensorDescFlp> getOutputMap() {
	return outputMap;
    }
    public Map<String, EtensorDescriptor> getStartEtensordescMap() {
	return startEtensordescMap;
    }
    public Map<String, EtensorDescriptor> getConstEtensordescMap() {
	return constEtensordescMap;
    }
    public Map<String, EtensorDescriptor> getEndEtensordescMap() {
	return endEtensordescMap;
    }
    public Boolean getComparebleFln() {
	return comparebleFln;
    }
    public boolean isRealActionFln() {
	return realActionFln;
    }

}
