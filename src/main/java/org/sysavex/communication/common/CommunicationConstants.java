/*
 * Holds the shared integer codes and message names for the communication layer: flow, transport
 * mode and connection role values, timeouts, operation names carried in messages, and negative
 * return codes that getErrorMessage turns into text.
 */
package org.sysavex.communication.common;

/**
 * Class defining the constant value used in the I-BiCoOp Communication
 *
 */

public final class CommunicationConstants {

	/**
	 * Flow values 1 and 2 share numbers with the mode and role constants, so each kind of code
	 * must only be compared against its own group.
	 */
	public static final int FLOW_DUPLEX = 1;
	public static final int FLOW_SIMPLEX = 2;
	
	// unset communication mode
	public static final int MODE_UNSET = 0;
	
	// standard connection mode
	public static final int MODE_SOCKET = 1;
	public static final int MODE_PROXY = 3;
	public static final int MODE_DGRAM = 4;
	
	// streaming connection mode
	public static final int MODE_ST_PROXY = 5;

	// connection role
	public static final int ROLE_UNSET = 0;
	/**
	 * Only connections with ROLE_RECEIVER are found by source in
	 * ActiveConnectionTable.getReceiverConnection.
	 */
	public static final int ROLE_RECEIVER = 1;
	public static final int ROLE_SENDER = 2;
	public static final int ROLE_RESPONSE = 3;
		
	public static final long REQUEST_TIMEOUT_LIMIT = 30 * 1000; //30 seconds
	public static final long REQUEST_NOWAIT_TIMEOUT_LIMIT = 500; //milliseconds

	public static final String REQUEST_TIMEOUT = "RequestTimeout";

	public static final int SOCKET_CONNECT_TIMEOUT = 3000;
	
	// COMMUNICATION RETURN CODES
	public static final int OK = 0;
	/**
	 * Error codes are negative and their magnitude is the index into errorMessages, so a new code
	 * must extend that array in the same order and, if it is lower than ERR_DISCOVERY_FAILED, move
	 * the bound checked in getErrorMessage.
	 */
	public static final int ERR_INVALID_PARAMETER = -1;
	public static final int ERR_ALREADY_CONNECTED = -4;
	public static final int ERR_OPERATION_FAILED = -5;
	public static final int ERR_CONNECTION_EXPIRED = -6;
	public static final int ERR_CONNECTION_MALFORMED_DATA = -7;
	public static final int ERR_CONNECTION_INTERRUPTED = -8;
	public static final int ERR_CONNECTION_FAILED = -9;
	public static final int ERR_CONNECTION_DENIED = -10;
	public static final int ERR_SERVER_DISCONNECTED = -11;
	public static final int ERR_AUTHENTICATION_FAILED = -12;
	public static final int ERR_DISCOVERY_FAILED = -13;
	
	public static final String  MESS_OP_SEND_DATA = "SendData";
	public static final String  MESS_OP_SEND_REQUEST_DATA = "SendRequestData";
	public static final String  MESS_OP_SEND_RESPONSE_DATA = "SendResponseData";
	public static final String  MESS_OP_REQ_CHALLENGE = "RequestChallenge";
	public static final String  MESS_OP_SET_CHALLENGE = "SetChallenge";
	public static final String  MESS_OP_RESP_CHALLENGE = "ResponseChallenge";
	public static final String  MESS_OP_RESULT_CHALLENGE = "ResultChallenge";
	public static final String  MESS_OP_SET_CREDENTIALS_LOGIN = "LoginCredentials";
	public static final String  MESS_OP_OPEN_CONNECTION = "OpenConnection";
	public static final String  MESS_OP_CLOSE_CONNECTION = "CloseConnection";
	
	public static final String  MESS_OP_STOP_RECEIVER = "StopReceiver";
	public static final String  MESS_OP_ADD_RECEIVER = "AddReceiver";
	public static final String  MESS_OP_GET_SERVICE_MESSAGE = "GetServiceMessage";
	public static final String  MESS_OP_GET_SERVICE_MESSAGE_NOWAIT = "GetServiceMessageNoWait";
	public static final String  MESS_OP_START_RECEIVER = "StartReceiver";
	
	public static final String  MESS_OP_START_RECEIVER_MUX = "StartReceiverMux";
	public static final String  MESS_OP_STOP_RECEIVER_MUX = "StopReceiverMux";
	public static final String  MESS_OP_GET_SERVICE_MESSAGE_MUX = "GetServiceMessageMux";
	
	public static final String  MESS_OP_START_SENDER_ST = "StartSenderSt";
	public static final String  MESS_OP_START_RECEIVER_ST = "StartReceiverSt";
	public static final String  MESS_OP_ADD_RECEIVER_ST = "AddReceiverSt";
	public static final String  MESS_OP_GET_SERVICE_MESSAGE_ST = "GetServiceMessageSt";
	public static final String  MESS_OP_SEND_DATA_ST = "SendDataSt";
	
	public static final String  MESS_OP_GET_STATS = "GetStats";
	
	public static final String  MESS_PARAM_SERVLET_URL = "ServletURL";
	
	public static final int MAX_ATTEMPTS_HTTP = 1;	
	
	
	/**
	 * Constructor
	 */
	private CommunicationConstants(){
	}

	/**
	 * Index i holds the text for code -i; entries 2 and 3 are placeholders because no constant
	 * here uses -2 or -3, which keeps the later codes aligned.
	 */
	private static final String[] errorMessages =
		{   "Communication Ok",
			"Invalid parameter",
			"Undefined code -2",
			"Undefined code -3",
            "Already connected",
            "Operation failed",
            "Connection expired",
            "Malformed data",
            "Connection interrupted",
            "Connection failed",
            "Connection denied",
            "Server disconnected",
            "Authentication failed",
            "Discovery failed"
        };

	/**
	 * Maps any non-negative code to the OK text, codes below -13 to a generated string, and the
	 * rest by negation; for example -9 becomes index 9, Connection failed, and -20 yields
	 * Undefined code -20.
	 */
	public static String getErrorMessage(int code) {
		// Positive values, such as connection ids returned by ActiveConnectionTable.addConnection,
		// also count as success here.
		if (code >= 0 )
			return errorMessages[OK];

		if (code < ERR_DISCOVERY_FAILED )  
			return new StringBuffer().append("Undefined code ").append(code).toString();
		
		return errorMessages[  -code ];
	}

}
