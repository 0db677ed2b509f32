/*
 * Runs a bulk membership task from a CSV file, one transaction per row. run times the work and
 * calls processCsv, which streams the file at getFilePath through a BOM-stripping reader into a
 * Commons CSV parser using the configured delimiter. Each row is checked against
 * getExpectedFieldCount and then passed to the subclass's processRecord inside fTxTemplate. The
 * row's boolean outcome comes back through a shared AtomicBoolean and any exception comes back as
 * an Optional. setTxTemplate and setDelimiter must both be called before run, since processCsv
 * uses both. saveTaskEntity is a static helper that subclasses call to record each user on the
 * task entity.
 */
package com.jalvevik.confluence.csum.task;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTask implements IAbstractTask
{

	private static final Logger LOG = LoggerFactory.getLogger(AbstractTask.class);

	/**
	 * Wraps each record's processing in its own transaction; stays null until setTxTemplate is
	 * called.
	 */
	private TransactionTemplate fTxTemplate;
	private char delimiter;

	public final void setTxTemplate(TransactionTemplate template)
	{
		fTxTemplate = template;
	}

	public final void setDelimiter(char delimiter)
	{
		this.delimiter = delimiter;
	}

	@Override
	public void run(int id) throws Exception
	{
		// Duration is only logged when processCsv returns normally; on an exception the error is
		// logged and rethrown without timing.
		long timeStart = System.currentTimeMillis();

		// Will process record one by one and record the result of each line against taskEntityId
		try
		{
			processCsv(id);
		}
		catch(Exception e)
		{
			LOG.error("Problem processing CSV in job with id: " + id);
			throw e;
		}

		long timeEnd = System.currentTimeMillis();
		long duration = timeEnd - timeStart;
		LOG.debug("time taken: " + duration + "ms");
	}

	private void processCsv(int id) throws Exception
	{
		int failCount = 0;
		int successCount = 0;
		// Carries processRecord's boolean out of the transaction lambda, which cannot assign a
		// local. It is reused across rows and set only when processRecord returns, so a row that
		// threw leaves the previous value; that row's exception is rethrown just after counting.
		final AtomicBoolean successfulOperation = new AtomicBoolean(false);
		File file = new File(getFilePath());

		// BOMInputStream drops a leading byte order mark so the first user name is not prefixed by
		// it. The reader uses the platform default charset, and all resources close in reverse
		// order on exit.
		try (FileInputStream fis = new FileInputStream(file);
			 BOMInputStream bis = new BOMInputStream(fis);
			 InputStreamReader isr = new InputStreamReader(bis);
			 BufferedReader br = new BufferedReader(isr);
			 CSVParser parser = CSVParser.parse(br, CSVFormat.DEFAULT.withDelimiter(delimiter)))
		{
			int counter = 0;

			boolean isFirstRecord = true;
			for (CSVRecord csvRecord : parser)
			{
				if(isFirstRecord)
				{
					LOG.debug("First Record of file processing. The row contains " + csvRecord.size() + " values (Expecting 2).");
				}

				// A row with the wrong field count throws and aborts the rest of the file; earlier
				// rows have already run in their own transactions.
				verifyValidRecord(csvRecord);
				if(isFirstRecord)
				{
					// Reads fields 0 and 1, which relies on the check just above having passed
					// with an expected count of at least two.
					LOG.debug("Record is valid, user: " + csvRecord.get(0).trim() + " and group: " + csvRecord.get(1).trim());
				}

				counter++;

				Optional<Exception> result = executeCsvLineProcess(id, successfulOperation, csvRecord);
				if(successfulOperation.get())
				{
					++successCount;
				} else {
					++failCount;
				}

				// Counting happens first, then a processing exception stops the loop and
				// propagates through the catch below to run.
				if (result.isPresent()) {
					throw result.get();
				}

				// Pauses 10 ms per row, so 1000 rows add about 10 s. An interrupt during the sleep
				// is restored by delayThread and ends the loop after the current row.
				delayThread();
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				isFirstRecord = false;
			}
			LOG.debug("Out of a total of: " + counter + " records processed, there were " + successCount + " Successful and " + failCount + " Failed records");
		}
		catch(Exception e)
		{
			// Besides parse errors, this catch also sees length-check and record exceptions; it
			// logs each of them and rethrows.
			LOG.error("InputStream could not be CSV parsed, full csv file may not have been completed.", e);
			throw e;
		}
	}

	/**
	 * The exception is returned as a value rather than thrown, so the transaction callback
	 * completes and processCsv decides after counting whether to rethrow.
	 */
	private Optional<Exception> executeCsvLineProcess(final int id, final AtomicBoolean successfulOperation, final CSVRecord csvRecord)
	{
		return fTxTemplate.execute(() -> {
			try
			{
				boolean processSuccess = processRecord(csvRecord, id);
				successfulOperation.set(processSuccess);
			}
			catch (Exception e)
			{
				LOG.error("Problem processing record: " + csvRecord + " with id: " + id, e);
				return Optional.of(e);
			}
			return Optional.empty();
		});
	}

	private void verifyValidRecord(final CSVRecord csvRecord) throws CSVRecordLengthException
	{
		// For example, the row "alice,grp,extra" parses to 3 fields against an expected 2 and
		// throws CSVRecordLengthException(2, 3).
		if (csvRecord.size() != getExpectedFieldCount())
		{
			LOG.error("CSV Record size was: " + csvRecord.size() + " when it is meant to be: " + getExpectedFieldCount() + ". Delimiter is:" + delimiter);
			throw new CSVRecordLengthException(getExpectedFieldCount(), csvRecord.size());
		}
	}

	private void delayThread()
	{
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Increments the matching total, converts the value to a user key, and appends it to the list
	 * string the caller read beforehand. A null list starts fresh: null plus key "k2" gives "k2",
	 * and "k1" plus "k2" gives "k1,k2". On failure, the entity's message is replaced only for task
	 * types "removeMembers" and "addMembers". The entity is then persisted.
	 */
	public static void saveTaskEntity(CSUMTaskEntity taskEntity, boolean isSuccessfulUser, String successfulUsersStr, String unsuccessfulUsersStr,
									  String userNameVal, UserAccessor userAccessor, ICSUMActiveObjectService aos) {
		if (isSuccessfulUser)
		{
			taskEntity.setSuccessfulTotal(taskEntity.getSuccessfulTotal() + 1);
			userNameVal = usernameToUserKey(userNameVal, userAccessor);
			String val = successfulUsersStr == null ? userNameVal : successfulUsersStr + "," + userNameVal;
			taskEntity.setSuccessfulUsers(val);
			LOG.debug("Adding successful user: " + userNameVal + ". Successful total now: " + taskEntity.getSuccessfulTotal());
		}
		else
		{
			taskEntity.setUnsuccessfulTotal(taskEntity.getUnsuccessfulTotal() + 1);
			userNameVal = usernameToUserKey(userNameVal, userAccessor);
			String val = unsuccessfulUsersStr == null ? userNameVal : unsuccessfulUsersStr + "," + userNameVal;
			taskEntity.setUnsuccessfulUsers(val);
			LOG.debug("Adding unsuccessful user: " + userNameVal + ". Unsuccessful total now: " + taskEntity.getUnsuccessfulTotal());

			//This is adding the overview status of the job
			if (taskEntity.getTaskType().equals("removeMembers"))
			{
				taskEntity.setMessage("Failed to remove user(s) as they could not be found, the group is blocklisted by your system admin or "
						+ "because removal of current user from global permission groups is prevented in your CSUM configuration");
			}
			else if (taskEntity.getTaskType().equals("addMembers"))
			{
				taskEntity.setMessage("Failed to add user(s) due to already having group membership or the group is blocklisted by your system admin");
			}
		}
		aos.saveTaskEntity(taskEntity);
	}
	private static String usernameToUserKey(String userNameVal, UserAccessor userAccessor) {
		// The value may be a user name rather than a user key: if no user is found by key,
		// look the user up by name and use that user's key (empty if no user is found).
		UserKey userKey = new UserKey(userNameVal);
		ConfluenceUser user = userAccessor.getUserByKey(userKey);
		if(user == null)
		{
			user = userAccessor.getUserByName(userNameVal);
			// An unresolvable name becomes "", so a failed list of "k1" becomes "k1," with an
			// empty entry.
			userNameVal = user != null ? user.getKey().getStringValue(): "";
		}
		return userNameVal;
	}

	/**
	 * verifyValidRecord compares every row's size with this value exactly.
	 */
	public abstract int getExpectedFieldCount();

	public abstract boolean willNotify();
}
