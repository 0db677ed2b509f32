package com.jalvevik.confluence.csum.task;

/**
 * Thrown when a CSV record of a bulk task file does not hold the number of
 * fields the task expects (usually a wrong delimiter). The task manager
 * reports it with the message key <code>csum.bulk.import.error.recordlength</code>
 * and the expected and actual lengths as its arguments.
 */
public class CSVRecordLengthException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int fExpectedLength;
	private final int fActualLength;

	/**
	 * @param expected number of fields the task expects in a record
	 * @param actual number of fields the record holds
	 */
	public CSVRecordLengthException(int expected, int actual)
	{
		// The message names the actual count first, e.g. "CSV record has 3 fields, expected 2";
		// the getters keep both counts for the localised message.
		super("CSV record has " + actual + " fields, expected " + expected);
		fExpectedLength = expected;
		fActualLength = actual;
	}

	public int getExpectedLength()
	{
		return fExpectedLength;
	}

	public int getActualLength()
	{
		return fActualLength;
	}
}
