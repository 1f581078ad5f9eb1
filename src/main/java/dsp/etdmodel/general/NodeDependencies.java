package dsp.etdmodel.general;

import java.util.List;

/**
 * The tags of the nodes one node waits for, in the order its give->wait edges are added.
 */
public class NodeDependencies {

    private List<String> dependencies;

    public NodeDependencies(List<String> dependencies) {
        this.dependencies = dependencies;
    }

    public List<String> getDependencies() {
        return dependencies;
    }
}
