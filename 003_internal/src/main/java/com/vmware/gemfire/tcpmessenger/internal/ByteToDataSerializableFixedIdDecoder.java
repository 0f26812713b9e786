/*
 * Netty decoder that turns the readable bytes of a buffer into one DataSerializableFixedID,
 * reading it with the Geode serializer at the client's version. Each attempt is timed in the
 * statistics. Bytes the object's read code left unconsumed are skipped and logged. On an I/O or
 * class-lookup failure, the error is logged, the rest of the buffer is dropped and nothing is
 * added to the output, so that message is discarded instead of failing the pipeline.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.util.List;

import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.VersionedDataInputStream;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

class ByteToDataSerializableFixedIdDecoder extends ByteToMessageDecoder {
  private static final Logger logger = LogService.getLogger();

  public static final String SUB_COMPONENT_DESCRIPTOR = "server-side decoder";
  private final DSFIDSerializer serializer;
  private final KnownVersion clientVersion;
  private final TCPMessengerStatistics statistics;

  public ByteToDataSerializableFixedIdDecoder(DSFIDSerializer serializer,
      KnownVersion clientVersion, TCPMessengerStatistics stats) {
    this.serializer = serializer;
    this.clientVersion = clientVersion;
    this.statistics = stats;
  }

  @Override
  protected void decode(@NotNull ChannelHandlerContext ctx,
      @NotNull ByteBuf in,
      @NotNull List<Object> out) {

    // The finally block ends this measurement on both the success and the failure path.
    final long startDeserialization = statistics.startMsgDeserialization();
    try (ByteBufInputStream inputStream = new ByteBufInputStream(in)) {
      // Reading at clientVersion lets fromData code follow the wire format of the peer's version.
      VersionedDataInputStream versionedInput =
          new VersionedDataInputStream(inputStream, clientVersion);
      DataSerializableFixedID theObject =
          (DataSerializableFixedID) serializer.getObjectDeserializer().readObject(
              versionedInput);
      out.add(theObject);
      // This runs after out.add, so the object is still passed on even when extra bytes remain.
      skipExtraData(in, theObject, ctx.channel());
    } catch (IOException | ClassNotFoundException e) {
      logger.error("{} got exception decoding DataSerializableFixedID",
          Shared.logHeading(SUB_COMPONENT_DESCRIPTOR, ctx.channel()), e);
      // Passing null selects the shorter log message, since no class is known to blame.
      skipExtraData(in, null, ctx.channel());
    } finally {
      statistics.endMsgDeserialization(startDeserialization);
    }
  }

  /**
   * Skip the remaining readable data in the ByteBuf parameter. Check the given deserializedObject
   * parameter to see if or why the ByteBuf was not fully read.
   *
   * @param in the ByteBuf from which the object was to be deserialized
   * @param deserializedObject null if the object could not be deserialized, otherwise the object
   *
   */
  private static void skipExtraData(ByteBuf in, DataSerializableFixedID deserializedObject,
      Channel channel) {
    // All leftover bytes are consumed so that ByteToMessageDecoder does not call decode again on
    // them as if they began another object.
    int unreadBytes = in.readableBytes();
    if (unreadBytes <= 0) {
      return;
    }
    in.skipBytes(unreadBytes);
    if (deserializedObject == null) {
      logger.error("{} skipping {} extra bytes.",
          Shared.logHeading(SUB_COMPONENT_DESCRIPTOR, channel),
          unreadBytes);
    } else {
      logger.error("{} skipping {} extra bytes. Check {} for fromData()/toData() incompatibility.",
          Shared.logHeading(SUB_COMPONENT_DESCRIPTOR, channel),
          unreadBytes, deserializedObject.getClass().getCanonicalName());
    }
  }
}
