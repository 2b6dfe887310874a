package com.dyna.network;

import javax.microedition.io.HttpConnection;

/**
 * An HTTP client whose replies are text tables (com.dyna.TextUtil); it holds at most one open
 * connection. Nothing in the game sends a request, so its settings are not kept.
 */
public final class NetworkClient
{
	HttpConnection connection;

	public NetworkClient(int retries, int timeoutSeconds, boolean keepAlive, String userAgent)
	{
	}

	/**
	 * Drops the open connection, if any
	 */
	public final void reset()
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		} catch (Exception e)
		{
		}
		// The connection is dropped even when closing it failed.
		connection = null;
	}

	public final void close()
	{
		reset();
	}

	/**
	 * The index of the named column in row 0 of a table, -1 if it has none
	 */
	public static int findColumn(String[][] table, String name)
	{
		// The table needs a row 0; names must match exactly.
		for (int i = 0; i < table[0].length; i++)
		{
			if (table[0][i].equals(name))
			{
				return i;
			}
		}
		return -1;
	}
}
