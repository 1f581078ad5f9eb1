package dsp.etdmodel.general;

/**
 * Task numbering of one node: the fln counter, the etd type id and the node's index among the
 * nodes of that type in its process.
 */
public class TaskId {

    public int flnCounter;
    public Integer etdType;
    /**
     * The per-type count before the increment, so the first node of a type gets 0.
     */
    public int etdIndex;

    /**
     * A null count means no node of this type was counted yet, which is index 0.
     */
    public TaskId(int flnCounter, Integer etdType, Integer etdCount) {
        this.flnCounter = flnCounter;
        this.etdType = etdType;
        this.etdIndex = (etdCount == null) ? 0 : etdCount;
    }
}
