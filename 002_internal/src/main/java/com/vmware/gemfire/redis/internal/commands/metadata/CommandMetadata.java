package com.vmware.gemfire.redis.internal.commands.metadata;

import com.vmware.gemfire.redis.internal.commands.metadata.parser.MetadataCombiners;
import com.vmware.gemfire.redis.internal.util.Fold;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.StringJoiner;

import org.apache.geode.GemFireIOException;

/**
 * An in-memory representation of a combination of the results of the Redis command introspection system `COMMAND` and
 * the per-command metadata.
 */
public class CommandMetadata {

  /**
   * Stays null until initializeMetadata runs. A getMetadata call before that fails with a
   * NullPointerException, not the NoSuchElementException it throws for a missing command. Each
   * initializeMetadata call replaces the whole map.
   */
  private static Map<RedisCommandName, CommandMetadata> METADATA = null;

  /**
   * Loads the command metadata from file into memory.
   */
  @SuppressWarnings("ConstantConditions")
  public static void initializeMetadata() {
    // Load the file
    try {
      // FILE_NAME has no leading slash, so the resource is resolved relative to this class's
      // package, not the classpath root. It is read as a stream, so it also loads from a jar.
      InputStream stream = Optional.ofNullable(CommandMetadata.class.getResourceAsStream(CommandMetadata.FILE_NAME))
        .orElseThrow(() -> new FileNotFoundException("Resource file: 'command-docs.txt'"));

      // The map is assigned only after parsing returns, so an exception during parsing leaves the
      // previous value in place. On first load that value is null.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
        METADATA = MetadataCombiners.parseMetadata(reader.lines());
      }
    } catch (IOException ex) {
      // Every IOException here, including the not-found case, is rethrown unchecked, so callers
      // need no throws clause.
      throw new GemFireIOException("While reading command metadata", ex);
    }
  }

  /**
   * Retrieves the metadata for a specific `RedisCommandName`. If this method is called before the metadata has been
   * loaded, or if the metadata for a corresponding command could not be found for some reason, an exception will be
   * thrown.
   */
  public static CommandMetadata getMetadata(RedisCommandName commandType) {
    // A command with no entry in the loaded file throws NoSuchElementException, so this never
    // returns null.
    return Optional.ofNullable(METADATA.get(commandType)).orElseThrow(NoSuchElementException::new);
  }

  private static final String FILE_NAME = "command-docs.txt";

  /**
   * The human friendly summary of the syntax of this Redis command.
   *
   * The string can contain any values, but it is customary to use the following semantics:
   * 1. `<...>` Represents actual values of the specified type within angle brackets.
   * 2. `[...]` Represents optionality by enclosing the rest of the command becoming optional.
   * 3. The symbol `|` denotes a choice of arguments…​ choose one
   * 4. The symbol `…​` denotes more arguments may follow the preceding argument until arriving at the next `|`.
   */
  public final Optional<String> summary;

  /**
   * The version that includes this command.
   */
  public final Optional<String> since;

  /**
   * The generic command group which describes the general purpose of this command.
   */
  public final Optional<CommandGroup> group;

  /**
   * A human-friendly textual description of the time complexity of this command.
   */
  public final Optional<String> complexity;

  /**
   * The documentation flags of this command.
   */
  public final List<DocFlag> docFlags;

  /**
   * The version when this command was deprecated.
   */
  public final Optional<String> deprecatedSince;

  /**
   * The replacement for this command.
   */
  public final Optional<String> replacedBy;

  /**
   * The history of this command.
   */
  public final List<CommandHistory> history;

  /**
   * A mapping of `{argument_name}` to `Argument` instances. Only top-level-arguments will appear in this field.
   */
  public final Map<String, Argument> arguments;

  /**
   * If the command has subcommands, this map maps `{subcommand_name}` to subcommand metadata.
   */
  public final Map<String, CommandMetadata> subcommands;

  /**
   * An initializer representing the initial state of a `CommandMetadata`.
   */
  public CommandMetadata() {
    // Every field starts empty, never null. This is the starting point for chained with* calls,
    // and equals and hashCode rely on no field being null.
    this.since = Optional.empty();
    this.summary = Optional.empty();
    this.group = Optional.empty();
    this.complexity = Optional.empty();
    this.docFlags = Collections.emptyList();
    this.deprecatedSince = Optional.empty();
    this.replacedBy = Optional.empty();
    this.history = Collections.emptyList();
    this.arguments = Collections.emptyMap();
    this.subcommands = Collections.emptyMap();
  }

  /**
   * Stores each reference as given. The with* methods only pass fields already held or fresh
   * copies wrapped unmodifiable, so a built instance's lists and maps cannot be changed through
   * it.
   */
  private CommandMetadata(Optional<String> summary,
                          Optional<String> since,
                          Optional<CommandGroup> group,
                          Optional<String> complexity,
                          List<DocFlag> docFlags,
                          Optional<String> deprecatedSince,
                          Optional<String> replacedBy,
                          List<CommandHistory> history,
                          Map<String, Argument> arguments,
                          Map<String, CommandMetadata> subcommands) {
    this.summary = summary;
    this.since = since;
    this.group = group;
    this.complexity = complexity;
    this.docFlags = docFlags;
    this.deprecatedSince = deprecatedSince;
    this.replacedBy = replacedBy;
    this.history = history;
    this.arguments = arguments;
    this.subcommands = subcommands;
  }

  /**
   * Each with* method returns a new instance and leaves this one unchanged. Every untouched field,
   * including the lists and maps, is shared with the original. Calling a scalar setter twice keeps
   * the last value.
   */
  public CommandMetadata withSummary(String s) {
    return new CommandMetadata(Optional.of(s),
                               this.since,
                               this.group,
                               this.complexity,
                               this.docFlags,
                               this.deprecatedSince,
                               this.replacedBy,
                               this.history,
                               this.arguments,
                               this.subcommands);
  }

  public CommandMetadata withSince(String s) {
    return new CommandMetadata(this.summary,
                               Optional.of(s),
                               this.group,
                               this.complexity,
                               this.docFlags,
                               this.deprecatedSince,
                               this.replacedBy,
                               this.history,
                               this.arguments,
                               this.subcommands);
  }

  public CommandMetadata withGroup(CommandGroup cg) {
    return new CommandMetadata(this.summary,
                               this.since,
                               Optional.of(cg),
                               this.complexity,
                               this.docFlags,
                               this.deprecatedSince,
                               this.replacedBy,
                               this.history,
                               this.arguments,
                               this.subcommands);
  }

  public CommandMetadata withComplexity(String s) {
    return new CommandMetadata(this.summary,
                               this.since,
                               this.group,
                               Optional.of(s),
                               this.docFlags,
                               this.deprecatedSince,
                               this.replacedBy,
                               this.history,
                               this.arguments,
                               this.subcommands);
  }

  /**
   * Copies and appends, so flags keep call order and a repeated flag appears twice.
   */
  public CommandMetadata withDocFlag(DocFlag flag) {
    List<DocFlag> newFlags = new ArrayList<>(docFlags);
    newFlags.add(flag);
    return new CommandMetadata(this.summary,
                               this.since,
                               this.group,
                               this.complexity,
                               Collections.unmodifiableList(newFlags),
                               this.deprecatedSince,
                               this.replacedBy,
                               this.history,
                               this.arguments,
                               this.subcommands);
  }

  public CommandMetadata withDeprecatedSince(String s) {
    return new CommandMetadata(this.summary,
                               this.since,
                               this.group,
                               this.complexity,
                               this.docFlags,
                               Optional.of(s),
                               this.replacedBy,
                               this.history,
                               this.arguments,
                               this.subcommands);
  }

  public CommandMetadata withReplacedBy(String s) {
    return new CommandMetadata(this.summary,
                               this.since,
                               this.group,
                               this.complexity,
                               this.docFlags,
                               this.deprecatedSince,
                               Optional.of(s),
                               this.history,
                               this.arguments,
                               this.subcommands);
  }

  /**
   * History entries are appended in call order. Nothing sorts them by version or removes
   * duplicates.
   */
  public CommandMetadata withHistory(String redisVersion, String description) {
    CommandHistory h = new CommandHistory(redisVersion, description);
    List<CommandHistory> newHistory = new ArrayList<>(history);
    newHistory.add(h);
    return new CommandMetadata(this.summary,
                               this.since,
                               this.group,
                               this.complexity,
                               this.docFlags,
                               this.deprecatedSince,
                               this.replacedBy,
                               Collections.unmodifiableList(newHistory),
                               this.arguments,
                               this.subcommands);
  }

  /**
   * Keyed by argument.name. Re-adding a name replaces the old argument but keeps its first
   * position, because LinkedHashMap order follows first insertion. Adding a, then b, then a new a
   * gives [a(new), b].
   */
  public CommandMetadata withArgument(Argument argument) {
    Map<String, Argument> newArgs = new LinkedHashMap<>(this.arguments);
    newArgs.put(argument.name, argument);
    return new CommandMetadata(this.summary,
                               this.since,
                               this.group,
                               this.complexity,
                               this.docFlags,
                               this.deprecatedSince,
                               this.replacedBy,
                               this.history,
                               Collections.unmodifiableMap(newArgs),
                               this.subcommands);
  }

  /**
   * Same replacement rule as withArgument, but keyed by the given name rather than by anything
   * inside the subcommand.
   */
  public CommandMetadata withSubcommand(String name, CommandMetadata subcommandMetadata) {
    Map<String, CommandMetadata> newSubcommands = new LinkedHashMap<>(this.subcommands);
    newSubcommands.put(name, subcommandMetadata);
    return new CommandMetadata(this.summary,
                               this.since,
                               this.group,
                               this.complexity,
                               this.docFlags,
                               this.deprecatedSince,
                               this.replacedBy,
                               this.history,
                               this.arguments,
                               Collections.unmodifiableMap(newSubcommands));
  }

  /**
   * Given a "path" of argument names, traverse the argument hierarchy and insert the provided argument.
   * @param argument The new argument, inserted into the argument at the end of the path before the modified subtree
   *                 is reconstructed.
   * @param path The names of the arguments leading up to `argument`, in order of descending depth of the hierarchy
   *             (the top-level argument name is last).
   */
  public CommandMetadata withArgumentAtPath(Argument argument, Deque<String> path) {
    // An empty path means the argument is top-level.
    if (path.isEmpty()) {
      return withArgument(argument);
    }
    LinkedList<String> localPath = new LinkedList<>(path); // The `path` collection is in order of descending depth; flip it so the top-level name comes first
    Collections.reverse(localPath);
    String head = localPath.removeFirst();

    ArrayList<Argument> argChain = new ArrayList<>();
    // The first name not found along the path throws NoSuchElementException carrying that name,
    // and nothing is changed.
    argChain.add(Optional.ofNullable(arguments.get(head)).orElseThrow(() -> new NoSuchElementException(head)));

    // argChain ends up ordered from top-level to deepest. Example: a path iterated as [c, b, a]
    // reverses to [a, b, c]. a is taken above, then b from a's subarguments, then c from b's,
    // giving [a, b, c].
    localPath.forEach(s -> argChain.add(Optional.ofNullable(argChain.get(argChain.size() - 1).subarguments.get(s))
        .orElseThrow(() -> new NoSuchElementException(s))));

    // The new argument goes under the deepest existing argument, c in the example. The caller's
    // deque is never modified because only the copy is consumed.
    Argument modifiedArg = argChain.get(argChain.size() - 1).withArgument(argument);

    // Arguments are immutable, so every ancestor must be rebuilt around its updated child, from
    // second-deepest up to top-level. With three entries in the chain, i runs 1 then 0. Each
    // withArgument replaces the same-named child at its existing position.
    for (int i = argChain.size() - 2; i >= 0; --i) {
      Argument arg = argChain.get(i);
      modifiedArg = arg.withArgument(modifiedArg);
    }

    // modifiedArg carries the top-level name, so this replaces the existing entry rather than
    // adding one.
    return withArgument(modifiedArg);
  }

  /**
   * Same path convention as withArgumentAtPath, but an empty path is rejected with
   * IllegalArgumentException instead of meaning top-level. Returns the argument named by the
   * path's first element. A missing name throws NoSuchElementException.
   */
  public Argument getArgumentAtPath(Deque<String> path) {
    if (path.isEmpty()) throw new IllegalArgumentException("pathToArgument must not be empty");
    LinkedList<String> localPath = new LinkedList<>(path); // The `path` collection is in order of descending depth; flip it so the top-level name comes first
    Collections.reverse(localPath);
    String head = localPath.removeFirst();

    Argument firstArg = Optional.ofNullable(arguments.get(head)).orElseThrow(() -> new NoSuchElementException(head));
    // Each remaining name, top-level side first, selects a subargument of the previous result.
    return Fold.foldLeft(
        localPath.stream(),
        firstArg,
        (arg, argName) -> Optional.ofNullable(arg.subarguments.get(argName)).orElseThrow(() -> new NoSuchElementException(argName))
    );
  }

  /**
   * Immutable argument node. Subarguments nest to any depth and follow the same copy-on-write
   * rules as CommandMetadata.
   */
  public static class Argument {
    /**
     * The name of the argument.
     */
    public final String name;

    /**
     * The name to display in a command line REPL.
     */
    public final Optional<String> displayText;

    /**
     * The type of the argument.
     */
    public final Type type;

    /**
     * If the argument is a key, `keySpecIndex` represents its index in the key-spec data.
     */
    public final OptionalInt keySpecIndex;

    /**
     * If the argument is a "pure-token", this represents the token string in all caps (ex. ABC).
     */
    public final Optional<CommandToken> token;

    /**
     * The human friendly summary of the syntax of this argument.
     *
     * The string can contain any values, but it is customary to use the following semantics:
     * 1. `<...>` Represents actual values of the specified type within angle brackets.
     * 2. `[...]` Represents optionality by enclosing the rest of the command becoming optional.
     * 3. The symbol `|` denotes a choice of arguments…​ choose one
     * 4. The symbol `…​` denotes more arguments may follow the preceding argument until arriving at the next `|`.
     */
    public final Optional<String> summary;

    /**
     * The version that includes this argument.
     */
    public final Optional<String> since;

    /**
     * The version when this argument was deprecated.
     */
    public final Optional<String> deprecatedSince;

    /**
     * The flags of this argument.
     */
    public final List<CommandFlag> flags;

    /**
     * A mapping of `{argument_name}` to the nested `Argument` instances of this argument.
     */
    public final Map<String, Argument> subarguments;

    /**
     * Unlike the Optional fields, type starts null, so code reading it must handle null. equals
     * compares it with == and hashCode uses Objects.hash, and both accept null.
     */
    public Argument() {
      this.name = "";
      this.displayText = Optional.empty();
      this.type = null;
      this.keySpecIndex = OptionalInt.empty();
      this.token = Optional.empty();
      this.summary = Optional.empty();
      this.since = Optional.empty();
      this.deprecatedSince = Optional.empty();
      this.flags = Collections.emptyList();
      this.subarguments = Collections.emptyMap();
    }

    private Argument(String name,
                     Optional<String> displayText,
                     Type type,
                     OptionalInt keySpecIndex,
                     Optional<CommandToken> token,
                     Optional<String> summary,
                     Optional<String> since,
                     Optional<String> deprecatedSince,
                     List<CommandFlag> flags,
                     Map<String, Argument> subarguments) {
      this.name = name;
      this.displayText = displayText;
      this.type = type;
      this.keySpecIndex = keySpecIndex;
      this.token = token;
      this.summary = summary;
      this.since = since;
      this.deprecatedSince = deprecatedSince;
      this.flags = flags;
      this.subarguments = subarguments;
    }

    /**
     * A parent stores an argument under its name at insertion time. Renaming after insertion does
     * not move it to a new key.
     */
    public Argument withName(String n) {
      return new Argument(n, this.displayText, this.type, this.keySpecIndex, this.token, this.summary, this.since, this.deprecatedSince, this.flags, this.subarguments);
    }

    public Argument withDisplayText(String s) {
      return new Argument(this.name, Optional.of(s), this.type, this.keySpecIndex, this.token, this.summary, this.since, this.deprecatedSince, this.flags, this.subarguments);
    }

    public Argument withType(Type t) {
      return new Argument(this.name, this.displayText, t, this.keySpecIndex, this.token, this.summary, this.since, this.deprecatedSince, this.flags, this.subarguments);
    }

    public Argument withKeySpecIndex(int n) {
      return new Argument(this.name, this.displayText, this.type, OptionalInt.of(n), this.token, this.summary, this.since, this.deprecatedSince, this.flags, this.subarguments);
    }

    public Argument withToken(CommandToken t) {
      return new Argument(this.name, this.displayText, this.type, this.keySpecIndex, Optional.of(t), this.summary, this.since, this.deprecatedSince, this.flags, this.subarguments);
    }

    public Argument withSummary(String s) {
      return new Argument(this.name, this.displayText, this.type, this.keySpecIndex, this.token, Optional.of(s), this.since, this.deprecatedSince, this.flags, this.subarguments);
    }

    public Argument withSince(String s) {
      return new Argument(this.name, this.displayText, this.type, this.keySpecIndex, this.token, this.summary, Optional.of(s), this.deprecatedSince, this.flags, this.subarguments);
    }

    public Argument withDeprecatedSince(String s) {
      return new Argument(this.name, this.displayText, this.type, this.keySpecIndex, this.token, this.summary, this.since, Optional.of(s), this.flags, this.subarguments);
    }

    /**
     * Appends, so repeated flags are kept and order follows calls.
     */
    public Argument withFlag(CommandFlag flag) {
      List<CommandFlag> newFlags = new ArrayList<>(flags);
      newFlags.add(flag);
      return new Argument(
          this.name,
          this.displayText,
          this.type,
          this.keySpecIndex,
          this.token,
          this.summary,
          this.since,
          this.deprecatedSince,
          Collections.unmodifiableList(newFlags),
          this.subarguments);
    }

    /**
     * Same rule as CommandMetadata.withArgument: an existing name is replaced at its original
     * position.
     */
    public Argument withArgument(Argument argument) {
      Map<String, Argument> newArgs = new LinkedHashMap<>(this.subarguments);
      newArgs.put(argument.name, argument);
      return new Argument(this.name,
                          this.displayText,
                          this.type,
                          this.keySpecIndex,
                          this.token,
                          this.summary,
                          this.since,
                          this.deprecatedSince,
                          this.flags,
                          Collections.unmodifiableMap(newArgs));
    }

    @Override
    public String toString() {
      return new StringJoiner(", ", Argument.class.getSimpleName() + "[", "]")
          .add("name='" + name + "'")
          .add("displayText=" + displayText)
          .add("type=" + type)
          .add("keySpecIndex=" + keySpecIndex)
          .add("token=" + token)
          .add("summary=" + summary)
          .add("since=" + since)
          .add("deprecatedSince=" + deprecatedSince)
          .add("flags=" + flags)
          .add("subarguments=" + subarguments)
          .toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Argument argument = (Argument) o;
      // name must be non-null because it is dereferenced here. Map equality on subarguments
      // ignores insertion order, while toString does not.
      return name.equals(argument.name) && displayText.equals(argument.displayText) && type == argument.type
          && keySpecIndex.equals(argument.keySpecIndex) && token.equals(argument.token)
          && summary.equals(argument.summary) && since.equals(argument.since)
          && deprecatedSince.equals(argument.deprecatedSince) && flags.equals(argument.flags)
          && subarguments.equals(argument.subarguments);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name,
                          displayText,
                          type,
                          keySpecIndex,
                          token,
                          summary,
                          since,
                          deprecatedSince,
                          flags,
                          subarguments);
    }
  }

  public enum Type {
    STRING, INTEGER, DOUBLE, KEY, PATTERN, UNIX_TIME, PURE_TOKEN, ONEOF, BLOCK
  }

  public enum CommandFlag {
    OPTIONAL, MULTIPLE, MULTIPLE_TOKEN
  }

  public enum CommandToken {
    _ASTERISK_,
    _DOLLAR_,
    _EMPTY_STRING_,
    _EQUALS_,
    _TILDE_,
    ABORT,
    ABSTTL,
    ACLCAT,
    ADDR,
    AFTER,
    AGGREGATE,
    ALL,
    ALPHA,
    ANY,
    APPEND,
    ARGS,
    ASC,
    ASYNC,
    AUTH,
    AUTH2,
    BCAST,
    BEFORE,
    BIT,
    BLOCK,
    BY,
    BYBOX,
    BYLEX,
    BYRADIUS,
    BYSCORE,
    BYTE,
    CH,
    CONFIG,
    COPY,
    COUNT,
    DB,
    DESC,
    ENTRIESADDED,
    ENTRIESREAD,
    ERROR,
    EX,
    EXAT,
    FAIL,
    FILTERBY,
    FLUSH,
    FORCE,
    FREQ,
    FROMLONLAT,
    FROMMEMBER,
    FT,
    FULL,
    GET,
    GROUP,
    GT,
    HARD,
    ID,
    IDLE,
    IDLETIME,
    IDX,
    IMPORTING,
    INCR,
    INCRBY,
    JUSTID,
    KEEPTTL,
    KEYS,
    KM,
    LADDR,
    LEFT,
    LEN,
    LIBRARYNAME,
    LIMIT,
    LT,
    M,
    MASTER,
    MATCH,
    MAX,
    MAXDELETEDID,
    MAXLEN,
    MI,
    MIGRATING,
    MIN,
    MINID,
    MINMATCHLEN,
    MKSTREAM,
    MODULE,
    NO,
    NOACK,
    NODE,
    NOLOOP,
    NOMKSTREAM,
    NORMAL,
    NOSAVE,
    NOW,
    NX,
    OFF,
    ON,
    OPTIN,
    OPTOUT,
    OVERFLOW,
    PATTERN,
    PERSIST,
    PREFIX,
    PUBSUB,
    PX,
    PXAT,
    RANK,
    REDIRECT,
    REPLACE,
    REPLICA,
    RESET,
    RETRYCOUNT,
    REV,
    RIGHT,
    SAMPLES,
    SAT,
    SAVE,
    SCHEDULE,
    SET,
    SETNAME,
    SKIP,
    SKIPME,
    SOFT,
    SLAVE,
    STABLE,
    STORE,
    STOREDIST,
    STREAMS,
    SUM,
    SYNC,
    TAKEOVER,
    TIME,
    TIMEOUT,
    TO,
    TYPE,
    USER,
    VERSION,
    WEIGHTS,
    WITHCODE,
    WITHCOORD,
    WITHDIST,
    WITHHASH,
    WITHMATCHLEN,
    WITHSCORES,
    WITHVALUES,
    WRAP,
    WRITE,
    XX,
    YES
  }

  /**
   * Only created through withHistory, since the constructor is private.
   */
  public static final class CommandHistory {
    /**
     * The version in which the change was introduced.
     */
    public final String version;

    /**
     * A description of the change.
     */
    public final String description;

    private CommandHistory(String redisVersion, String description) {
      this.version = redisVersion;
      this.description = description;
    }

    @Override
    public String toString() {
      return new StringJoiner(", ", CommandHistory.class.getSimpleName() + "[", "]")
          .add("version='" + version + "'")
          .add("description='" + description + "'")
          .toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CommandHistory that = (CommandHistory) o;
      // Both fields must be non-null, and withHistory passes its arguments through unchecked.
      return version.equals(that.version) && description.equals(that.description);
    }

    @Override
    public int hashCode() {
      return Objects.hash(version, description);
    }
  }

  public enum CommandGroup {
    BITMAP, CLUSTER, CONNECTION, GENERIC, GEO, HASH, HYPERLOGLOG, LIST, MODULE, PUBSUB, SCRIPTING, SENTINEL, SERVER, SET, SORTED_SET, STREAM, STRING, TRANSACTIONS
  }

  public enum DocFlag {
    DEPRECATED,
    SYSCMD
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", CommandMetadata.class.getSimpleName() + "[", "]")
        .add("summary=" + summary)
        .add("since=" + since)
        .add("group=" + group)
        .add("complexity=" + complexity)
        .add("docFlags=" + docFlags)
        .add("deprecatedSince=" + deprecatedSince)
        .add("replacedBy=" + replacedBy)
        .add("history=" + history)
        .add("arguments=" + arguments)
        .add("subcommands=" + subcommands)
        .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CommandMetadata metadata = (CommandMetadata) o;
    // arguments and subcommands compare as maps. Two instances built with the same entries in
    // different orders are equal even though their toString output differs.
    return summary.equals(metadata.summary) && since.equals(metadata.since) && group.equals(metadata.group) && complexity.equals(metadata.complexity) && docFlags.equals(metadata.docFlags) && deprecatedSince.equals(metadata.deprecatedSince) && replacedBy.equals(metadata.replacedBy) && history.equals(metadata.history) && arguments.equals(metadata.arguments) && subcommands.equals(metadata.subcommands);
  }

  @Override
  public int hashCode() {
    return Objects.hash(summary,
                        since,
                        group,
                        complexity,
                        docFlags,
                        deprecatedSince,
                        replacedBy,
                        history,
                        arguments,
                        subcommands);
  }
}
