/*
 * Extends the no-DH average pooling box with two extra outputs, nfHoutPort and nfWoutPort, laid
 * out along the pooled height and the pooled width. calcOutDesc first lets the parent build its
 * own outputs, then derives both extra descriptors from the input's sizes, the pads, kernels and
 * strides, and the quantization min/max of the matching LUT input. The extra outputs default to
 * the L1_SDSPA bank, and calcInDesc moves both LUT inputs to that same bank.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AvgPoolingTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.List;

public class AvgPoolingBox extends AvgPoolingNoDhBox {

  public static String nfHoutPort = "nfHoutPort";
  public static String nfWoutPort = "nfWoutPort";

  public AvgPoolingBox(String tag, DTensorDesc input, DTensorDesc lutH, DTensorDesc lutW,
                       int kernelH, int kernelW, int strideH, int strideW, int padTop,
  int padBot, int padLeft, int padRight, int outShift) {
    super(tag, input, lutH, lutW, kernelH, kernelW, strideH, strideW, padTop, padBot, padLeft, padRight, outShift);
    // The node type is set before calcOutDesc so that the extra outputs are added on top of what
    // the parent built.
    setNodeType("AvgPoolingBox");
    calcOutDesc();
  }

  public AvgPoolingBox(AvgPoolingNoDhBox other) {
    super(other);
    setNodeType("AvgPoolingBox");
    setOutPort(nfHoutPort, new DTensorDesc()); // set these ports to dummy ports so that later on we know how to handle them
    setOutPort(nfWoutPort, new DTensorDesc());
    calcOutDesc();
  }

  /**
   * Copies the parent's state without recomputing the output descriptors.
   */
  public AvgPoolingBox(AvgPoolingBox other) {
    super(other);
  }

  @Override
  public AvgPoolingBox copy() {
    return new AvgPoolingBox(this);
  }
  @Override
  public void calcOutDesc() {
    super.calcOutDesc();
    // add NFact outputs
    int outputH = Calc.trustedDiv(
            this.getPortData(inPort).getShape().get(0).intValue() +
            this.getPt() +this.getPb() - this.getKh(), this.getSh()) + 1;
    // Height lies on axis 0, with singleton width and channel dimensions.
    List<Integer> nfHoutShape = Arrays.asList(outputH, 1,1);
    DQinfo nfHoutQinfo = new DQinfo(this.getPortData(lutHPort).getQinfo()
            .getMinMaxList(), Arrays.asList(), 8, false);
    DMemInfo nfHoutMemInfo = new DMemInfo(MemBankNames.L1_SDSPA); // todo add loop over memInfo setting
    // A previously placed port, one whose address is zero or more, keeps its memory info. The
    // empty placeholder ports set in the conversion constructor fall back to the L1_SDSPA default.
    if(this.getPortData(nfHoutPort) != null &&
            this.getPortData(nfHoutPort).getMemInfo() != null && this.getPortData(nfHoutPort).getMemInfo().getAddress() >= 0) {
      nfHoutMemInfo = this.getPortData(nfHoutPort).getMemInfo();
    }
    // A single SIMD axis on dimension 0 with 32-wide vectors, a full last vector, and all-zero
    // values in the other two lists.
    DLogicInfo nfHoutLogicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(0, 32, 32, nfHoutShape.get(0))), Arrays.asList(0, 0, 0), Arrays.asList(0, 0, 0));
    DTensorDesc nfHoutDesc = new DTensorDesc(nfHoutShape, nfHoutQinfo, nfHoutMemInfo, nfHoutLogicInfo);
    this.setOutPort(nfHoutPort, nfHoutDesc);
    // Width uses the left and right pads with the width kernel and stride, in the same way as the
    // height above.
    int outputW = Calc.trustedDiv(
            this.getPortData(inPort).getShape().get(1).intValue() +
                    this.getPr() +this.getPl() - this.getKw(), this.getSw()) + 1;
    List<Integer> nfWoutShape = Arrays.asList(1, outputW, 1);
    DQinfo nfWoutQinfo = new DQinfo(this.getPortData(lutWPort).getQinfo()
            .getMinMaxList(), Arrays.asList(), 8, false);
    DMemInfo nfWoutMemInfo = new DMemInfo(MemBankNames.L1_SDSPA); // todo add loop over memInfo setting
    if(this.getPortData(nfWoutPort) != null &&
            this.getPortData(nfWoutPort).getMemInfo() != null &&
            this.getPortData(nfWoutPort).getMemInfo().getAddress() >= 0) {
      nfWoutMemInfo = this.getPortData(nfWoutPort).getMemInfo();
    }
    DLogicInfo nfWoutLogicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(1, 32, 32, nfWoutShape.get(1))), Arrays.asList(0, 0, 0), Arrays.asList(0, 0, 0));
    DTensorDesc nfWoutDesc = new DTensorDesc(nfWoutShape, nfWoutQinfo, nfWoutMemInfo, nfWoutLogicInfo);
    this.setOutPort(nfWoutPort, nfWoutDesc);
  }
  /**
   * Does not call the parent's calcInDesc; it only moves the two LUT inputs into the L1_SDSPA
   * bank.
   */
  @Override
  public void calcInDesc() {
    (this.getPortData(lutHPort).getMemInfo()).setMemBank(MemBankNames.L1_SDSPA);
    (this.getPortData(lutWPort).getMemInfo()).setMemBank(MemBankNames.L1_SDSPA);
  }

  @Override
  public TdBox toTdbox() {
    TdBox tdBox = super.toTdbox();
    AvgPoolingTdb tdb =  new AvgPoolingTdb(tdBox.getTag());
    tdb.setAllPortsAndParams(tdBox);
    return tdb;
  }
}
