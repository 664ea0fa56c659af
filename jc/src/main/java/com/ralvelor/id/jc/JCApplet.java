package com.ralvelor.id.jc;

import java.util.Arrays;

import com.ralvelor.crypto.AESCrypto;
import com.ralvelor.crypto.DesCrypto;
import com.ralvelor.id.gp.exception.SCPException;
import com.ralvelor.id.jc.terminal.RemoteJCTerminal;
import com.ralvelor.id.jc.tools.JCShell;

/**
 * <p>
 * Top level proxy-object for remote java card applets.
 * The APDU header and data are built in the <code>apdu[]</code> buffer and
 * sent to the card given by the handle <code>card</code>.
 * </p>
 * 
 * <p>
 * Subclasses set up the applet proxy in their constructor and implement
 * methods to read/write data or provide services from/in that applet.
 * </p>
 */
public class JCApplet {

	/**
	 * The key table starts with a single empty slot; setKeys reads keys from it by key set and key
	 * id.
	 */
	public AppletKeys appletKeys = new AppletKeys(new OPKey[1]);
	/** Shared DES crypto helper. */
	protected static DesCrypto desCrypto = new DesCrypto();
	/** Shared AES crypto helper. */
	protected static AESCrypto aesCrypto = new AESCrypto();

	/** JavaCard used for sending the APDUs to. */
	JCard card;

	/** The AID of the applet represented by this object. */
	byte[] aid;

	/**
	 * Buffer for working with apdu, large enough to hold extended length
	 * APDUs.
	 * 
	 * @hide
	 */
	protected byte[] apdu = new byte[65600];
	protected byte[] extLenApdu = apdu;

	/**
	 * @hide
	 */
	protected int MAX_EXTENDED_LENGTH_APDU_SIZE = 32767;

	/**
	 * Hook for subclasses to reset their buffers; does nothing here.
	 */
	public void flush() {
	}

	/**
	 * Read only method to retrieve the object containing the appletKeys.
	 * 
	 * @return the object appletKeys
	 */
	public AppletKeys getAppletKeys() {
		return appletKeys;
	}

	/**
	 * Checks if a JCApplet object is equal to this object. The JCApplets must
	 * be contained in the same JCard and contain the same AID to be equal.
	 * 
	 * @param o JCApplet to compare to.
	 * @return <code>true</code> if the two JCApplets are equal,
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof JCApplet)) {
			return false;
		}
		JCApplet applet = (JCApplet) o;
		// The AID is compared by content, but the card must be the same object, not merely an
		// equal one.
		return (JCUtil.cmp(applet.aid, this.aid) == 0 && applet.card == this.card);
	}

	/**
	 * Calculates a hashcode for this JCApplet object.
	 * 
	 * @return The hashcode.
	 */
	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(aid) + System.identityHashCode(card);
	}

	/**
	 * Obtain the connected terminal driver to allow reader management
	 * 
	 * @return the terminal driver
	 */
	public JCTerminal getTerminal() {
		return card.getTerminal();
	}

	/**
	 * Obtain the underlying JCard-object.
	 * 
	 * @return the JCard object.
	 */
	public JCard getCard() {
		return card;
	}

	/**
	 * Usually, set the card by calling the super constructor. Otherwise any
	 * method in this class, called to the applet will fail...
	 * 
	 * @param card The JCard.
	 */
	public void setCard(JCard card) {
		this.card = card;
		// The buffer is reallocated only if it has been set to null. The size matches the field
		// initialiser.
		if (apdu == null)
			apdu = new byte[65600];
	}

	/**
	 * Selects this applet.
	 * 
	 * @return The response of the card
	 * @throws JCException on error
	 */
	public byte[] select() {
		// SELECT by name: CLA 00, INS A4, P1 04, P2 00. Lc is the AID length, the AID follows, and
		// Le is 0. For an 8-byte AID, 5 + 8 + 1 = 14 bytes are sent.
		setHeader(0x00, 0xA4, 0x04, 0x00);
		apdu[4] = (byte) aid.length;
		System.arraycopy(aid, 0, apdu, 5, aid.length);
		apdu[5 + aid.length] = 0;

		byte[] rspData;
		byte cwd = 0;
		// The node is taken only when the open terminal's class is exactly RemoteJCTerminal, so
		// subclasses are excluded. In every other case the APDU goes to node 0.
		if (JCShell.getOpenTerminal() != null && JCShell.getOpenTerminal().getClass() == RemoteJCTerminal.class) {

			RemoteJCTerminal rterm;
			rterm = (RemoteJCTerminal) JCShell.getOpenTerminal();
			cwd = rterm.getDefaultNodeActiveNode();
		}
		rspData = card.send(cwd, apdu, 0, 5 + 1 + aid.length);
		int sw = JCUtil.getStatus(rspData);
		// 6283 (APPLET_INVALIDATED) counts as success, so an invalidated applet can still be
		// selected and its response returned.
		if (sw != JCStatus.NO_ERROR && sw != JCStatus.APPLET_INVALIDATED) {
			throw new JCException(sw, rspData, "Select failed");
		}
		return rspData;
	}

	/**
	 * Selects the Card Manager without providing any AID.
	 * 
	 * @return the response of the card
	 * @throws JCException if response SW is not success
	 */
	public byte[] selectCMWithoutAid() {
		setHeader(0x00, 0xA4, 0x04, 0x00);
		// Lc is 0 and no data or Le follows, so only the 5 header bytes are sent.
		apdu[4] = 0;
		byte[] rspData;
		byte cwd = 0;
		if (JCShell.getOpenTerminal() != null && JCShell.getOpenTerminal().getClass() == RemoteJCTerminal.class) {

			RemoteJCTerminal rterm;
			rterm = (RemoteJCTerminal) JCShell.getOpenTerminal();
			cwd = rterm.getDefaultNodeActiveNode();
		}
		rspData = card.send(cwd, apdu, 0, 5);
		int sw = JCUtil.getStatus(rspData);
		// A response starting with 0x6C is returned before the status check, so the caller sees
		// the SW2 length the card reported instead of an exception.
		if (rspData[0] == 0x6C) {
			return rspData;
		}

		if (sw != JCStatus.NO_ERROR && sw != JCStatus.APPLET_INVALIDATED) {
			throw new JCException(sw, rspData, "Select failed");
		}
		return rspData;
	}

	public byte[] getApdu() {
		return apdu;
	}

	/**
	 * Changes the header of the next APDU to the supplied parameters.
	 * 
	 * @param cla The first byte of the APDU header.
	 * @param ins The second byte of the APDU header.
	 * @param p1 The third byte of the APDU header.
	 * @param p2 The fourth byte of the APDU header.
	 */
	protected void setHeader(int cla, int ins, int p1, int p2) {
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
	}

	/**
	 * Changes the AID of this JCApplet object.
	 * 
	 * @param aid Byte array containing the new AID.
	 * @return The new AID.
	 * @throws JCException On illegal AID length(5-16 bytes).
	 */
	public byte[] setAID(byte[] aid) {
		// AIDs must be 5 to 16 bytes. The array is stored as given, not copied.
		if ((aid.length < 5) || (aid.length > 16)) {
			throw new JCException(-3, null, "AID length out of range: " + aid.length);
		}
		return this.aid = aid;
	}

	/**
	 * Obtain the AID of this applet
	 * 
	 * @return byte[] representing the JCApplet AID
	 */
	public byte[] getAID() {
		return aid;
	}

	/**
	 * Constructor.
	 * 
	 * @param card Card containing this applet.
	 * @param aid Byte array containing the AID.
	 * @param offset The offset of the AID in the array.
	 * @param length The length of the AID.
	 */
	public JCApplet(JCard card, byte[] aid, int offset, int length) {
		if (card == null) {
			throw new JCException(-3, null, "No JCard specified");
		}
		// Same 5 to 16 byte rule as setAID. Unlike setAID, the constructor copies the bytes, so
		// later changes to the caller's array do not affect this applet.
		if ((length < 5) || (length > 16)) {
			throw new JCException(-3, null,
									"AID length out of range(in Bytes): Expected <5-16>, actual " + length);
		}
		this.card = card;
		this.aid = new byte[length];
		System.arraycopy(aid, offset, this.aid, 0, length);
	}

	/**
	 * Alternative class constructor.
	 * 
	 * @param card Card containing this applet.
	 * @param aid Byte array containing the AID.
	 */
	public JCApplet(JCard card, byte[] aid) {
		// A null aid fails here, before the length check.
		this(card, aid, 0, aid.length);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param applet JCApplet to copy.
	 */
	public JCApplet(JCApplet applet) {
		// The new applet shares the card, and the main constructor gives it its own copy of the
		// AID.
		this(applet.getCard(), applet.getAID());
	}

	/**
	 * Leaves card and aid null. setCard and setAID must be called before select or any other card
	 * access.
	 */
	public JCApplet() {

	}

	/**
	 * This method will set up the keys to be used by the applet
	 * 
	 * @param keyset The keyset to use
	 * @param initialisationMode Whether the card is in initialisation mode
	 * @throws JCException if the SCP type is unsupported or the keys are
	 *             missing or of the wrong type.
	 */
	public void setKeys(int keyset, boolean initialisationMode, SCP scp) {
		// The static keys are key ids 1, 2 and 3 of the requested key set.
		OPKey keys[] = new OPKey[3];
		int scpType = scp.getSCPType();

		if ((scpType != 1) && (scpType != 2) && (scpType != 3))
			throw new JCException(-3, null, "Unsupported SCP Protocol");

		// Retrieve keys
		try {
			keys[0] = getAppletKeys().getKey(keyset, 1);
			keys[1] = getAppletKeys().getKey(keyset, 2);
			keys[2] = getAppletKeys().getKey(keyset, 3);
		} catch (JCException e) {
			// In initialisation mode, or for SCP02 options 03/05/07/09, missing
			// keys are replaced by the card's init key (or the default VISA key)
			// used for all three keys.
			if (initialisationMode || (scpType == 2 && (scp.getOption() == 0x03 || scp.getOption() == 0x05
									|| scp.getOption() == 0x07 || scp.getOption() == 0x09))) {
				byte keydata[];
				try {
					// A missing "cminitkey" entry or an invalid hex value throws here and falls
					// back to SCP.VISA_KEY.
					keydata = JCInfo.toByteArray(getCard().getInfo().findString("cminitkey"));
				} catch (Exception e1) {
					keydata = SCP.VISA_KEY;
				}
				// The same key object fills all three slots.
				keys[0] = new OPKey(255, 1, scpType == 3 ? 136 : 129, keydata);
				keys[1] = keys[2] = keys[0];
			} else {
				// In all other modes the keys must be in the key table
				throw e;
			}
		}
		// The key type is also checked for the fallback keys.
		if (scpType == 3) {
			if (!keys[0].isAESKey() || !keys[1].isAESKey() || !keys[2].isAESKey() )
				throw new JCException(-3, null, "Keys" + " in keySet " + keyset + " must be AES keys !");
		} else {
			if (!keys[0].isDESKey() || !keys[1].isDESKey() || !keys[2].isDESKey() )
				throw new JCException(-3, null, "Keys" + " in keySet " + keyset + " must be DES keys !");
		}
		scp.setStaticScpKeys(keys);
		scp.applet = this;
	}

	/**
	 * Takes the key set version from byte 10 of the card response. When the SCP already names a
	 * non-zero key set, it must match that byte.
	 */
	public void getSCPKeys(byte[] result, SCP scp) {

		int ksv = scp.getKeySet();
		if (ksv != 0) {
			if (result[10] != (byte) ksv)
				throw new SCPException(-4, result, "Key set version mismatch");
		} else
			ksv = result[10] & 0xFF;
		// Just pass in whatever we received as keyid from the card
		scp.isInitKey();
		// Key set 0xFF is treated as initialisation mode, which lets setKeys fall back to the init
		// key.
		setKeys(ksv, ksv == 0xFF, scp);
	}

}
