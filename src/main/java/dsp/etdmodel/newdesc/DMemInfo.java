/*
 * Describes where a buffer lives: its memory bank, per-axis increments, address, and whether it
 * has been allocated. Unallocated instances use address -1. copyIfNull merges missing values from
 * another instance, and it takes allocation only on request.
 */
package dsp.etdmodel.newdesc;

import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;

public class DMemInfo {
    private boolean allocated;
    private MemBankNames memBank;
    private List<Integer> memInc;
    private int address;

    /**
     * Copies the increment list, so a null list throws and later changes to the argument do not
     * leak in.
     */
    public DMemInfo(boolean allocated, MemBankNames memBank, List<Integer> memInc, int address) {
        this.allocated = allocated;
        this.memBank = memBank;
        this.memInc = new ArrayList<>(memInc);
        this.address = address;
    }
    public DMemInfo(MemBankNames memBank) {
        this.allocated = false;
        this.memBank = memBank;
        this.memInc = new ArrayList<>();
        this.address = -1;
    }

    public DMemInfo() {
        this.allocated = false;
        this.memBank = null;
        this.memInc = new ArrayList<>();
        this.address = -1;
    }

    public DMemInfo(DMemInfo other) {
        this(other.isAllocated(), other.getMemBank(), other.getMemInc(), other.getAddress());
    }

    /**
     * Increments are taken when empty and the bank when null. Allocation and address are copied
     * together, and only when allocateMem is true, this instance is unallocated and the other is
     * allocated. It returns this so calls can be chained.
     */
    public DMemInfo copyIfNull(DMemInfo other, boolean allocateMem) {
        if (this.memInc.isEmpty()) {
            this.memInc = new ArrayList<>(other.memInc);
        }
        if (this.memBank == null) {
            this.memBank = other.memBank;
        }
        if (!this.isAllocated() && other.isAllocated() && allocateMem) {
            this.allocated = other.isAllocated();
            this.address = other.address;
        }
        return this;
    }

    public boolean isAllocated() {
        return allocated;
    }

    public void setAllocated(boolean allocated) {
        this.allocated = allocated;
    }

    public MemBankNames getMemBank() {
        return memBank;
    }

    public void setMemBank(MemBankNames memBank) {
        this.memBank = memBank;
    }

    public List<Integer> getMemInc() {
        return memInc;
    }

    /**
     * Unlike the constructor, stores the list by reference.
     */
    public void setMemInc(List<Integer> memInc) {
        this.memInc = memInc;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "DMemInfo{" +
                "allocated=" + allocated +
                ", memBank=" + memBank +
                ", memInc=" + memInc +
                ", address=" + address +
                '}';
    }
}
