package org.sysavex.exchange;

import java.io.IOException;

import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.naming.IBIURL;

/**
 * In ExchangeManagerImpl, the overloads without a CommunicationMode fall back on the one passed to
 * init.
 */
public interface ExchangeManager
{
	/**
	 * Call this before creating senders: the sender's response address embeds deviceId and userId,
	 * and the overloads without preferences use commPref from here.
	 */
	public void init(String proxyAddr, CommunicationMode commPref, String deviceId, String userId)
			throws RuntimeFailureException, IOException, MalformedIbiurlException;

	/**
	 * Create a new exchange sender.
	 * 
	 * @param destination
	 *            the destination IBIURL the file is sent to.
	 * @param commPref
	 *            the communication preferences for sender of receiver side.
	 * @param listener
	 *            To notify the result of exchange to.
	 * @return The @see ExchangeSender object or null if no sender can be created.
	 * @throws RuntimeFailureException
	 */
	public ExchangeSender createExchangeSender(IBIURL destination,
			CommunicationMode commPref,
			ExchangeSenderListener listener) throws RuntimeFailureException;

	/**
	 * Create a new exchange sender.<br>
	 * Consider using this method when preferences are not sent.
	 * 
	 * @param destination
	 *            the destination IBIURL the file is sent to.
	 * @param listener
	 *            To notify the result of exchange to.
	 * @return The @see ExchangeSender object or null if no sender can be created.
	 * @throws RuntimeFailureException
	 */

	public ExchangeSender createExchangeSender(IBIURL destination,
			ExchangeSenderListener listener) throws RuntimeFailureException;

	/**
	 * Create a new exchange receiver.
	 * 
	 * @param ibiurl
	 *            The ibiurl of the receiver.
	 * @param commPref
	 *            The communication preferences used on this side.
	 * @param homeFolder
	 *            The folder in which received files are saved.
	 * @param listener
	 *            To notify the result of exchange to.
	 * @return The new @see @ExchangeReceiver object.
	 * @throws IOException
	 */
	public ExchangeReceiver createExchangeReceiver(IBIURL ibiurl,
			CommunicationMode commPref,
			String homeFolder, ExchangeReceiverListener listener)
			throws RuntimeFailureException, IOException;

	/**
	 * Create a new exchange receiver.<br>
	 * Consider using this method when preferences are not sent.
	 * 
	 * @param homeFolder
	 *            The folder in which received files are saved.
	 * @param listener
	 *            To notify the result of exchange to.
	 * @return the new @see ExchangeReceiver object.
	 * @throws IOException
	 */
	public ExchangeReceiver createExchangeReceiver(IBIURL ibiurl,
			String homeFolder, ExchangeReceiverListener listener)
			throws RuntimeFailureException, IOException;
}
