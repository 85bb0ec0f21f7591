/*
 * Runs scheduled work on its own thread: job 211 refreshes CloudStore and may queue new items
 * first, then Transfers runs; the job always ends without a reschedule.
 */
package com.garretec.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class CatalogJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> { try { CloudStore store = CloudStore.get(this);
            if (params.getJobId() == 211) { store.refresh();
                if (store.prefs().getBoolean("autoNew", false) && store.networkAllowed()) Transfers.enqueue(this, "", true, false);
            }
            Transfers.run(this);
        } finally { jobFinished(params, false); } }, "spot-catalog-job").start();
        return true;
    }
    /**
     * Sets the shared pause flag, and returning true asks the system to reschedule the job.
     */
    @Override public boolean onStopJob(JobParameters params) { Transfers.control = "pause"; return true; }
}
