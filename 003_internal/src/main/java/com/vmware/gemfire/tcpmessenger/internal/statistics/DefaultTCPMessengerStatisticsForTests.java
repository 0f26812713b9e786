/*
 * Keeps TCP messenger statistics in plain fields so tests can read them through getters. Counters
 * go up by one per event, and byte totals add the given amounts. Each start method returns a clock
 * reading; the matching end method subtracts it from the current reading and adds the difference
 * to a running duration total. Calls must therefore come in start/end pairs, with the value
 * returned by start passed to end.
 */
package com.vmware.gemfire.tcpmessenger.internal.statistics;

import java.util.function.LongSupplier;

/**
 * Simple in-memory implementation of {@link TCPMessengerStatistics} for testing purposes.
 */
public class DefaultTCPMessengerStatisticsForTests implements TCPMessengerStatistics {
    /**
     * Byte totals are int, and incSentBytes and incReceivedBytes cast their long argument to int,
     * so an amount above Integer.MAX_VALUE wraps; for example, 2^32 + 5 adds 5.
     */
    int receivedBytes;
    int sentBytes;
    long receivedMessages;
    long sentMessages;
    long channelActive;
    long channelDeactive;
    long channelUnregistered;
    long channelRegistered;
    /**
     * Raised by incTCPAcquireConnectionPending and lowered by decTCPAcquireConnectionPending, so
     * it holds the number of pending acquisitions, and it goes negative if decrements outnumber
     * increments.
     */
    long pendingConnectionAcquisation;
    long msgDeserialization;
    long msgSerialization;
    volatile long tcpDispatch;
    /**
     * Package-visible so a test can replace it with a fixed or stepped source; durations are in
     * whatever unit it returns, which is nanoseconds by default.
     */
    LongSupplier clock = System::nanoTime;

    public long getMsgDeserialization() {
        return msgDeserialization;
    }

    public long getMsgSerialization() {
        return msgSerialization;
    }

    public long getTcpDispatch() {
        return tcpDispatch;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }

    public int getSentBytes() {
        return sentBytes;
    }

    public long getReceivedMessages() {
        return receivedMessages;
    }

    public long getSentMessages() {
        return sentMessages;
    }

    public long getPendingConnectionAcquisation() {
        return pendingConnectionAcquisation;
    }

    public long getChannelActive() {
        return channelActive;
    }

    public long getChannelDeactive() {
        return channelDeactive;
    }

    public long getChannelUnregistered() {
        return channelUnregistered;
    }

    public long getChannelRegistered() {
        return channelRegistered;
    }

    @Override
    public long startMsgSerialization() {
        return clock.getAsLong();
    }

    @Override
    public void endMsgSerialization(long start) {
        // If start was 100 and the clock now reads 350, 250 is added to the serialization total.
        msgSerialization += clock.getAsLong() - start;
    }

    @Override
    public long startMsgDeserialization() {
        return clock.getAsLong();
    }

    @Override
    public void endMsgDeserialization(long start) {
        msgDeserialization += clock.getAsLong() - start;
    }

    @Override
    public void incSentBytes(long bytes) {
        sentBytes += (int)bytes;
    }

    @Override
    public void incReceivedBytes(long bytes) {
        receivedBytes += (int)bytes;
    }

    @Override
    public long startTCPDispatchRequest() {
        return clock.getAsLong();
    }

    @Override
    public void endTCPDispatchRequest(long start) {
        tcpDispatch += clock.getAsLong() - start;
    }


    @Override
    public void incTCPMessagesSent() {
        sentMessages++;
    }

    @Override
    public void incTCPMessageReceived() {
        receivedMessages++;
    }

    @Override
    public void incTCPChannelsActivated() {
        channelActive++;
    }

    @Override
    public void incTCPChannelDeactivated() {
        channelDeactive++;
    }

    @Override
    public void incTCPChannelRegistered() {
        channelRegistered++;
    }

    @Override
    public void incTCPChannelUnregistered() {
        channelUnregistered++;
    }

    @Override
    public void incTCPAcquireConnectionPending() {
        pendingConnectionAcquisation++;
    }

    @Override
    public void decTCPAcquireConnectionPending() {
        pendingConnectionAcquisation--;
    }

}
