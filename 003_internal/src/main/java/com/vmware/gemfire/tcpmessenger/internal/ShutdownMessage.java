/*
 * Defines a message with no payload, identified by fixed serialization ID 2189, whose arrival
 * signals that a connection is being shut down; its toData and fromData write and read nothing.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.DeserializationContext;
import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.SerializationContext;

/**
 * A payload-free message that signals a shutdown of the connection.
 */
public class ShutdownMessage implements DataSerializableFixedID {
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public int getDSFID() {
        // Must equal the ID passed to the registrar in TcpMessengerDSFIDRegistrant, so that a
        // received 2189 maps back to this class.
        return 2189;
    }

    @Override
    public void toData(DataOutput out, SerializationContext context) throws IOException {

    }

    @Override
    public void fromData(DataInput in, DeserializationContext context)
            throws IOException, ClassNotFoundException {

    }

    @Override
    public KnownVersion[] getSerializationVersions() {
        return new KnownVersion[0];
    }
}
