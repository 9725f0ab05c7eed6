/*
 * Single shared factory for exchange senders and receivers. Its constructor sets static
 * communication options and builds one exchange table from the given FileManager. init then stores
 * the proxy address, default communication mode and the device and user ids. A sender gets a fresh
 * response IBIURL built from those ids and must pass a credential check, while every receiver
 * shares the one exchange table. Call init before creating a sender and before using the overloads
 * without a mode.
 */
package org.sysavex.exchange;

import java.io.IOException;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.filemanager.FileManager;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public final class ExchangeManagerImpl implements ExchangeManager {
	private static final IbiLoggerInterface LOG = Log.getLog(ExchangeManagerImpl.class.getName());

	/**
	 * Set by the first getInstance call and cleared by terminateInstance.
	 */
	private static ExchangeManagerImpl instance = null;

	/**
	 * Shared by every receiver; it stays null if building the table failed.
	 */
	private static ExchangeTable exchTable = null;

	private static CommunicationOptions cmoptn = new CommunicationOptions();

	public static String proxyAddress = null;

	private static final String PROFILE_ID = "sysavex";

	private static FileManager fm = null;

	/**
	 * Overwritten by each sender creation.
	 */
	private static String recIbi = null;

	private CommunicationMode commPref;

	private IBIURL recIbiurl = null;

	private String deviceId;

	private String userId;

	/**
	 * Each new instance resets the shared static options and replaces the static FileManager.
	 */
	private ExchangeManagerImpl(FileManager f) {
		cmoptn.setAuthenticated(false);
		cmoptn.setKeepMessages(false);
		cmoptn.setForceNewTunnel(true);
		cmoptn.setReliable(false);

		fm = f;
		// create the instance of the exchange table.
		if (Log.DEBUG_MODE)
			LOG.error("creating new instance of exchtable");
		// An IOException here is printed and not rethrown, so construction still succeeds.
		try {
			exchTable = new ExchangeTable(fm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (Log.DEBUG_MODE)
			LOG.error("exchtable = " + exchTable);

	}

	/**
	 * The FileManager argument is used only when no instance exists; later calls ignore it.
	 */
	public static ExchangeManagerImpl getInstance(FileManager f) {
		if (instance == null) {
			instance = new ExchangeManagerImpl(f);
		}

		return instance;
	}

	/**
	 * Only stores the values, with no checks; none of the declared exceptions come from this body.
	 */
	public void init(String proxyaddr, CommunicationMode commMode, String deviceId, String userId) throws RuntimeFailureException, IOException, MalformedIbiurlException {

		proxyAddress = proxyaddr;
		commPref = commMode;

		this.deviceId = deviceId;
		this.userId = userId;

	}

	/**
	 * Drops only the instance; the static table, FileManager and options stay until the next
	 * construction.
	 */
	public static synchronized void terminateInstance() {
		if (instance == null) {
			return;
		}

		instance = null;

	}

	@Override
	public ExchangeSender createExchangeSender(IBIURL destination, CommunicationMode commPref, ExchangeSenderListener listener) throws RuntimeFailureException {
		ExchangeSender es = null;

		// Missing arguments give null rather than an exception.
		if (destination == null || listener == null) {
			return es;
		}
		recIbi = new String("ibiurl://" + deviceId + ":" + userId + "/sysavex/exchange/responseReceiver_" + System.currentTimeMillis());
		if (Log.DEBUG_MODE)
			LOG.trace("created exchg sender with IBURL : " + destination);
		if (Log.DEBUG_MODE)
			LOG.trace("created exchg response receiver with IBURL : " + recIbi);

		try {
			// IBIURL on which the sender receives the responses
			recIbiurl = new IBIURL(recIbi);

			// A null or empty login or password stops creation before any sender exists.
			if (AuthenticationManager.getInstance().getCurrentUserLogin() == null
					|| AuthenticationManager.getInstance().getCurrentUserPassword() == null
					|| AuthenticationManager.getInstance().getCurrentUserLogin().equals("")
					|| AuthenticationManager.getInstance().getCurrentUserPassword().equals("")) {
				throw new RuntimeFailureException("User credentials not set for exchange sender");
			}
			// The mode may be null when it comes through the shorter overload before init.
			es = new ExchangeSender(fm, recIbiurl, destination, commPref);

			es.setExchangeSenderListener(listener);
		} catch (RuntimeFailureException e) {
			// Rethrown unchanged so that the credential message reaches the caller.
			throw e;
		} catch (MalformedIbiurlException e) {
			if (Log.DEBUG_MODE)
				LOG.error("IBIURL error " + e);
			// The cause is replaced by a fixed message.
			throw new RuntimeFailureException("Could not create exchange sender.");
		} catch (ConnectionFailedException e) {
			// Keeps the connection failure message.
			throw new RuntimeFailureException(e.getMessage());
		}

		return es;
	}

	@Override
	public ExchangeSender createExchangeSender(IBIURL destination, ExchangeSenderListener listener) throws RuntimeFailureException {
		// Uses the mode stored by init.
		return this.createExchangeSender(destination, commPref, listener);
	}

	@Override
	public ExchangeReceiver createExchangeReceiver(IBIURL receiver, CommunicationMode commPref, String homeFolder, ExchangeReceiverListener listener) throws RuntimeFailureException,
			IOException {
		ExchangeReceiver er = null;

		// An empty home folder is rejected like a null one, giving null.
		if (receiver == null || homeFolder == null || homeFolder.equals("") || listener == null) {
			return er;
		}

		// Every receiver gets the same static exchange table.
		er = new ExchangeReceiver(receiver, fm, commPref, homeFolder, exchTable);
		er.setExchangeReceiverListener(listener);

		return er;
	}

	@Override
	public ExchangeReceiver createExchangeReceiver(IBIURL receiver, String homeFolder, ExchangeReceiverListener listener) throws RuntimeFailureException, IOException {
		// Uses the mode stored by init.
		return this.createExchangeReceiver(receiver, commPref, homeFolder, listener);

	}

}
