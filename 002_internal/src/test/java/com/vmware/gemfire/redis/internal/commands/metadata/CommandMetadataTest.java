/*
 * Loads the shipped command metadata and checks every command name against it. UNKNOWN has no
 * entry, and every other name needs at least a since version and a group. Two spot checks confirm
 * real values for GET and RESTORE_ASKING.
 */
package com.vmware.gemfire.redis.internal.commands.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.NoSuchElementException;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CommandMetadataTest {

  @Test
  void theShippedFileHoldsEveryCommand() {
    // Loads the metadata once, before any getMetadata call in this test.
    CommandMetadata.initializeMetadata();

    for (RedisCommandName name : RedisCommandName.values()) {
      if (name == RedisCommandName.UNKNOWN) {
        // Looking up UNKNOWN throws rather than returning empty metadata.
        assertThrows(NoSuchElementException.class, () -> CommandMetadata.getMetadata(name));
        continue;
      }
      CommandMetadata metadata = CommandMetadata.getMetadata(name);
      assertTrue(metadata.since.isPresent(), name.toString());
      assertTrue(metadata.group.isPresent(), name.toString());
    }
    CommandMetadata get = CommandMetadata.getMetadata(RedisCommandName.GET);
    assertEquals(Optional.of("1.0.0"), get.since);
    assertEquals(Optional.of(CommandMetadata.CommandGroup.STRING), get.group);
    // A name with an underscore is also found, so names are not limited to plain words.
    CommandMetadata restoreAsking = CommandMetadata.getMetadata(RedisCommandName.RESTORE_ASKING);
    assertEquals(Optional.of("3.0.0"), restoreAsking.since);
    assertEquals(Optional.of(CommandMetadata.CommandGroup.SERVER), restoreAsking.group);
  }
}
