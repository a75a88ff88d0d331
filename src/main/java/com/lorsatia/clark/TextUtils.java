package com.lorsatia.clark;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for laying out text in fixed-width columns.
 */
public final class TextUtils {

  private TextUtils() {
  }

  /**
   * @param text the text to show
   * @return the narrowest width that the text can be wrapped to: the length of its longest word
   */
  public static int displayWidth(String text) {
    int widest = 0;
    for (String word : text.split(" ")) {
      widest = Math.max(widest, word.length());
    }
    return widest;
  }

  /**
   * @return a string of {@code count} times {@code c}
   */
  public static String repeat(char c, int count) {
    return String.valueOf(c).repeat(Math.max(0, count));
  }

  /**
   * Breaks text into lines no wider than {@code width}, at the break character; a word wider than
   * that stands on a line of its own.
   *
   * @param text the text to wrap
   * @param width the widest line
   * @param breakChar the character that the text may be broken at
   * @return the lines, at least one
   */
  public static List<String> wrap(String text, int width, Character breakChar) {
    List<String> lines = new ArrayList<String>();
    StringBuilder line = new StringBuilder();
    for (String word : text.split(java.util.regex.Pattern.quote(breakChar.toString()), -1)) {
      if (line.length() > 0 && line.length() + 1 + word.length() > width) {
        lines.add(line.toString());
        line.setLength(0);
      } else if (line.length() > 0) {
        line.append(breakChar.charValue());
      }
      line.append(word);
    }
    lines.add(line.toString());
    return lines;
  }
}
