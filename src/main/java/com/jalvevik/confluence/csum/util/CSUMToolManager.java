/*
 * Coordinates launching, stopping and progress reporting for a bad-group finder and a bad-group
 * fixer, using a single status record from the active-object service as a lock shared by both
 * tools. A launch request reads that record. If it is not RUNNING, the tool is launched on this
 * node. If it is RUNNING but has not been updated for 60 seconds, the run is treated as stuck: the
 * record is reset to IDLE and the tool is launched. After a successful launch, a one-thread
 * scheduler ticks every second and writes the local tool's status, initiating user and time into
 * the record inside a transaction, then shuts itself down once the stored status is no longer
 * RUNNING. destroy stops both schedulers when the bean is disposed.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.jalvevik.confluence.csum.ao.CSUMBadGroupToolStatus;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CSUMToolManager implements DisposableBean {
    private static final Logger LOG = LogManager.getLogger(CSUMToolManager.class);

    private final IBadGroupNameFixer fBadGroupFixer;
    private final ICSUMActiveObjectService fAo;
    private final IBadGroupNameFinder fBadGroupFinder;
    /**
     * Finder progress writer; it is non-null only between startFinderUpdates and
     * stopFinderUpdates, and fFixerUpdater follows the same rule for the fixer.
     */
    private ScheduledExecutorService fFinderUpdater = null;
    private ScheduledExecutorService fFixerUpdater = null;
    private final TransactionTemplate fTxTemplate;
    /**
     * Time of the last committed status write. It is static, so the finder and fixer updaters
     * share it across instances, and null makes the next tick write at once.
     */
    private static Timestamp lastUpdateCommitted;

    @Autowired
    public CSUMToolManager(
            ICSUMActiveObjectService ao,
            IBadGroupNameFinder badGroupFinder,
            IBadGroupNameFixer badGroupFixer,
            @ComponentImport TransactionTemplate txTemplate){

        this.fAo = ao;
        this.fBadGroupFinder = badGroupFinder;
        this.fBadGroupFixer = badGroupFixer;
        this.fTxTemplate = txTemplate;
    }
    
    /**
     * Checks only the in-memory status of the tool on this node, not the shared record; a null key
     * gives false.
     */
    public boolean isRunningOnLocalNode(ToolKey tool){
        boolean running = false;
        if (tool != null) {
            if (tool.equals(ToolKey.BAD_GROUP_FINDER)) {
                running = fBadGroupFinder.getStatus().equals(OpStatus.RUNNING);
            } else if (tool.equals(ToolKey.BADGROUP_FIXER)) {
                running = fBadGroupFixer.getStatus().equals(OpStatus.RUNNING);
            }
        }
        return running;
    }

    /**
     * Uses the same stuck rule as the launch methods: a RUNNING record last updated 90 s ago falls
     * before the cutoff of now minus 60000 ms, so both local tools are stopped and the record is
     * set to IDLE.
     */
    public void resetIfTaskStuck(){
        CSUMBadGroupToolStatus globalStatus = fAo.getBadGroupToolStatus();
        if (globalStatus != null) {
            Timestamp oneMinuteAgo = new Timestamp(System.currentTimeMillis() - 60000);
            if (globalStatus.getStatus().equals(OpStatus.RUNNING.name()) && globalStatus.getLastUpdated().before(oneMinuteAgo)) {
                LOG.debug("Global group fixer tool status not updated in last 60s, resetting for new launch");
                resetBadGroupTool(globalStatus);
            }
        }
    }

    /**
     * Request launch of the bad group finder if possible
     *
     * @return success or if desired tool already running on same node, otherwise a failure with descriptive message
     */
    public ToolRequest requestBadGroupFinderLaunch() {
        ToolRequest req;

        CSUMBadGroupToolStatus globalStatus = fAo.getBadGroupToolStatus();
        if (globalStatus != null) {
            // A record that is not RUNNING means neither tool holds the shared lock, so the finder
            // may start on this node.
            if (!globalStatus.getStatus().equals(OpStatus.RUNNING.name())) {
                // Try to launch
                req = fBadGroupFinder.launch(AuthenticatedUserThreadLocal.get());

                // Only a successful launch starts the updater, which keeps lastUpdated fresh so
                // that other nodes do not judge the run stuck.
                if (req.isSuccess()) {
                    startFinderUpdates();
                }
            } else {
                // Check if stuck
                Timestamp oneMinuteAgo = new Timestamp(System.currentTimeMillis() - 60000);
                // A live updater refreshes lastUpdated about every 10 s, so 60 s without a refresh
                // means no updater is writing.
                if (globalStatus.getLastUpdated().before(oneMinuteAgo)) {
                    LOG.debug("Global group fixer tool status not updated in last 60s, resetting for new launch");
                    resetBadGroupTool(globalStatus);
                    req = fBadGroupFinder.launch(AuthenticatedUserThreadLocal.get());

                    if (req.isSuccess()) {
                        startFinderUpdates();
                    }
                } else {
                    // Check if on this node
                    if (isRunningOnLocalNode(ToolKey.BAD_GROUP_FINDER)) {
                        req = new ToolRequest(true, null);
                    } else {
                        req = new ToolRequest(false, "Bad group tool already running");
                    }
                }
            }
        } else {
            // A null status record makes any launch impossible.
            req = new ToolRequest(false, "Global group fixer tool status could not be found/created");
        }
        return req;
    }

    /**
     * Stops the bad group finder if running on this node
     */
    public void requestBadGroupFinderStop() {
        // Only the local tool is stopped. On its next tick the updater sees that the tool is no
        // longer running, writes the final status at once and then shuts itself down.
        if (fBadGroupFinder.getStatus().equals(OpStatus.RUNNING)) {
            fBadGroupFinder.stop();
        }
        // Updater should stop itself
    }

    /**
     * Request launch of the bad group fixer if possible
     *
     * @return success or if desired tool already running on same node, otherwise a failure with descriptive message
     */
    public ToolRequest requestBadGroupFixerLaunch() {
        // Mirrors requestBadGroupFinderLaunch, except that a fresh RUNNING record counts as
        // success only when the fixer runs on this node.
        ToolRequest req;
        CSUMBadGroupToolStatus globalStatus = fAo.getBadGroupToolStatus();

        if (globalStatus != null) {
            if (!globalStatus.getStatus().equals(OpStatus.RUNNING.name())) {
                // Try to launch
                req = fBadGroupFixer.launch(AuthenticatedUserThreadLocal.get());

                if (req.isSuccess()) {
                    startFixerUpdates();
                }
            } else {
                // Check if stuck
                Timestamp oneMinuteAgo = new Timestamp(System.currentTimeMillis() - 60000);
                if (globalStatus.getLastUpdated().before(oneMinuteAgo)) {
                    LOG.debug("Global group fixer status not updated in last 60s, resetting for new launch");
                    resetBadGroupTool(globalStatus);
                    req = fBadGroupFixer.launch(AuthenticatedUserThreadLocal.get());

                    if (req.isSuccess()) {
                        startFixerUpdates();
                    }
                } else {
                    // Check if on this node
                    if (isRunningOnLocalNode(ToolKey.BADGROUP_FIXER)) {
                        req = new ToolRequest(true, null);
                    } else {
                        req = new ToolRequest(false, "Bad group tool already running");
                    }
                }
            }
        } else {
            req = new ToolRequest(false, "Global group fixer status could not be found/created");
        }
        return req;
    }

    /**
     * Stops the bad group fixer if running on this node
     */
    public void requestBadGroupFixerStop() {
        if (fBadGroupFixer.getStatus().equals(OpStatus.RUNNING)) {
            fBadGroupFixer.stop();
        }
        // Updater should stop itself
    }

    /**
     * Gets the progress of the current bad group finding task
     *
     * @return simple map with the packaged up progress data
     */
    public Map<String, Object> getBadGroupFinderProgress() {
        // Progress is read from the finder's in-memory counters, so it reflects this node only,
        // not the shared record.
        Map<String, Object> statusData = new HashMap<>();
        statusData.put("status", fBadGroupFinder.getStatus().name());
        statusData.put("found", fBadGroupFinder.getFoundCount());
        statusData.put("processed", fBadGroupFinder.getProcessed());
        statusData.put("error", fBadGroupFinder.getError());
        return statusData;
    }

    /**
     * Gets the progress of the current bad group fixer task
     *
     * @return simple map with the packaged up progress data
     */
    public Map<String, Object> getBadGroupFixerProgress() {
        Map<String, Object> statusData = new HashMap<>();
        statusData.put("status", fBadGroupFixer.getStatus().name());
        statusData.put("fixed", fBadGroupFixer.getFixedCount());
        statusData.put("total", fBadGroupFixer.getInitialCount());
        statusData.put("error", fBadGroupFixer.getError());
        return statusData;
    }

    /**
     * Both local tools are stopped because they share one record; the record then gets IDLE with
     * the current time, which frees it for the launch that follows.
     */
    private void resetBadGroupTool(final CSUMBadGroupToolStatus globalStatus) {
        if (fBadGroupFinder.getStatus().equals(OpStatus.RUNNING)) {
            fBadGroupFinder.stop();
        }
        if (fBadGroupFixer.getStatus().equals(OpStatus.RUNNING)) {
            fBadGroupFixer.stop();
        }

        globalStatus.setStatus(OpStatus.IDLE.name());
        globalStatus.setLastUpdated(new Timestamp(System.currentTimeMillis()));
        globalStatus.save();
    }

    /**
     * Reads the record's lastUpdated in its own transaction and returns null when no record
     * exists.
     */
    private Timestamp getLastCommited() {
        return fTxTemplate.execute(new TransactionCallback<Timestamp>() {
            @Override
            public Timestamp doInTransaction() {
                CSUMBadGroupToolStatus statusEnt = fAo.getBadGroupToolStatus();
                if (statusEnt != null) {
                    return statusEnt.getLastUpdated();
                }
                return null;
            }
        });
    }

    /**
     * Creates a fresh one-thread scheduler; the task starts with no delay and then runs every
     * second.
     */
    private synchronized void startFinderUpdates() {
        fFinderUpdater = Executors.newScheduledThreadPool(1, new UpdaterThreadFactory());
        fFinderUpdater.scheduleAtFixedRate(new Runnable(){
            public void run() {
                // Only update the progress at most once every 10 seconds
                if (lastUpdateCommitted == null || lastUpdateCommitted.before(new Timestamp(System.currentTimeMillis() - 10000)) || !fBadGroupFinder.getStatus().equals(OpStatus.RUNNING)) {
                    fTxTemplate.execute(new TransactionCallback<Object>() {
                        @Override
                        public Object doInTransaction() {
                            CSUMBadGroupToolStatus statusEnt = fAo.getBadGroupToolStatus();
                            if (statusEnt != null) {
                                Timestamp now = new Timestamp(System.currentTimeMillis());
                                statusEnt.setStatus(fBadGroupFinder.getStatus().name());
                                statusEnt.setInitUser(fBadGroupFinder.getInitiatingUser().getName());
                                statusEnt.setLastUpdated(now);
                                statusEnt.save();
                                // Set only after save inside the callback, so the 10 s throttle
                                // counts from a write that was actually made.
                                lastUpdateCommitted = now;
                            }
                            return null;
                        }
                    });

                    // The record is read back outside the transaction; any status other than
                    // RUNNING ends the updates.
                    if (!OpStatus.RUNNING.name().equals(fAo.getBadGroupToolStatus().getStatus())) {
                        // Runs on the updater's own thread. shutdownNow interrupts that thread, so
                        // awaitTermination throws InterruptedException. The catch then restores
                        // the interrupt flag, and the finally still clears the field.
                        stopFinderUpdates(); // self kill
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private class UpdaterThreadFactory implements ThreadFactory {
        public Thread newThread(final Runnable r) {
            // Finder and fixer schedulers both name their worker threads "CSUMFixerStatusUpdater".
            return new Thread(r, "CSUMFixerStatusUpdater");
        }
    }

    private void stopFinderUpdates() {
        LOG.debug("Stopping finder updates");
        if (fFinderUpdater != null) {
            // shutdownNow cancels the periodic task; awaitTermination waits up to 30 s for a tick
            // in progress.
            fFinderUpdater.shutdownNow();
            try {
                if (!fFinderUpdater.awaitTermination(30, TimeUnit.SECONDS)) {
                    LOG.error("Updates for finder failed to terminate after 30s");
                }
            } catch (final InterruptedException e) {
                fFinderUpdater.shutdownNow();
                Thread.currentThread().interrupt();
            } finally {
                fFinderUpdater = null;
                // Clearing the shared timestamp makes the first tick of the next started updater
                // write at once.
                lastUpdateCommitted = null;
            }
        }
    }

    /**
     * Mirrors startFinderUpdates, but reads status and initiating user from the fixer; it shares
     * the same static timestamp throttle.
     */
    private synchronized void startFixerUpdates() {
        fFixerUpdater = Executors.newScheduledThreadPool(1, new UpdaterThreadFactory());
        fFixerUpdater.scheduleAtFixedRate(new Runnable(){
            public void run() {
                // Only update the progress at most once every 10 seconds
                if (lastUpdateCommitted == null || lastUpdateCommitted.before(new Timestamp(System.currentTimeMillis() - 10000)) || !fBadGroupFixer.getStatus().equals(OpStatus.RUNNING)) {
                    fTxTemplate.execute(new TransactionCallback<Object>() {
                        @Override
                        public Object doInTransaction() {
                            CSUMBadGroupToolStatus statusEnt = fAo.getBadGroupToolStatus();
                            if (statusEnt != null) {
                                Timestamp now = new Timestamp(System.currentTimeMillis());
                                statusEnt.setStatus(fBadGroupFixer.getStatus().name());
                                statusEnt.setInitUser(fBadGroupFixer.getInitiatingUser().getName());
                                statusEnt.setLastUpdated(now);
                                statusEnt.save();
                                lastUpdateCommitted = now;
                            }
                            return null;
                        }
                    });

                    if (!OpStatus.RUNNING.name().equals(fAo.getBadGroupToolStatus().getStatus())) {
                        stopFixerUpdates(); // self kill
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Mirrors stopFinderUpdates for the fixer scheduler and also resets the shared timestamp.
     */
    private void stopFixerUpdates() {
        LOG.debug("Stopping fixer updates");
        if (fFixerUpdater != null) {
            fFixerUpdater.shutdownNow();
            try {
                if (!fFixerUpdater.awaitTermination(30, TimeUnit.SECONDS)) {
                    LOG.error("Updates for fixer failed to terminate after 30s");
                }
            } catch (final InterruptedException e) {
                fFixerUpdater.shutdownNow();
                Thread.currentThread().interrupt();
            } finally {
                fFixerUpdater = null;
                lastUpdateCommitted = null;
            }
        }
    }

    /**
     * Called by Spring when the bean is disposed; each stop does nothing if its scheduler field is
     * already null.
     */
    public void destroy() {
        LOG.debug("Destroying bad group fixer updater");
        stopFinderUpdates();
        stopFixerUpdates();
    }


    /**
     * Selects which local tool isRunningOnLocalNode checks.
     */
    public enum ToolKey {
        BAD_GROUP_FINDER,
        BADGROUP_FIXER
    }
}
