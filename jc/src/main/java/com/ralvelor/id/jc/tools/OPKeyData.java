package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.GetOptException;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.OPKey;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class that parses a string into a JCOP key.
 */
public class OPKeyData extends StringData
{
  /**
   * Parse modes: KEYREF accepts only SET/ID, KEYDEF only SET/ID/TYPE/HEX, and KEYREFDEF either
   * form.
   */
  public final static int KEYREFDEF = 1; 
  public final static int KEYREF = 2; 
  public final static int KEYDEF = 3; 
  public final static String SYNTAX = 
      "Key syntax: SET/ID/TYPE/HEX with: \n"
    + "SET \n"
    + "    Key set version in decimal representation.\n" 
    + "ID \n"
    + "    Key identifier in decimal representation.\n" 
    + "TYPE \n"
    + "    TYPE specifies the key type is must be one of:\n"
    + "        AES, DES, DES-ECB, DES-CBC, RSA-PRIV, RSA-PUB, RSA-CRT, DSA-PRIV\n"
    + "        DSA-PUB.\n" 
    + "HEX \n"
    + "    HEX is the representation of the key material.\n"
    + "    White space is allowed in HEX  between pair of hex digits \n"
    + "Any slash can be substituted by the following chars: '.,|;:\n"
    + "Example: 255/1/DES-ECB/404142434445464748494A4B4C4D4E4F";

   /**
    * The key mode.
    */
   private int parseMode; 
   
   /**
    * The key set, key id, and key type
    * parsed from the string.
    */
   private int []keyParts = new int [3];
   
   /**
    * The byte array containing the key material
    * parsed from the string.
    */
   private byte []keyMaterial;
   
   /**
    * The key built from the data corresponding
    * to the key specified that is represented as 
    * a string.
    */
   private OPKey key;
   
   
   
   /**
    * Output can be read back by parseKey, for example "255/1/DES-ECB/<hex>". Unknown types are
    * written in hex, which parseKey reads as hex. A type given as "DES" comes back as "DES-ECB".
    */
   public static String toString(OPKey key) {
	   StringBuffer sb = new StringBuffer();

	   sb.append(key.getKeySet());
	   sb.append('/');
	   sb.append(key.getKeyId());
	   sb.append('/');

	   String typeString =null;

	   // These codes must stay in step with the names mapped in parseKey.
	   switch (key.getKeyType()) {
	   case 129:
		   typeString="DES-ECB";
		   break;
	   case 130:
		   typeString="DES-CBC";
		   break;
	   	case 136:
	   		typeString="AES";
	   		break;
	   	case 163:
	   		typeString="RSA-CRT";
	   		break;
	   	case 161:
	   		typeString="RSA-PUB";
	   		break;
	   	case 162:
	   		typeString="RSA-PRIV";
	   		break;
	   	case 178:
	   		typeString="DSA-PRIV";
	   		break;
	   	case 177:
	   		typeString="DSA-PUB";
	   		break;
	   	default:
	   		typeString=Integer.toString(key.getKeyType(), 16);
	   		break;
	   }

      sb.append(typeString);
      sb.append('/');
      sb.append(Util.byteArrayToHexString(key.getMaterial()));

      return sb.toString();
   }
   /**
    * Parse the key into a set, id, and key material.
    * 
    * @param strvalue the key string found in the input.
    * @param keyparts receives the key set, key id, and key type.
    * @param parsemode the parse mode used for parsing.
    * @return the key material, or null for a key reference.
    * 
    * @throws IllegalArgumentException if parse failed.
    */
   public static byte [] parseKey(String strvalue, int [] keyparts, int parsemode) {
      
      // strvalue is in the form: SET/ID/TYPE/KEYMATERIAL
      // or                       SET/ID
      // where SET         = key set version
      //       ID          = key identifier
      //       KEYMATERIAL = varies depending on key type 
      StringTokenizer tokenizer = new StringTokenizer(strvalue, "/|.,;:");
      // Tokens are counted before any are consumed. Consecutive separators collapse, so "1//2"
      // counts as 2 tokens. Key material cannot contain any separator character.
      int expectedNumTokens = tokenizer.countTokens();      
      if (parsemode == KEYREF && expectedNumTokens != 2) 
         throw new IllegalArgumentException("Malformed key - expecting: SET/ID");
      else if (parsemode == KEYDEF && expectedNumTokens != 4)
         throw new IllegalArgumentException("Malformed key - expecting: SET/ID/TYPE/DATA");
      else if (parsemode == KEYREFDEF && expectedNumTokens != 2 && expectedNumTokens != 4)  
         throw new IllegalArgumentException("Malformed key - expecting: SET/ID/TYPE/DATA or SET/ID");
      // Set and id are decimal. Any number error is rethrown as IllegalArgumentException.
      try
      {
         // parse the key details
         keyparts[0] = Integer.parseInt(tokenizer.nextToken()); // key set version
         keyparts[1] = Integer.parseInt(tokenizer.nextToken()); // key id
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException("Malformed set or id: " + e.getMessage());
      }
      // check if this was a key reference
      if (expectedNumTokens == 2) 
         return null;     
      // Only the four-token form reaches this point.
      String keyType = tokenizer.nextToken();
      if (keyType.equalsIgnoreCase("des") || keyType.equalsIgnoreCase("des-ecb")) 
         keyparts[2] = 129; // DES ECB key
      else if (keyType.equalsIgnoreCase("des-cbc")) 
         keyparts[2] = 130; // DES CBC key
      else if (keyType.equalsIgnoreCase("aes")) 
         keyparts[2] = 136; // AES key
      else if (keyType.equalsIgnoreCase("rsa-crt"))  // RSA CRT key 
         keyparts[2] = 163;
      else if (keyType.equalsIgnoreCase("rsa-priv")) // RSA PRIVATE key
         keyparts[2] = 162;
      else if (keyType.equalsIgnoreCase("rsa-pub")) // RSA PUBLIC key
         keyparts[2] = 161;
      else if (keyType.equalsIgnoreCase("dsa-priv")) // DSA PRIVATE key
         keyparts[2] = 178;
      else if (keyType.equalsIgnoreCase("dsa-pub")) // DSA PUBLIC key
         keyparts[2] = 177;
      else
      {
         try {
            // Unnamed types are read as hex. For example, "88" gives 136, the same code as AES.
            keyparts[2] = Integer.parseInt(keyType, 16); // Integer key type
         } catch (Exception e) {
            throw new IllegalArgumentException("Bad key type: " + keyType);
         }
      }
      // Remove any white space
      String keyvalues = tokenizer.nextToken();
      // Spaces are not separators, so hex with embedded whitespace stays one token. The whitespace
      // is stripped here before conversion.
      if (keyvalues.indexOf(' ') >= 0 	|| keyvalues.indexOf('\t') >= 0 
   	   								|| keyvalues.indexOf('\r') >= 0 
   	   								|| keyvalues.indexOf('\n') >= 0)
      {
         int len = keyvalues.length(); // length of the string
         StringBuffer buff = new StringBuffer(len);
         // search for any white space and remove
         for (int j = 0 ; j < len; j++)
         {
            char ch = keyvalues.charAt(j);
            if (" \t\r\n".indexOf(ch) < 0)
               buff.append(ch);
         }
         keyvalues = buff.toString();
      }
      // Now convert to byte []
      return Util.toByteArray(keyvalues);
   }

   /**
    * Reset the instance variable values for the next parse.
    */
   public void reset() {
      super.reset();
      // After reset, the getters report 0 for set, id and type, and null for material and key.
      keyParts[0] = keyParts[1] = keyParts[2] = 0;
      keyMaterial = null;
      key = null;
   }
   
   /**
    * Get the value of the Object that is the result of the parse.
    * 
    * @return the actual value of the parse.
    */
   public Object getValue() {
      // keyParts is cloned so that a later reset does not zero the saved snapshot.
      return new Object [] {keyParts.clone(), keyMaterial, key, strValue1};
   }

   /**
    * Set the value of the data of what was previously remembered
    * during a call to getValue.
    * 
    * @param value the previously remembered value.
    */
   public void setValue(Object value) {
      Object []array = (Object [])value;
      // The restored array is copied, so a later reset does not zero it in place.
      keyParts = ((int [])array[0]).clone();
      keyMaterial = (byte [])array[1];
      key = (OPKey)array[2];
      strValue1 = (String)array[3];
   }

   /**
    * Get the key set version.
    *
    * @return the key set version.
    */
   public int getKeySet() { return keyParts[0]; }
   
   /**
    * Get the key id.
    * 
    * @return the key id.
    */
   public int getKeyId() { return keyParts[1]; }
   
   /**
    * Get the key type.
    * 
    * @return the key type.
    */
   public int getKeyType() { return keyParts[2]; }
 
   /**
    * Get the key material.
    * 
    * @return the key material.
    */
   public byte [] getKeyMaterial() { return keyMaterial; }
   
   /**
    * Get the key.
    * 
    * @return the key.
    */
   public OPKey getKey() { return key; }
   
   /**
    * Modified parse method. This parses the key.
    */
   public int parse(Vector args, int nextArg) throws GetOptException
   {
      int nxt = super.parse(args, nextArg);
      try
      {
         // super.parse stores the raw string first. Key parsing then works on that string.
         keyMaterial = parseKey(getString(), keyParts, parseMode);
         // A key object is built only for a full definition. For a SET/ID reference it stays null
         // and only set and id are meaningful.
         if (keyMaterial != null)
            key = new OPKey(keyParts[0], keyParts[1], keyParts[2], keyMaterial);
      }
      catch (IllegalArgumentException e)
      {
         // Wrapped so the option parser reports malformed keys like any other argument error.
         throw new GetOptException(e.getMessage());
      }
      return nxt;
   }

   /**
    * Constructor setting the names, description and parse mode.
    */
   public OPKeyData(String longName, String shortName, String desc, int parseMode)
   {
      super(longName, shortName, desc);
      this.parseMode = parseMode;
   }

}
