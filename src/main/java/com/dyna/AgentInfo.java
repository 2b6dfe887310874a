package com.dyna;

import java.io.InputStream;

/**
 * The user agent the game names itself by, read from a one-line resource
 */
public final class AgentInfo
{
	String userAgent = "";

	public AgentInfo(String resource)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(resource);
			StringBuffer text = new StringBuffer();
			int c;
			// Reads only the first line, one byte per char, so only single-byte text reads right;
			// any failure leaves the agent empty.
			while ((c = in.read()) != -1 && c != '\n' && c != '\r')
			{
				text.append((char) c);
			}
			in.close();
			userAgent = text.toString();
		} catch (Exception e)
		{
		}
	}

	public final String getUserAgent()
	{
		return userAgent;
	}
}
