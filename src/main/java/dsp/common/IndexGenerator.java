package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the multi-indices of a list of patterns, one pattern per axis, with axis 0 varying
 * fastest. The walk starts before the first index: the first incIndex() returns the start index.
 * For patterns (0,1,2) and (0,1,3) the order is [0,0], [1,0], [0,1], [1,1], [0,2], [1,2].
 */
public class IndexGenerator {
    private List<Pattern> patterns;
    // Step count per axis; index[d] = startIdx[d] + inc[d] * steps[d].
    private int[] steps;
    private boolean started;

    public IndexGenerator(List<Pattern> patterns) {
        this.patterns = new ArrayList<>(patterns);
        this.steps = new int[patterns.size()];
        this.started = false;
    }

    /**
     * The generator over a whole tensor: pattern (0, 1, shape[d]) on each axis.
     */
    public static IndexGenerator getNativeIdxGen(List<Integer> shape) {
        List<Pattern> patterns = new ArrayList<>();
        for (int size : shape) {
            patterns.add(new Pattern(0, 1, size));
        }
        return new IndexGenerator(patterns);
    }

    /**
     * Advances to the next index and returns it as a new list. The first call returns the start
     * index. A 0-dim pattern list gives [] on its one call.
     */
    public ArrayList<Integer> incIndex() {
        if (!started) {
            started = true;
        } else {
            // Odometer step: axis 0 is the least significant digit. Past the last index it wraps
            // back to the start.
            for (int d = 0; d < steps.length; d++) {
                steps[d]++;
                if (steps[d] < patterns.get(d).length) {
                    break;
                }
                steps[d] = 0;
            }
        }
        return getCurIndices();
    }

    /**
     * A new list holding the index produced by the last incIndex().
     */
    public ArrayList<Integer> getCurIndices() {
        ArrayList<Integer> indices = new ArrayList<>();
        for (int d = 0; d < steps.length; d++) {
            Pattern pattern = patterns.get(d);
            indices.add(pattern.startIdx + pattern.inc * steps[d]);
        }
        return indices;
    }
}
