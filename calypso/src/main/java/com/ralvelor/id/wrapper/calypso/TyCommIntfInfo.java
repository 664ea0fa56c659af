package com.ralvelor.id.wrapper.calypso;

import com.ralvelor.id.wrapper.calypso.terminal.CalypsoTerminalException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Communication interface info sturcture to be passed to SGDPConnect when connecting with the terminal
 */
public class TyCommIntfInfo extends Structure {

	/**
	 * This must match the native structure: an int followed by two string pointers. JNA lays
	 * fields out in this order.
	 */
	protected List<String> getFieldOrder (){
		   return Arrays.asList (new String[]{"tyCommIntfType","pszPort","pszIPAddr"});
	}

	/** Interface Type - Serial/Eth */
	public int tyCommIntfType;
	
	/** Serial Port Name if tyCommIntfType == SERIAL The pszPort field is expected to be NULL terminated string, if this value is null, the default value will be taken. */
	public  Pointer pszPort = new Memory(Native.POINTER_SIZE);
	
	/** IPAddress of Ethernet tool if tyCommIntfType == ETH This field is expected to be NULL terminated string. If this value is null, then the default value will be taken */
	public Pointer pszIPAddr = new Memory(Native.POINTER_SIZE);
	
	/**
	 * Create a new TyCommIntfInfo based on the parameters passed.
	 * @param commInterfaceType one of the TyCommInterface values
	 * @param portOrIpAddr if commInterfaceType is SERIAL pass the Port number. Otherwise if commInterfaceType is ETH pass the IP Address
	 * @throws CalypsoTerminalException
	 */
	public TyCommIntfInfo(int commInterfaceType, String portOrIpAddr) throws CalypsoTerminalException{
		
		this.tyCommIntfType = commInterfaceType;
		
		// Only the pointer for the given type is replaced. The other keeps its default
		// pointer-sized block. A null string throws on length().
		if(JNACalypsoWrapper.TyCommInterface.COMM_INTF_SERIAL == this.tyCommIntfType)
		{
			// One byte per character plus the terminating NUL.
			this.pszPort = new Memory(portOrIpAddr.length() + 1);
			this.pszPort.setString(0, portOrIpAddr, "UTF-8");
		}
		else if(JNACalypsoWrapper.TyCommInterface.COMM_INTF_ETH == this.tyCommIntfType)
		{
			this.pszIPAddr = new Memory(portOrIpAddr.length() + 1);
			this.pszIPAddr.setString(0, portOrIpAddr, "UTF-8");
		}
		else
		{
			// The type has already been stored when this is thrown.
			throw new CalypsoTerminalException("Invalid Comm interface type provided");
		}	
	}
	
	/**
	 * Create a new TyCommIntfInfo based on the parameters passed.
	 * @param commInterfaceType one of the TyCommInterface values
	 * @param port if commInterfaceType is SERIAL pass the Port number.
	 * @param ipAddr Otherwise, pass the IP Address
	 */
	public TyCommIntfInfo(int commInterfaceType, String port, String ipAddr) {
		
		this.tyCommIntfType = commInterfaceType;
		
		 // No type check is made here. Both strings must be non-null and are always written.
		 this.pszPort = new Memory(port.length() + 1);
		 this.pszPort.setString(0, port, "UTF-8");
		 
		 this.pszIPAddr = new Memory(ipAddr.length() + 1);
		 this.pszIPAddr.setString(0, ipAddr, "UTF-8");
	}
	
	/**
	 * Create an empty TyCommIntfInfo
	 */
	public TyCommIntfInfo(){
				
	}

	/**
	 * Get the Comm Interface Type
	 * @return the tyCommIntfType
	 */
	public int getTyCommIntfType() {
		return this.tyCommIntfType;
	}

	/**
	 * Set the Comm Interface Type
	 * @param tyCommIntfType the tyCommIntfType to set
	 */
	public void setTyCommIntfType(int tyCommIntfType) {
		this.tyCommIntfType = tyCommIntfType;
	}

	/**
	 * Get the port name
	 * @return the pszPort
	 */
	public String getPszPort() {
		// The string is read up to the first NUL byte.
		return this.pszPort.getString(0, "UTF-8");
	}

	/**
	 * Set the port name
	 * @param pszPort the pszPort to set
	 */
	public void setPszPort(String pszPort) {
		// Existing memory is reused when large enough. Otherwise a block sized to the string and its NUL is allocated.
		byte[] portBytes = Native.toByteArray(pszPort);
		if(!(this.pszPort instanceof Memory) || ((Memory) this.pszPort).size() < portBytes.length){
			this.pszPort = new Memory(portBytes.length);
		}
		this.pszPort.setString(0, pszPort);
	}

	/**
	 * Get the IP address
	 * @return the pszIPAddr
	 */
	public String getPszIPAddr() {
		return this.pszIPAddr.getString(0, "UTF-8");
	}

	/**
	 * @param pszIPAddr the pszIPAddr to set
	 */
	public void setPszIPAddr(String pszIPAddr) {
		byte[] ipBytes = Native.toByteArray(pszIPAddr);
		if(!(this.pszIPAddr instanceof Memory) || ((Memory) this.pszIPAddr).size() < ipBytes.length){
			this.pszIPAddr = new Memory(ipBytes.length);
		}
		this.pszIPAddr.setString(0, pszIPAddr);
	}
}
