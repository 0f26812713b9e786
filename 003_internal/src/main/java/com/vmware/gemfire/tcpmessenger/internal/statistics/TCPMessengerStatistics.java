package com.vmware.gemfire.tcpmessenger.internal.statistics;

/**
 * The {@code TCPMessengerStatistics} define TCP messenger specific stats APIs like
 *
 * - start clock
 * - stop clock
 * - inc tcp stats
 */
public interface TCPMessengerStatistics {

    // Serializer/Deserializer StartClock/EndClock

    long startMsgSerialization();

    /**
     * Pass the value returned by startMsgSerialization. Each start and end pair bounds one
     * interval.
     */
    void endMsgSerialization(long start);

    long startMsgDeserialization();

    void endMsgDeserialization(long start);

    // IO byte counters

    /**
    *  Add to the count of bytes sent.
    */
    void incSentBytes(long bytes);

    /**
     * Add to the count of bytes received.
     */
    void incReceivedBytes(long bytes);

    // Messages StartClock/EndClock

    // get the start value of endTCPDispatchRequest

    long startTCPDispatchRequest();

    /**
     * Takes the value returned by startTCPDispatchRequest. Each start and end pair bounds one
     * dispatch.
     */
    void endTCPDispatchRequest(long start);

    // Network connectivity stats

    void incTCPMessagesSent();

    void incTCPMessageReceived();

    void incTCPChannelsActivated();

    void incTCPChannelDeactivated();

    void incTCPChannelRegistered();

    void incTCPChannelUnregistered();

    void incTCPAcquireConnectionPending();
    /**
     * Paired with incTCPAcquireConnectionPending, so the count reflects acquisitions still
     * waiting.
     */
    void decTCPAcquireConnectionPending();
}
