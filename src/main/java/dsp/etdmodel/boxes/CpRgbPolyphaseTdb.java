/*
 * Builds a graph node that copies a feature map from L2 into L1_SDSPC while holding two polyphase
 * strides, one for height and one for width. It reuses CopyEngTdb's port names. The tag
 * constructor installs empty descriptors and strides of 1, and the other constructors build on it.
 * Both exponents are set to VIRTUAL.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

public class CpRgbPolyphaseTdb extends TdBox {

    public static String ifmapPort = CopyEngTdb.inPort;
    public static String ofmapPort = CopyEngTdb.outPort;

    public static String stridePPH = "stridePPH";
    public static String stridePPW = "stridePPW";

    /**
     * The empty descriptors mean getPortData returns a non-null value even before real ports are
     * bound.
     */
    public CpRgbPolyphaseTdb(String tag) {
        super(tag);

        this.setInPort(ifmapPort, new EtensorDescriptor());
        this.setOutPort(ofmapPort, new EtensorDescriptor());
        this.setStridePPH(1);
        this.setStridePPW(1);
    }

    public CpRgbPolyphaseTdb(CpRgbPolyphaseTdb a) { super(a);}

    public CpRgbPolyphaseTdb(String tag,
                             EtensorDescriptor input,
                             EtensorDescriptor output) {
        // The strides are not passed here, so they keep the default of 1 set by the tag
        // constructor.
        this(tag);

        this.setInPort(ifmapPort, input);
        this.setOutPort(ofmapPort, output);

        applyConstraints();
    }

    public CpRgbPolyphaseTdb(String tag,
                             int stridePPH,
                             int stridePPW,
                             EtensorDescriptor input,
                             EtensorDescriptor output) {
        this(tag);

        // These override the default strides of 1. For example, passing 2 and 2 stores stridePPH=2
        // and stridePPW=2.
        this.setStridePPH(stridePPH);
        this.setStridePPW(stridePPW);

        this.setInPort(ifmapPort, input);
        this.setOutPort(ofmapPort, output);

        // Runs after the real descriptors replace the empty ones, so the bank choices land on the
        // ports the caller supplied.
        applyConstraints();
    }

    @Override
    public CpRgbPolyphaseTdb copy() {
        return new CpRgbPolyphaseTdb(this);
    }

    public void setStridePPH(int val) {this.setParamData(CpRgbPolyphaseTdb.stridePPH, val); }

    public void setStridePPW(int val) {this.setParamData(CpRgbPolyphaseTdb.stridePPW, val); }

    public int getStridePPH() { return this.getParamData(CpRgbPolyphaseTdb.stridePPH).getInt(); }

    public int getStridePPW() { return this.getParamData(CpRgbPolyphaseTdb.stridePPW).getInt(); }

    @Override
    public void applyConstraints() {
        EtensorDescriptor ifmap = this.getPortData(ifmapPort);
        ifmap.getMant().setMemBankName(MemBankNames.L2);
        ifmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        EtensorDescriptor ofmap = this.getPortData(ofmapPort);
        ofmap.getMant().setMemBankName(MemBankNames.L1_SDSPC);
        ofmap.getExp().setMemBankName(MemBankNames.VIRTUAL);

        this.setMemConstraint(true);
    }

    @Override
    public void calcInputs() {
        this.setInputUnsignedFromOutputs();
    }

    @Override
    public void calcOutputDescriptor() {
        this.setOutputUnsignedFromInputs();
    }

}
