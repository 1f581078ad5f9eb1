/*
 * Describes a box with no real engine and no memory writes, whose output descriptor is rebuilt
 * from its inputs. The tag constructor installs empty descriptors on both inputs and the output.
 * The full constructor replaces the inputs and then calls calcOutputDescriptor, which needs them
 * in place.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.general.TdBox;

// Builds the output descriptor from the mantissa and exponent of the mantissa input.
public class MantUniteTdb extends TdBox {

    public static String inMantPort = "inMant";
    public static String inExpPort = "inExp";
    public static String outPort = "output";


    public MantUniteTdb(String tag) {

        super(tag);
        setInPort(inMantPort, new EtensorDescriptor());
        setInPort(inExpPort, new EtensorDescriptor());
        setOutPort(outPort, new EtensorDescriptor());
        setRealEngine(false);
        setMemWrEngine(false);
    }

    public MantUniteTdb(MantUniteTdb other) {
        super(other);
    }

    @Override
    public MantUniteTdb copy() {
        return new MantUniteTdb(this);
    }

    public MantUniteTdb(String tag, EtensorDescriptor inMant, EtensorDescriptor inExp) {
        this(tag);
        setInPort(inMantPort, inMant);
        setInPort(inExpPort, inExp);
        calcOutputDescriptor();
    }

    @Override
    public void calcOutputDescriptor() {

        EtensorDescriptor inMant = getPortData(inMantPort);
        // Both parts come from the inMant descriptor, its mantissa and its exponent, typed
        // FLP_MEMORY, so the output depends only on the inMant port. The new descriptor replaces
        // the output port on every call.
        EtensorDescriptor outDescriptor = new EtensorDescriptor(inMant.getMant(), inMant.getExp(), EtensorType.FLP_MEMORY);
        setOutPort(outPort, outDescriptor);
    }
}
