package com.ralvelor.id.jc;

import com.ralvelor.id.jc.terminal.MPReaderJCTerminal;
import com.ralvelor.id.jc.terminal.TraceJCTerminal;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// =========================================================
public class JCard {
	public static final int CHANNEL_OPEN = 1;
	public static final int CHANNEL_CLOSE = 0;
	// --------------------------------------------------------
	private int state;
	// --------------------------------------------------------
	/** Underlying <code>JCTerminal</code> object */
	JCTerminal terminal;
	/**
	 * <code>ATR</code> instance belonging to the receiver.
	 */
	ATR atr;
	int channel;
	int timeout;

	private boolean notJCOP24x = false;

	private int targetID = -1;
	private String targetName = null;
	private int maskID = -1;
	private byte fipsMode = 0;
	private int patchID = -1;
	private int fabkeyID = -1;
	private int customID = -1;
	private String maskName = null;
	private int fuseState = -1;
	private byte[] romInfo = null;

	private JCInfo info = null;

	/**
	 * Looks for one configuration's jc-info under prefix, first as the directory
	 * prefix/file/jc-info, then as the entry file/jc-info inside prefix/archive/file.zip. If
	 * nothing is found or readable, the result is a JCInfo built from a null path with the same
	 * parent, so callers always get a non-null object to layer the next level on.
	 */
	private JCInfo loadInfo(String prefix, String file, JCInfo parent) {
		String dirPath, zipPath;
		dirPath = prefix + "/" + file + "/jc-info";
		zipPath = prefix + "/archive/" + file + ".zip";
		// check for a directory or an archive
		if (new File(dirPath).exists()) {
			return new JCInfo(dirPath, parent);
		} else if (new File(zipPath).exists()) {
			ZipFile zf = null;
			try {
				// retrieving the jc-info entry from the zip file
				zf = new ZipFile(zipPath);
				ZipEntry ze = zf.getEntry(file + "/jc-info");
				if (ze != null) {
					return new JCInfo(zf.getInputStream(ze), parent);
				}
			} catch (Exception ex) {} finally {
				try {
					zf.close();
				} catch (Exception ex) {} // (we reach the "return" line)
			}
		}
		return new JCInfo((String) null, parent);
	}

	/**
	 * Identifies the card and loads its card information. The information
	 * files are looked up in the "system" directory of the jcshell
	 * installation holding this class, either as a directory or as a zip
	 * archive.
	 * 
	 * @return 1 if the card answered the identification command, -1 if it
	 *         did not, or the unchanged state if no identification was
	 *         requested.
	 */
	private int loadCardInfo() {
		// Identification runs only when state is 0. identifyCard sets state to 0 before calling,
		// and any other value is returned unchanged.
		if (state == 0) {
			// load a basic jc-info
			info = new JCInfo((String) null, null);
			// SELECT command with a 9 byte AID
			byte[] cmd = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x09, (byte) 0xA0,
					0x00, 0x00, 0x01, 0x67, 0x41, 0x30, 0x00, (byte) 0xFF };
			// The response counts as identification data only if it has at least 16 bytes and ends
			// in status 6A82, 6D00 or 6A86. Anything else, including a null communication result,
			// resets every identification field to -1 or null so no getter reports an earlier
			// card, and state becomes -1.
			byte[] res = terminal.sendWithoutLog(0, cmd, 0, cmd.length);
			// null means communication error
			if (res == null
					|| res.length < 16
					|| !(res[res.length - 2] == (byte) 0x6A && res[res.length - 1] == (byte) 0x82)
					&& !(res[res.length - 2] == (byte) 0x6D && res[res.length - 1] == 0)
					&& !(res[res.length - 2] == (byte) 0x6A && res[res.length - 1] == (byte) 0x86)) {
				// not a JCOP card
				targetName = null;
				maskName = null;
				romInfo = null;
				state = -1;
				fuseState = -1;
				customID = -1;
				fabkeyID = -1;
				patchID = -1;
				maskID = -1;
				targetID = -1;
				// Only a bare two-byte 6A82 answer sets notJCOP24x. Other rejections leave its
				// previous value.
				if (res != null && res.length == 2 && res[0] == 0x6A
						&& res[1] == (byte) 0x82) {
					notJCOP24x = true;
				}
			} else {
				notJCOP24x = false;
				// Response layout: byte 0 fabkey ID, 1 patch ID, 2 target ID, 3 mask ID, 4..7
				// customer ID, 8..13 mask name as six chars. The 0xFF masks keep the one-byte IDs
				// in 0..255.
				fabkeyID = res[0] & 0xFF;
				patchID = res[1] & 0xFF;
				targetID = res[2] & 0xFF;
				targetName = JCInfo.INFO
						.toString("njcop.target.id", (byte) targetID);
				maskID = res[3] & 0xFF;
				customID = JCUtil.getMSBF(res, 4, 4);
				maskName = "" + (char) res[8] + (char) res[9]
						+ (char) res[10] + (char) res[11] + (char) res[12]
						+ (char) res[13];
				// The fuse state is bit 0 of byte 14, and only when there are at least 17 bytes. A
				// 16-byte response leaves it -1.
				fuseState = res.length >= 17 ? (res[14] & 0x01) : -1;
				// Byte 15 gives the length of the ROM info starting at byte 16. For example,
				// res[15] = 4 copies bytes 16..19. A zero length or a response under 18 bytes
				// gives null.
				if (res.length >= 18 && res[15] != 0) {
					romInfo = new byte[res[15] & 0xFF];
					System.arraycopy(res, 16, romInfo, 0, romInfo.length);
				} else {
					romInfo = null;
				}
				// From mask 59 on, the FIPS byte is the one just before the two status bytes. For
				// earlier masks fipsMode keeps its previous value.
				if ((maskID & 0xFF) >= 59) {
					fipsMode = res[res.length - 3];
				}
				state = 1;
				// info stays null unless this class was loaded from a jcshell.jar under nJCOP/lib,
				// so getInfo can return null for an identified card.
				info = null;
				// check for local jc-info file
				// Note: we use jcshell's mask/customer/fabkey selection to
				// find the files.
				ClassLoader loader = getClass().getClassLoader();
				String path = getClass().getName().replace('.', '/')
						+ ".class";
				URL u;
				if (loader == null) {
					u = ClassLoader.getSystemResource(path);
				} else {
					u = loader.getResource(path);
				}
				String urlText;
				int separator;
				String jarName;
				if (u != null
						&& (urlText = u.toString()).startsWith("jar:file:/")
						&& (separator = urlText.lastIndexOf('!')) > 0) {
					// This drops the "jar:file:" prefix and everything from the last '!'. If char
					// 11 is ':', the slash before a drive letter is dropped as well:
					// "jar:file:/C:/x/nJCOP/lib/jcshell.jar!/..." gives
					// "C:/x/nJCOP/lib/jcshell.jar".
					jarName = urlText.substring(urlText.charAt(11) == ':' ? 10 : 9, separator);
					if (jarName.endsWith("/nJCOP/lib/jcshell.jar")) {
						// "/lib/jcshell.jar" is 16 chars, so "C:/x/nJCOP/lib/jcshell.jar" becomes
						// "C:/x/nJCOP/system".
						String files = jarName.substring(0,
								jarName.length() - 16) + "/system";
						String mask = "mask-" + targetName + "-"
								+ JCInfo.toHex(maskID, 2);
						String custom = "custom-" + targetName + "-"
								+ JCInfo.toHex(maskID, 2) + "-"
								+ JCInfo.toHex(customID, 4);
						// Each level gets the previous result as its parent, so info ends as the
						// most specific level. A customer or fabkey ID of 0 skips that level.
						info = loadInfo(files, mask, null);
						if (customID != 0) {
							info = loadInfo(files, custom, info);
							if (fabkeyID != 0) {
								info = loadInfo(files, custom + "-"
										+ JCInfo.toHex(fabkeyID, 4)
										, info);
							}
						} else {
							if (fabkeyID != 0) {
								info = loadInfo(files, mask + "-"
										+ JCInfo.toHex(fabkeyID, 4)
										, info);
							}
						}
					}
				}
			}
		}
		return state;
	}

	/**
	 * Access to information structure.
	 * 
	 * @return card information, or <code>null</code> if the information could
	 *         not be loaded.
	 */
	public JCInfo getInfo() {
		return info;
	}

	/**
	 * Get target ID.
	 * 
	 * @return The target ID if the type can be determined, -1 otherwise.
	 */
	public int getTargetID() {
		return targetID;
	}

	/**
	 * Get target name.
	 * 
	 * @return A string describing the platform, or <code>null</code> if the
	 *         type can not be determined.
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * Get mask ID.
	 * 
	 * @return The mask ID if the type can be determined, -1 otherwise.
	 */
	public int getMaskID() {
		return maskID;
	}

	/**
	 * Get Fabkey ID.
	 * 
	 * @return Fabkey ID if the type can be determined, -1 otherwise.
	 */
	public int getFabkeyID() {
		return fabkeyID;
	}

	/**
	 * Get patch ID.
	 * 
	 * @return Patch ID if the type can be determined, -1 otherwise.
	 */
	public int getPatchID() {
		return patchID;
	}

	/**
	 * Get customer ID.
	 * 
	 * @return Customer ID if the type can be determined, -1 otherwise.
	 */
	public int getCustomID() {
		return customID;
	}

	/**
	 * Get mask name.
	 * 
	 * @return The name of the mask, if it can be determined, <code>null</code>
	 *         otherwise.
	 */
	public String getMaskName() {
		return maskName;
	}

	/**
	 * Get fuse state.
	 * 
	 * @return 0 or 1 if known, -1 otherwise.
	 */
	public int getFuseState() {
		return fuseState;
	}

	/**
	 * Get ROM information.
	 * 
	 * @return ROM information if available, <code>null</code> otherwise.
	 */
	public byte[] getRomInfo() {
		return romInfo;
	}

	/**
	 * Reset card.
	 * 
	 * @see JCTerminal#waitForCard
	 */
	public void reset() {
		reset(false, false);
	}

	/**
	 * Reset card with warm/cold selection. This method call underlying
	 * <code>JCTerminal.waitForCard</code> method.
	 * 
	 * @see JCTerminal#waitForCard
	 */
	public void reset(boolean warm) {
		reset(warm, false);
	}

	public void reset(boolean warm, boolean requestICC) {
		byte[] atrBytes = null;

		if (warm || requestICC) {
			// Only the exact "Warm ATR not supported" message falls back to a cold wait. Any other
			// JCException is swallowed, and the null atrBytes then ends in "No ATR".
			try {
				if (!requestICC) {
					atrBytes = terminal.waitForCard(timeout, warm);
				} else {
					atrBytes = terminal.waitForCard(timeout, warm, requestICC);
				}
			} catch (JCException je) { // the warm atr is not implemented
										// by the remote terminal
				if ("Warm ATR not supported for Remote terminal"
						.equalsIgnoreCase(je.getMessage())) {
					JCShell.println(je.getMessage() + ". "
							+ "Trying Power-On-Reset.");
					atrBytes = terminal.waitForCard(timeout);
				}
			}
		} else {
			// Cold
			atrBytes = terminal.waitForCard(timeout);
		}
		// A two-byte answer is also treated as no ATR.
		if (atrBytes == null || atrBytes.length == 2) { // [0x90 0x00] in case
														// of contactless card
			throw new JCException(-8, null,
					"No ATR");
		}
		// UID, ATQ and SAK are passed on to ATRFactory
		byte[] uid = null;
		byte[] atqs = null;
		byte[] sak = null;
		try {
			// Any exception here is swallowed, for example when the reader does not answer the
			// queries. UID, ATQ and SAK then stay null, or partly filled, for the ATR
			// factory.
			if (!(terminal instanceof TraceJCTerminal) || ((TraceJCTerminal) terminal).readTerminal() == null) {
				uid = terminal.ioctl(42330, null, 0, 0);
				atqs = terminal.ioctl(42331, null, 0, 0);
				sak = terminal.ioctl(42332, null, 0, 0);
			} else {
				MPReaderJCTerminal tmp = (MPReaderJCTerminal) ((TraceJCTerminal) terminal).readTerminal();
				if (tmp != null) {
					uid = tmp.getUID();
					atqs = tmp.getATQ();
					sak = tmp.getSAK();
				}
			}
		} catch (Exception e) { // not the PRO reader or already closed
								// resources
		}
		atr = ATRFactory.getAtrInstance(terminal, atrBytes, uid, atqs, sak);
		// Back on the basic channel, so later sends stop OR-ing an old channel number into CLA.
		channel = CHANNEL_CLOSE;
	}

	// **********************************
	public byte[] boardReset() {
		return terminal.boardReset();
	}

	// **********************************
	/**
	 * Access to underlying terminal.
	 * 
	 * @return reference to the <code>Jcterminal</code>.
	 */
	public JCTerminal getTerminal() {
		return terminal;
	}

	/**
	 * Access to ATR.
	 * 
	 * @return reference to the <code>ATR</code> object.
	 */
	public ATR getATR() {
		return atr;
	}

	/**
	 * Recognizes the card manager type from the card identification and the
	 * ATR.
	 * 
	 * @return The class name of the matching <code>CardManager</code> subtype.
	 */
	public String identifyCard() {
		String atrHex = Util.toHexString(atr.getBytes(), 0, atr.getBytes().length,
				false, "");
		// identified JCOP card, or ATR contains the ascii chars "JCOP"
		state = 0;
		// state is forced to 0 so every call identifies the card again. A hex pattern counts only
		// when found after position 0 of the ATR string.
		if (loadCardInfo() > 0 || atrHex.indexOf("4A434F50") > 0) {
			return "com.ralvelor.id.jc.CardManager";
		}

		// check for GX211 ATR patterns
		if (atrHex.indexOf("80318065B00302015E8300009000") > 0) {
			return "com.ralvelor.id.jc.GX211CardManager";
		}
		if (atrHex.indexOf("80318065B00501015E83009000") > 0
				|| atrHex.indexOf("80318065B00501025E83009000") > 0) {
			return "com.ralvelor.id.jc.GX211CardManager";
		}

		// check for GXPRO
		if (atrHex.indexOf("8065B08301037483009000") > 0) {
			return "com.ralvelor.id.jc.GXProCardManager";
		}

		// check for OCS card
		if (atrHex.indexOf("8131FE45003180718E6400D4020082900009") > 0) {
			return "com.ralvelor.id.jc.OCSCardManager";
		}

		return "com.ralvelor.id.jc.CardManager";
	}

	/**
	 * Send APDU.
	 * 
	 * @param tAPDU
	 *            Protocol selector passed to the terminal.
	 * @param apdu
	 *            The apdu.
	 * @return The response.
	 * @see JCTerminal#send
	 */
	public byte[] send(int tAPDU, byte[] apdu, int inOffset, int outCheck) {
		// User may specify either logical channels number in CLA byte of APDU.
		// User may mix its usage. Current situtation is following:
		// [channel=0] - closed logical channel/basic
		// [channel=1] - supplementary (logical) channel 1
		// [2] - supplementary (logical) channel 2
		// [3] - supplementary (logical) channel 3
		// So the agreement between this variable and CLA byte is not
		// guaranteed. So we must progate this information out supposed that at
		// least once logical channel was opened. Rule is: if ((CLA & 0x3) == 0)
		// then put CLA |= channel;

		if ((apdu[0] & 0x03) == 0)
			apdu[0] |= channel;
		// The channel bits above are written into the caller's array, so that buffer keeps them
		// after the call.
		return terminal.send(tAPDU, apdu, inOffset, outCheck);
	}

	/**
	 * Send APDU.
	 * 
	 * @param tAPDU
	 *            Protocol selector passed to the terminal.
	 * @return The response.
	 * @see JCTerminal#send
	 */
	public byte[] send(int tAPDU, int cla, int ins, int p1, int p2, int lc,
			byte[] data, int offset, int le) {
		// User may spcify either logical channels number in CLA byte of APDU.
		// User may mix its usage. Current situtation is following:
		// 1. [channel=0] - closed logical channel/basic
		// 2. [1] - supplementary (logical) channel 1
		// 3. [2] - supplementary (logical) channel 2
		// 4. [3] - supplementary (logical) channel 3
		// So the agreement between this variable and CLA byte is not guaranteed.
		// So we must progate this information out supposed that at least once
		// logical channel was opened.
		// Rule is: if ((CLA & 0x3) == 0) then put CLA |= channel;

		if ((cla & 0x03) == 0)
			cla |= channel;
		return terminal.send(tAPDU, cla, ins, p1, p2, lc, data, offset, le);
	}

	/**
	 * Manage logical channels. This method is used to open or close a
	 * supplementary channel. Purpose of this method is to perform script flow
	 * as follows:
	 * 
	 * <pre>
	 * if ( (applet1.channel = card.manageChannel (JCard.CHANNEL_OPEN)) != JCard.CHANNEL_CLOSE) {
	 * 
	 *   applet2.setChannel (applet1.channel);
	 *   jobject1.setChannel (applet1.channel);
	 *   op1.send (...);
	 *   ...
	 * 
	 *   card.manageChannel (JCard.CHANNEL_CLOSE);
	 * }
	 * </pre>
	 * 
	 * 
	 * @return New channel number, or <code>JCard.CHANNEL_CLOSE</code> if 'mode'
	 *         was <code>JCard.CHANNEL_CLOSE</code>.
	 */
	public int manageChannel(int mode) {
		if (mode != CHANNEL_OPEN && mode != CHANNEL_CLOSE) {
			throw new JCException(-3, null,
					"Invalid channel management mode.");
		}

		byte[] result = null;

		// Open channel
		if (mode == CHANNEL_OPEN) {
			// MANAGE CHANNEL open with Le 1. The channel field changes only if the card's one-byte
			// answer is 1..3. Both MANAGE CHANNEL sends use CLA 0x00 and go straight to the
			// terminal, without channel bits.
			result = terminal.send(0, 0x00,
					0x70, 0x00, 0x00, -1,
					null, 0, 1);
			JCUtil.check9000(result); // Check result

			if (result[0] < 1 || result[0] > 3) { // Check result further
				throw new JCException(-4,
						result,
						"Card returned invalid supplementary logical channel number.");
			} else {
				this.channel = (int) result[0];
			}
		} else { // Close channel
			// The close uses the channel currently held in P2. The field returns to 0 only after
			// check9000 returns.
			result = terminal.send(0, 0x00,
					0x70, 0x80, this.channel,
					-1, null, 0, -1);
			JCUtil.check9000(result); // Check result
			this.channel = JCard.CHANNEL_CLOSE;
		}

		return this.channel;
	}

	/**
	 * Sets logical channel number 
	 */
	public void setChannel(int channel) {
		// This only records the number used for CLA and sends nothing to the card.
		if (channel < 0 || channel > 3) {
			throw new JCException(-3, null,
					"Invalid logical channel number (0-3 expected).");
		}
		this.channel = channel;
	}

	/**
     * Gets logical channel number.
	 * @return channel number in the range 0-3.
     */
	public int getChannel() {
		return channel;
	}
	/**
	 * Constructor. This constructor uses the given <code>Jcterminal</code> and
	 * <code>ATR</code> objects to create a new <code>Jcard</code>.
	 * 
	 * @param t
	 *            An terminal instance.
	 * @param a
	 *            An <code>ATR</code> instance, or <code>null</code> if it has
	 *            to be read first from the device.
	 * @param tmo
	 *            Timeout used when waiting for the card.
	 * @see JCTerminal#waitForCard
	 */
	public JCard(JCTerminal t, ATR a, int tmo) {
		this(t, a, tmo, false);
	}

	public JCard(JCTerminal t, ATR a, int tmo, boolean warm) {
		this(t, a, tmo, warm, false);
	}

	public JCard(JCTerminal t, ATR a, int tmo, boolean warm, boolean requestICC) {
		terminal = t;
		timeout = tmo;
		// With a null ATR the card is reset right away, which can throw "No ATR". A given ATR is
		// used without touching the card.
		if (a == null) {
			reset(warm, requestICC);
		} else {
			atr = a;
		}
	}

	/**
	 * atr stays null until reset is called.
	 */
	public JCard(JCTerminal t, int tmo) {
		terminal = t;
		timeout = tmo;
	}

	// =========================================================
	public byte getFipsMode() {
		return this.fipsMode;
	}

	// =========================================================
	public byte[] getAid() {
		// Identification runs first when the mask ID is still unknown, unless JCShell.isJCOP3.
		if (getMaskID() < 0 && !JCShell.isJCOP3)
			identifyCard ();
		try{
			Properties prop=new Properties();
			FileInputStream file=new FileInputStream("jcop.properties");
			prop.load(file);
			file.close();
			// jcop.properties is read from the working directory. Keys are decimal mask IDs and
			// values are hex AIDs. The largest key not above the mask ID wins: keys 0, 59, 63 with
			// mask 61 pick 59. If none fits, x stays 0.
			String[] keys=new String[prop.keySet().size()];
			prop.keySet().toArray(keys);
			int[] index=new int[keys.length];
			for (int i=0; i<keys.length; i++)
				index[i]=Integer.valueOf(keys[i]);
			Arrays.sort(index);
			int x = 0;
			for (int i=0; i<index.length; i++)
				if (index[i]<=getMaskID())
					x=index[i];
			return Util.hexStringToByteArray(((String)prop.get(Integer.toString(x))).trim());
		} catch (Exception e) {
			// If the file is missing, a key is not a number, or key x has no entry, the default is
			// used: gp22_daid for masks 59..62 and above 63, daid otherwise.
			if (getMaskID() == 63)
				return CardManager.daid;
			if (getMaskID() >= 59)
				return CardManager.gp22_daid;
			return CardManager.daid;
		}
	}
	
	public boolean isNotJCOP24x() {
		return notJCOP24x;
	}
}
