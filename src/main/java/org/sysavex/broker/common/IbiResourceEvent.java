package org.sysavex.broker.common;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * represent IbiResource Event
 *
 */
public class IbiResourceEvent {
	//logger
	private static final IbiLoggerInterface LOG = Log.getLog(NotifierManager.class.getName());
	
	/**
	 * The getters return null for events outside category 1.
	 */
	private IbiTopicEvent event;
	
	protected IbiResourceEvent(IbiTopicEvent event) {	
		this.event=event;
	}//Constructor
	
	/**
	 * Return the resource UID related to the event
	 * @return
	 */
	public String getResourceUID(){
		if(!isResourceTopicEvent())
			return null;
		return event.getRelatedTopicID();
	}//getResourceUID
	
	/**
	 * Return the Resource name related to the event
	 * @return
	 */
	public String getResourceName(){
		if(!isResourceTopicEvent())
			return null;
		return event.getName();
	}//getResourceName
	
	/**
	 * return the Publisher that created the event
	 * @return
	 */
	public String getPublisher(){
		if(!isResourceTopicEvent())
			return null;
		return event.getPublisher();
	}//getPublisher
	
	/**
	 * Return the resource related to the event
	 * @return
	 */
	public IbiResource getRelatedResourceTopic() {
		if(!isResourceTopicEvent())
			return null;
		// This uses the no-argument constructor, so the resource's states load lazily from the
		// parsed params.
		IbiResource resEvent = new IbiResource();
		try {
			// Every Java platform supports UTF-8, so this exception should not occur in practice.
			DiscoveryUtils.loadFromXML(resEvent, new String(event.getData(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.error("Unable to decode the IbiResurceEvent of the event of resource UID : "+event.getRelatedTopicID());
			return null;
		}
		return resEvent;
	}//getRelatedResourceTopic
	
	/**
	 * return the date of the publication of the event
	 * @return
	 */
	public Date getUpdateDate(){
		if(!isResourceTopicEvent())
			return null;
		return event.getPublicationDate();	
	}//getUpdateDate
	
	private boolean isResourceTopicEvent() {
		// Category 1 is the category that IbiResource.subscribe sets on the resource topic.
		if(event.getEventCategory()==1)
			return true;
		return false;
	}//isResourceTopicEvent
}//IbiResourceEvent
