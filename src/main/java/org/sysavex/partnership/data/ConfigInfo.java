package org.sysavex.partnership.data;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>ConfigInfo</code> class represents configuration properties of the 
 * DataManager.
 */
public class ConfigInfo {

   /**
    * This class holds fields only and has no methods. The fields are protected, so only this
    * package and subclasses can reach them.
    */
   protected Vector personalProfileIds = new Vector();
   protected String activePersonalProfileId = "";
   protected Hashtable activeFilters = new Hashtable();
   protected Hashtable partnersFilters = new Hashtable();
}
