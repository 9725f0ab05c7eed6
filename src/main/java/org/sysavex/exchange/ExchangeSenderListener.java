package org.sysavex.exchange;

/**
 * Listener interface for an exchange sender.
 * If you want to do some stuff based on incoming messages then put your code in 
 * the ExchangeSenderListener. Items are pushed from the ExchangeSender to your code. 
 */
public interface ExchangeSenderListener {
    
    /**
     * Connection closed without exchange completing.
     */
    void exchangeSndAborted(ExchangeSession exSession);
    
    /**
     * Data exchange refused remote peer.
     */
    void exchangeRefused(ExchangeSession exSession);
    
    /**
     * Data exchange accepted by remote peer.
     */
    void exchangeAccepted(ExchangeSession exSession);
    
    /**
     * Data exchange completely exchanged.
     */
    void exchangeSndCompleted(ExchangeSession exSession);
    
    /**
     * Exchange has been interrupted.
     */
    void exchangeSndInterrupted(ExchangeSession exSession);
    
    /**
     * Exchange has been paused by local peer.
     */
    void exchangeSndPaused(ExchangeSession exSession);
    
    /**
     * The send transfer resumed.
     */
    void exchangeSndResumed(ExchangeSession exSession);
    
    /**
     * A data block has been sent and acknowledged by the remote peer.
     */
    void exchangeBlockSent(ExchangeSession exSession);
}
