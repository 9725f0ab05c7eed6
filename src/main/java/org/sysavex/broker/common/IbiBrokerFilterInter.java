/*
 * Declares filter operations that constrain an attribute, chosen by integer code, through a match
 * kind, and constrain a date through before, after or exact comparison.
 */
package org.sysavex.broker.common;

import java.util.Date;

/**
 * IBIBROKER filter functions
 */
public interface IbiBrokerFilterInter {
	
	public void any(int att);
	
	public void specific(int att,String val);
	
	public void startsWith(int att, String val);
	
	public void endsWith(int att,String suffix);
	
	public void contains(int att,String content);
	
	public void setsBefore(Date date);
	
	public void setsAfter(Date date);
	
	public void setsAt(Date date);
	

}
