package com.dyna.network;

import javax.microedition.io.HttpConnection;

/**
 * An HTTP client that names itself by the user agent; its replies are text tables
 * (com.dyna.TextUtil). Holds at most one open connection.
 */
public final class NetworkClient
{
	int retries;
	int timeoutSeconds;
	boolean keepAlive;
	String userAgent;
	HttpConnection connection;

	public NetworkClient(int retries, int timeoutSeconds, boolean keepAlive, String userAgent)
	{
		this.retries = retries;
		this.timeoutSeconds = timeoutSeconds;
		this.keepAlive = keepAlive;
		this.userAgent = userAgent;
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
		connection = null;
	}

	public final void close()
	{
		reset();
		userAgent = null;
	}

	/**
	 * The index of the named column in row 0 of a table, -1 if it has none
	 */
	public static int findColumn(String[][] table, String name)
	{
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
