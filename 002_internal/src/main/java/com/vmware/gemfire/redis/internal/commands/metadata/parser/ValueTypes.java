package com.vmware.gemfire.redis.internal.commands.metadata.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The kinds of value that redis-cli prints after a line's index markers, such as the value in
 * {@code  2)  1) "summary"}.
 */
class ValueTypes {
  /**
   * One or more index markers, right-aligned with spaces, then one space and the value. A marker
   * is digits and ')', so neither a '(' nor a '"' can start one.
   */
  private static final Pattern MARKERS_AND_VALUE = Pattern.compile("^((?:\\s*\\d+\\))+) (.*)$");

  private ValueTypes() {}

  enum ValueType {
    /**
     * {@code "text"}, whose raw value is the text without the quotes.
     */
    QUOTED_STRING("\"(.*)\""),
    /**
     * {@code (integer) 0}, whose raw value is the number.
     */
    INTEGER("\\(integer\\) (-?\\d+)"),
    /**
     * An unquoted word, such as the flag {@code multiple}.
     */
    UNQUOTED_WORD("(\\S+)");

    private final Pattern valuePattern;

    ValueType(String valueRegex) {
      this.valuePattern = Pattern.compile(valueRegex);
    }

    boolean isType(String line) {
      Matcher matcher = MARKERS_AND_VALUE.matcher(line);
      return matcher.matches() && valuePattern.matcher(matcher.group(2)).matches();
    }

    /**
     * The column of the ')' that closes the line's last index marker.
     */
    int getIndexOfLastRightParen(String line) {
      return markersAndValue(line).end(1) - 1;
    }

    String getRawValue(String line) {
      Matcher value = valuePattern.matcher(markersAndValue(line).group(2));
      if (!value.matches()) {
        throw new IllegalStateException("not a " + this + ": " + line);
      }
      return value.group(1);
    }

    private static Matcher markersAndValue(String line) {
      Matcher matcher = MARKERS_AND_VALUE.matcher(line);
      if (!matcher.matches()) {
        throw new IllegalStateException("no index marker: " + line);
      }
      return matcher;
    }
  }
}
