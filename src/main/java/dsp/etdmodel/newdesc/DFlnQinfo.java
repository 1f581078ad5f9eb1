/*
 * Maps box tags to their port quantization info, in insertion order. An unknown tag returns null.
 */
package dsp.etdmodel.newdesc;

import java.util.LinkedHashMap;
import java.util.Map;

public class DFlnQinfo {
    private Map<String, DBoxQinfo> boxesMap = new LinkedHashMap<>();

    public void addBox(String tag, DBoxQinfo boxQinfo) {
        boxesMap.put(tag, boxQinfo);
    }

    public DBoxQinfo getBoxQinfo(String tag) {
        return boxesMap.get(tag);
    }
}
