/*
 * Delays SIP register and unregister calls. On API 21 and later it schedules JobScheduler jobs
 * that the nested JobSchedulerService handles; on older versions it posts Runnables to a Handler
 * the caller supplies. Both paths end in NgnSipService.doRegister(true) or doUnRegister().
 * registerStatus and unRegisterStatus record whether each action is scheduled: scheduling again
 * replaces the pending job or runnable of the same kind, and cancelling resets the status.
 */
package org.norlevan.ngn.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.utils.DebugLog;

public class SipConnectionJobScheduler {
    /**
     * STATUS_REGISTERED marks a scheduled register, STATUS_SCHEDULED a scheduled unregister, and
     * STATUS_UNREGISTERED a cancelled one; both status fields start at 0, which matches none of
     * these.
     */
    public final int STATUS_UNREGISTERED = 10;
    public final int STATUS_REGISTERED = 11;
    public final int STATUS_SCHEDULED = 21;

    /**
     * Pending Handler runnables, used only below API 21; they are kept so a later schedule or
     * cancel can remove them.
     */
    private Runnable registerTask;
    private Runnable unRegisterTask;
    private final boolean jobSchedulerEnabled = true;

    /**
     * Stays null below API 21; the cancel methods touch it only on API 21 and later.
     */
    private JobScheduler jobScheduler;
    private int unRegisterStatus = 0;
    private int registerStatus = 0;

    /**
     * The service argument is not stored; each run looks up the SIP service through the engine.
     */
    public SipConnectionJobScheduler(final NgnSipService service) {
        DebugLog.logSip("JOB_SCHEDULER with sdk-level = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 21) {
            jobScheduler = (JobScheduler) NgnApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
    }

    /**
     * True from scheduleRegister until cancelRegisterScheduler; running the job does not reset it.
     */
    public boolean isRegistering() {
        return registerStatus == STATUS_REGISTERED;
    }

    public void scheduleUnRegister(Handler handler, long howLong) {
        if (Build.VERSION.SDK_INT >= 21) {
            scheduleViaJobScheduler(false, howLong);
        } else {
            // Removes the previous runnable first, so only one delayed unregister is pending.
            if (unRegisterTask != null) {
                try {
                    handler.removeCallbacks(unRegisterTask);
                    unRegisterTask = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logSip("JS @scheduleUnRegister exception: " + e.getMessage());
                }
            }
            unRegisterTask = new Runnable() {
                @Override
                public void run() {
                    ((NgnSipService) NgnEngine.getInstance().getSipService()).doUnRegister();
                }
            };
            handler.postDelayed(unRegisterTask, howLong);
        }
        // Set after scheduleViaJobScheduler has read it, so the first call sees 0 and cancels
        // nothing, and a second call cancels job 2 before scheduling again.
        unRegisterStatus = STATUS_SCHEDULED;
    }

    public boolean isUnRegisterScheduled() {
        return unRegisterStatus == STATUS_SCHEDULED;
    }

    public void cancelUnRegisterScheduler(Handler handler) {
        DebugLog.logSip("JS @cancelUnRegisterScheduler statusCode = " + unRegisterStatus);
        if (Build.VERSION.SDK_INT >= 21) {
            // Cancels job 2, the unregister job, whether or not it was scheduled.
            jobScheduler.cancel(2);
        } else {
            try {
                // An exception here is logged, and the task is still cleared below.
                handler.removeCallbacks(unRegisterTask);
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logSip("JS @cancelUnRegisterScheduler exception: " + e.getMessage());
            }
            unRegisterTask = null;
        }
        unRegisterStatus = STATUS_UNREGISTERED;
    }

    public void scheduleRegister(Handler handler, long howLong) {
        if (Build.VERSION.SDK_INT >= 21) {
            scheduleViaJobScheduler(true, howLong);
        } else {
            // Removes the previous runnable first, so only one delayed register is pending.
            if (registerTask != null) {
                try {
                    handler.removeCallbacks(registerTask);
                    registerTask = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logSip("JS @scheduleRegister exception: " + e.getMessage());
                }
            }
            registerTask = new Runnable() {
                @Override
                public void run() {
                    ((NgnSipService) NgnEngine.getInstance().getSipService()).doRegister(true);
                }
            };
            handler.postDelayed(registerTask, howLong);
        }
        // Like unRegisterStatus, it is updated after the job path has read it.
        registerStatus = STATUS_REGISTERED;
    }

    public void cancelRegisterScheduler(Handler handler) {
        DebugLog.logSip("JS @cancelRegisterScheduler statusCode = " + registerStatus);
        if (Build.VERSION.SDK_INT >= 21) {
            // Cancels job 1, the register job.
            jobScheduler.cancel(1);
        } else {
            try {
                handler.removeCallbacks(registerTask);
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logSip("JS @cancelRegisterScheduler exception: " + e.getMessage());
            }
            registerTask = null;
        }
        registerStatus = STATUS_UNREGISTERED;
    }

    // Job id 1 registers, job id 2 unregisters.
    @TargetApi(21)
    private void scheduleViaJobScheduler(boolean register, long delay) {
        // The job targets the nested JobSchedulerService in the app's own package.
        JobInfo.Builder builder = new JobInfo.Builder(register ? 1 : 2, new ComponentName(NgnApplication.appPackage, JobSchedulerService.class.getName()));

        if (register) {
            // 1 is JobInfo.NETWORK_TYPE_ANY, so both jobs wait until some network is connected.
            builder.setRequiredNetworkType(1);
        } else {
            builder.setRequiredNetworkType(1);
        }
        // The job runs no earlier than delay milliseconds after scheduling.
        builder.setMinimumLatency(delay);
        int scheduleJobResult;
        DebugLog.logSip("JS @scheduleViaJobScheduler register ? " + register + ", delay = " + delay);
        // Example: when scheduleRegister is called twice, the first call sees registerStatus 0 and
        // only schedules; the second sees STATUS_REGISTERED, cancels job 1 and schedules it again
        // with the new delay.
        if (register && registerStatus == STATUS_REGISTERED) {
            jobScheduler.cancel(1);
        } else if (!register && unRegisterStatus == STATUS_SCHEDULED) {
            jobScheduler.cancel(2);
        }

        // The result is only logged, next to RESULT_SUCCESS for comparison.
        scheduleJobResult = jobScheduler.schedule(builder.build());
        DebugLog.logSip("SCHEDULE result = " + scheduleJobResult + ", success code = " + JobScheduler.RESULT_SUCCESS);
    }


    @TargetApi(21)
    public static class JobSchedulerService extends JobService {

        @Override
        public boolean onStartJob(JobParameters params) {
            // Any id other than 1 is handled as an unregister.
            int id = params.getJobId();
            DebugLog.logSip("JS @onStartJob jobId = " + id);
            if (id == 1) {
                ((NgnSipService) NgnEngine.getInstance().getSipService()).doRegister(true);
            } else {
                ((NgnSipService) NgnEngine.getInstance().getSipService()).doUnRegister();
            }
            // The work runs synchronously in onStartJob, so the job is finished at once without a
            // reschedule, and returning false tells the system no work is left.
            jobFinished(params, false);
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            DebugLog.logSip("JS @onStopJob");
            // Returning false asks the system not to reschedule a job it stopped.
            return false;
        }
    }
}
