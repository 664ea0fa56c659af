package com.ralvelor.id.jc;

//=========================================================
/**
 * Load file object. This object is used to handle Load File command.
 * Usage of <code>LoadFile</code> objects is not basic. To send a
 * '<code>LOAD</code>' command to the card manager, it is recommended to 
 * use the more high-level methods of <code>CardManager</code>.
 * The low-level procedure is:
 * <ol>
 * <li>construct <code>LoadFile</code> object
 * <li>send '<code>INSTALL_LOAD</code>' command (typically by calling
 * '<code>CardManager.installLoad</code>')
 * <li>call '<code>sendLoadFile</code>' for every block of the file
 * <li>send '<code>INSTALL_COMPLETE</code>' command (typically by calling
 * <code>CardManager.installComplete</code>)
 * </ol>
 */
public class LoadFile extends JCApplet {
   /**
    * The four-argument constructor leaves state NOT_AVAILABLE. setState stores any int without
    * checking it against these values.
    */
   public static final int NOT_AVAILABLE = -1, LOADED = 1, DELETED = 0;

   int state = -1;
   byte[][] modules;

   //------------------------------------------------------------------------
   /**
    * Constructor.
    *
    * @see JCApplet
    */
   public LoadFile (JCard card, byte[] pkgaid, int ctrlLen, int flags) {
      super (card, pkgaid, ctrlLen, flags);
      // The inherited apdu is cleared because a load file is never selected or given its own
      // command header. select and setHeader both throw.
      apdu = null;
   }

   //------------------------------------------------------------------------
   /**
    * Constructor. This constructor creates a new <code>LoadFile</code>
    * object with the given installation state.
    *
    * @param state Package state (<code>NOT_AVAILABLE</code>, <code>LOADED</code>,
    * or <code>DELETED</code>).
    * @see JCApplet
    */
   public LoadFile (JCard card, byte[] aid, int contentLength, int flags, int state) {
      super (card, aid, contentLength, flags);
      this.apdu = null;
      this.state = state;
   }

   //----------------------------------------------------------------------
   /**
    * Constructor. This constructor creates a new <code>LoadFile</code>
    * object with the given installation state and module information.
    *
    * @param state Package state (<code>NOT_AVAILABLE</code>, <code>LOADED</code>,
    * or <code>DELETED</code>).
    * @param modules Module information (one byte array for every module).
    * @see JCApplet
    */
   public LoadFile (JCard card, byte[] aid, int contentLength, int flags,
         int state, byte[][] modules) {
      super (card, aid, contentLength, flags);
      this.apdu = null;
      this.state = state;
      // The module arrays are kept by reference, so later changes by the caller show through
      // getModules.
      this.modules = modules;
   }
   
   /**
    * Query module information.
    *
    * @return An array (one <code>byte[]</code> for every module).
    */
   public byte[][] getModules () {
      return modules;
   }
   public void setModules (byte[][] mod) {
      modules = mod;
   }
   /**
    * Query installation state.
    *
    * @return One of <code>NOT_AVAILABLE</code>, <code>LOADED</code>,
    * or <code>DELETED</code>.
    */
   public int getState () {
      return state;
   }
   public void setState (int sta) {
      state = sta;
   }
   /**
    * <em>
    * A load file cannot be selected,
    * so this method should not be called
    * </em>
    *
    * @return Never.
    */
   @Override
   public byte[] select () {
      // This always throws JCException -8. Code that walks card content must not select a
      // LoadFile.
      throw new JCException (-8, null,
         "Function not supported.");
   }

   /**
    * <em>
    * This method must not be called on a package element.
    * </em>
    *
    * Illegal method.
    */
   @Override
   protected void setHeader (int cla, int ins, int p1, int p2) {
      throw new JCException (-8, null,
         "Function not supported.");
   }
}
