package dsp.etdmodel.general;

/**
 * A class obj representing tensor descriptor ID
 */
public class TensorUniqueId {
    /**
     * The flnId
     */
    private Integer flnId;
    /**
     * The tdBox tag.
     */
    private String tag;
    /**
     * The port name on the tdBox given by tag.
     */
    private String portName;
    /**
     * Determines if it is Mant or Exp tensor
     */
    private TensorType tensorType;

    /**
     * TensorUniqueId constructor
     *
     * @param flnId The flnId
     * @param tag The tdBox tag
     * @param portName The tdBox port name
     * @param tensorType Mant or Exp tensor
     */
    public TensorUniqueId(Integer flnId, String tag, String portName, TensorType tensorType) {
        // Arguments are stored as given, and any of them may be null.
        this.flnId = flnId;
        this.tag = tag;
        this.portName = portName;
        this.tensorType = tensorType;
    }

    /**
     * Returns the flnId.
     *
     * @return The tdBox flnId.
     */
    public Integer getFlnId() {
        return flnId;
    }

    /**
     * Sets the tdBox flnId.
     *
     * @param flnId The tdBox flnId.
     */
    public void setFlnId(Integer flnId) {
        this.flnId = flnId;
    }

    /**
     * Returns the tdBox tag.
     *
     * @return The tdBox tag.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets the tdBox tag.
     *
     * @param tag The tdBox tag.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the port name.
     *
     * @return The tdBox port name.
     */
    public String getPortName() {
        return portName;
    }

    /**
     * Sets the tdBox port name.
     *
     * @param portName The tdBox port name.
     */
    public void setPortName(String portName) {
        this.portName = portName;
    }

    /**
     * Returns the tensor type.
     *
     * @return The tensor type.
     */
    public TensorType getTensorType() {
        return tensorType;
    }

    /**
     * Sets the tensor type.
     *
     * @param tensorType The tensor type.
     */
    public void setTensorType(TensorType tensorType) {
        this.tensorType = tensorType;
    }

    /**
     * There is no equals or hashCode override, so two ids with the same fields are still different
     * map keys. Only this string form compares by field.
     */
    @Override
    public String toString() {
        return "TensorUniqueId{" +
                       "flnId=" + flnId +
                       ", tag='" + tag + '\'' +
                       ", portName='" + portName + '\'' +
                       ", tensorType=" + tensorType +
                       '}';
    }
}
