package org.sysavex.platform.contact;

import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;

/**
 * Each message type has a silent variant, sent without user interaction, and an interactive one
 * that hands off to the user. sendSMS and sendEmail choose between them, so callers can check the
 * matching is...Supported pair first. Any operation may throw.
 */
public interface ContactInterface {
	/**
	 * Check if silent sms is supported
	 */
	boolean isSilentSMSSupported ();
	/**
	 * Check if interactive sms is supported
	 */
	boolean isInteractiveSMSSupported ();
	/**
	 * Create and send a text message with user interaction
	 */
	void sendSMSInteractive(SMSContent sms) throws Exception;
	/**
	 * Create and send a text message without user interaction
	 */
	void sendSMSSilent(SMSContent sms) throws Exception;
	/**
	 * Send a text message selecting the best way
	 */
	void sendSMS(SMSContent sms) throws Exception;
	/**
	 * Check if silent email is supported
	 */
	boolean isSilentEmailSupported () ;
	/**
	 * Check if interactive email is supported
	 */
	boolean isInteractiveEmailSupported () ;
	/**
	 * Create and send an email with user interaction
	 */
	void sendEmailInteractive(EmailContent email) throws Exception ;
	/**
	 * Create and send an email without user interaction
	 */
	void sendEmailSilent(EmailContent email) throws Exception;
	/**
	 * Send an email selecting the best way
	 */
	void sendEmail(EmailContent email) throws Exception ;
	/**
	 * Call a phone number
	 */
	void callNumber (String number) throws Exception ;
}
