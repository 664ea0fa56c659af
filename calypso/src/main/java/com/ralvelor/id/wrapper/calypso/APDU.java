package com.ralvelor.id.wrapper.calypso;

import com.ralvelor.id.wrapper.calypso.terminal.CalypsoTerminalException;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Structure to hold the APDU command along with the required parameters.
 */
public class APDU extends Structure {

	/**
	 * Create new APDU object from provided apduCase
	 * @param apduCase
	 */
	public APDU(int	apduCase)
	{
		// The case fixes the buffer size and the three flags for the life of this object: 33000
		// bytes for the extended cases 5 to 7, 300 bytes otherwise. JNA Memory is not cleared on
		// allocation, so the zero array of the same size is copied in.
		if(ApduUtils.isApduCaseExtendedLen(apduCase))
		{
			extendedLength = 1;
			pBuf = new Memory(ApduUtils.BUFF_SIZE_EXT);
			pBuf.write(0, ApduUtils.BUFF_ARRAY_EXT, 0, ApduUtils.BUFF_SIZE_EXT);
		}
		else
		{
			extendedLength = 0;
			pBuf = new Memory(ApduUtils.BUFF_SIZE);
			pBuf.write(0, ApduUtils.BUFF_ARRAY, 0, ApduUtils.BUFF_SIZE);
		}
	    
		// The flags are stored as 1 or 0 bytes because they belong to the native structure, and
		// the is... getters treat only 1 as true.
		if(ApduUtils.hasData(apduCase))
		{
			hasData = 1;
		}
		else
		{
			hasData = 0;
		}
		
		if(ApduUtils.hasLe(apduCase))
		{
			hasLe = 1;
		}
		else
		{
			hasLe = 0;
		}
		
	}
	
	 /**
	  * JNA lays out the native structure in exactly this order, and the Pointer-based getters find
	  * fields by these names. Renaming, reordering or adding a field changes the layout the native
	  * side reads.
	  */
	 protected List<String> getFieldOrder (){
		   return Arrays.asList (new String[]{"cla","ins","p1","p2","pBuf","buflen","rxlen","extendedLength","hasData","lc","lcLength","hasLe","le","leLength","offset"});
	  }

	/**
	 * Fill the apdu command buffer including Lc, Data and Le
	 * @param commandData
	 * @throws CalypsoTerminalException 
	 */
	public void fillApduBuff(byte[] commandData) throws CalypsoTerminalException {
		// A null array is passed on with length 0, which getCAPDUCase reports as unknown, so a
		// CalypsoTerminalException is thrown.
		fillApduBuff(commandData, 0, null != commandData ? commandData.length : 0);
	}
	
	/**
	 * Fill the apdu command buffer including Lc, Data and Le
	 * @param commandData
	 * @param commandDataOffset
	 * @param commandDataLen
	 * @throws CalypsoTerminalException 
	 */
	public void fillApduBuff(byte[] commandData, int commandDataOffset, int commandDataLen) throws CalypsoTerminalException {
		//Check if valid command is passed
		if(0 != ApduUtils.getCAPDUCase(commandData, commandDataOffset, commandDataLen))
		{
			//check if buffer is not allocated
			if(null == pBuf)
			{
				// The size follows the extendedLength flag set by the constructor, not the case
				// just computed from commandData.
				if(isExtendedLength())
				{
					pBuf = new Memory(ApduUtils.BUFF_SIZE_EXT);
				}
				else
				{
					pBuf = new Memory(ApduUtils.BUFF_SIZE);
				}
			}
		}
		else
		{
			throw new CalypsoTerminalException("Invalid apdu case.");
		}
		//Get  the class byte, instruction byte, P1 and P2
		setCla(commandData[commandDataOffset + ApduUtils.APDU_OFFSET_CLA]);
		// Header bytes are read from fixed positions 0 to 3 after commandDataOffset, after the
		// case check has made sure at least four bytes are there.
		setIns(commandData[commandDataOffset + ApduUtils.APDU_OFFSET_INS]);
		setP1(commandData[commandDataOffset + ApduUtils.APDU_OFFSET_P1]);
		setP2(commandData[commandDataOffset + ApduUtils.APDU_OFFSET_P2]);

		//Set the C-APDU header without Lc and Le
		pBuf.setByte(this.offset++, this.cla);
		// offset is not reset here. On a new object it starts at 0, so the header lands in bytes 0
		// to 3 of pBuf.
		pBuf.setByte(this.offset++, this.ins);
		pBuf.setByte(this.offset++, this.p1);
		pBuf.setByte(this.offset++, this.p2);
		
		//Update Lc and Data
		short leOffset = updateLcAndData(commandData, commandDataOffset);
		
		//Update Le
		updateLe(commandData, leOffset);
		
		//Update Buffer length
		setBuflen((short)getOffset());
	}

	/**
	 * Update Lc and Data fields in CAPDU buffer
	 * @param commandData
	 * @param commandDataOffset
	 * @return Le Offset
	 * @throws CalypsoTerminalException 
	 */
	private short updateLcAndData(byte[] commandData, int commandDataOffset) throws CalypsoTerminalException {
		// For commands without data, Le follows directly after the 4-byte header.
		short leOffset = (short)(commandDataOffset + ApduUtils.ISO7816_4_COMMAND_HEADER_LENGTH);
		//check if data is present in C-APDU
		if(isHasData())
		{
			short lcOffset = (short)(commandDataOffset + ApduUtils.APDU_OFFSET_LC);
			int dataOffset = -1;
			//Check for the extended length
			if(isExtendedLength())
			{
				//According to ISO normally the Lm length starts with 1 byte 0, 
				//if it is not 0 the the data is more than 0xFFFF hence throw error in that case.
				if(0 == commandData[lcOffset])
				{
					// An extended Lc is 0x00 followed by a big-endian length. For example, 00 01
					// 2C gives 300. Lengths above 0x7FFF come out negative in the short, so
					// readers must mask with 0xFFFF.
					setLc((short)(((commandData[lcOffset+1] & 0xff) << 8 | commandData[lcOffset+2] & 0xff)));
					setLcLength((byte)(ApduUtils.LcLeLen_EXT_LEN));
					dataOffset = (int)(ApduUtils.DATA_OFFSET_EXT_LEN);
				}
				else
				{
					throw new CalypsoTerminalException("Invalid Lc for extended length apdu");
				}
			}
			else
			{
				// The byte is sign-extended. For example, Lc 0xC8 is stored as -56 and means 200
				// once masked with 0xFF.
				setLc((short)(commandData[lcOffset]));
				setLcLength((byte)ApduUtils.LcLeLen);
				dataOffset = (int)(ApduUtils.DATA_OFFSET);
			}

			//Fill Lc
			pBuf.write(this.offset, commandData, commandDataOffset + ApduUtils.APDU_OFFSET_LC, this.lcLength);
			
			// This gives the unsigned length. For example, a short lc of -56 becomes 200.
			int dataLen = (dataOffset == ApduUtils.DATA_OFFSET_EXT_LEN) ? (int)(this.lc & 0xFFFF) : (int)(this.lc & 0xFF);
			//Data longer than this is copied in chunks of this size
			int divSize	= 127;
			
			// offset moves past the Lc field, 1 byte for short and 3 bytes for extended, so the
			// data follows it directly.
			this.offset += this.lcLength;
			int dataStart = (int)(commandDataOffset + dataOffset);
			//Write Command Data if full data length can told in Lc
			if(dataLen > divSize)
			{
				// For example, 300 bytes give 2 full chunks of 127 and 46 bytes left over.
				int divLen = dataLen / divSize;
				int rem = dataLen % divSize;
				// lc is replaced by the unmasked length, so the offset advance below adds the real
				// data size.
				this.lc = (short)(dataLen);
				
				pBuf.write(this.offset, commandData, dataStart, (int)divSize);
				
				for(int i = 1; i < divLen; i++){
					int chunkStart = divSize * i;
					pBuf.write(this.offset + chunkStart, commandData, dataStart + chunkStart, (int)divSize);
				}

				if(rem > 0){
					pBuf.write(this.offset + divSize * divLen, commandData, dataStart + divSize * divLen, rem);
				}
			}
			else
			{
				pBuf.write(this.offset, commandData, dataStart, this.lc);
			}

			this.offset += this.lc;
			// The position is in the caller's array: commandDataOffset plus 5 or 7, plus the data
			// length.
			leOffset = (short)((commandDataOffset + dataOffset) + this.lc);
		}
			
		return leOffset;
	}

	/**
	 * Update Le in CAPDU buffer
	 * @param commandData
	 * @param leOffset
	 * @throws CalypsoTerminalException 
	 */
	private void updateLe(byte[] commandData, short leOffset) throws CalypsoTerminalException {
		// Le is only recorded in the structure fields. It is not written into pBuf, so buflen
		// covers the header, Lc and data only.
		if(isHasLe())
		{
			if(isExtendedLength())
			{
				//According to ISO normally the Lm length starts with 1 byte 0, 
				//if it is not 0 the the data is more than 0xFFFF hence throw error in that case.
				if(0 == commandData[leOffset])
				{
					int leStart = isHasData() ? leOffset : leOffset + 1;
					setLe((short)(((commandData[leStart] & 0xff) << 8 | commandData[leStart+1] & 0xff)));
					setLeLength((byte)(ApduUtils.LcLeLen_EXT_LEN));
				}
				else
				{
					throw new CalypsoTerminalException("Invalid Le for extended length apdu");
				}
			}
			else
			{
				// The byte is sign-extended the same way as a short Lc.
				setLe((short)(commandData[leOffset]));
				setLeLength((byte)ApduUtils.LcLeLen);
			}
		}
	}

	/**
	 * @param cla the cla to set
	 */
	public void setCla(byte cla) {
		this.cla = cla;
	}

	/**
	 * @param ins the ins to set
	 */
	public void setIns(byte ins) {
		this.ins = ins;
	}

	/**
	 * @param p1 the p1 to set
	 */
	public void setP1(byte p1) {
		this.p1 = p1;
	}

	/**
	 * @param p2 the p2 to set
	 */
	public void setP2(byte p2) {
		this.p2 = p2;
	}

	/**
	 * @param commandBdy the data to write into pBuf
	 */
	public void setpBuf(byte[] commandBdy)
	{
		// A null array writes zero bytes.
		setpBuf(commandBdy, 0, null != commandBdy ? commandBdy.length : 0);
	}

	/**
	 * @param commandBdy the data to write into pBuf
	 * @param commandBdyOffset
	 * @param commandBdyLen
	 */
	public void setpBuf(byte[] commandBdy, int commandBdyOffset, int commandBdyLen) {
		//check if memory is not allocated
		if(null == this.pBuf)
		{
			// The size follows the extendedLength flag. The copy below always starts at byte 0 and
			// changes neither offset nor buflen, so the caller has to set those.
			if(isExtendedLength())
			{
				this.pBuf = new Memory(ApduUtils.BUFF_SIZE_EXT);
				pBuf.write(0, ApduUtils.BUFF_ARRAY_EXT, 0, ApduUtils.BUFF_SIZE_EXT);
			}
			else
			{
				this.pBuf = new Memory(ApduUtils.BUFF_SIZE);
				pBuf.write(0, ApduUtils.BUFF_ARRAY, 0, ApduUtils.BUFF_SIZE);
			}
		}
		this.pBuf.write(0, commandBdy, commandBdyOffset, commandBdyLen );
	}

	/**
	 * @param buflen the buflen to set
	 */
	public void setBuflen(short buflen) {
		this.buflen = buflen;
	}

	/**
	 * @param rxlen the rxlen to set
	 */
	public void setRxLen(short rxlen) {
		this.rxlen = rxlen;
	}

	/**
	 * @param extendedLength the extendedLength to set
	 */
	public void setExtendedLength(byte extendedLength) {
		this.extendedLength = extendedLength;
	}

	/**
	 * @param hasData the hasData to set
	 */
	public void setHasData(byte hasData) {
		this.hasData = hasData;
	}

	/**
	 * @param lc the lc to set
	 */
	public void setLc(short lc) {
		this.lc = lc;
	}

	/**
	 * @param lcLength the lcLength to set
	 */
	public void setLcLength(byte lcLength) {
		this.lcLength = lcLength;
	}

	/**
	 * @param hasLe the hasLe to set
	 */
	public void setHasLe(byte hasLe) {
		this.hasLe = hasLe;
	}

	/**
	 * @param le the le to set
	 */
	public void setLe(short le) {
		this.le = le;
	}

	/**
	 * @param leLength the leLength to set
	 */
	public void setLeLength(byte leLength) {
		this.leLength = leLength;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(short offset) {
		this.offset = offset;
	}
	
	/**
	 * @return the cla
	 */
	public byte getCla() {
		return this.cla;
	}
	
	/**
	 * @return the cla
	 */
	public byte getCla(Pointer memPtr) {
		// The Pointer variants read the native copy of this structure at each field's layout
		// offset, for example after a native call has filled it. They do not update the Java
		// fields.
		return memPtr.getByte(this.fieldOffset("cla"));
	}

	/**
	 * @return the ins
	 */
	public byte getIns() {
		return this.ins;
	}
	
	/**
	 * @return the ins
	 */
	public byte getIns(Pointer memPtr) {
		return memPtr.getByte(this.fieldOffset("ins"));
	}

	/**
	 * @return the p1
	 */
	public byte getP1() {
		return this.p1;
	}
	
	/**
	 * @return the p1
	 */
	public byte getP1(Pointer memPtr) {
		return memPtr.getByte(this.fieldOffset("p1"));
	}

	/**
	 * @return the p2
	 */
	public byte getP2() {
		return this.p2;
	}
	
	/**
	 * @return the p2
	 */
	public byte getP2(Pointer memPtr) {
		return memPtr.getByte(this.fieldOffset("p2"));
	}

	/**
	 * @return the contents of pBuf
	 */
	public byte[] getpBuf() {
		// The whole allocation is returned, 300 or 33000 bytes chosen by the current flag, not
		// just the first buflen bytes.
		if(null == this.pBuf)
			return null;
		else
		{
			if(isExtendedLength())
			{
				return this.pBuf.getByteArray(0, ApduUtils.BUFF_SIZE_EXT);
			}
			else
			{
				return this.pBuf.getByteArray(0, ApduUtils.BUFF_SIZE);
			}
		}
	}

	/**
	 * @return the buflen
	 */
	public short getBuflen() {
		return this.buflen;
	}

	/**
	 * @return the buflen
	 */
	public short getBuflen(Pointer memPtr) {
		return memPtr.getShort(this.fieldOffset("buflen"));
	}

	/**
	 * @return the rxlen
	 */
	public short getRxLen() {
		return this.rxlen;
	}
	
	/**
	 * @return the rxlen
	 */
	public short getRxLen(Pointer memPtr) {
		return memPtr.getShort(this.fieldOffset("rxlen"));
	}

	/**
	 * @return the extendedLength
	 */
	public boolean isExtendedLength() {
		// Only exactly 1 counts as true, and any other byte value reads as false.
		return (1 == this.extendedLength);
	}
	
	/**
	 * @return the extendedLength
	 */
	public boolean isExtendedLength(Pointer memPtr) {
		return (1 == memPtr.getByte(this.fieldOffset("extendedLength")));
	}

	/**
	 * @return the hasData
	 */
	public boolean isHasData() {
		return (1 == this.hasData);
	}
	
	/**
	 * @return the hasData
	 */
	public boolean isHasData(Pointer memPtr) {
		return (1 == memPtr.getByte(this.fieldOffset("hasData")));
	}

	/**
	 * @return the lc
	 */
	public short getLc() {
		return this.lc;
	}
	
	/**
	 * @return the lc
	 */
	public short getLc(Pointer memPtr) {
		return memPtr.getShort(this.fieldOffset("lc"));
	}

	/**
	 * @return the lcLength
	 */
	public byte getLcLength() {
		return this.lcLength;
	}
	
	/**
	 * @return the lcLength
	 */
	public byte getLcLength(Pointer memPtr) {
		return memPtr.getByte(this.fieldOffset("lcLength"));
	}

	/**
	 * @return the hasLe
	 */
	public boolean isHasLe() {
		return (1 == this.hasLe);
	}
	
	/**
	 * @return the hasLe
	 */
	public boolean isHasLe(Pointer memPtr) {
		return (1 == memPtr.getByte(this.fieldOffset("hasLe")));
	}

	/**
	 * @return the le
	 */
	public short getLe() {
		return this.le;
	}
	
	/**
	 * @return the le
	 */
	public short getLe(Pointer memPtr) {
		return memPtr.getShort(this.fieldOffset("le"));
	}
	
	/**
	 * @return the leLength
	 */
	public byte getLeLength() {
		return this.leLength;
	}
	
	/**
	 * @return the leLength
	 */
	public byte getLeLength(Pointer memPtr) {
		return memPtr.getByte(this.fieldOffset("leLength"));
	}

	/**
	 * @return the offset
	 */
	public short getOffset() {
		return this.offset;
	}
	
	/**
	 * @return the offset
	 */
	public short getOffset(Pointer memPtr) {
		return memPtr.getShort(this.fieldOffset("offset"));
	}
	/**
	 * cla, ins, p1, p2 (CAPDU header)
	 */
	public byte cla;
    public byte ins;
    public byte p1;
    public byte p2;
    
    /**
     * Pointer to some buffer containing command data (CAPDU) and response data (RAPDU) 
     */
    public Pointer pBuf;

    /**
     * Length of the buffer pointed to by pBuf
     */
    public short buflen;
    /**
     * length of received data
     */
    public short rxlen;
    /**
     * Extended or standard length APDU
     */
    public byte extendedLength;
    /**
     * if a data block is present in the CAPDU
     */
    public byte hasData;
    /**
     * value of Lc field from CAPDU
     */
    public short lc;
    /**
     * length of Lc field from CAPDU
     */
    public byte lcLength;
    /**
     * if Le field present in the CAPDU
     */
    public byte hasLe;
    /**
     * value of Le field from CAPDU
     */
    public short le;
    /**
     * length of Le field from CAPDU
     */
    public byte leLength;
    /**
     * length already set in pBuf
     */
    public short offset;

}
