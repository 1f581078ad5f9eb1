/*
 * A ScheduleTdb subtype with no behaviour of its own: its constructors forward to ScheduleTdb, and
 * copy is overridden so that copies keep this subtype.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

public class ScheduleAllocationTdb extends ScheduleTdb
{
	public ScheduleAllocationTdb(String tag, EtensorDescriptor input, EtensorDescriptor wait) {
		super(tag, input, wait);
	}


    // CTOR: deep copy
    public ScheduleAllocationTdb(ScheduleAllocationTdb source)
    {
        super(source);
   }

    // overidng virtual copy ctor
    @Override
    public ScheduleAllocationTdb copy()
    {
        return new ScheduleAllocationTdb(this);
    }}
