/*
 * Drives the host-controller side of an HCI link over a RemoteJCTerminal by answering the secure
 * element's HCI frames with canned replies. hciInitFirstReset stores the terminal in the static
 * remoteJCTerm field, which the other methods dereference, so it must run first. It then runs a
 * fixed lockstep script in which each reply sent through sendFrame returns the next element frame,
 * and buildResponse answers that frame in turn. selectCard and selectApplet send C-APDU events and
 * use exchangeHCISelectCard to answer frames until a C-APDU event comes back.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.terminal.RemoteJCTerminal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HCIHostController implements HCIHostControllerConstants{
	/**
	 * Static like the other two flags, so every instance shares it; hciInitFirstReset sets it true
	 * whichever message it prints, and close clears it only when sending the close frame throws.
	 */
	private static boolean hciInitialized = false;
	private static boolean cmSelected = false;
	/**
	 * Controls the GET_PARAMETER reply in buildResponse: while false, that reply carries
	 * ANY_E_PIPE_NOT_OPENED. It is set true partway through hciInitFirstReset and cleared by close
	 * for both SWP protocols.
	 */
	private static boolean hciSessionOpen = false;
	/**
	 * Maps a gate identifier (byte 2 of a create-pipe command) to the pipe identifier assigned in
	 * hciInitFirstReset; keys and values are boxed Byte, matching the lookup in getPipeId; unlike
	 * the flags, each instance has its own map.
	 */
	private Map pipeIds = new HashMap();
	/**
	 * Set by hciInitFirstReset; close does nothing while it is null.
	 */
	public static RemoteJCTerminal remoteJCTerm;
	/**
	 * Builds the reply to one incoming frame, where byte 0 is the header and byte 1 the
	 * instruction. The default reply echoes the header followed by ANY_OK, so 81 03 gets 81 80;
	 * null means no reply.
	 */
	private byte[] buildResponse(byte[] inBuffer) {
		byte[] outBuffer;
		
		outBuffer = new byte[2];
		outBuffer[0] = inBuffer[0]; 
		outBuffer[1] = ANY_OK;

		// The whole instruction byte is compared, type bits included, so only bytes whose top two
		// bits are zero, such as 0x02, reach a case; event or response bytes fall to the default
		// branch.
		switch (inBuffer[1]) {
			case ANY_SET_PARAMETER: break;
			case ANY_OPEN_PIPE: break;
			case ANY_GET_PARAMETER:
				outBuffer = new byte[2];
				outBuffer[0] = inBuffer[0]; 
				if (!hciSessionOpen) 
					outBuffer[1] = ANY_E_PIPE_NOT_OPENED;
				else	
					outBuffer[1] = ANY_OK;
				break;
			case ANY_CLOSE_PIPE: outBuffer = null; break;
			case ADM_CLEAR_ALL_PIPE: break;
			case ADM_NOTIFY_ALL_PIPE_CLEARED: outBuffer = null; break;
			// Seven-byte reply: header, ANY_OK, 0x02, then command bytes 2 and 3 copied into
			// positions 3 and 5 and position 4; byte 6 stays zero for the caller to fill with the
			// assigned pipe id.
			case ADM_CREATE_PIPE: 
				outBuffer = new byte[7]; 
				outBuffer[0] = inBuffer[0]; 
				outBuffer[1] = ANY_OK; 
				outBuffer[2] = 0x02;
				outBuffer[5] = outBuffer[3] = inBuffer[2]; 
				outBuffer[4] = inBuffer[3]; 
				break;
			// Falls through, so a pipe-created notification also gets a null reply.
			case ADM_NOTIFY_PIPE_CREATED: 
			case ADM_DELETE_PIPE: outBuffer = null; break;
			case ADM_NOTIFY_PIPE_DELETED: outBuffer = null; break;
			// Unknown instructions are logged but still answered with the two-byte ANY_OK reply
			// built above.
			default:
				remoteJCTerm.logHciMessage(UNEXPECTED_CMD+Util.byteArrayToHexString(inBuffer)+"\n");
				break;				
		}			
		return outBuffer;
	}

	/**
	 * Returns the pipe id recorded for a gate, or 0 when none was recorded; the byte argument is
	 * boxed to Byte so it matches the keys stored by hciInitFirstReset.
	 */
	public byte getPipeId(byte pipe) {
		if (pipeIds.get(pipe) == null)
			return (byte)0x0;
		return (Byte)pipeIds.get(pipe);
	}
	
	/**
	 * Sends the whole array to the node and returns the element's reply frame; data must be
	 * non-null because its length is read.
	 */
	private byte[] sendFrame(int nodeAddr, byte[] data) {	
		return remoteJCTerm.sendHCIData(nodeAddr, data , 0, data.length) ;
	
	}
	
	/**
	 * The element must send exactly the expected frames in this order, because the script never
	 * branches on what arrives. Adding or removing one exchange shifts every later step, including
	 * which frames are handled as create-pipe commands.
	 */
	public void hciInitFirstReset(RemoteJCTerminal remoteJCTerm) {
	   
	    HCIHostController.remoteJCTerm = remoteJCTerm;
		// HCI Initialization
		byte outBuffer[] = null ;
		byte[] inBuffer = null;
		byte[] frameResp = null;
		byte[] frame = null;
		byte gateId, pipeId;
		byte[] frameRecd =  null;
		int nodeAddress = HCIHostController.remoteJCTerm.getNodeAddress();
		// Over the MB protocol, the link-open frame's reply is only logged and the first element
		// command is fetched with getNextResponse; otherwise the reply to the one-byte link frame
		// is itself that command. A frame other than 81 02 01 is not rejected, and only the
		// confirmation log is skipped.
		if(HCIHostController.remoteJCTerm.getProtocol().equals(PROTOCOL_SWPDWP_MB)){
			frameResp = sendFrame(nodeAddress , LINK_MGMT_FRAME_OPEN);
			remoteJCTerm.logHciMessage(LOG_LINK_MGMT_FRAME_SENT);
			remoteJCTerm.logHciMessage("Frame Received: "+Util.byteArrayToHexString(frameResp));
			inBuffer = ADMIN_ANY_GET_PARAM; 
			// We expect command 81 02 01 from SE
			frameRecd = remoteJCTerm.getNextResponse();
			remoteJCTerm.logHciMessage("Frame Received: "+Util.byteArrayToHexString(frameRecd));
			if(Util.arraycompare(inBuffer, 0, frameRecd, 0, inBuffer.length) == 0){
				remoteJCTerm.logHciMessage(EXPECTED_CMD_RECVD_MSG);
			}
		}else{
			frameRecd = sendFrame(nodeAddress , LINK_ESTABLISH_FRAME_HCI);
			remoteJCTerm.logHciMessage(LOG_LINK_ESTABLISH_FRAME+"76");
						remoteJCTerm.logHciMessage("Frame Received: "+Util.byteArrayToHexString(frameRecd));
			// We expect this command from SE
			inBuffer = ADMIN_ANY_GET_PARAM;
			if(Util.arraycompare(inBuffer, 0, frameRecd, 0, inBuffer.length) == 0){
				remoteJCTerm.logHciMessage(EXPECTED_CMD_RECVD_MSG);
			}
		}
		frame = frameRecd;
		outBuffer = buildResponse(frame);
		frameRecd = sendFrame(nodeAddress,outBuffer );
		
		frame = frameRecd;
		outBuffer = buildResponse(frame);
		frameRecd = sendFrame(nodeAddress,outBuffer);
		
		frame = frameRecd;
		// The session is marked open before this frame is handled, so GET_PARAMETER from here on
		// gets ANY_OK; the built reply is discarded and the fixed ADMIN_ANY_GET_PARAM_RESP is sent
		// instead.
		hciSessionOpen = true; 
		buildResponse(frame);
		inBuffer = ADMIN_ANY_GET_PARAM_RESP ; 
		frameRecd = sendFrame(nodeAddress,inBuffer);
		frame = frameRecd;
		frameRecd = sendFrame(nodeAddress,buildResponse(frame));
		frame = frameRecd;
		frameRecd = sendFrame(nodeAddress,buildResponse(frame));
		frame = frameRecd;
		frameRecd = sendFrame(nodeAddress,buildResponse(frame));
		// Pipe ID: 0x02
		frame = frameRecd;
		// Create-pipe step: the gate id is read from command byte 2, and the chosen pipe id is
		// written into reply byte 6 and recorded in pipeIds. The same pattern repeats for 0x03,
		// 0x04, PIPEID_APDU_GATE, 0x05, 0x06 and 0x07.
		outBuffer = buildResponse(frame);
		gateId = frame[2];
		pipeId = outBuffer[6] = (byte)0x02;
		frameRecd = sendFrame(nodeAddress,outBuffer);
        pipeIds.put(gateId, pipeId);
        // Pipe ID: 0x03
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        outBuffer = buildResponse(frame);
        gateId = frame[2];
        pipeId = outBuffer[6] = (byte)0x03;
        frameRecd = sendFrame(nodeAddress,outBuffer);
        pipeIds.put(gateId, pipeId);  
        // Pipe ID: 0x04
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        outBuffer = buildResponse(frame);
        gateId = frame[2];
        pipeId = outBuffer[6] = (byte)0x04;
        frameRecd = sendFrame(nodeAddress,outBuffer);
        pipeIds.put(gateId, pipeId);  

        // These replies are sent without inspecting the frames; each advances the script by one
        // exchange.
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));

        // Pipe ID: 0x45 APDU Gate
        frame = frameRecd;
        outBuffer = buildResponse(frame);
        gateId = frame[2];
        pipeId = outBuffer[6] = PIPEID_APDU_GATE;
        frameRecd = sendFrame(nodeAddress,outBuffer);
        pipeIds.put(gateId, pipeId);  
        // Pipe ID: 0x05
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        outBuffer = buildResponse(frame);
        gateId = frame[2];
        pipeId = outBuffer[6] = (byte)0x05;
        frameRecd = sendFrame(nodeAddress,outBuffer);
        pipeIds.put(gateId, pipeId);          
        // Pipe ID: 0x06
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        outBuffer = buildResponse(frame);
        gateId = frame[2];
        pipeId = outBuffer[6] = (byte)0x06;
        frameRecd = sendFrame(nodeAddress,outBuffer);
        pipeIds.put(gateId, pipeId);                  
        // Pipe ID: 0x07
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        outBuffer = buildResponse(frame);
        gateId = frame[2];
        pipeId = outBuffer[6] = (byte)0x07;
        frameRecd = sendFrame(nodeAddress,outBuffer);
        pipeIds.put(gateId, pipeId);
        
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        frame = frameRecd;
        frameRecd = sendFrame(nodeAddress,buildResponse(frame));
        // Both branches set hciInitialized true; only the printed message depends on whether the
        // last frame equals EVT_HCI_END_OF_OPERATION.
        if(Arrays.equals(frameRecd,EVT_HCI_END_OF_OPERATION)) {
            remoteJCTerm.logHciMessage(LOG_EVT_HCI_END_OF_OPERATION);
            JCShell.println(HCI_INIT_SUCCESS_MSG);
            hciInitialized = true;
        }
        else {
            JCShell.println(HCI_INIT_ERROR_MSG);
            hciInitialized = true;
        }
       
	}
	
    /**
     * Sends a fixed three-byte command and drops the reply's first two bytes (header and
     * instruction) to leave the ATR, so a 12-byte reply yields a 10-byte ATR. The reply must be at
     * least two bytes long.
     */
    public byte[] getATR(){
		int nodeAddress = HCIHostController.remoteJCTerm.getNodeAddress();	
		byte[] atrCmd = new byte[3];
		atrCmd[0] = (byte)0xC5;
		atrCmd[1] = 0x02;
		atrCmd[2] = 0x01;
		byte[] atr = null;
		remoteJCTerm.logHciMessage(GET_WIRED_ATR);
		byte[] resp = remoteJCTerm.sendHCIData(nodeAddress, atrCmd, 0, atrCmd.length);
		atr = new byte[resp.length-2];
		System.arraycopy(resp, 2, atr, 0, atr.length);
		remoteJCTerm.logHciMessage(RECVD_ATR+Util.byteArrayToHexString(atr));
		return atr;
	}
	
	
	/**
	 * Answers element frames until a reply's code, the low six bits of byte 1, is EVT_C_APDU, then
	 * returns that reply without its two-byte prefix. Abort events get no answer, and the next
	 * frame is pulled with getNextResponse. The loop ends only on such a reply or when a call
	 * throws.
	 */
	public byte[] exchangeHCISelectCard(byte[] tmpData){
		byte[] selectedCard =null;
		HciFrame tmpFrame = new HciFrame(tmpData);
		byte[] frame = null;
		// Answer the SE until it returns an EVT_C_APDU frame
		while(true){
			if(tmpFrame.getCode() == EVT_ABORT){
				tmpData = remoteJCTerm.getNextResponse();
				remoteJCTerm.logHciMessage("Frame Received: "+Util.byteArrayToHexString(tmpData));
				tmpFrame  = new HciFrame(tmpData);
				continue;
			}
			frame = buildResponse(tmpData);
			tmpData = sendFrame(HCIHostController.remoteJCTerm.getNodeAddress(),frame);
			tmpFrame = new HciFrame(tmpData);
			// The code ignores the type bits: 0x50 parses as type 1 with code 0x10, so it matches
			// EVT_C_APDU.
			if(tmpFrame.getCode() == EVT_C_APDU){
				selectedCard = new byte[tmpData.length-2];
				System.arraycopy(tmpData, 2, selectedCard, 0, selectedCard.length);
				return selectedCard;
			}
		}
	}
	
	/**
	 * Sends a seven-byte C-APDU event: header, HCI_EVT_C_APDU, the card's channel byte and the
	 * four bytes of SELECT_CARD_APDU. A reply that is already a C-APDU event is unwrapped here;
	 * any other frame goes to exchangeHCISelectCard. A null reply leaves cmSelected unchanged and
	 * returns null.
	 */
	public byte[] selectCard(){
		byte[] selectedCard  = null;
		int nodeAddress = HCIHostController.remoteJCTerm.getNodeAddress();
		HciFrame hciCardFrame = null;
		byte[] frame = new byte[7];
	        frame[0] = (byte)remoteJCTerm.getHCIHeader(false);
	        frame[1] = HCI_EVT_C_APDU;
	        frame[2] = (byte)JCShell.card.getChannel();
	        System.arraycopy(SELECT_CARD_APDU, 0, frame, 3, SELECT_CARD_APDU.length);
		remoteJCTerm.logHciMessage(SELECT_CARD_MGR+Util.byteArrayToHexString(frame));		
		byte[] cardFrame = remoteJCTerm.sendHCIData(nodeAddress, frame, 0, frame.length);
		remoteJCTerm.logHciMessage(RESPONSE_SELECT_CARD+Util.byteArrayToHexString(cardFrame));
		if(cardFrame != null){
			hciCardFrame = new HciFrame(cardFrame);
			if(hciCardFrame.getCode() != EVT_C_APDU){
				selectedCard = exchangeHCISelectCard(cardFrame);
			}else{
				selectedCard = new byte[cardFrame.length-2];
				System.arraycopy(cardFrame, 2, selectedCard, 0, selectedCard.length);	
			}
			cmSelected = true;
		}
		remoteJCTerm.logHciMessage(RECVD_RESP_CARD+Util.byteArrayToHexString(selectedCard));
		return selectedCard;
	 
	}
	
	/**
	 * Same exchange as selectCard, but the payload is blockAid without its first byte: a 10-byte
	 * blockAid gives a 12-byte frame of three prefix bytes plus nine AID bytes.
	 */
	public byte[] selectApplet(byte[] blockAid){
		byte[] selectedCard  = null;
		int nodeAddress = HCIHostController.remoteJCTerm.getNodeAddress();
		HciFrame hciCardFrame = null;
		byte[] frame = new byte[3 + blockAid.length -1];
	        frame[0] = (byte)remoteJCTerm.getHCIHeader(false);
	        frame[1] = HCI_EVT_C_APDU;
	        frame[2] = (byte)JCShell.card.getChannel();
	        System.arraycopy(blockAid, 1,frame, 3, blockAid.length-1);
		remoteJCTerm.logHciMessage("Selection of Applet"+Util.byteArrayToHexString(frame));		
		byte[] cardFrame = remoteJCTerm.sendHCIData(nodeAddress, frame, 0, frame.length);
		remoteJCTerm.logHciMessage(" Response for Selection of Applet AID :"+Util.byteArrayToHexString(cardFrame));
		if(cardFrame != null){
			hciCardFrame = new HciFrame(cardFrame);
			if(hciCardFrame.getCode() != EVT_C_APDU){
				selectedCard = exchangeHCISelectCard(cardFrame);
			}else{
				selectedCard = new byte[cardFrame.length-2];
				System.arraycopy(cardFrame, 2, selectedCard, 0, selectedCard.length);	
			}
			cmSelected = true;
		}
		remoteJCTerm.logHciMessage(" Received response for /select <APPLET_AID> :  "+Util.byteArrayToHexString(selectedCard));
		return selectedCard;
	 
	}
	
	public boolean isHCIInitialized(){
		return hciInitialized;
	}
	
	public void setHCIInit(boolean hciInit){
		hciInitialized = hciInit;
	}
	
	public boolean isCMSelected(){
		return cmSelected;
	}
	
	public void setCMSelected(boolean cmStatus){
		cmSelected = cmStatus;
	}
        
        /**
         * Sends the link close frame only for the MB protocol. A failure while sending clears
         * hciInitialized and is swallowed, and the session flag is cleared for both SWP protocols
         * in either case.
         */
        public void close(){
        	if(remoteJCTerm != null) {
        	int nodeAddress = remoteJCTerm.getNodeAddress();
        	byte[] resp = null;
        	if(remoteJCTerm.getProtocol().equals(PROTOCOL_SWPDWP_MB) ||
        		remoteJCTerm.getProtocol().equals(PROTOCOL_SWPDWP) ){
        		if(remoteJCTerm.getProtocol().equals(PROTOCOL_SWPDWP_MB)){
	        		try{
					resp = remoteJCTerm.sendHCIData(nodeAddress, LINK_MGMT_FRAME_CLOSE, 0, LINK_MGMT_FRAME_CLOSE.length) ;
					remoteJCTerm.logHciMessage(LOG_LINK_MGMT_FRAME_CLOSE+Util.byteArrayToHexString(LINK_MGMT_FRAME_CLOSE));
					remoteJCTerm.logHciMessage("Frame Received: "+Util.byteArrayToHexString(resp));
	        		}catch(Exception e){
	        			hciInitialized = false;
	        		}
			}
               	hciSessionOpen = false;
         	}
       	}
        }
       
/**
 * Splits byte 0 into a top-bit flag and a seven-bit pipe id, and byte 1 into a two-bit message
 * type and a six-bit code; the rest becomes data. For example, 81 02 01 gives command false, pipe
 * 1, type 0, code 2 and data 01. Frames shorter than two bytes throw.
 */
static class HciFrame{
  boolean command;
  byte pipeId;
  byte messageType;
  byte code ;
  byte[] data = null;
  HciFrame(byte[] frameBytes){
    // The binary string is zero-padded to eight characters from the unsigned byte, so string
    // positions match bit positions, most significant bit first.
    String varBin = String.format("%8s",Integer.toBinaryString(frameBytes[0]& 0xFF)).replace(' ', '0');
    if(varBin.substring(0,1).equals("1")){
        command = false;
    }
    else{
        command = true;
    }
    pipeId = Byte.parseByte(varBin.substring(1), 2);
    String cmdByte = String.format("%8s",Integer.toBinaryString(frameBytes[1]& 0xFF)).replace(' ', '0');
    this.messageType = Byte.parseByte(cmdByte.substring(0, 2),2);
    this.code = Byte.parseByte(cmdByte.substring(2),2);
    this.data = new byte[frameBytes.length - 2]; 
    System.arraycopy(frameBytes, 2, this.data, 0, frameBytes.length-2);
  }
  public boolean isCommand() {
        return command;
    }
    public void setCommand(boolean command) {
        this.command = command;
    }
    public byte getPipeId() {
        return pipeId;
    }
    public void setPipeId(byte pipeId) {
        this.pipeId = pipeId;
    }
    public byte getMessageType() {
        return messageType;
    }
    public void setMessageType(byte messageType) {
        this.messageType = messageType;
    }
    public byte getCode() {
        return code;
    }
    public void setCode(byte code) {
        this.code = code;
    }
    public byte[] getData() {
        return data;
    }
    public void setData(byte[] data) {
        this.data = data;
    } 
    
}
	
	
}
