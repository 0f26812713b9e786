/*
 * Turns outbound DataSerializableFixedID messages on a client channel into bytes laid out for the
 * server's version, timing each serialization in the messenger statistics. Writes of other types
 * pass this encoder untouched.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.Version;
import org.apache.geode.internal.serialization.VersionedDataOutputStream;
import org.apache.geode.internal.serialization.Versioning;
import org.jetbrains.annotations.NotNull;

/**
 * Encodes a {@link DataSerializableFixedID} into bytes using the server's version
 */
class DataSerializableFixedIdToByteEncoder
    extends MessageToByteEncoder<DataSerializableFixedID> {
  private final DSFIDSerializer serializer;
  private final KnownVersion serverVersion;
  private final TCPMessengerStatistics statistics;

  public DataSerializableFixedIdToByteEncoder(DSFIDSerializer serializer,
      Version serverVersion,
      TCPMessengerStatistics statistics) {
    this.serializer = serializer;
    // A version the serialization library does not know is replaced with the current one, so
    // encoding always has a concrete layout to follow.
    this.serverVersion = Versioning.getKnownVersionOrDefault(serverVersion, KnownVersion.CURRENT);
    this.statistics = statistics;
  }

  @Override
  protected void encode(@NotNull ChannelHandlerContext ctx,
      @NotNull DataSerializableFixedID payload,
      @NotNull ByteBuf out) throws Exception {
    // The start value is passed back in the finally block, so the timing is closed even when
    // writeObject throws.
    long startSerialization = statistics.startMsgSerialization();
    try {
      try (ByteBufOutputStream outStream = new ByteBufOutputStream(out)) {
        // The wrapper carries the server version to the serializer, so version-dependent toData
        // code writes a form that server can read.
        VersionedDataOutputStream versionedDataOutputStream =
            new VersionedDataOutputStream(outStream, serverVersion);
        serializer.getObjectSerializer().writeObject(payload, versionedDataOutputStream);
      }
    }
    finally {
      statistics.endMsgSerialization(startSerialization);
    }
  }
}
