package com.pelnerio.norlevan.util;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskUtil {
  /**
   * Execute the task on {@link AsyncTask#THREAD_POOL_EXECUTOR} where available,
   * or fall back to the normal {@link AsyncTask#execute(Object...)} behavior.
   */
  public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
      executeWith(task, true, params);
  }

  /**
   * Execute the task on {@link AsyncTask#SERIAL_EXECUTOR} where available,
   * or fall back to the normal {@link AsyncTask#execute(Object...)} behavior.
   */
  public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P... params) {
      executeWith(task, false, params);
  }

  private static <P> void executeWith(AsyncTask<P, ?, ?> task, boolean parallel,
          P... params) {
      if (Build.VERSION.SDK_INT >= 11 ) {
          ExecutorCompat.executeOnPool(task, parallel, params);
      } else {
          task.execute(params);
      }
  }
  
  /**
   * Helper class to avoid {@link NoClassDefFoundError} prior to
   * {@link Build.VERSION_CODES#HONEYCOMB}.
   */
  static class ExecutorCompat {
      /**
       * Execute the task on the internal, pooled executors provided by AsyncTask.
       */
      public static <P> void executeOnPool(AsyncTask<P, ?, ?> task, boolean parallel,
              P... params) {
          task.executeOnExecutor(
              parallel ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR, params);
      }
  }
}
