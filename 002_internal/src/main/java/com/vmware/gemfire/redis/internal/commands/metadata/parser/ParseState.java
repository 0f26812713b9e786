/*
 * Immutable snapshot of parser progress: metadata so far, the previous line, a stack of contexts
 * matching the open nesting levels, the current command and subcommand, and the name path of the
 * argument being built. Each with, push and pop method returns a new instance, copying the stack
 * or path it changes, so states captured by pending lookahead functions stay valid.
 * transformMetadata and the argument helpers route each update to the command, the subcommand or
 * the argument at argPath.
 */
package com.vmware.gemfire.redis.internal.commands.metadata.parser;

import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata;
import com.vmware.gemfire.redis.internal.commands.metadata.RedisCommandName;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;

class ParseState {
  final Metadata metadata;
  final LineProcessor.LineInfo prevLine;
  /**
   * Head is the innermost context; COMMAND sits at the bottom and must never be unwound.
   */
  final Deque<Context> stack;
  final RedisCommandName thisCommand;
  final Optional<String> subcommand;
  /**
   * Argument names from innermost at the head to outermost, within the current command or
   * subcommand.
   */
  final Deque<String> argPath;

  enum Context {
    COMMAND,
    ATTRIBUTES,
    SUBCOMMAND,
    ARGUMENT,
    CONTAINER,
    ELEMENT,
  }

  ParseState() {
    this.metadata = new Metadata();
    this.prevLine = new LineProcessor.LineInfo();
    this.stack = new LinkedList<>(Collections.singletonList(Context.COMMAND));
    this.thisCommand = RedisCommandName.UNKNOWN;
    this.subcommand = Optional.empty();
    this.argPath = new LinkedList<>();
  }

  private ParseState(Metadata metadata, LineProcessor.LineInfo prevLine, Deque<Context> stack,
                     RedisCommandName thisCommand, Optional<String> subcommand, Deque<String> argPath) {
    this.metadata = metadata;
    this.prevLine = prevLine;
    this.stack = stack;
    this.thisCommand = thisCommand;
    this.subcommand = subcommand;
    this.argPath = argPath;
  }

  ParseState transformMetadata(Function<CommandMetadata, CommandMetadata> transformer) {
    // Requires thisCommand to be registered; with a subcommand set, the transformer works on that
    // subcommand's metadata, which is written back into the command's.
    CommandMetadata cmdMd = metadata.getOrThrow(thisCommand);
    return this.withMetadata(subcommand
        .map(s -> {
          CommandMetadata subMd = cmdMd.subcommands.get(s);
          return metadata.withCommandMetadata(thisCommand, cmdMd.withSubcommand(s, transformer.apply(subMd)));
        })
        .orElseGet(() -> metadata.withCommandMetadata(thisCommand, transformer.apply(cmdMd))));
  }

  MetadataCombiners.Combiner unwindAndGetNextCombiner(LineProcessor.LineInfo nextLine) {
    // One context is popped for each level of depth lost between the previous and next line.
    int levelsToUnwind = this.prevLine.indentLevel - nextLine.indentLevel;
    if (levelsToUnwind < 0) {
      throw new IllegalStateException("no levels to unwind: " + levelsToUnwind);
    }
    ParseState newState = this.unwindN(levelsToUnwind).withPrevLine(nextLine);
    Context currentContext = newState.stack.element();
    switch(currentContext) {
      case COMMAND:
        return new MetadataCombiners.NewCommandCombiner(newState);
      case SUBCOMMAND:
        return new MetadataCombiners.SubcommandCombiner(newState);
      case ATTRIBUTES:
        return new MetadataCombiners.AttributeCombiner(newState);
      case ARGUMENT:
        // A line opening a new item at an ARGUMENT level starts a sibling argument, so the
        // finished argument's name is popped before the new NAME key pushes its own.
        if (nextLine.startsNewItem) {
          return new MetadataCombiners.ArgumentsCombiner(newState.withPoppedArg());
        }
        return new MetadataCombiners.ArgumentsCombiner(newState);
      default:
        throw new AssertionError("unexpected context: " + currentContext);
    }
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", ParseState.class.getSimpleName() + "[", "]")
        .add("metadata=" + metadata)
        .add("prevLine=" + prevLine)
        .add("stack=" + stack)
        .add("thisCommand=" + thisCommand)
        .add("subcommand=" + subcommand)
        .add("argPath=" + argPath)
        .toString();
  }

  ParseState withMetadata(Metadata md) {
    return new ParseState(md, this.prevLine, this.stack, this.thisCommand, this.subcommand, this.argPath);
  }

  ParseState pushContext(Context cxt) {
    // Copied so that earlier states sharing the old stack keep their view.
    Deque<Context> newStack = new LinkedList<>(this.stack);
    newStack.push(cxt);
    return new ParseState(metadata, prevLine, newStack, thisCommand, subcommand, argPath);
  }

  ParseState withPrevLine(LineProcessor.LineInfo prev) {
    return new ParseState(this.metadata, prev, this.stack, this.thisCommand, this.subcommand, this.argPath);
  }

  ParseState withCommand(RedisCommandName cmd) {
    return new ParseState(this.metadata, this.prevLine, this.stack, cmd, this.subcommand, this.argPath);
  }

  ParseState withSubcommand(String subName) {
    return new ParseState(this.metadata, this.prevLine, this.stack, this.thisCommand, Optional.of(subName), this.argPath);
  }

  ParseState withoutSubcommand() {
    return new ParseState(this.metadata, this.prevLine, this.stack, this.thisCommand, Optional.empty(), this.argPath);
  }

  ParseState withArgument(String argName) {
    Deque<String> newArgPath = new LinkedList<>(argPath);
    newArgPath.push(argName);
    return new ParseState(this.metadata, this.prevLine, this.stack, this.thisCommand, this.subcommand, newArgPath);
  }

  ParseState withPoppedArg() {
    Deque<String> newArgPath = copyPop(argPath);
    return new ParseState(this.metadata, this.prevLine, this.stack, this.thisCommand, this.subcommand, newArgPath);
  }

  static Deque<String> copyPop(Deque<String> path) {
    // Copies before popping so the caller's deque is unchanged; an empty path makes pop throw
    // NoSuchElementException.
    Deque<String> newPath = new LinkedList<>(path);
    newPath.pop();
    return newPath;
  }

  private ParseState unwindN(int n) {
    if (n < 0) {
      throw new IllegalArgumentException("n must not be negative");
    }
    if (n == 0) {
      return this;
    }
    Deque<String> newArgPath = new LinkedList<>(argPath);
    Optional<String> newSubcommand = subcommand;
    Deque<Context> newStack = new LinkedList<>(stack);

    // Pops are capped at the stack size; popping SUBCOMMAND clears the subcommand and popping
    // ARGUMENT drops a name from argPath, keeping both in step with the stack, while other
    // contexts are simply removed.
    int numToPop = Math.min(newStack.size(), n);
    for(int i = 0; i < numToPop; i++) {
      Context cxt = newStack.pop();
      switch(cxt) {
        case COMMAND:
          throw new AssertionError("must not unwind COMMAND");
        case SUBCOMMAND:
          newSubcommand = Optional.empty();
          break;
        case ARGUMENT:
          newArgPath.pop();
          break;
      }
    }
    assert !newStack.isEmpty();
    return new ParseState(this.metadata, this.prevLine, newStack, this.thisCommand, newSubcommand, newArgPath);
  }

  ParseState transformArgumentBeingBuilt(Function<CommandMetadata.Argument, CommandMetadata.Argument> transformer) {
    // Reads the argument at the full path, applies the transformer and hands the result to
    // withArgumentAtPath with the parent path, argPath without its head.
    return this.transformMetadata(md -> md.withArgumentAtPath(transformer.apply(this.getArgBeingBuilt()), copyPop(argPath)));
  }

  CommandMetadata.Argument getArgBeingBuilt() {
    // Looks in the subcommand's metadata when a subcommand is set, else in the command's.
    return subcommand.map(s -> metadata.getOrThrow(this.thisCommand).subcommands.get(s).getArgumentAtPath(argPath))
        .orElseGet(() -> metadata.getOrThrow(this.thisCommand).getArgumentAtPath(argPath));
  }
}
