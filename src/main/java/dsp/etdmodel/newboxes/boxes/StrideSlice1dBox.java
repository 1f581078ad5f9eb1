/*
 * Models a slice that takes per-dimension offset, increment and length lists and keeps each one
 * both as a Shape field and as a box parameter. The output description comes from a SliceBox built
 * from those parameters. Before that, the first length is converted from elements to a count of
 * SIMD vectors, rounded up. toTdbox builds a StrideSlice1dTdb from the base conversion and then
 * sets the three shapes on it.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.Shape;
import dsp.etdmodel.boxes.StrideSlice1dTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

public class StrideSlice1dBox extends DBox
{

  /**
   * These three fields hold the same values as the sliceOffset, sliceInc and sliceLength
   * parameters; the private setters update both together, and the copy constructor copies the
   * fields into new Shape objects.
   */
  private Shape offsetShape;
  private Shape incShape;
  private Shape lengthShape;
  private final static String inPort = "input";
  private final static String outPort = "output";



  public StrideSlice1dBox(String tag, List<Integer> offsetShape, List<Integer> incShape, List<Integer> lengthShape, DTensorDesc in)
  {
    super(tag);
    this.setOffsetShape(new Shape(offsetShape));
    this.setIncShape(new Shape(incShape));
    this.setLengthShape(new Shape(lengthShape));
    setInPort(inPort, in);
    setOutPort(outPort, new DTensorDesc());
    // This call must come after the in port and all three parameters are set, because
    // calcOutputShape reads each of them.
    calcOutputShape();
  }

  public StrideSlice1dBox(StrideSlice1dBox other)
  {
      super(other);
      this.offsetShape = new Shape(other.getOffsetShape());
      this.incShape = new Shape(other.getIncShape());
      this.lengthShape = new Shape(other.getLengthShape());
  }

  private void setOffsetShape(Shape offsetShape)
  {
    //-- setting parameters in the dbox
    setParamData("sliceOffset", new Param(offsetShape));
    this.offsetShape = offsetShape;
  }

  private void setIncShape(Shape incShape)
  {
    //-- setting parameters in the dbox
    setParamData("sliceInc", new Param(incShape));
    this.incShape = incShape;
  }

  private void setLengthShape(Shape lengthShape)
  {
    //-- setting parameters in the dbox
    setParamData("sliceLength", new Param(lengthShape));
    this.lengthShape = lengthShape;
  }

  public Shape getOffsetShape()
  {
    return offsetShape;
  }

  public Shape getIncShape()
  {
    return incShape;
  }
  public Shape getLengthShape()
  {
    return lengthShape;
  }
  public String getInPortName()
  {
    return inPort;
  }
  public String getOutPortName()
  {
    return outPort;
  }

  @Override
  public StrideSlice1dBox copy()
  {
    return new StrideSlice1dBox(this);
  }

 public void calcOutputShape()
 {
     DTensorDesc in = super.getPortData(inPort);
    List<Integer> offsetList = getParamData("sliceOffset").getIntList();
    List<Integer> incList = getParamData("sliceInc").getIntList();
    List<Integer> lenList = getParamData("sliceLength").getIntList();

      // first dim length counted in simd vectors
      int lenWithoutSimd = getParamData("sliceLength").getIntList().get(0);
      int simdSize = in.getSimdSize();
      // Example: a length of 10 with SIMD size 4 gives ceil(2.5) = 3 vectors; only index 0 of the
      // length list is changed, and offsets and increments are passed on unchanged.
      lenWithoutSimd = (int) Math.ceil((double)lenWithoutSimd /simdSize);
      lenList.set(0,lenWithoutSimd);

     // The temporary SliceBox works out the output description from the adjusted lengths; only its
     // port data under this box's output port name is kept as this box's output.
     SliceBox slice = new SliceBox("slice",offsetList,incList,lenList,in);
     setOutPort(outPort,slice.getPortData(outPort));
 }

  @Override
  public TdBox toTdbox()
  {
    TdBox tdBox = super.toTdbox();
    StrideSlice1dTdb tdb = new StrideSlice1dTdb(tdBox.getTag());
    tdb.setAllPortsAndParams(tdBox);
    tdb.setOffset(offsetShape);
    tdb.setInc(incShape);
    tdb.setLength(lengthShape);

    return tdb;
  }
}
