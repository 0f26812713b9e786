/*
 * Turns each output line into a LineInfo with its value text, nesting depth and whether it opens a
 * new list item. Depth comes from the columns of " 1)" markers: the first line sets the column for
 * depth 0. Each later line that opens levels registers their columns one deeper than the depth of
 * its first ')'. The column map persists across calls, so one instance must see the lines in
 * order.
 */
package com.vmware.gemfire.redis.internal.commands.metadata.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LineProcessor {
  /**
   * Column of a ')' mapped to its nesting depth, filled as new levels appear and read back for
   * every later line.
   */
  final Map<Integer, Integer> index2IndentLevel = new HashMap<>();

  LineInfo processLine(String line) {
    ValueTypes.ValueType type = Arrays.stream(ValueTypes.ValueType.values())
        .filter(t -> t.isType(line)).findFirst()
        .orElseThrow(() -> new IllegalStateException("could not determine value type"));
    final int indexOfLastRightParen = type.getIndexOfLastRightParen(line);
    int indentLevel = processIndexLevelsAndGet(line, indexOfLastRightParen);
    String rawValue = type.getRawValue(line);
    return new LineInfo(rawValue, indentLevel, getStartsNewItem(indexOfLastRightParen, line));
  }

  // Lookahead so that every " 1)" marker of a new nesting level is found
  private static final Pattern SEARCH_PATTERN = Pattern.compile("(?=( 1\\)))");

  private int processIndexLevelsAndGet(String line, int indexOfLastRightParen) {
    // Only text up to the last ')' is searched, so a " 1)" inside the value is not taken for a
    // marker.
    Matcher matcher = SEARCH_PATTERN.matcher(line.substring(0, indexOfLastRightParen + 1));
    List<Integer> positionsOfNewLevels = new ArrayList<>();
    while (matcher.find()) {
      positionsOfNewLevels.add(matcher.start());
    }

    if (index2IndentLevel.isEmpty()) {
      assert positionsOfNewLevels.size() == 1;
      // Adding 2 turns a match start into the column of its ')'; the first line must hold exactly
      // one marker, which becomes depth 0.
      index2IndentLevel.put(positionsOfNewLevels.get(0) + 2, 0);
    } else {
      // E.g. after " 1) a" registered column 2 as depth 0, " 2) 1) b" with its last ')' at 5 has
      // its first ')' at column 2 (depth 0) and a marker at 3, so column 5 gets depth 1, which is
      // returned.
      int knownLevel = positionsOfNewLevels.isEmpty() ? -1 :
          index2IndentLevel.get(line.indexOf(')'));
      for (int i = 0; i < positionsOfNewLevels.size(); i++) {
        int pos = positionsOfNewLevels.get(i);
        index2IndentLevel.put(pos + 2, knownLevel + i + 1);
      }
    }
    return index2IndentLevel.get(indexOfLastRightParen);
  }

  private static boolean getStartsNewItem(int indexOfLastRightParen, String line) {
    // True when another ')' precedes the last one: " 2) 1) b" opens item 2 of the outer list, "
    // 2) c" does not.
    return line.substring(0, indexOfLastRightParen).indexOf(')') >= 0;
  }

  static class LineInfo {
    public final String line;
    public final int indentLevel;
    public final boolean startsNewItem;

    public LineInfo() {
      this.line = "";
      this.indentLevel = 0;
      this.startsNewItem = false;
    }

    public LineInfo(String line, int indentLevel, boolean startsNewItem) {
      Objects.requireNonNull(line);
      this.line = line;
      this.indentLevel = indentLevel;
      this.startsNewItem = startsNewItem;
    }

    @Override
    public String toString() {
      return new StringJoiner(", ", LineInfo.class.getSimpleName() + "[", "]")
          .add("line='" + line + "'")
          .add("indentLevel=" + indentLevel)
          .add("startsNewItem=" + startsNewItem)
          .toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      LineInfo lineInfo = (LineInfo) o;
      return indentLevel == lineInfo.indentLevel && startsNewItem == lineInfo.startsNewItem &&
          line.equals(lineInfo.line);
    }

    @Override
    public int hashCode() {
      return Objects.hash(line, indentLevel, startsNewItem);
    }
  }
}
