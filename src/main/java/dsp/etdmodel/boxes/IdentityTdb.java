/*
 * Describes an identity box built on SizeConstrainsTdb that passes one input through to one
 * output, both held in L2, and stores four integer settings as named parameters. The full
 * constructor wires the bypass and turns the box into a non-real engine, overriding the tag
 * constructor.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

public class IdentityTdb extends SizeConstrainsTdb {


    public static String IdentityName = "Identity";

    public IdentityTdb(String tag) {
        super(tag);
        setRealEngine(true);

        setMemWrEngine(true);
    }

    /* input is bypassed to the output; not a real engine */
    public IdentityTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, boolean dynamicFlag) {

        this(tag);

        setInPort(getInPortName(0), in);
        setOutPort(getOutPortName(), out);
        setPortBypass(getInPortName(0), getOutPortName());
        // Must follow this(tag), which set the real-engine flag to true.
        setRealEngine(false);
        setDynamicFlag(dynamicFlag);

        // Runs after both ports exist because it looks them up by their indexed names.
        applyConstraints();

    }

    @Override
    public IdentityTdb copy() {
        return new IdentityTdb(this);
    }

    public IdentityTdb(IdentityTdb other) {
        super(other);
    }


    @Override
    public void applyConstraints() {

        /********* Input port, L2 *********/
        EtensorDescriptor in = getPortData(getInPortName(0));
        in.getMant().setMemBankName(MemBankNames.L2);
        in.getExp().setMemBankName(MemBankNames.VIRTUAL);

        /********* Output port, L2 *********/
        EtensorDescriptor out = getPortData(getOutPortName());
        out.getMant().setMemBankName(MemBankNames.L2);
        out.getExp().setMemBankName(MemBankNames.VIRTUAL);

        /********* Set mem constraints flag *********/
        setMemConstraint(true);

    }


    /**
     * Stored under the key held in IdentityName, so getArgMaxDim reads it back from the same
     * entry.
     */
    public void setArgMaxDim(int argMaxDim) {
        setParamData(IdentityName, (Integer) argMaxDim);
    }

    /**
     * Each setter shares one string key with its getter: simdInIdx, simdOutPhySize and
     * simdInLogicSize, even where the method names differ from the keys.
     */
    public void setsimdIdx(int simdIdx) {
        setParamData("simdInIdx", (Integer) simdIdx);
    }

    public void setsimdDimOriginSize(int simdDimOriginSize) {
        setParamData("simdOutPhySize", (Integer) simdDimOriginSize);
    }
    public void setInSimdDimOriginSize(int simdDimOriginSize) {
        setParamData("simdInLogicSize", (Integer) simdDimOriginSize);
    }

    public int getArgMaxDim() {
        return getParamData(IdentityName).getInt();
    }
    public int getsimdIdx() {
        return getParamData("simdInIdx").getInt();
    }
    public int getsimdDimOriginSize() {
        return getParamData("simdOutPhySize").getInt();
    }
    public int getInSimdDimOriginSize() {
        return getParamData("simdInLogicSize").getInt();
    }
}
