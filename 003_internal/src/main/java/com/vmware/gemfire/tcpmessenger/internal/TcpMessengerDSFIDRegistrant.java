/*
 * Registers ShutdownMessage under fixed ID 2189 so it can be deserialized; register delegates to a
 * static method that tests can call directly with their own registrar.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import org.apache.geode.annotations.VisibleForTesting;
import org.apache.geode.internal.serialization.DataSerializableFixedIdRegistrant;
import org.apache.geode.internal.serialization.DataSerializableFixedIdRegistrar;

/**
 * Registers the TCP messaging-specific serializables under their fixed IDs.
 */
public class TcpMessengerDSFIDRegistrant implements DataSerializableFixedIdRegistrant {

    @Override
    public void register(DataSerializableFixedIdRegistrar registrar) {
        registerSerializables(registrar);
    }

    @VisibleForTesting
    public static void registerSerializables(DataSerializableFixedIdRegistrar registrar) {
        // This ID and ShutdownMessage.getDSFID must stay equal.
        registrar.register(2189, ShutdownMessage.class);
    }
}
