/*
 * Parses a sample of redis-cli output for COMMAND DOCS. It checks the resulting map of command
 * names to metadata, including nested arguments, history entries, doc flags, tokens and
 * subcommands. It then checks ValueType on single lines: which type a line has, where its last
 * index marker ends and its raw value. A misnamed attribute and a line without any index marker
 * must each make parsing fail.
 */
package com.vmware.gemfire.redis.internal.commands.metadata.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata;
import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata.Argument;
import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata.CommandFlag;
import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata.CommandToken;
import com.vmware.gemfire.redis.internal.commands.metadata.RedisCommandName;
import com.vmware.gemfire.redis.internal.commands.metadata.parser.ValueTypes.ValueType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

class MetadataCombinersTest {

  /**
   * As redis-cli --no-raw prints a COMMAND DOCS reply.
   */
  private static final String DOCS = """
 1) "expire"
 2)  1) "summary"
     2) "Set a key's time to live in seconds"
     3) "since"
     4) "1.0.0"
     5) "group"
     6) "generic"
     7) "history"
     8) 1) 1) "7.0.0"
           2) "Added options: `NX`, `XX`, `GT` and `LT`."
     9) "arguments"
    10) 1) 1) "name"
           2) "key"
           3) "type"
           4) "key"
           5) "key_spec_index"
           6) (integer) 0
        2)  1) "name"
            2) "condition"
            3) "type"
            4) "oneof"
            5) "since"
            6) "7.0.0"
            7) "flags"
            8) 1) optional
            9) "arguments"
           10) 1) 1) "name"
                  2) "nx"
                  3) "type"
                  4) "pure-token"
                  5) "token"
                  6) "NX"
               2) 1) "name"
                  2) "xx"
                  3) "type"
                  4) "pure-token"
                  5) "token"
                  6) "XX"
 3) "slaveof"
 4)  1) "since"
     2) "1.0.0"
     3) "group"
     4) "server"
     5) "doc_flags"
     6) 1) deprecated
     7) "deprecated_since"
     8) "5.0.0"
     9) "replaced_by"
    10) "`REPLICAOF`"
 5) "pubsub"
 6) 1) "since"
    2) "2.8.0"
    3) "group"
    4) "pubsub"
    5) "subcommands"
    6) 1) "pubsub|numsub"
       2) 1) "since"
          2) "2.8.0"
          3) "group"
          4) "pubsub"
          5) "arguments"
          6) 1) 1) "name"
                2) "channel"
                3) "type"
                4) "string"
                5) "flags"
                6) 1) optional
                   2) multiple
       3) "pubsub|channels"
       4) 1) "since"
          2) "2.8.0"
          3) "group"
          4) "pubsub"
 7) "get"
 8) 1) "since"
    2) "1.0.0"
    3) "group"
    4) "string"
 9) "bitfield_ro"
10) 1) "since"
    2) "6.0.0"
    3) "group"
    4) "bitmap"
""";

  /**
   * The sample pairs a command name line with a nested block of alternating attribute names and
   * values.
   */
  @Test
  void parsesNestedArgumentsHistoryDocFlagsTokensAndSubcommands() {
    Map<RedisCommandName, CommandMetadata> metadata =
        MetadataCombiners.parseMetadata(DOCS.lines());

    // Keys come back in the order the commands appear in the text, so the map keeps insertion
    // order. The names "bitfield_ro" and "slaveof" resolve to enum constants.
    assertEquals(List.of(RedisCommandName.EXPIRE, RedisCommandName.SLAVEOF, RedisCommandName.PUBSUB,
        RedisCommandName.GET, RedisCommandName.BITFIELD_RO), List.copyOf(metadata.keySet()));

    CommandMetadata expire = metadata.get(RedisCommandName.EXPIRE);
    assertEquals(Optional.of("Set a key's time to live in seconds"), expire.summary);
    assertEquals(Optional.of(CommandMetadata.CommandGroup.GENERIC), expire.group);
    assertEquals("7.0.0", expire.history.get(0).version);
    assertEquals("Added options: `NX`, `XX`, `GT` and `LT`.", expire.history.get(0).description);
    // "(integer) 0" becomes OptionalInt.of(0) rather than a string.
    assertEquals(OptionalInt.of(0), expire.arguments.get("key").keySpecIndex);
    // Arguments are keyed by their "name" value. A oneof argument holds its own nested arguments
    // as subarguments, in the order they appear.
    Argument condition = expire.arguments.get("condition");
    assertEquals(CommandMetadata.Type.ONEOF, condition.type);
    assertEquals(List.of(CommandFlag.OPTIONAL), condition.flags);
    assertEquals(List.of("nx", "xx"), List.copyOf(condition.subarguments.keySet()));
    // The "token" value XX resolves to a CommandToken constant.
    assertEquals(Optional.of(CommandToken.XX), condition.subarguments.get("xx").token);

    // deprecated_since and replaced_by are kept verbatim, backticks included.
    CommandMetadata slaveof = metadata.get(RedisCommandName.SLAVEOF);
    assertEquals(List.of(CommandMetadata.DocFlag.DEPRECATED), slaveof.docFlags);
    assertEquals(Optional.of("5.0.0"), slaveof.deprecatedSince);
    assertEquals(Optional.of("`REPLICAOF`"), slaveof.replacedBy);

    CommandMetadata pubsub = metadata.get(RedisCommandName.PUBSUB);
    // Subcommands are keyed by their full "pubsub|numsub" form, in the order they appear.
    assertEquals(List.of("pubsub|numsub", "pubsub|channels"), List.copyOf(pubsub.subcommands.keySet()));
    // An unquoted flag list keeps its order: optional before multiple.
    assertEquals(List.of(CommandFlag.OPTIONAL, CommandFlag.MULTIPLE),
        pubsub.subcommands.get("pubsub|numsub").arguments.get("channel").flags);
    assertEquals(Optional.of("2.8.0"), pubsub.subcommands.get("pubsub|channels").since);

    // The last command in the text is parsed too, so the final block is not dropped when input
    // ends.
    assertEquals(Optional.of(CommandMetadata.CommandGroup.BITMAP),
        metadata.get(RedisCommandName.BITFIELD_RO).group);
  }

  @Test
  void valueTypesFindTheLastIndexMarkerAndTheRawValue() {
    // The value "a) b" contains ") ", yet the markers stop at "1)" because a marker cannot start
    // with a quote. Columns 0-7 are "  2)  1)", so the last ')' is at 7.
    String quoted = "  2)  1) \"a) b\"";
    assertEquals(ValueType.QUOTED_STRING, typeOf(quoted));
    assertEquals(7, ValueType.QUOTED_STRING.getIndexOfLastRightParen(quoted));
    assertEquals("a) b", ValueType.QUOTED_STRING.getRawValue(quoted));

    // Five spaces, then "6)", put the closing paren at column 6; the minus sign stays in the raw
    // value.
    String integer = "     6) (integer) -12";
    assertEquals(ValueType.INTEGER, typeOf(integer));
    assertEquals(6, ValueType.INTEGER.getIndexOfLastRightParen(integer));
    assertEquals("-12", ValueType.INTEGER.getRawValue(integer));

    // "10) 1) " puts the last ')' at column 5, and an unquoted word is its own raw value.
    String word = "10) 1) multiple";
    assertEquals(ValueType.UNQUOTED_WORD, typeOf(word));
    assertEquals(5, ValueType.UNQUOTED_WORD.getIndexOfLastRightParen(word));
    assertEquals("multiple", ValueType.UNQUOTED_WORD.getRawValue(word));

    // An empty quoted string gives an empty raw value, not an error.
    assertEquals("", ValueType.QUOTED_STRING.getRawValue(" 5) \"\""));
  }

  /**
   * Returns the first type that matches, in declaration order, or null if none matches. Order
   * matters because a quoted value with no spaces also matches UNQUOTED_WORD.
   */
  private static ValueType typeOf(String line) {
    for (ValueType type : ValueType.values()) {
      if (type.isType(line)) {
        return type;
      }
    }
    return null;
  }

  @Test
  void anUnknownAttributeOrLineFailsTheParse() {
    assertThrows(IllegalArgumentException.class,
        () -> MetadataCombiners.parseMetadata(DOCS.replace("\"since\"", "\"sense\"").lines()));
    assertThrows(IllegalStateException.class,
        () -> new LineProcessor().processLine("(empty array)"));
  }
}
