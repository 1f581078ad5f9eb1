/*
 * Holds one network's id, the comparison rules for the whole network, and one LayersInfo per FLN.
 * Lookups return the first match in list order.
 */
package dsp.etdmodel.layersinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class NwLayersInfo {
    
    private final Integer networkId;
    private final List<CompareDetails> compareDetailsList;
    private List<LayersInfo> flnLayersInfo = new ArrayList<>();
    
    public NwLayersInfo(Integer networkId, List<CompareDetails> compareDetailsList) {
        this.networkId = networkId;
        // Stored as the caller's list, not copied, unlike the copy made in LayersInfo.
        this.compareDetailsList = compareDetailsList;
    }
    
    public void addFlnLayersInfo(LayersInfo layersInfo) {
        flnLayersInfo.add(layersInfo);
    }

    public Integer getNetworkId() {
        return networkId;
    }

    public LayersInfo getLayersInfoByFln(int flnId) {
        // Optional.get throws NoSuchElementException when no FLN has this id.
        return flnLayersInfo.stream().filter(li ->  li.getFlnId() == flnId).findFirst().get();
    }
    
    public Optional<CompareDetails>  getCompareDetailsByType(CompareDetails.CompareType compareType) {
        return  compareDetailsList.stream().filter(cd -> cd.getCompareType() == compareType).findFirst();
    }

    public List<CompareDetails> getCompareDetailsList() {
        return compareDetailsList;
    }
}
