package org.sysavex.exchange;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.exchange.utils.ExchangeTableUtils;
import org.sysavex.filemanager.FileManager;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * A very simple hashtable class.
 * This class holds information about ongoing file transfers in the
 * case where their is a context switch. A couple of basic entries are all that is needed.
 * 
 * For automated file exchanges to succeed there are some major requirements,
 * such as the filename, size and modification date of the file. The last element
 * is the Source the file was sent from.
 *
 * The mapping works as follows:
 * The filename, file size and file modification date are concatenated with a Source to create
 * a unique identifier for a specific file. As long as the file doensn't change
 * this will yield the same local filename. Elements older than a month are deleted
 * when the table is loaded.
 *
 */
public class ExchangeTable {
    private static final IbiLoggerInterface LOG = Log.getLog(ExchangeTable.class.getName());
    private Hashtable exchangeHashtable = null;
    /**
     * Static, so each constructed table replaces the FileManager used by every instance.
     */
    private static FileManager fm = null;
    
    /** Creates a new instance of ExchangeTable
     * @param	f			The FileManager to be used.
     * @throws IOException			IOException occurred in accessing the transfer table
     */
    public ExchangeTable(FileManager f) throws IOException {
	fm = f;
	if(Log.DEBUG_MODE)LOG.debug("in constructor of exchtable");
	// An existing table file is loaded and purged; otherwise the table starts empty and nothing is
	// written until the first change.
	if(fm.existsAppData(ExchangeConstants.EXCH_RECEIVING_TABLE_FILENAME)) {
	    if(Log.DEBUG_MODE)LOG.debug("loading table from file");
	    loadTable();
	}
	else {
	    if(Log.DEBUG_MODE)LOG.debug("creating new exchtable");
	    exchangeHashtable = new Hashtable();
	}
    }
    
    /**
     * Private method used to delete elements that are older than 1 month
     */
    private void purgeTable() {
	long currentDate = System.currentTimeMillis();
	synchronized(exchangeHashtable) {
	    Enumeration em = exchangeHashtable.keys();
	    while(em.hasMoreElements()) {
		String filesignature = (String)em.nextElement();
		// Each entry is a Vector holding the local path at index 0 and the registration time in
		// milliseconds as a Long at index 1.
		Vector tempvt = (Vector)exchangeHashtable.get(filesignature);
		Long sd = (Long)tempvt.elementAt(1);
		Calendar syscal = Calendar.getInstance();
		Date d1 = new Date(currentDate);
		syscal.setTime(d1);
		// The cutoff is one calendar month before now: 15 March gives 15 February, and 20 January
		// gives 20 December of the previous year. Entries at or before the cutoff are dropped.
		int month = syscal.get(Calendar.MONTH);
		if(month == Calendar.JANUARY) {
		    syscal.set(Calendar.MONTH,Calendar.DECEMBER);
		    syscal.set(Calendar.YEAR,syscal.get(Calendar.YEAR) -1);
		} else
		    syscal.add(Calendar.MONTH, -1);
		d1 = syscal.getTime();
		Date d2 = new Date(sd.longValue());
		if(d2.getTime() <= d1.getTime())
		    exchangeHashtable.remove(filesignature);
	    }
	}
    }
    
    /**
     * Save the hashtable to flatfile
     * @throws IOException			IOException occurred in accessing the transfer table
     */
    private boolean saveTable() throws IOException {
	boolean ok = false;
	String tablestr = null;
	synchronized(exchangeHashtable) {
	    tablestr = ExchangeTableUtils.toXmlString(this.exchangeHashtable).toString();
	    try {
		// The old file is deleted before the new contents are written; the result is only what
		// writeAppData reports.
		if(fm.existsAppData(ExchangeConstants.EXCH_RECEIVING_TABLE_FILENAME)) {
		    fm.deleteAppData(ExchangeConstants.EXCH_RECEIVING_TABLE_FILENAME);
		}
		ok = fm.writeAppData(ExchangeConstants.EXCH_RECEIVING_TABLE_FILENAME,tablestr.getBytes("UTF-8"));
	    } catch (IOException  e) {
		throw e;
	    }
	}
	return ok;
    }
    
    /**
     * Load the hashtable from flatfile
     */
    private void loadTable() throws IOException {
	try {
	    byte[] data = fm.readAppData(ExchangeConstants.EXCH_RECEIVING_TABLE_FILENAME);
	    if(data != null) {
		String datastr = new String(data, "UTF-8");
		this.exchangeHashtable = ExchangeTableUtils.loadFromXmlString(datastr);
		// a table that can't be read starts empty
		if (this.exchangeHashtable == null)
		    this.exchangeHashtable = new Hashtable();
	    } else
		this.exchangeHashtable = new Hashtable();
	} catch (IOException e) {
	    throw e;
	}
	// Purging runs only on load, so stale entries disappear at startup, not while the table is in
	// use.
	purgeTable();
    }
    
    /**
     * Build the signature identifying a file transfer.
     * @param	fileName		The name of the file.
     * @param 	fileSize		The size of the file.
     * @param 	modDate			The last modified date.
     * @param 	source		The source of the file.
     */
    public static String createFileSignature(String fileName, long fileSize, long modDate, String source) {
	// Joins the four values with commas, e.g. ("a.txt", 1024, 5000, "peer") gives
	// "a.txt,1024,5000,peer"; a null name or source becomes "null".
	return new StringBuffer(String.valueOf(fileName)).append(",").append(fileSize).append(",").append(modDate).append(",").append(source).toString();
    }
    
    /**
     * Call this method before a new file transfer is started.
     * @param fileSignature The signature of the file, see above for a legend.
     * @param localFile The local file to use for storage.
     * @return flag indicating whether the table was saved.
     * @throws InvalidParameterException	Invalid parameters.
     * @throws IOException			IOException occurred in accessing the transfer table
     */
    public boolean newTransfer(String fileSignature, String localFile) throws InvalidParameterException, IOException {
	if((fileSignature == null) || (localFile == null)) {
	    throw new InvalidParameterException("Invalid parameters");
	}
	boolean ok = false;
	synchronized(exchangeHashtable) {
	    if(exchangeHashtable != null) {
		// Putting an existing signature replaces its entry and resets its timestamp, restarting
		// the one-month window.
		Vector vt = new Vector();
		vt.addElement(localFile);
		vt.addElement(new Long(System.currentTimeMillis()));
		exchangeHashtable.put(fileSignature,vt);
		ok = saveTable();
	    } else
		ok = false;
	}
	return ok;
    }
    
    /**
     * Deletes the reference from the hashtable
     * @throws InvalidParameterException	Invalid parameters.
     * @throws IOException			IOException occurred in accessing the transfer table
     */
    public void transferCompleted(String fileSignature) throws InvalidParameterException, IOException {
	if(fileSignature == null) {
	    throw new InvalidParameterException("Invalid parameter");
	}
	if(exchangeHashtable != null) {
	    // An unknown signature is ignored and causes no write.
	    if(exchangeHashtable.containsKey(fileSignature)) {
		exchangeHashtable.remove(fileSignature);
		saveTable();
	    }
	}
    }
    
    /**
     * Return file for existing transfer or null if non existent
     * @param fileSignature The signature of the file, see above for a legend.
     * @return String path to existing file, null if not existing.
     * @throws InvalidParameterException	Invalid parameters.
     */
    public String fileForExistingTransfer(String fileSignature) throws InvalidParameterException {
	if(fileSignature == null) {
	    throw new InvalidParameterException("Invalid parameter");
	}
	String localfile = null;
	if(exchangeHashtable != null) {
	    if(exchangeHashtable.containsKey(fileSignature)) {
		Vector tempvect = (Vector)exchangeHashtable.get(fileSignature);
		localfile = (String)tempvect.elementAt(0);
	    }
	}
	
	return localfile;
    }
}
