/*
 * Describes one layer: a type string, input and output tensor descriptors keyed by name, and named
 * parameters. The constructor copies both descriptor maps into LinkedHashMaps. Their insertion
 * order is therefore kept, and setInput/setOutput change only this object's copies. The params map
 * is stored as given and stays shared with the caller.
 */
package dsp.etdmodel.layersinfo;

import dsp.common.Param;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.LinkedHashMap;
import java.util.Map;

public class LayerInfo {
    String type;
    Map<String,Param> params;
    Map<String,TensorDescFlp> inputDescs;
    Map<String,TensorDescFlp> outputDescs;
    
    public LayerInfo(String type, Map<String,TensorDescFlp> inputDescs, Map<String,TensorDescFlp> outputDescs, Map<String,Param> params) {
        this.type = type;
        //copy the map and leave NULL ones
        this.inputDescs = new LinkedHashMap<>(inputDescs);
        this.outputDescs = new LinkedHashMap<>(outputDescs);
        // Not copied, unlike the descriptor maps, so edits through getParams reach the caller's
        // map.
        this.params = params;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String,TensorDescFlp> getInputDescs() {
        return inputDescs;
    }

    /**
     * Replaces the descriptor already stored under this name while keeping its position, or
     * appends a new entry at the end.
     */
    public void setInput(String name, TensorDescFlp desc) {
        this.inputDescs.put(name, desc);
    }

    public void setOutput(String name, TensorDescFlp desc) {
        this.outputDescs.put(name, desc);
    }
    
    public TensorDescFlp getInput(String name) {
        return this.inputDescs.get(name);
    }

    public TensorDescFlp getOutput(String name) {
        return this.outputDescs.get(name);
    }
    
    public Map<String,TensorDescFlp> getOutputDescs() {
        return outputDescs;
    }

    public Map<String, Param> getParams() {
        return params;
    }

    public Param getParam(String name) {
        return params.get(name);
    }

    public void setParams(Map<String, Param> params) {
        this.params = params;
    }
}
