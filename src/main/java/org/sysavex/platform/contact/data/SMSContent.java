/*
 * Carries an SMS destination and body; the constructor makes both empty, while the setters store
 * any value, null included.
 */
package org.sysavex.platform.contact.data;

public class SMSContent {
	private String destination;
	private String body;
	
	public SMSContent(){
		this.destination="";
		this.body="";
	}
	
	public void setDestination(String dest){
		this.destination=dest;
	}
	public String getDestination(){
		return this.destination;
	}
	public void setBody(String body){
		this.body=body;
	}
	public String getBody(){
		return this.body;
	}
}
