package dsp.etdmodel.general;

import com.google.gson.InstanceCreator;

import dsp.logic.NetworkInfo;

import java.lang.reflect.Type;
import java.util.List;

/**
 * This supplies the NwModel Gson fills from JSON, through the field-wise constructor, which
 * neither creates the fln directory nor reads the shared virtual offset. Fields absent from the
 * JSON keep these values.
 */
public class NwModelInstanceCreator implements InstanceCreator<NwModel> {

    private List<FlnSingleDesc> flns;
    private String dirPath;
    private Integer netId;
    private Integer l2StaticStartAddress;
    private NetworkInfo networkInfo;
    private int startVirtualByteOffset;

    public NwModelInstanceCreator(List<FlnSingleDesc> flns, String dirPath, Integer netId,
            Integer l2StaticStartAddress, NetworkInfo networkInfo, int startVirtualByteOffset) {
        this.flns = flns;
        this.dirPath = dirPath;
        this.netId = netId;
        this.l2StaticStartAddress = l2StaticStartAddress;
        this.networkInfo = networkInfo;
        this.startVirtualByteOffset = startVirtualByteOffset;
    }

    @Override
    public NwModel createInstance(Type type) {
        return new NwModel(flns, dirPath, netId, l2StaticStartAddress, networkInfo, startVirtualByteOffset);
    }

}
