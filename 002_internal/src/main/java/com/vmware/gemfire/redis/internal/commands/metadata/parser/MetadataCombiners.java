/*
 * Parses nested numbered-list text into command metadata: each line goes through LineProcessor to
 * the current Combiner, and the Combiner it returns takes the next line. Each combiner holds an
 * immutable ParseState whose prevLine is usually a key, so a key and the line after it are handled
 * in one combine call. Lists go on while lines keep the same depth; a shallower line makes
 * ParseState.unwindAndGetNextCombiner pop one context per lost level and choose the combiner for
 * the context left on top. finish returns the metadata of the last combiner's state.
 */
package com.vmware.gemfire.redis.internal.commands.metadata.parser;

import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata;
import com.vmware.gemfire.redis.internal.commands.metadata.RedisCommandName;
import com.vmware.gemfire.redis.internal.commands.metadata.parser.ParseState.Context;
import com.vmware.gemfire.redis.internal.util.Fold;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class MetadataCombiners {

  public static Map<RedisCommandName, CommandMetadata> parseMetadata(Stream<String> streamOfLines) {
    ParseState initialState = new ParseState();

    // The first line is only stored as prevLine; its command name is used once the following line
    // arrives.
    Combiner initialCombiner = new LookaheadCombiner(initialState,
        nextLine -> new NewCommandCombiner(initialState.withPrevLine(nextLine)));

    // A fresh LineProcessor per call, since its column map belongs to one input.
    LineProcessor lineProcessor = new LineProcessor();
    return Fold.foldLeft(streamOfLines, initialCombiner,
            (combiner, line) -> combiner.combine(lineProcessor.processLine(line)))
        .finish();
  }

  private static String toEnum(String line) {
    // E.g. "doc-flags" becomes "DOC_FLAGS" for valueOf on the enums below; text matching no
    // constant makes valueOf throw IllegalArgumentException.
    return line.toUpperCase().replaceAll("-", "_");
  }

  interface Combiner {
    Combiner combine(LineProcessor.LineInfo lineInfo);

    Map<RedisCommandName, CommandMetadata> finish();
  }

  private abstract static class AbstractCombiner implements Combiner {
    final ParseState state;

    private AbstractCombiner(ParseState state) {
      this.state = state;
    }

    @Override
    public final Map<RedisCommandName, CommandMetadata> finish() {
      return state.metadata.metadataMap;
    }
  }

  /**
   * Defers the choice of combiner until the next line is seen; its own state matters only if input
   * ends here.
   */
  private static class LookaheadCombiner extends AbstractCombiner {
    private final Function<LineProcessor.LineInfo, Combiner> combineFunction;

    public LookaheadCombiner(ParseState state, Function<LineProcessor.LineInfo, Combiner> combineFunction) {
      super(state);
      this.combineFunction = combineFunction;
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLineInfo) {
      return combineFunction.apply(nextLineInfo);
    }
  }

  final static class NewCommandCombiner extends AbstractCombiner {

    NewCommandCombiner(ParseState state) {
      super(state);
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLine) {
      assert state.prevLine != null;
      // prevLine holds the command name and nextLine the command's first attribute key.
      final RedisCommandName commandType = RedisCommandName.valueOf(toEnum(state.prevLine.line));
      // The command is registered with empty metadata and set as thisCommand before any attribute
      // is applied, since transformMetadata looks it up.
      return new AttributeCombiner(state
          .withMetadata(state.metadata.withCommandMetadata(commandType, new CommandMetadata()))
          .withPrevLine(nextLine)
          .pushContext(Context.ATTRIBUTES)
          .withCommand(commandType));
    }
  }

  final static class SubcommandCombiner extends AbstractCombiner {

    SubcommandCombiner(ParseState state) {
      super(state);
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLine) {
      CommandMetadata subcommandMetadata = new CommandMetadata();
      assert state.prevLine != null;
      String subName = state.prevLine.line;
      // withoutSubcommand comes first because after a sibling subcommand ends its name is still
      // set, and transformMetadata would otherwise nest the new one inside it.
      return new AttributeCombiner(state
          .withoutSubcommand()
          .transformMetadata(md -> md.withSubcommand(subName, subcommandMetadata))
          .pushContext(Context.ATTRIBUTES)
          .withPrevLine(nextLine)
          .withSubcommand(subName));
    }
  }

  final static class AttributeCombiner extends AbstractCombiner {

    private enum AttributeKey {
      ARGUMENTS,
      COMPLEXITY,
      DEPRECATED_SINCE,
      DOC_FLAGS,
      GROUP,
      HISTORY,
      REPLACED_BY,
      SINCE,
      SUBCOMMANDS,
      SUMMARY,
    }

    AttributeCombiner(ParseState state) {
      super(state);
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLine) {
      assert state.prevLine != null;
      // prevLine is the attribute key; for scalar keys nextLine is its value, for list keys the
      // first list line.
      AttributeKey key = AttributeKey.valueOf(toEnum(state.prevLine.line));
      final ParseState newState;
      switch (key) {
        case SUMMARY:
          newState = state.transformMetadata(md -> md.withSummary(nextLine.line));
          break;
        case SINCE:
          newState = state.transformMetadata(md -> md.withSince(nextLine.line));
          break;
        case GROUP:
          newState = state.transformMetadata(md -> md.withGroup(CommandMetadata.CommandGroup.valueOf(toEnum(nextLine.line))));
          break;
        case COMPLEXITY:
          newState = state.transformMetadata(md -> md.withComplexity(nextLine.line));
          break;
        case DOC_FLAGS:
          return new DocFlagCombiner(state.pushContext(Context.ELEMENT).withPrevLine(nextLine));
        case DEPRECATED_SINCE:
          newState = state.transformMetadata(md -> md.withDeprecatedSince(nextLine.line));
          break;
        case REPLACED_BY:
          newState = state.transformMetadata(md -> md.withReplacedBy(nextLine.line));
          break;
        case HISTORY:
          // History entries sit two levels below the key, a list of pairs, so CONTAINER and
          // ELEMENT are pushed and popped as those levels unwind.
          return new HistoryCombiner(state.pushContext(Context.CONTAINER).pushContext(Context.ELEMENT).withPrevLine(nextLine));
        case ARGUMENTS:
          return new ArgumentsCombiner(state.pushContext(Context.CONTAINER).pushContext(Context.ARGUMENT).withPrevLine(nextLine));
        case SUBCOMMANDS:
          return new SubcommandCombiner(state.pushContext(Context.SUBCOMMAND).withPrevLine(nextLine));
        default:
          throw new AssertionError("missing case: " + key);
      }

      // The line after a scalar value is no deeper; the depth lost sets how far to unwind, e.g. 0
      // keeps ATTRIBUTES on top and yields an AttributeCombiner for the next key.
      return new LookaheadCombiner(newState.withPrevLine(nextLine),
          nextNextLine -> {
            int indentDiff = nextLine.indentLevel - nextNextLine.indentLevel;
            assert indentDiff >= 0;
            return newState.unwindAndGetNextCombiner(nextNextLine);
          });
    }
  }

  final static class DocFlagCombiner extends AbstractCombiner {

    DocFlagCombiner(ParseState state) {
      super(state);
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLineInfo) {
      ParseState newState = state.transformMetadata(md -> md.withDocFlag(CommandMetadata.DocFlag.valueOf(toEnum(state.prevLine.line))));
      // E.g. flags one level below their key followed by the next key give a difference of 1,
      // which pops ELEMENT and returns to ATTRIBUTES.
      int indentDiff = state.prevLine.indentLevel - nextLineInfo.indentLevel;
      if (indentDiff == 0) {
        return new DocFlagCombiner(newState.withPrevLine(nextLineInfo));
      }
      assert indentDiff > 0;
      // unwind and get next
      return newState.unwindAndGetNextCombiner(nextLineInfo);
    }
  }

  final static class HistoryCombiner extends AbstractCombiner {

    HistoryCombiner(ParseState state) {
      super(state);
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLine) {
      // prevLine is an entry's first element and nextLine its second, stored together as one
      // history pair.
      ParseState newState = state.transformMetadata(
          md -> md.withHistory(state.prevLine.line, nextLine.line));

      return new LookaheadCombiner(newState.withPrevLine(nextLine),
          nextNextLine -> {
            int indentDiff = nextLine.indentLevel - nextNextLine.indentLevel;
            // The same depth as the pair's second element means the next pair's first element.
            if (indentDiff == 0) {
              return new HistoryCombiner(newState.withPrevLine(nextNextLine));
            }
            assert indentDiff > 0;
            // unwind and get next
            return newState.unwindAndGetNextCombiner(nextNextLine);
          });
    }
  }

  final static class ArgumentsCombiner extends AbstractCombiner {

    private enum ArgumentKey {
      ARGUMENTS,
      DEPRECATED_SINCE,
      DISPLAY_TEXT,
      FLAGS,
      KEY_SPEC_INDEX,
      NAME,
      SINCE,
      SUMMARY,
      TOKEN,
      TYPE,
    }

    ArgumentsCombiner(ParseState state) {
      super(state);
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLine) {
      // prevLine is a key of the argument being built; the name key must come before the others,
      // since argPath holds this argument only after it.
      ArgumentKey key = ArgumentKey.valueOf(toEnum(state.prevLine.line));
      final ParseState newState;
      switch (key) {
        case NAME:
          final CommandMetadata.Argument newArgument = new CommandMetadata.Argument().withName(nextLine.line);
          // The new argument is attached under the parent path state.argPath and then its name is
          // pushed, so the following keys address it.
          newState = state.withArgument(newArgument.name)
              .transformMetadata(md -> md.withArgumentAtPath(newArgument, state.argPath));
          break;
        case DISPLAY_TEXT:
          newState = state.transformArgumentBeingBuilt(arg -> arg.withDisplayText(nextLine.line));
          break;
        case TYPE:
          newState = state.transformArgumentBeingBuilt(arg -> arg.withType(CommandMetadata.Type.valueOf(toEnum(nextLine.line))));
          break;
        case KEY_SPEC_INDEX:
          newState = state.transformArgumentBeingBuilt(arg -> arg.withKeySpecIndex(Integer.parseInt(nextLine.line)));
          break;
        case TOKEN:
          newState = state.transformArgumentBeingBuilt(arg -> arg.withToken(getToken(nextLine)));
          break;
        case SUMMARY:
          newState = state.transformArgumentBeingBuilt(arg -> arg.withSummary(nextLine.line));
          break;
        case SINCE:
          newState = state.transformArgumentBeingBuilt(arg -> arg.withSince(nextLine.line));
          break;
        case DEPRECATED_SINCE:
          newState = state.transformArgumentBeingBuilt(arg -> arg.withDeprecatedSince(nextLine.line));
          break;
        case FLAGS:
          return new ArgumentFlagsCombiner(state.pushContext(Context.ELEMENT).withPrevLine(nextLine));
        case ARGUMENTS:
          return new ArgumentsCombiner(state.pushContext(Context.CONTAINER).pushContext(Context.ARGUMENT).withPrevLine(nextLine));
        default:
          throw new IllegalStateException("Unexpected value: " + key);
      }

      return new LookaheadCombiner(newState,
          nextNextLine -> {
            // A difference of 0 on a line that starts a new item means a sibling argument begins;
            // the unwind then pops the finished name from argPath.
            int indentDiff = nextLine.indentLevel - nextNextLine.indentLevel;
            assert indentDiff >= 0;
            return newState.withPrevLine(nextLine).unwindAndGetNextCombiner(nextNextLine);
          });
    }

    @NotNull
    private static CommandMetadata.CommandToken getToken(LineProcessor.LineInfo nextLine) {
      // These tokens are not valid enum names, so they are mapped explicitly before falling back
      // to valueOf.
      if (nextLine.line.isEmpty()) {
        return CommandMetadata.CommandToken._EMPTY_STRING_;
      }
      if ("=".equals(nextLine.line)) {
        return CommandMetadata.CommandToken._EQUALS_;
      }
      if ("~".equals(nextLine.line)) {
        return CommandMetadata.CommandToken._TILDE_;
      }
      if ("*".equals(nextLine.line)) {
        return CommandMetadata.CommandToken._ASTERISK_;
      }
      if ("$".equals(nextLine.line)) {
        return CommandMetadata.CommandToken._DOLLAR_;
      }
      return CommandMetadata.CommandToken.valueOf(toEnum(nextLine.line));
    }
  }

  final static class ArgumentFlagsCombiner extends AbstractCombiner {

    ArgumentFlagsCombiner(ParseState state) {
      super(state);
    }

    @Override
    public Combiner combine(LineProcessor.LineInfo nextLine) {
      // Each flag line is added to the argument being built; a next line at the same depth is
      // another flag, otherwise the list ends.
      ParseState newState = state.transformArgumentBeingBuilt(
            arg -> arg.withFlag(CommandMetadata.CommandFlag.valueOf(toEnum(state.prevLine.line))));
      int indentDiff = state.prevLine.indentLevel - nextLine.indentLevel;
      if (indentDiff == 0) {
        return new ArgumentFlagsCombiner(newState.withPrevLine(nextLine));
      }
      assert indentDiff > 0;
      return newState.unwindAndGetNextCombiner(nextLine);
    }
  }
}
