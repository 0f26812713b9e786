/*
 * Reads and writes a client data value of type T over versioned streams. toData and fromData must
 * use the same layout so that a written value reads back.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import java.io.IOException;

import org.apache.geode.internal.serialization.VersionedDataInputStream;
import org.apache.geode.internal.serialization.VersionedDataOutputStream;

public interface ClientDataSerializer<T> {
  T fromData(VersionedDataInputStream in) throws IOException, ClassNotFoundException;

  void toData(T o, VersionedDataOutputStream out) throws IOException;
}
