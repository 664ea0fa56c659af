/*
 * Holds a reader's byte code together with four ordered role flags and separate ready and active
 * flags; every field except the code can be changed. The code is boxed once in the constructors
 * and returned as the same Byte object by getCode. reset clears only the four role flags and
 * leaves ready and active as they were. Neither constructor sets ready or active, so both start
 * false.
 */
package com.ralvelor.id.jc.terminal;

class ReaderFlags {
    private Byte code;
    private boolean primary = false;
    private boolean secondary = false;
    private boolean tertiary = false;
    private boolean quaternary = false;
    private boolean ready = false;
    private boolean active = false;

    public ReaderFlags(byte code) {
        // new Byte creates a distinct object each time, so two instances with equal codes compare
        // equal with equals but not with ==.
        this.code = new Byte(code);
    }

    public ReaderFlags(byte code, boolean primary, boolean secondary, boolean tertiary, boolean quaternary) {
        this.code = new Byte(code);
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    public void reset() {
        primary = secondary = tertiary = quaternary = false;
    }

    public Byte getCode() {
        return code;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public boolean isTertiary() {
        return tertiary;
    }

    public boolean isQuaternary() {
        return quaternary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    public void setTertiary(boolean tertiary) {
        this.tertiary = tertiary;
    }

    public void setQuaternary(boolean quaternary) {
        this.quaternary = quaternary;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
