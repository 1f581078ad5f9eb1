/*
 * Supplies Gson with EtdModel instances made through the constructor that does no file work, each
 * taking the list, directory, chip description and start address given here.
 */
package dsp.etdmodel.general;

import com.google.gson.InstanceCreator;

import dsp.common.chip.HwDescName;

import java.lang.reflect.Type;
import java.util.List;

public class EtdModelInstanceCreator implements InstanceCreator<EtdModel> {

	private List<NwModel> nwModelList;
	private String dirPath;
	private HwDescName hwDescName;
	private Integer l2StaticStartAddress;


	public EtdModelInstanceCreator(List<NwModel> nwModelList, String dirPath, HwDescName hwDescName,
			Integer l2StaticStartAddress) {
		this.nwModelList=nwModelList;
		this.dirPath=dirPath;
		this.hwDescName = hwDescName;
		this.l2StaticStartAddress = l2StaticStartAddress;
    }
    
	
    /**
     * The requested type is ignored, and since fromJson passes all nulls, Gson gets a blank model
     * whose fields it then fills from the JSON.
     */
    @Override
	public EtdModel createInstance(Type type) {
        return new EtdModel(nwModelList, dirPath, hwDescName, l2StaticStartAddress);
    }
    
}
