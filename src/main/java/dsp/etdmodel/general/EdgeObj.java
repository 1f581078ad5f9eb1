/*
 * Holds one directed edge between two nodes given by tag strings, along with its EdgeInfo payload,
 * all set by the constructor and read through getters.
 */
package dsp.etdmodel.general;

import services.graph.basic.EdgeInfo;

public class EdgeObj {
	public String srcTag;
	public String dstTag;
	public EdgeInfo edgeInfo;
		
	public String getSrcTag() {
		return srcTag;
	}

	public String getDstTag() {
		return dstTag;
	}
	
	public EdgeInfo getEdgeInfo() {
		return edgeInfo;
	}

	public EdgeObj(String srcNode,String dstNode, EdgeInfo edgeInfo) {
		this.srcTag=srcNode;
		this.dstTag=dstNode;
		this.edgeInfo=edgeInfo;
	}
}
