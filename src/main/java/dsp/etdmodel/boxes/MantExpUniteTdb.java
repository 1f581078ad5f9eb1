/*
 * Describes a box with no real engine and no memory writes, whose output descriptor is assembled
 * from its two inputs. The tag constructor installs empty descriptors on all three ports. The full
 * constructor swaps in the real inputs and only then calls calcOutputDescriptor, which depends on
 * them.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.general.TdBox;

// Joins the mantissa of one descriptor and the mantissa of another (as exponent) into one output descriptor.
public class MantExpUniteTdb extends TdBox {

    public static String inMantPort = "inMant";
    public static String inExpPort = "inExp";
    public static String outPort = "output";


    public MantExpUniteTdb(String tag) {

        super(tag);
        setInPort(inMantPort, new EtensorDescriptor());
        setInPort(inExpPort, new EtensorDescriptor());
        setOutPort(outPort, new EtensorDescriptor());
        setRealEngine(false);
        setMemWrEngine(false);
    }

    public MantExpUniteTdb(MantExpUniteTdb other) {
        super(other);
    }

    @Override
    public MantExpUniteTdb copy() {
        return new MantExpUniteTdb(this);
    }

    public MantExpUniteTdb(String tag, EtensorDescriptor inMant, EtensorDescriptor inExp) {
        this(tag);
        setInPort(inMantPort, inMant);
        setInPort(inExpPort, inExp);
        calcOutputDescriptor();
    }

    @Override
    public void calcOutputDescriptor() {

        EtensorDescriptor inMant = getPortData(inMantPort);
        EtensorDescriptor inExp =  getPortData(inExpPort);
        // Uses the mantissa of inMant as mantissa and the mantissa of inExp as exponent, typed
        // FLP_MEMORY; the exponent parts of both inputs are ignored. The new descriptor replaces
        // the output port on every call.
        EtensorDescriptor outDescriptor = new EtensorDescriptor(inMant.getMant(), inExp.getMant(), EtensorType.FLP_MEMORY);
        setOutPort(outPort, outDescriptor);
    }
}
