package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.List;

/**
 * Average pooling over an HWC input with two extra lookup inputs (lutH, lutW); the output is
 * [outH, outW, channels].
 */
public class AvgPoolingNoDhBox extends DBox {
	//Input ports
	public static String inPort="input";
	public static String lutHPort="lutHPort";
	public static String lutWPort="lutWPort";
	//Parameters:
	public static String outShift="outShift";
	//Output ports
	public static String outPort="output";

	public AvgPoolingNoDhBox(String tag, DTensorDesc input, DTensorDesc lutH, DTensorDesc lutW,
	        int kernelH, int kernelW, int strideH, int strideW,
	        int padTop, int padBot, int padLeft, int padRight, int outShift) {
		super(tag);
		// Parameters must be stored before calcOutDesc runs, because getOutH and getOutW read
		// kernel, stride and pad values from them.
		setParams(kernelH, kernelW, strideH, strideW, padTop, padBot, padLeft, padRight, outShift);
		setInPort(inPort, input);
		setInPort(lutHPort, lutH);
		setInPort(lutWPort, lutW);
		calcOutDesc();
	}

	public AvgPoolingNoDhBox(AvgPoolingNoDhBox a) {
		super(a);
	}

	@Override
	public AvgPoolingNoDhBox copy() {
		return new AvgPoolingNoDhBox(this);
	}

	@Override
	public void calcOutDesc() {
		DTensorDesc inDesc = getPortData(inPort);
		List<Integer> outShape = calcOutShape(inDesc);
		DQinfo outQinfo = calcOutQInfo(inDesc);
		DMemInfo outMemInfo = calcOutMemInfo(inDesc);
		DLogicInfo outLogicInfo = calcOutLogicInfo(inDesc);
		DTensorDesc outDesc = new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
		setOutPort(outPort, outDesc);
	}

	// Calculate the output shape.
	private List<Integer> calcOutShape(DTensorDesc inDesc) {
		// Only H and W change; the channel count (axis 2) is taken from the input unchanged.
		return Arrays.asList(getOutH(), getOutW(), getPortData(inPort).getShape().get(2));
	}

	// Calculate the output Q info:
	private DQinfo calcOutQInfo(DTensorDesc inDesc) {
		//Set output quantization only if it was not set so far.
		if (getPortData(outPort) == null || getPortData(outPort).getQinfo().getMinMaxList().isEmpty()) {
			// Starts from the input quantization but clears signedness and min/max. An empty
			// min/max list counts as not set, so a later calcOutDesc call rebuilds it instead of
			// keeping it.
			DQinfo outQinfo = new DQinfo(inDesc.getQinfo());
			outQinfo.setUnsigned(null);
			outQinfo.setMinMaxList(Arrays.asList());
			return outQinfo;

		} else {
			return getPortData(outPort).getQinfo();
		}
	}

	//Calculate the output Memory info:
	private DMemInfo calcOutMemInfo(DTensorDesc inDesc) {
		//Keep the output memory info if it is already allocated, otherwise place the output in L2.
		if (getPortData(outPort) == null || !getPortData(outPort).getMemInfo().isAllocated()) {
			// A fresh L2 descriptor is used until the output is allocated; once allocated, its
			// placement is kept on recalculation.
			return new DMemInfo(MemBankNames.L2);
		}

		return getPortData(outPort).getMemInfo();
	}

	//Calculate the output logic info:
	private DLogicInfo calcOutLogicInfo(DTensorDesc inDesc) {
		DLogicInfo inLogicInfo = inDesc.getLogicInfo();

		return new DLogicInfo(inLogicInfo);
	}

	//Get out 'h' dimension:
	public int getOutH() {
		// Standard pooling size. Example: H=7, pads 1 and 1, kernel 3, stride 2 gives
		// (7+1+1-3)/2+1 = 4.
		return Calc.trustedDiv(
		        getPortData(inPort).getShape().get(0) + getPt() + getPb() - getKh(),
		        getSh()) + 1;
	}

	//Get out 'w' dimension:
	public int getOutW() {
		return Calc.trustedDiv(
		        getPortData(inPort).getShape().get(1) + getPl() + getPr() - getKw(),
		        getSw()) + 1;
	}

	/**
	 * 
	 * @param kernelH - kernel height (overall kernel height, not single dimension of the kernel).
	 * @param kernelW - kernel width (overall kernel width, not single dimension of the kernel).
	 * @param strideH - stride height.
	 * @param strideW - stride width.
	 * @param padTop  - offset of input from real origin (real origin is where kernel begins to overlap input).
	 * @param padBot  - end of input from real end of input (real end is where kernel overlap input last).
	 * @param padLeft - offset of input from real origin.
	 * @param padRight- end of input from real end of input.
	 */
	private void setParams(
	        int kernelH_val, int kernelW_val, int strideH_val, int strideW_val,
	        int padTop_val, int padBot_val, int padLeft_val, int padRight_val, int outShift) {
		setParamData("kernelH", kernelH_val);
		setParamData("kernelW", kernelW_val);
		setParamData("strideH", strideH_val);
		setParamData("strideW", strideW_val);
		// Pads are stored under the zp* keys, and the getters below read the same keys, so a
		// rename must change both sides.
		setParamData("zpHTop", padTop_val);
		setParamData("zpHLow", padBot_val);
		setParamData("zpWLeft", padLeft_val);
		setParamData("zpWRight", padRight_val);
		setParamData(AvgPoolingNoDhBox.outShift, outShift);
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

	public int getOutShift() {
		return getParamData(AvgPoolingNoDhBox.outShift).getInt();
	}
}
