/*
 * Describes a max-pooling box with one input port, one output port and eight integer parameters.
 * The parameters are kernel height and width, stride height and width, and top, bottom, left and
 * right padding. They live in the inherited store under fixed string keys; setParams is the only
 * method here that writes them, and the short getters read them. The tag-only constructor creates
 * the ports without descriptors. The full constructor stores the parameters and attaches
 * descriptors but does not apply memory constraints, so applyConstraints is a separate step and
 * needs descriptors on both ports.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class MaxPoolingTdb extends TdBox {

    public static String inPort = "input";
    public static String outPort = "output";

    public MaxPoolingTdb(String tag) {
        super(tag);
        // Set input & output port
        setInPort(MaxPoolingTdb.inPort);
        setOutPort(MaxPoolingTdb.outPort);
    }

    public MaxPoolingTdb(String tag, EtensorDescriptor input, EtensorDescriptor output,
                         int kernelH_val, int kernelW_val, int strideH_val, int strideW_val,
                         int padTop_val, int padBot_val, int padLeft_val, int padRight_val) {
        super(tag);
        setParams(kernelH_val, kernelW_val, strideH_val, strideW_val,
                padTop_val, padBot_val, padLeft_val, padRight_val);
        setInPort(MaxPoolingTdb.inPort, input);
        setOutPort(MaxPoolingTdb.outPort, output);
    }

    public int getKh() {
        return getParamData("kernelH").getInt();
    }

    public int getKw() {
        return getParamData("kernelW").getInt();
    }

    public int getSh() {
        return getParamData("strideH").getInt();
    }

    public int getSw() {
        return getParamData("strideW").getInt();
    }

    /**
     * Padding is stored under the zp* keys rather than pad* names: top is zpHTop, bottom zpHLow,
     * left zpWLeft and right zpWRight.
     */
    public int getPt() {
        return getParamData("zpHTop").getInt();
    }

    public int getPb() {
        return getParamData("zpHLow").getInt();
    }

    public int getPl() {
        return getParamData("zpWLeft").getInt();
    }

    public int getPr() {
        return getParamData("zpWRight").getInt();
    }

    /**
     * This method is public, so a later call overwrites all eight values; its argument order must
     * match the getters used by the copy constructor.
     */
    public void setParams(int kernelH_val, int kernelW_val, int strideH_val, int strideW_val,
                          int padTop_val, int padBot_val, int padLeft_val, int padRight_val) {
        setParamData("kernelH", kernelH_val);
        setParamData("kernelW", kernelW_val);
        setParamData("strideH", strideH_val);
        setParamData("strideW", strideW_val);
        setParamData("zpHTop", padTop_val);
        setParamData("zpHLow", padBot_val);
        setParamData("zpWLeft", padLeft_val);
        setParamData("zpWRight", padRight_val);
    }

    @Override
    public void applyConstraints() {
        // input memory level constraint
        EtensorDescriptor input = this.getPortData(MaxPoolingTdb.inPort);
        input.getMant().setMemBankName(MemBankNames.L2);
        input.getExp().setMemBankName(MemBankNames.VIRTUAL);
        // output memory level constraint
        EtensorDescriptor ofmap = this.getPortData(outPort);
        ofmap.getMant().setMemBankName(MemBankNames.L2);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);
        setMemConstraint(true);
    }

    public MaxPoolingTdb(MaxPoolingTdb other) {
        super(other);
        // The argument order Kh, Kw, Sh, Sw, Pt, Pb, Pl, Pr mirrors setParams, so each value lands
        // back under its own key.
        setParams(other.getKh(), other.getKw(), other.getSh(), other.getSw(), other.getPt(), other.getPb(), other.getPl(), other.getPr());
    }

    @Override
    public MaxPoolingTdb copy() {
        return new MaxPoolingTdb(this);
    }

}
