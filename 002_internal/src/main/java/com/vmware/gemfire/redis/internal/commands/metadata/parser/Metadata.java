/*
 * Immutable map from command name to CommandMetadata, kept in insertion order; withCommandMetadata
 * copies it into a new Metadata, so instances held by older parse states never change.
 */
package com.vmware.gemfire.redis.internal.commands.metadata.parser;

import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata;
import com.vmware.gemfire.redis.internal.commands.metadata.RedisCommandName;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

public class Metadata {
  public final Map<RedisCommandName, CommandMetadata> metadataMap;

  public Metadata() {
    this(Collections.unmodifiableMap(new LinkedHashMap<>()));
  }

  private Metadata(Map<RedisCommandName, CommandMetadata> map) {
    this.metadataMap = map;
  }

  public Optional<CommandMetadata> get(RedisCommandName cmdType) {
    return Optional.ofNullable(metadataMap.get(cmdType));
  }

  public CommandMetadata getOrThrow(RedisCommandName cmdType) {
    CommandMetadata cmdMd = metadataMap.get(cmdType);
    if (cmdMd == null) {
      throw new NoSuchElementException(cmdType.toString());
    }
    return cmdMd;
  }


  public Metadata withCommandMetadata(RedisCommandName cmd, CommandMetadata cmdMd) {
    // Putting an existing key replaces its value but keeps its original place in the order.
    Map<RedisCommandName, CommandMetadata> newMap = new LinkedHashMap<>(metadataMap);
    newMap.put(cmd, cmdMd);
    return new Metadata(Collections.unmodifiableMap(newMap));
  }
}
