/*
 * A value holder for one event, filled by a constructor and read through getters. Only the raw
 * bytes can change after construction, through setEventRaw. toString formats the fields as
 * labelled lines, using Util for the hex text.
 */
package com.ralvelor.id.jc.tools;

/**
 * Holds one HCI event: pipe, gate, event type, frame type and payload. Arrays passed in or set are
 * kept by reference, not copied.
 */
public class EventDataNode {

    private byte gateId;
    private byte pipeId;
    private byte eventType;
    private byte frameType;
    private int eventDataLength;
    private byte eventData[];
    /**
     * Kept in step with eventRaw by setEventRaw: null gives 0, otherwise the array length, e.g. 7
     * for a 7-byte array.
     */
    private int eventRawLength;
    private byte eventRaw[];
    
    /**
     * Gate, pipe, event type and frame type stay at their default 0.
     */
    public EventDataNode(byte[] data) {
        this.eventData = data;
    }
    
    public EventDataNode(byte gateId, byte pipeId , byte evType,byte frameType, byte[] data) {
        this.gateId = gateId;
        this.eventType = evType;
        this.pipeId = pipeId;
        this.frameType = frameType;
        this.eventData = data;
    }
    
    /**
     * Only this constructor sets eventDataLength; the other two leave it at 0.
     */
    public EventDataNode(byte gateId,byte pipeId, byte evType, byte frameType , int len, byte[] data) {
        this.gateId = gateId;
        this.eventType = evType;
        this.pipeId = pipeId;
        this.frameType = frameType;
        // Stored as given and never checked against data.length, so getEventDataLength can differ
        // from the real array size.
        this.eventDataLength = len;
        this.eventData = data;
    }

    public byte getGateId() {
        return gateId;
    }
    
    public byte getEventType() {
        return eventType;
    }
    
    public byte getPipeId() {
        return pipeId;
    }
    
    public byte getFrameType() {
        return frameType;
    }
    
    public int getEventDataLength() {
        return eventDataLength;
    }

    public byte[] getEventData() {
        return eventData;
    }

    public int getEventRawLength() {
        return eventRawLength;
    }

    public byte[] getEventRaw() {
        return eventRaw;
    }

    public void setEventRaw(byte[] eventRaw) {
        this.eventRaw = eventRaw;
        this.eventRawLength = eventRaw == null ? 0 : eventRaw.length;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Pipe is printed before gate, the reverse of the constructor argument order.
        sb.append( "Pipe Id        : " + Util.byteToHexString(this.getPipeId())+"\n");
        sb.append( "Gate Id        : " + Util.byteToHexString(this.getGateId())+"\n");
        sb.append( "Event Type     : " + Util.byteToHexString(this.getEventType())+"\n");
        sb.append( "Frame Id       : " + Util.byteToHexString(this.getFrameType())+"\n");
        // Shows the stored length, not the array size, so a node from the one- or five-argument
        // constructor shows 0 even when data is present.
        sb.append( "Data Length    : " + this.getEventDataLength()+"\n");
        // eventData must be non-null here; an empty array only drops the data line.
        if(this.getEventData().length > 0) {
            sb.append( "Event Data     : " + Util.byteArrayToHexString(this.getEventData())+"\n");
        }
        return sb.toString();
    }
    
}
