/*
 * Runs a CSV batch job. run times processCsv, which streams the file from getFilePath through a
 * BOM-stripping reader into a Commons CSV parser. Each row's column count is checked, and then the
 * row goes to the subclass's processRecord inside its own transaction. Rows are handled one at a
 * time with a short pause between them. Successes and failures are counted from a flag that the
 * transaction callback sets. setTxTemplate and setDelimiter must be called before run, because
 * both fields are read while the file is processed.
 */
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractTask implements IAbstractTask {

    private static final Logger LOG = LogManager.getLogger(AbstractTask.class);
    /**
     * Set through setTxTemplate. Each row's processRecord call runs inside a separate execute call
     * on it, so each row gets its own transaction instead of one for the whole file.
     */
    private TransactionTemplate fTxTemplate;
    /**
     * Column separator handed to the CSV parser and echoed in the column-count error message. It
     * is set through setDelimiter before run.
     */
    private char delimiter;

    public final void setTxTemplate(final TransactionTemplate txTemplate) {
        fTxTemplate = txTemplate;
    }

    public final void setDelimiter(final char delim) {
        delimiter = delim;
    }

    @Override
    public void run(final int id) throws Exception {

        // The duration is logged only when processCsv returns. Anything that escapes it is logged
        // with the job id and rethrown to the caller, which skips the timing line.
        long timeStart = System.currentTimeMillis();
        try {
            processCsv(id);
        } catch (Exception e) {
            LOG.error("Problem processing CSV in job with id: " + id);
            throw e;
        }
        long timeEnd = System.currentTimeMillis();

        long duration = (timeEnd - timeStart);

        LOG.debug("time taken: " + duration + "ms");

    }

    private void processCsv(final int id) {

        int failCount = 0;
        int successCount = 0;


        // Shared with the transaction callback, which writes processRecord's result into it. It is
        // read right after each call to choose which counter to increase.
        AtomicBoolean successfulOperation = new AtomicBoolean(false);
        File file = new File(this.getFilePath());

        try {

            // BOMInputStream drops a leading byte order mark so the first user name is not
            // prefixed with it. The reader uses the platform default charset. All five resources
            // close in reverse order when the loop ends or an exception leaves it.
            try (FileInputStream fis = new FileInputStream(file);
                 BOMInputStream bis = new BOMInputStream(fis);
                 InputStreamReader isr = new InputStreamReader(bis);
                 BufferedReader br = new BufferedReader(isr);
                 CSVParser parser = CSVParser.parse(br, CSVFormat.DEFAULT.withDelimiter(delimiter))) {

                int counter = 0;
                boolean isFirstRecord = true;
                for (CSVRecord csvRecord : parser) {
                    if (isFirstRecord) {
                        LOG.debug("First Record of file processing. The row contains " + csvRecord.size() + " values (Expecting 2).");
                    }

                    // A row with the wrong column count throws here and leaves the loop for the
                    // outer catch. The rest of the file is skipped and the summary line is not
                    // logged. The two gets on the next debug line rely on this check passing with
                    // an expected count of at least 2.
                    verifyValidRecord(csvRecord);

                    if (isFirstRecord) {
                        LOG.debug("Record is valid, user: " + csvRecord.get(0).trim() + " and group: " + csvRecord.get(1).trim());
                    }

                    counter++;
                    // Returns the exception processRecord threw, if any, instead of throwing
                    // inside the transaction callback. It is rethrown below after the counters are
                    // updated, which also stops the remaining rows.
                    Optional<Exception> result = executeCsvLineProcess(id, successfulOperation, csvRecord);

                    if (successfulOperation.get()) {
                        successCount++;
                    } else {
                        failCount++;
                    }

                    if (result.isPresent()) {
                        throw result.get();
                    }

                    // Pauses 10 ms per row, so a 500-row file spends at least 5 s sleeping. An
                    // interrupt during the sleep is flagged again there, so this check ends the
                    // loop after the current row.
                    delayThread();
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    isFirstRecord = false;
                }
                LOG.debug("Out of a total of: " + counter + " records processed, there were " + successCount + " Successful and " + failCount + " Failed records");
            }
        } catch (Exception e) {
            LOG.error("InputStream could not be CSV parsed, full csv file may not have been completed.", e);
        }
    }

    private Optional<Exception> executeCsvLineProcess(final int id, final AtomicBoolean successfulOperation, final CSVRecord csvRecord) {
        // The callback does not let processRecord's exceptions escape. It reports a boolean result
        // through the shared flag and a failure as Optional.of(e), which becomes execute's return
        // value.
        return fTxTemplate.execute(() -> {
            try {
                boolean processSuccess = processRecord(csvRecord, id);
                successfulOperation.set(processSuccess);
            } catch (Exception e) {
                LOG.error("Problem processing record: " + csvRecord + " with id: " + id, e);
                return Optional.of(e);
            }
            return Optional.empty();
        });
    }


    // Verifies if the amount of columns in the record matches what is expected for the task type, if not throws an exception
    private void verifyValidRecord(final CSVRecord csvRecord) throws CSVRecordLengthException {

        // Compares against the subclass's getExpectedFieldCount. For example, the line u1;g1
        // parsed with a ',' delimiter gives one column instead of 2 and is rejected.
        if (csvRecord.size() != this.getExpectedFieldCount()) {
            LOG.error("CSV Record size was: " + csvRecord.size() + " when it is meant to be: " + this.getExpectedFieldCount() + ". Delimiter is:" + delimiter);
            throw new CSVRecordLengthException(this.getExpectedFieldCount(), csvRecord.size());
        }


    }

    private void delayThread() {
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Column count every row must have; it is checked before processRecord sees the row.
     */
    public abstract int getExpectedFieldCount();

    /**
     * Whether the initiating user should be told when the job ends. Exposed for callers; run does
     * not consult it.
     */
    public abstract boolean willNotify();

    /**
     * Records one row's outcome on the task entity and persists it with save on every call. The
     * user name is appended to the matching comma-separated list, or starts that list when the
     * stored value is null. For example, successfulUsersStr u1 and userNameVal u2 store "u1, u2".
     * Callers pass list values they read before processing the row, so the entity's lists must not
     * change between that read and this call.
     */
    public static void saveTaskEntity(final CSUMTaskEntity taskEntity, final boolean isSuccessfulUser, final String successfulUsersStr, final String unsuccessfulUsersStr, final String userNameVal) {
        if (isSuccessfulUser) {
            taskEntity.setSuccessfulTotal(taskEntity.getSuccessfulTotal() + 1);
            String val = successfulUsersStr == null ? userNameVal : successfulUsersStr + ", " + userNameVal;
            taskEntity.setSuccessfulUsers(val);
            LOG.debug("Adding successful user: " + userNameVal + ". Successful total now: " + taskEntity.getSuccessfulTotal());
        } else {
            taskEntity.setUnsuccessfulTotal(taskEntity.getUnsuccessfulTotal() + 1);
            String val = unsuccessfulUsersStr == null ? userNameVal : unsuccessfulUsersStr + ", " + userNameVal;
            taskEntity.setUnsuccessfulUsers(val);
            LOG.debug("Adding unsuccessful user: " + userNameVal + ". Unsuccessful total now: " + taskEntity.getUnsuccessfulTotal());
            // These task type strings match TaskType's removeMembers and addMembers names, and any
            // other type leaves the message unchanged. The message is replaced, not appended to,
            // on each failure.
            if (taskEntity.getTaskType().equals("removeMembers")) {
                taskEntity.setMessage("Failed to remove user(s) as they could not be found or because removal of current user from global permission groups is prevented in your CSUM configuration");
            } else if (taskEntity.getTaskType().equals("addMembers")) {
                taskEntity.setMessage("Failed to add user(s) due to already having group membership");
            }
        }
        taskEntity.save();
    }
}
