/*
 * Turns separator-delimited text into string or int tables: split cuts at each separator, rows
 * drops the part before the first separator, and each row is split again into columns. With the
 * default separators, "|a~b|c~d" gives [[a, b], [c, d]].
 */
package com.dyna;

import java.util.Vector;

/**
 * Text tables: rows start with their separator, row 0 of a table holds the column names
 */
public final class TextUtil
{
	public static String[][] parseTable(String text)
	{
		return parseTable(text, "|", "~");
	}

	public static String[][] parseTable(String text, String rowSep, String colSep)
	{
		String[] rows = rows(text, rowSep);
		String[][] table = new String[rows.length][];
		for (int i = 0; i < rows.length; i++)
		{
			table[i] = split(rows[i], colSep);
		}
		return table;
	}

	public static int[][] parseIntTable(String text, String rowSep, String colSep)
	{
		String[] rows = rows(text, rowSep);
		int[][] table = new int[rows.length][];
		for (int i = 0; i < rows.length; i++)
		{
			table[i] = parseIntList(rows[i], colSep);
		}
		return table;
	}

	public static int[] parseIntList(String text, String sep)
	{
		String[] parts = split(text, sep);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			// Parts are trimmed, but an empty or non-numeric part makes parseInt throw
			// NumberFormatException.
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	/**
	 * The rows of a text whose rows each start with the separator
	 */
	private static String[] rows(String text, String sep)
	{
		String[] parts = split(text, sep);
		// Text with no separator, including empty text, gives zero rows.
		String[] rows = new String[parts.length - 1];
		System.arraycopy(parts, 1, rows, 0, rows.length);
		return rows;
	}

	public static String[] split(String text, String sep)
	{
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(sep, start)) >= 0)
		{
			parts.addElement(text.substring(start, end));
			start = end + sep.length();
		}
		// Empty parts are kept and the tail is always added, so "a||b" gives a, empty, b.
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static void fill(int[] values, int value)
	{
		for (int i = 0; i < values.length; i++)
		{
			values[i] = value;
		}
	}
}
