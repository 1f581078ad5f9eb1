/*
 * Hands out TaskId values, each built from a global counter, an etd type and a sequence number
 * kept per process and per type. Each getAndNewTaskId call reads the current sequence for its type
 * and process and then advances it. The global counter moves only when incTaskCounter is called.
 */
package dsp.etdmodel.general;

import dsp.common.chip.ChipSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class EtdIdManager {
	   
	   
	/**
	 * One map per process index, sized by ChipSettings.NUM_OF_PROCESS, so a processIdx outside 0
	 * to that count minus one throws.
	 */
	private HashMap<Integer,Integer>[] etdCounterPerProcess;
	private int flnCounter;
	

	public EtdIdManager() {
		
		etdCounterPerProcess = new HashMap[ChipSettings.NUM_OF_PROCESS];
		for (int cnt=0;cnt<ChipSettings.NUM_OF_PROCESS;cnt++) {
			etdCounterPerProcess[cnt] = new LinkedHashMap<Integer,Integer>();
		}
		flnCounter=0;
	}

	/**
	 * For a new type 3 in process 0, the first call yields sequence 0 and stores 1, and the next
	 * call yields 1.
	 */
	public TaskId getAndNewTaskId(int etdType,int processIdx) {
		
		if (!etdCounterPerProcess[processIdx].containsKey(etdType)) {
			etdCounterPerProcess[processIdx].put(etdType,0);
		}
		
		TaskId taskId = getTaskId(etdType,processIdx);
		
		incEtdCounter(etdType,processIdx);

		return taskId;
	}

	private void incEtdCounter(Integer etdType,int processIdx) {
		
		 etdCounterPerProcess[processIdx].put(etdType,etdCounterPerProcess[processIdx].get(etdType)+1);
	}


	/**
	 * Reads the sequence without advancing it, so the type must already have an entry for that
	 * process, which getAndNewTaskId creates.
	 */
	public TaskId getTaskId(Integer etdType, int processIdx) {
		TaskId taskId = new TaskId(flnCounter,etdType,etdCounterPerProcess[processIdx].get(etdType));
		return taskId;
	}
	
	public void incTaskCounter() {
		flnCounter++;
	}
	

}
