package services.graph.basic;

import dsp.common.Param;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Graph node with named in and out ports holding data of type T, and named params. Ports and
 * params keep insertion order. Nodes are compared by identity.
 */
public abstract class Node<T> {

    protected String tag;
    /**
     * The simple name of the class that built the node. Copies keep the source's value.
     */
    protected String nodeType;
    protected Map<String, T> inPortsMap;
    protected Map<String, T> outPortsMap;
    protected Map<String, Param> params;

    public Node(String tag) {
        this.tag = tag;
        this.nodeType = getClass().getSimpleName();
        this.inPortsMap = new LinkedHashMap<String, T>();
        this.outPortsMap = new LinkedHashMap<String, T>();
        this.params = new LinkedHashMap<String, Param>();
    }

    /**
     * Deep copy of the ports: each port data object is rebuilt through its class's copy
     * constructor (data without one is shared), and a port object that other holds under two
     * names, as a bypassed in and out port, stays one object in the copy. Param objects are shared,
     * since no caller changes a Param.
     */
    public Node(Node<T> other) {
        this.tag = other.tag;
        this.nodeType = other.nodeType;
        Map<T, T> copies = new IdentityHashMap<T, T>();
        this.inPortsMap = copyPorts(other.inPortsMap, copies);
        this.outPortsMap = copyPorts(other.outPortsMap, copies);
        this.params = new LinkedHashMap<String, Param>(other.params);
    }

    private static <T> Map<String, T> copyPorts(Map<String, T> ports, Map<T, T> copies) {
        Map<String, T> copy = new LinkedHashMap<String, T>();
        for (Map.Entry<String, T> entry : ports.entrySet()) {
            T data = entry.getValue();
            if (data != null && !copies.containsKey(data)) {
                copies.put(data, copyData(data));
            }
            copy.put(entry.getKey(), data == null ? null : copies.get(data));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyData(T data) {
        try {
            return (T) data.getClass().getConstructor(data.getClass()).newInstance(data);
        } catch (ReflectiveOperationException e) {
            return data;
        }
    }

    public abstract Node<T> copy();

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Returns null when the key is absent.
     */
    public Param<?> getParamData(String key) {
        return params.get(key);
    }

    public void setParamData(String key, Param value) {
        params.put(key, value);
    }

    public void setParamData(String key, int value) {
        params.put(key, new Param(value));
    }

    public void setParamData(String key, boolean value) {
        params.put(key, new Param(value));
    }

    public void setParamData(String key, double value) {
        params.put(key, new Param(value));
    }

    public void setParamData(String key, List<Integer> value) {
        params.put(key, new Param(value));
    }

    /**
     * Adds or replaces the given entries. Keys not in paramsMap are kept.
     */
    public void setParamData(Map<String, Param> paramsMap) {
        params.putAll(paramsMap);
    }

    public void removeParamData(String key) {
        params.remove(key);
    }

    /**
     * The live param map.
     */
    public Map<String, Param> getParams() {
        return params;
    }

    /**
     * Looks in the in ports first, then in the out ports. Returns null when neither has the name.
     */
    public T getPortData(String name) {
        if (inPortsMap.containsKey(name))
            return inPortsMap.get(name);
        return outPortsMap.get(name);
    }

    public void setInPortData(String name, T data) {
        inPortsMap.put(name, data);
    }

    public void setOutPortData(String name, T data) {
        outPortsMap.put(name, data);
    }

    public boolean containsPort(String name) {
        return inPortsMap.containsKey(name) || outPortsMap.containsKey(name);
    }

    /**
     * A new ordered map with the same entries. Adding or removing ports through it leaves the node
     * alone; use getInPortsMapOrig for that.
     */
    public Map<String, T> getInPortsMap() {
        return new LinkedHashMap<String, T>(inPortsMap);
    }

    /**
     * A new ordered map with the same entries, like getInPortsMap.
     */
    public Map<String, T> getOutPortsMap() {
        return new LinkedHashMap<String, T>(outPortsMap);
    }

    /**
     * The node's own in port map.
     */
    public Map<String, T> getInPortsMapOrig() {
        return inPortsMap;
    }

    /**
     * The node's own out port map.
     */
    public Map<String, T> getOutPortsMapOrig() {
        return outPortsMap;
    }
}
