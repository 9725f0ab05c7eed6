/*
 * Shared exchange values that cannot be instantiated: integer transfer states, message type names,
 * accept/refuse and data replies, error codes, the receiving table file name and the block size.
 */
package org.sysavex.exchange;

public final class ExchangeConstants
{
	/* file exchange states constants */
	public static final int EXCHANGE_STATUS_NEGOTIATING = 0;
	public static final int EXCHANGE_STATUS_TRANSFERRING= 1;
	public static final int EXCHANGE_STATUS_PAUSED = 2;

	public static final String EXCH_TRANSFER_REQUEST = "TransferRequest";
	public static final String EXCH_EXCHANGE_DATA = "ExchangeData";
	public static final String EXCH_TRANSFER_FINISH = "TransferFinish";
	public static final String EXCH_PAUSE_TRANSFER = "PauseExchange";
	public static final String EXCH_RESUME_TRANSFER = "ResumeTransfer";
	public static final String EXCH_CANCEL_TRANSFER = "CancelTransfer";

	public static final String ACCEPT = "accept";
	public static final String REFUSE = "refuse";

	public static final String DATA_OK = "ok";
	public static final String DATA_ERROR = "error";

	public static final String EXCH_ERROR_BLOCKOUTOFSYNC = "errorblockoutofsync";
	public static final String EXCH_ERROR_PREVIOUSBLOCKERROR = "errorpreviousblock";

	public static final String EXCH_ERROR_UNKNOWNSESSION = "errorunknownsession";

	public static final String EXCH_RECEIVING_TABLE_FILENAME = "exchRcvTable.xml";

	/**
	 * Public static but not final, so any code may reassign it, and readers see the current value
	 * rather than a compile-time copy.
	 */
	public static int BLOCKSIZE = 100000;
	
	/**
	 * Private so that the final class is never instantiated.
	 */
	private ExchangeConstants()
	{
	}
	
}
