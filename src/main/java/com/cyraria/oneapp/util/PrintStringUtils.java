package com.cyraria.oneapp.util;

import java.nio.CharBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that lay out fixed-width text rows by padding with spaces and wrapping words that
 * do not fit the line size.
 */
public class PrintStringUtils {

    /**
     * Generates a string that is filled with a specific character and defined total length.
     * @param c The character used for padding
     * @param lenght The total length
     * @return The generated string.
     */
    public static String fillLineWith(char c, int lenght) {
        // A negative length throws NegativeArraySizeException here; zero yields an empty string.
        char[] tab = new char[lenght];
        Arrays.fill(tab, c);
        return new String(tab);
    }


    /**
     * Aligns a key / value pair with dynamic paddings.
     * If the line does not fit on a single row, the line is splitted into two or more rows
     * @param isRightAligned
     * @param keyString
     * @param valueString
     * @param lineSize
     * @param firstLineReserve
     * @param nextLinesReserve
     * @return
     */
    public static String alignKeyValueWithDirection(boolean isRightAligned, String keyString, String valueString, int lineSize, int firstLineReserve, int nextLinesReserve) {
        String result = "";

        if (keyString == null) keyString = "";
        if (valueString == null) valueString = "";

        // A reserve that is negative or not smaller than lineSize falls back to 5, so the wrapped
        // width lineSize minus reserve stays positive for any lineSize above 5.
        if (firstLineReserve >= lineSize || firstLineReserve < 0) firstLineReserve = 5;
        if (nextLinesReserve >= lineSize || nextLinesReserve < 0) nextLinesReserve = 5;

        // Lengths are measured on trimmed text, so surrounding whitespace never costs width.
        // Example: lineSize 32, key of 10 and value of 15 characters gives padDiff 7.
        int padDiff = lineSize - (keyString.trim().length() + valueString.trim().length());
        // Positive padDiff means both parts fit on one row with padDiff spaces between them,
        // making the row exactly lineSize wide.
        if (padDiff > 0) {
            //Add padding between to fit to a fixed width for a single line
            if (isRightAligned) {
                result = valueString.trim() + StringUtils.leftPad("", padDiff) + keyString.trim();
            } else {
                result = keyString.trim() + StringUtils.leftPad("", padDiff) + valueString.trim();
            }
        } else if (padDiff == 0) {
            //Only one newline, no padding needed
            if (isRightAligned) {
                // With exactly zero room there is no separating space, so key and value go on two
                // separate padded rows instead.
                result = StringUtils.leftPad(keyString.trim(), lineSize) +
                        "\n" +
                        StringUtils.rightPad(valueString.trim(), lineSize);
            } else {
                result = StringUtils.rightPad(keyString.trim(), lineSize) +
                        "\n" +
                        StringUtils.leftPad(valueString.trim(), lineSize);
            }
        } else if (padDiff < 0) {
            //Multiple lines necessary and possible padding
            List<String> keyList = divideString(keyString.trim(), lineSize - firstLineReserve, isRightAligned ? StringAlign.RIGHT : StringAlign.LEFT);
            // The value is wrapped with the opposite alignment to the key, so the two blocks sit
            // on opposite sides of the line.
            List<String> valueList = divideString(valueString.trim(), lineSize - nextLinesReserve, isRightAligned ? StringAlign.LEFT : StringAlign.RIGHT);

            for (String part : keyList) {
                // Every key row ends with a newline, unlike the single-row branch, which returns
                // no trailing newline.
                result += isRightAligned ? StringUtils.leftPad(part, lineSize) + "\n" : StringUtils.rightPad(part, lineSize) + "\n";
            }
            int part = 0;
            while (part < valueList.size()) {
                //The first line of the value gets an arrow, its width is reduced by one to make room for it
                result += isRightAligned ? part == 0 ? StringUtils.rightPad(valueList.get(part), lineSize - 1) + "<\n" : StringUtils.rightPad(valueList.get(part), lineSize) + "\n" :
                        part == 0 ? ">" + StringUtils.leftPad(valueList.get(part), lineSize - 1) + "\n" : StringUtils.leftPad(valueList.get(part), lineSize) + "\n";
                part++;
            }
        }
        return result;
    }

    /**
     * Aligns a text by splitting the text into multiple lines and padding the lines with the space char
     * @param text
     * @param lineSize
     * @param isRightAligned
     * @return
     */
    public static String alignText(String text, int lineSize, StringAlign isRightAligned) {
        List<String> dividedString = divideString(text, lineSize, isRightAligned);
        String result = "";
        for (String line : dividedString) {
            result += line + "\n";
        }
        return result;
    }

    /**
     * This method takes a word and divides it accordingly into strings of max length of maxWith each.
     */
    public static List<String> divideWord(String str, int maxWith, StringAlign align) {
        List<String> result = new ArrayList<String>();
        if (StringUtils.isBlank(str)) return result;
        if (str.length() <= maxWith) {
            result.add(str);
            return result;
        }
        CharBuffer wordCharBuffer = CharBuffer.wrap(str);
        while (wordCharBuffer.hasRemaining()) {
            // The final chunk holds only the remaining characters; the earlier chunks are all
            // exactly maxWith long.
            char[] c = new char[wordCharBuffer.remaining() >= maxWith ? maxWith : wordCharBuffer.remaining()];
            wordCharBuffer.get(c);
            switch (align) {
                case LEFT:
                    result.add(StringUtils.left(new String(c), maxWith));
                    break;
                case CENTER:
                    result.add(StringUtils.center(new String(c), maxWith));
                    break;
                case RIGHT:
                    result.add(StringUtils.right(new String(c), maxWith));
                    break;
            }
        }
        return result;
    }

    /**
     * Divides a string into multiple lines of the given line size.
     * Words are kept together where possible, a newline starts a new line.
     * @param str
     * @param lineSize
     * @param align
     * @return
     */
    public static List<String> divideString(String str, int lineSize, StringAlign align) {
        List<String> result = new ArrayList<String>();
        if (StringUtils.isBlank(str)) return result;
        // Newlines are surrounded by spaces so that splitting on a space turns each newline into
        // its own token; the empty tokens from repeated spaces are skipped below.
        String tokens[] = str.replace("\n", " \n ").split(" ");
        Deque<String> wordDeque = new ArrayDeque<String>(Arrays.asList(tokens));
        String line = "";


        // The word deque lets an overflowing word be pushed back to the front and retried on a
        // fresh line.
        while (wordDeque.size() > 0) {
            String word = wordDeque.remove();
            if (StringUtils.isEmpty(word))
                continue;
            // A blank line buffer means the current word starts a new row.
            if (StringUtils.isBlank(line)) {

                // A word of exactly lineSize fills a row on its own; a newline token at row start
                // emits a row aligned from the newline itself.
                if (word.length() == lineSize || word.equals("\n")) {
                    result.add(alignString(word, lineSize, align));
                } else if (word.length() > lineSize) {
                    // Words longer than a row are cut into lineSize pieces and never joined with
                    // neighbouring words.
                    result.addAll(divideWord(word, lineSize, align));
                } else if (word.length() < lineSize) {
                    // The last word is flushed immediately, because nothing else would emit the
                    // remaining buffer after the loop.
                    if (wordDeque.size() == 0) {
                        result.add(alignString(word, lineSize, align));
                        line = "";
                    } else {
                        line += word;
                    }
                }
            } else {

                if (word.equals("\n")) {
                    result.add(alignString(line, lineSize, align));
                    line = "";
                } else {
                    // Example with lineSize 10: buffer "ab cd" plus word "efgh" gives "ab cd efgh"
                    // of length 10, so the row is emitted exactly full.
                    String tmp = line + (line.length() == 0 ? "" : " ") + word;
                    if (tmp.length() == lineSize) {
                        result.add(alignString(tmp, lineSize, align));
                        line = "";
                    } else if (tmp.length() > lineSize) {
                        result.add(alignString(line, lineSize, align));
                        line = "";
                        // The word that overflowed is returned to the front so that it starts the
                        // next row.
                        wordDeque.offerFirst(word);
                    } else if (tmp.length() < lineSize) {
                        if (wordDeque.size() == 0) {
                            result.add(alignString(tmp, lineSize, align));
                            line = "";
                        } else {
                            line = tmp;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static String alignSingleLineString(String line, int lineSize, boolean noEndLine) {
        if (noEndLine) {
            return StringUtils.leftPad(line, lineSize);
        } else {
            return StringUtils.rightPad(line, lineSize);
        }
    }

    /**
     * LEFT and RIGHT only cut text down to padding characters and add no spaces; only CENTER pads
     * a short string to full width.
     */
    private static String alignString(String str, int padding, StringAlign align) {
        switch (align) {
            case LEFT:
                return StringUtils.left(new String(str), padding);

            case CENTER:
                return org.apache.commons.lang3.StringUtils.center(new String(str), padding);

            case RIGHT:
                return org.apache.commons.lang3.StringUtils.right(new String(str), padding);
        }
        return str;
    }

    public enum StringAlign {
        LEFT,
        CENTER,
        RIGHT
    }
}
