/*
 * Describes one logical connection: a process-wide id, source and destination identifiers, role,
 * flow, resolution info, actual and preferred mode lists, a copy of its options and the transport
 * plugin interfaces that carry it. A listener count starts at 1 in the constructor, addListner
 * raises it and terminate lowers it. Only when it reaches zero does terminate shut down every
 * plugin interface. The vector getters return the internal objects, so callers change the
 * connection's own state through them.
 */
package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;

public class Connection {
	/**
	 * Static, so ids start at 1 and grow by one per Connection created in the process.
	 */
	private static int connectionCounter = 1;
	
	private int connectionId = -1;
	private CommunicationMode actualCommMode = new CommunicationMode();
	private CommunicationMode preferredCommMode = new CommunicationMode();
	private int commRole = 0;
	private int communicationFlow; 
	private IBIURL sourceId = null;
	private Vector pluginInterfaces = new Vector();
	private ResolvInfo resolvInfo = null ;
	private Vector destinationsId = new Vector();
	private CommunicationOptions options = new CommunicationOptions();
	
	/**
	 * Number of users sharing this connection; 1 right after construction.
	 */
	private int nbListner = 0 ;	

	/**
	 * Protected, so instances come from subclasses or from this package.
	 */
	protected Connection() {
		// identify connection from controller
		this.connectionId = connectionCounter++;
		nbListner++;
	}	

		public void addListner() {
			nbListner++;
		}


	public ResolvInfo getResolvInfo() {
		return resolvInfo;
	}

	public void setResolvInfo(ResolvInfo resolvInfo) {
		this.resolvInfo = resolvInfo;
	}
	/*
	 * Manage transport interfaces  
	 */
	
	
	public void initPluginInterfaces(){
		pluginInterfaces.removeAllElements();
	}
	
	public int getPluginInterfacesNumber(){
		return pluginInterfaces.size();
	}
	
	/**
	 * The index must lie within 0 to size minus 1, or Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PluginInterface getPluginInterface(int index){
		return (PluginInterface)pluginInterfaces.elementAt(index);
	}
	
	public void addPluginInterface(PluginInterface pluginInterface_){
		pluginInterfaces.addElement(pluginInterface_);
	}
	
	
	/**
	 * Returns the internal vector itself, so additions through it change this connection.
	 */
	public  Vector getPlginInterfacesArray(){
		return pluginInterfaces;
	}
	
	public int getConnectionId() {
		return this.connectionId;
	}

	public CommunicationMode getCommunicationMode() {
		return actualCommMode;
	}
	
	public void setCommunicationMode(CommunicationMode realMode) {
		this.actualCommMode = realMode;
	}
	
	public int getCommunicationRole() {
		return commRole;
	}
	
	public void setCommunicationRole(int commRole) {
		// only the two known roles are accepted
		switch(commRole) {
			case 1:
			case 2:
				this.commRole = commRole;
				break;
			default:
				break;	
		}
	}
	
	public Vector getDestinationsId() {
		return destinationsId;
		
	}

	public void addDestinationId(IBIURL destinationId) {
		// contains compares with IBIURL.equals, so equal destinations are stored once.
		if (!this.destinationsId.contains(destinationId)) {
			this.destinationsId.addElement(destinationId);
		}
	}

	public IBIURL getSourceId() {
		return sourceId;
	}
	
	public void setSourceId(IBIURL sourceId) {
		// null is ignored and keeps the earlier source.
		if (sourceId != null) {
			this.sourceId = sourceId;
		}
	}
	
	public void setCommunicationFlow(int communicationFlow) {
		this.communicationFlow = communicationFlow;
	}

	public int getCommunicationFlow() {
		return communicationFlow;
	}

	public void setOptions(CommunicationOptions options) {
		// Stores a clone, so later changes to the caller's object do not reach this connection;
		// null options throws NullPointerException.
		this.options = (CommunicationOptions) options.clone();
	}

	public CommunicationOptions getOptions() {
		return options;
	}	
	
	/**
	 * Modify the actual connection preference from old value.
	 * 
	 * @param connectionPref
	 */
	public void setPreferredCommunicationMode(CommunicationMode connectionPref) {
		// Stores the reference as given, unlike setOptions.
		this.preferredCommMode = connectionPref;
	}	
	
	/**
	 * Get the actual connection preference
	 * @return value fixed for this connection
	 */
	public CommunicationMode getPreferredCommunicationMode(){
		return  preferredCommMode; 
	}

	/**
	 * Example: after construction and one addListner the count is 2; the first terminate returns
	 * false and the second terminates every plugin interface and returns true. A further call
	 * takes the count below zero and returns false.
	 */
	public boolean terminate() {
		nbListner-- ;
		if(nbListner==0){
			for (int x=0; x<pluginInterfaces.size(); x++) {
				PluginInterface tmpInterface = (PluginInterface)pluginInterfaces.elementAt(x);
				tmpInterface.terminate();
			}
			return true ;
		}
		
		return false ;
	}
	

}
