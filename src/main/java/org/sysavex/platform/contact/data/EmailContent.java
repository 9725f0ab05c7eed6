package org.sysavex.platform.contact.data;

/**
 * Fields start as empty strings and empty arrays, so getters return non-null until a setter is
 * given null.
 */
public class EmailContent {
	private String subject;
	private String[] destinations;
	private String[] cc;
	private String[] bcc;
	private String body;
	private String[] attachments;
	
	public EmailContent(){
		this.subject="";
		this.destinations=new String[0];
		this.cc=new String[0];
		this.bcc=new String[0];
		this.body="";
		this.attachments=new String[0];		
	}
	
	public void setSubject(String subj){
		this.subject=subj;
	}
	public String getSubject(){
		return this.subject;
	}
	/**
	 * Array setters copy the array, so later changes to the caller's array do not show here.
	 * Getters return the stored array itself. Passing null stores null.
	 */
	public void setDestinations(String[] dests){
		if (dests!=null){
		this.destinations=new String[dests.length];
		System.arraycopy(dests, 0, this.destinations, 0, dests.length);
		}
		else
			this.destinations=dests;
	}
	public String[] getDestinations(){
		return this.destinations;
	}
	public void setCC(String [] cc){
		if (cc!=null){
		this.cc=new String[cc.length];
		System.arraycopy(cc, 0, this.cc, 0, cc.length);
		}
		else this.cc=null;
	}
	public String[] getCC(){
		return this.cc;
	}
	public void setBCC(String[] bcc){
		if (bcc!=null){
		this.bcc=new String[bcc.length];
		System.arraycopy(bcc, 0, this.bcc, 0, bcc.length);
		}
		else this.bcc=null;
	}
	public String[] getBCC(){
		return this.bcc;
	}
	public void setBody(String body){
		this.body=body;
	}
	public String getBody(){
		return this.body;
	}
	public void setAttachments(String [] attach){
		if (attach!=null){
		this.attachments=new String[attach.length];
		for (int index=0; index<attach.length;index++) {
			this.attachments[index]=attach[index];
		}
		} else this.attachments=null;
	}
	public String[] getAttachments(){
		return this.attachments;
	}
}
