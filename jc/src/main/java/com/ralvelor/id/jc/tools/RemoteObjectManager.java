package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.OPApplet;
import com.ralvelor.id.jc.RemoteMethod;
import com.ralvelor.id.jc.RemoteObject;

/**
 * Keeps remembered remote objects and selected methods in arrays filled from index 0. Only the
 * first objectCount and methodCount entries are live. This class never allocates the arrays, so
 * they must be assigned before the first call.
 */
public class RemoteObjectManager extends OPAppletPluginApi {

   RemoteObject[] objects;
   int objectCount;
   RemoteMethod[] methods;
   int methodCount;
   String resultHex = "";
   String resultText = "";

   public String parseDescriptor(
    OPApplet applet, 
    byte[] fci, 
    boolean fciParsed, 
    boolean useDescriptor, 
    byte[] descriptorData) 
   {
      
      // first assume FCI data was parsed
      RemoteObject ro = null;
      // Parsing the FCI data is tried first. If it throws anything at all, the object is built
      // from an explicit descriptor type instead.
      try {
         // try to parse the FCI data
         ro = new RemoteObject(applet, fci, 0, fciParsed);
      } catch (Throwable t) {
         try {
            if (!useDescriptor) {
               // use descriptor type 56
               ro = new RemoteObject(applet, 0x38, 0x0202, fci, 0, fciParsed);
            } else {
               // use descriptor type specified in descriptorData
               int type = descriptorData[0] & 0x00ff;
               // Only the first byte of descriptorData is used, read as unsigned (0..255). Both
               // fallback branches pass the same 0x0202.
               ro = new RemoteObject(applet, type, 0x0202, fci, 0, fciParsed);
            }
         } catch (Throwable tt) {
            // ignore
         }
      }
      // Both attempts failed. The inner exception is discarded and nothing is remembered.
      if (ro == null) {
         return "Error parsing FCI or descriptor data";
      }
      
      // remember object and reference 
      rememberObject(ro);

      return ro.toString();
   }

   public void selectMethod(byte[] objectRef, String methodName, String signature, boolean newObject, String objectId)
   {
      // convert object ref bytes to integer identifier
      int objId = JCUtil.getMSBF(objectRef, 0, 2);
      
      // check, if object exists for the given object identifier
      int i;
      // This is a linear search by reference ID. Afterwards, i == objectCount means there was no
      // match.
      for (i = 0; i < objectCount; i++) {
         if (objects[i].getRefID() == objId) break;
      }
      // An unknown reference returns silently, and no variable is set even when newObject is true.
      if (i == objectCount) {
         // object not found
         return;
      }
      
      // get remote method from remote object
      RemoteMethod rm = objects[i].getRemoteMethod(methodName, signature);
      // check, if remote method was already selected
      int j = 0;
      // Setting j to -1 marks a duplicate identifier, so the same method is not appended twice.
      for (; j < methodCount; j++) {
         if (methods[j].getIdentifier() == rm.getIdentifier()) {
            j = -1;
            break;
         }
      }
      if (j >= 0) {
         methods[methodCount++] = rm;
      }

      if (newObject) {
         JCShell.setVariable(objectId, JCInfo.toHex(rm.getIdentifier(), 4));
     }
   }
   
   public Object invokeMethod(RemoteMethod rm) {
        return rm.invoke();
   }
   
   /**
    * count is the object capacity; once it is reached no further object is remembered. The strings set here are kept
    * for a later assignment to a variable.
    */
   public void recordResult(RemoteMethod rm, Object result, int count) {

      // remember result of last method invocation
      // for later use in assignment to variable
      if (result == null) {
         if (rm.getReturnType().equals("void")) {
            // do not print result for "void" type
            // but set result to empty
            resultHex = "";
            resultText = "void";
         } else {
            // method returned without exception but has a Java "null" result
            resultHex = "null";
            resultText = "null";
         }
      } else if (result instanceof RemoteObject) {
         // method returned a remote object
         resultText = ((RemoteObject) result).toString();
         resultHex = JCInfo.toHex(((RemoteObject) result).getRefID(), 4);
         // output a warning, if we can't remember this remote object
         if (objectCount == count) {
            JCShell.println("Warning: Cannot remember object reference, maximum number of objects (" + count + ") reached.");
         } else {
            // remember reference to object
            rememberObject((RemoteObject) result);
         }
      } else if (result instanceof Byte) {
         // A Byte becomes 2 hex digits and a Short becomes 4. Result types not listed below leave
         // both strings as they were after the previous call.
         resultText = resultHex = JCInfo.toHex(((Byte) result).byteValue(), 2);
      } else if (result instanceof Short) {
         resultText = resultHex = JCInfo.toHex(((Short) result).shortValue(), 4);
      } else if (result instanceof Boolean) {
         resultText = resultHex  = ((Boolean) result).booleanValue() ? "01" : "00";
      } else if (result instanceof byte[]) {
         resultText = resultHex = JCInfo.toHex((byte[]) result, 0, ((byte[]) result).length);
      } else if (result instanceof short[]) {
         // Each element becomes 4 hex digits with no separator. An empty array gives an empty
         // string.
         short[] sr = (short[]) result; 
         resultHex = "";
         for (int i = 0; i < sr.length; i++) {
             resultHex += JCInfo.toHex(sr[i], 4);
         }
         resultText = resultHex;
      } else if (result instanceof boolean[]) {
         boolean[] br = (boolean[]) result; 
         resultHex = "";
         for (int i = 0; i < br.length; i++) {
        	 resultHex += br[i]?"01":"00";
         }
         resultText = resultHex;
      }
   }

   
   // resets the plugin by removing all methods and objects. 
   public void resetPlugin() {
      // Only the counters are reset. Old references stay in the array slots until they are
      // overwritten.
      methodCount = 0;
      objectCount = 0;
   }
   
   public void printObjects() {
      int i, j;

      for (i = 0; i < objectCount; i++) {
         RemoteObject ro = objects[i];
         JCShell.println("------- Remote Object " + (i + 1) + " -------");
         JCShell.println(ro.toString());
         for (j = 0; j < methodCount; j++) {
            // Identity comparison: a method is listed only under the exact instance it came from.
            if (methods[j].getObject() == ro) {
               JCShell.println("\n" + methods[j].toString());
            }
         }
      }
      
   }

   public String createObject(OPApplet applet, boolean fromApplet,  
         boolean newObject, String objectId, boolean keepExistingObjects, byte[] aid) {
      
      applet.setAID(aid);
      if (!keepExistingObjects) {
         // Methods are dropped together with objects, so no selected method outlives the object it
         // belongs to.
         objectCount = methodCount = 0;
      }
      RemoteObject ro = new RemoteObject(applet, fromApplet);
      rememberObject(ro);
      if (newObject) {
         JCShell.setVariable(objectId, JCInfo.toHex(ro.getRefID(), 4));
      }
      return ro.toString();
   }

   /**
    * Adds the object unless one with the same reference ID is already stored. The first stored
    * instance is kept.
    */
   void rememberObject(RemoteObject ro) {
      int j = 0;
      for (; j < objectCount; j++) {
         if (objects[j].getRefID() == ro.getRefID())
         {
            j = -1;
            break;
         }
      }
      if (j >= 0) {
         objects[objectCount++] = ro;
      }

   }

}
