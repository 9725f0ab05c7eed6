package org.sysavex.exchange;

/**
 * Receives the events of incoming file exchanges.
 */
public interface ExchangeReceiverListener {
	
	/**
	 * Asks whether an incoming transfer is accepted.
	 *
	 * @param exchangeSessionObj The session of the incoming transfer.
	 *
	 * @return True to accept the transfer.
	 */
	public boolean exchangeDoAccept(ExchangeSession exchangeSessionObj);
	
	/**
	 * Called when a reception is completed.
	 *
	 * @param endedSession The ended session.
	 */
	public void exchangeRcvCompleted(ExchangeSession endedSession);
	
	/**
	 * Called when a reception is interrupted.
	 *
	 * @param endedSession The ended session.
	 */
	public void exchangeRcvInterrupted(ExchangeSession endedSession);
	
	/**
	 * Called when a reception is aborted.
	 *
	 * @param endedSession The ended session, may be null.
	 */
	public void exchangeRcvAborted(ExchangeSession endedSession);
	
	/**
	 * Called when a reception is paused.
	 *
	 * @param endedSession The paused session.
	 */
	public void exchangeRcvPaused(ExchangeSession endedSession);
	
	/**
	 * Called when a block has been received.
	 *
	 * @param exchangeSessionObj The session of the transfer.
	 */
	public void exchangeBlockReceived(ExchangeSession exchangeSessionObj);
}
