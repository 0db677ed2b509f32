package com.jalvevik.confluence.csum.task;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;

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

public abstract class AbstractTask implements IAbstractTask {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractTask.class);
	private TransactionTemplate fTxTemplate;
	/**
	 * Stays the char zero unless setDelimiter is called before run.
	 */
	private char delimiter;

	public final void setTxTemplate(final TransactionTemplate root) {
		this.fTxTemplate = root;
	}
	
	public final void setDelimiter(final char delimiter) {
		this.delimiter = delimiter;
	}

	public void run(int id) throws Exception {
		long timeStart = System.currentTimeMillis();

		try {
			processCsv(id);
		} catch (Exception e) {
			LOG.error("Problem processing CSV in job with id: " + id);

			// Pass the exception on to the caller
			throw e;
		}
		long timeEnd = System.currentTimeMillis();
		long duration = (timeEnd - timeStart);
		LOG.debug("time taken: " + duration + "ms");
	}

	private void processCsv(int id) throws Exception {

		int failCount = 0;
		int successCount = 0;
		// AtomicBoolean is a mutable holder the transaction lambda can set.
		AtomicBoolean successfulOperation = new AtomicBoolean(false);

		File file = new File(getFilePath());

		// BOMInputStream strips a leading UTF-8 byte-order mark so it doesn't prefix the first
		// field. The reader then uses the platform default charset.
		try (FileInputStream fis = new FileInputStream(file);
			 BOMInputStream bis = new BOMInputStream(fis);
			 InputStreamReader isr = new InputStreamReader(bis);
			 BufferedReader br = new BufferedReader(isr);
			 CSVParser parser = CSVParser.parse(br, CSVFormat.DEFAULT.withDelimiter(this.delimiter))) {
			int counter = 0;

			boolean isFirstRecord = true;

			/**
			 * Processes the CSV file by iterating over each parsed record.
			 * Each record is validated for correct length before being processed.
			 *
			 * The first exception raised while processing a record stops the loop and is logged below.
			 * The method also keeps track of successful and failed record counts for logging.
			 */
			for (CSVRecord csvRecord : parser) {
				// CSVFormat.DEFAULT defines no header, so the first row is processed as data.
				if (isFirstRecord) {
					LOG.debug("First Record of file processing. The row contains " + csvRecord.size() + " values (Expecting 2).");
				}

				// CSV Record size should match the expected field count
				verifyValidRecord(csvRecord);

				if (isFirstRecord) {
					// Reading fields 0 and 1 relies on getExpectedFieldCount() being at least 2.
					LOG.debug("Record is valid, user: " + csvRecord.get(0).trim() + " and group: " + csvRecord.get(1).trim());
				}

				counter++;

				// Execute the process within a transaction
				Optional<Exception> result = executeCsvLineProcess(id, successfulOperation, csvRecord);

				// Count the total successes/fails for LOGGING purposes
				if (successfulOperation.get()) {
					successCount++;
				} else {
					failCount++;
				}

				/**
				 * If an error occurred, stop processing the remaining records.
				 **/
				if (result.isPresent()) {
					// Processing stops at the first failing record. Earlier records ran in their
					// own transactions and are not undone here.
					throw result.get();
				}

				// Wait a little bit before processing the next record.
				delayThread();

				// If the job has been stopped, get out.
				if (Thread.currentThread().isInterrupted()) {
					// delayThread restores the interrupt flag, so a stop during the sleep is seen
					// here. The method then returns normally with partial counts.
					break;
				}
				isFirstRecord = false;
			}

			LOG.debug("Out of a total of: " + counter + " records processed, there were "
					+ successCount + " Successful and " + failCount + " Failed records");

		} catch (Exception e) {
			// Every failure passes through here, not only parse errors.
			LOG.error("InputStream could not be CSV parsed, full csv file may not have been completed.", e);
			throw e;
		}
	}
	/**
	 *
	 * Executes the process for a single CSV line within a transaction.
	 */
	private Optional<Exception> executeCsvLineProcess(int id, AtomicBoolean successfulOperation, CSVRecord csvRecord) {
		// Exceptions from processRecord are caught inside the callback and returned, so the
		// template sees a normal return. The caller rethrows them afterwards.
		return fTxTemplate.execute(() -> {
			try {
				boolean processSuccess = processRecord(csvRecord, id);
				successfulOperation.set(processSuccess);
			} catch (Exception e) {
				LOG.error("Problem processing record: " + csvRecord + " with id: " + id, e);
				return Optional.of(e); // Return the exception
			}
			return Optional.empty(); // Return empty Optional if no exception
		});
	}

	private void verifyValidRecord(CSVRecord csvRecord) throws CSVRecordLengthException {
		if (csvRecord.size() != getExpectedFieldCount()) {
			LOG.error("CSV Record size was: " + csvRecord.size() + " when it is meant to be: " + getExpectedFieldCount() + ". Delimiter is:" + this.delimiter);
			throw new CSVRecordLengthException(getExpectedFieldCount(), csvRecord.size());
		}
	}

	private void delayThread() {
		// Delay each csvRecord being processed for 10ms
		try {
			// 10 ms per record adds about 10 s for 1,000 records.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Restore the interrupted status and proceed
			Thread.currentThread().interrupt();
		}
	}

	public abstract int getExpectedFieldCount();

	public abstract boolean willNotify();

	/**
	 * Each call adds one to a total and appends the name to a comma-separated list: null, then
	 * "u1", then "u1, u2". The entity is saved on every call, and on failure getTaskType() must be
	 * non-null.
	 */
	public static void saveTaskEntity(
			final CSUMTaskEntity taskEntity,
			final boolean isSuccessfulUser,
			final String successfulUsersStr,
			final String unsuccessfulUsersStr,
			final String userNameVal) {
		if (isSuccessfulUser) {
			taskEntity.setSuccessfulTotal(taskEntity.getSuccessfulTotal() + 1);
			String val = successfulUsersStr == null ? userNameVal : (successfulUsersStr + ", " + userNameVal);
			taskEntity.setSuccessfulUsers(val);
			LOG.debug("Adding successful user: " + userNameVal + ". Successful total now: " + taskEntity.getSuccessfulTotal());
		} else {
			taskEntity.setUnsuccessfulTotal(taskEntity.getUnsuccessfulTotal() + 1);
			String val = unsuccessfulUsersStr == null ? userNameVal : (unsuccessfulUsersStr + ", " + userNameVal);
			taskEntity.setUnsuccessfulUsers(val);
			LOG.debug("Adding unsuccessful user: " + userNameVal + ". Unsuccessful total now: " + taskEntity.getUnsuccessfulTotal());

			if (taskEntity.getTaskType().equals("removeMembers")) {
				taskEntity.setMessage("Failed to remove user(s) as they could not be found, the group is blocklisted by your system admin"
						+ " or because removal of current user from global permission groups is prevented in your CSUM configuration");
			} else if (taskEntity.getTaskType().equals("addMembers")) {
				taskEntity.setMessage("Failed to add user(s) due to already having group membership or the group is blocklisted by your system admin");
			}
		}
		taskEntity.save();
	}
}
