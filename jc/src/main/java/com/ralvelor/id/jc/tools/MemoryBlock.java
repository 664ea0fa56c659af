/*
 * Abstract base for one block of a memory dump: subclasses decide allocation and text layout, and
 * isFree is the negation of isAllocated.
 */
package com.ralvelor.id.jc.tools;

abstract class MemoryBlock {

    int address, state, size, type;


    public MemoryBlock(int address, int state, int size, int type) {
        this.address = address;
        this.state = state;
        this.size = size;
        this.type = type;
    }


    public abstract boolean isAllocated();


    public boolean isFree() {
        return !isAllocated();
    }


    public abstract String getHeader();


    @Override
    public abstract String toString();

}
