/*
 * Mirrors a native event record through JNA, so that a native call can fill it and Java code can
 * read it back. getEventData trims the fixed 4096-byte buffer to the reported length.
 */
package com.ralvelor.id.javacard.wrapper.scr01;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EventData  extends Structure
{

	public EventData(){
		
	}
	
	
	public byte gate_id ;
	public byte pipe_id;
	public byte event_id;
	public int event_data_length;
	public byte event_data[] = new byte[4096];
	
	/**
	 * JNA lays the fields out in this order, not in declaration order, so pipe_id comes before
	 * gate_id in native memory; each name must match a public field.
	 */
	protected java.util.List<String> getFieldOrder()
	{
		return Arrays.asList(new String []
		{
			"pipe_id","gate_id","event_id","event_data_length","event_data"
		});
	}
	
	public byte getPipeId(){
		
		return pipe_id;
	}
	
	public byte getGateId(){
		
		return gate_id;
	}
	
	public byte getEventId(){
		
		return event_id;
	}
	
	public int getEventDataLength(){
		
		return event_data_length;
	}
	
	public byte[] getEventData(){
		
		byte[] data = null;
		// A zero or negative length gives an empty array. A length above 4096 gives a copy that
		// Arrays.copyOf pads with zero bytes.
		if(event_data_length > 0)
		{
			data = Arrays.copyOf(event_data, event_data_length);
		}
		else
		{
			data = new byte[0];
		}
		return data;
	}
	
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("pipe_id :" + getPipeId() + "\n");
		sb.append("gate_id :" + getGateId() + "\n");
		sb.append("event_id :" + getEventId() + "\n");
		sb.append("event_data_length :" + getEventDataLength() + "\n");
		sb.append("event_data : " + Arrays.toString(getEventData()) + "\n");
		
		return sb.toString();
	}
}
