/*
 * Records per-box quantization ranges for named input and output ports, each paired with an info
 * type. Insertion order is kept, and adding a name again replaces its earlier entry.
 */
package dsp.etdmodel.newdesc;

import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBoxQinfo {
    // <inMinMax, qInfoType>
    public Map<String, Tuple2<DMinMax[], QInfoType>> inputPorts = new LinkedHashMap<>();
    public Map<String, Tuple2<DMinMax[], QInfoType>> outputPorts = new LinkedHashMap<>();

    /**
     * The two-argument overloads tag the port as REGULAR. The array is stored as given, not
     * copied.
     */
    public void addInput(String name, DMinMax[] qinfo) {
        inputPorts.put(name, new Tuple2<>(qinfo, QInfoType.REGULAR));
    }

    public void addInput(String name, DMinMax[] qinfo, QInfoType type) {
        inputPorts.put(name, new Tuple2<>(qinfo, type));
    }

    public void addOutput(String name, DMinMax[] qinfo) {
        outputPorts.put(name, new Tuple2<>(qinfo, QInfoType.REGULAR));
    }

    public void addOutput(String name, DMinMax[] qinfo, QInfoType type) {
        outputPorts.put(name, new Tuple2<>(qinfo, type));
    }

}
