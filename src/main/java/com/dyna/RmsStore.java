package com.dyna;

import javax.microedition.rms.RecordStore;

/**
 * A record store of count values kept as text, records 1..count
 */
public final class RmsStore
{
	String name;
	int count;
	RecordStore store;

	public RmsStore(String name, int count)
	{
		this.name = name;
		this.count = count;
		open();
	}

	private void open()
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e)
		{
			store = null;
		}
	}

	public final int getRecordCount()
	{
		try
		{
			// With no store after a failed open or a close, the call throws and 0 is returned.
			return store.getNumRecords();
		} catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Writes the text into record id, adding the records up to it that the store lacks
	 */
	public final void setRecord(String value, int id)
	{
		byte[] data = value.getBytes();
		try
		{
			// Record IDs are handed out in order from 1; on an empty store id 3 adds records 1, 2
			// and 3, then writes 3.
			while (store.getNextRecordID() <= id)
			{
				store.addRecord(data, 0, data.length);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e)
		{
			System.out.println("rms " + name + ":" + e);
		}
	}

	public final String getRecord(int id)
	{
		try
		{
			return new String(store.getRecord(id));
		} catch (Exception e)
		{
			// A missing record or store reads as "0", so loadAll gives 0 for it.
			return "0";
		}
	}

	public final void saveAll(int[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			saveValue(i, values[i]);
		}
	}

	public final int[] loadAll()
	{
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
		{
			// Records count from 1, values from 0; text that is not a number throws.
			values[i] = Integer.parseInt(getRecord(i + 1));
		}
		return values;
	}

	public final void saveValue(int index, int value)
	{
		setRecord(String.valueOf(value), index + 1);
	}

	/**
	 * Wipes the store: it starts again empty
	 */
	public final void flush()
	{
		// The store is closed first, as RMS will not delete an open store.
		close();
		try
		{
			RecordStore.deleteRecordStore(name);
		} catch (Exception e)
		{
		}
		open();
	}

	public final void close()
	{
		try
		{
			store.closeRecordStore();
		} catch (Exception e)
		{
		}
		store = null;
	}
}
