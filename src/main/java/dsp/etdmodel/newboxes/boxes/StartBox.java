/*
 * Defines a source box with a single output port named "out", holding either an empty tensor
 * description or the one given; toTdbox turns it into a StartTdb that takes over the base ports
 * and params, with its dynamic expression flag set to false.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

public class StartBox extends DBox
{
    public static String outPort = "out";
    public StartBox(String tag)
    {
      super(tag);
      setOutPort(outPort, new DTensorDesc());
    }

    public StartBox(String tag, DTensorDesc tensorDesc)
    {
      super(tag);
      setOutPort(outPort, tensorDesc);
    }

    public StartBox(StartBox other)
    {
      super(other);
    }

  @Override
  public StartBox copy()
  {
    return new StartBox(this);
  }

  @Override
  public TdBox toTdbox()
  {
    TdBox tdBox = super.toTdbox();
    StartTdb tdb = new StartTdb(tdBox.getTag());
    tdb.setAllPortsAndParams(tdBox);
    tdb.setDynamicExp(false);
    return tdb;
  }

}
