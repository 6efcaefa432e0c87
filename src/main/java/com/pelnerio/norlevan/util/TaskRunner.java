package com.pelnerio.norlevan.util;

import android.os.AsyncTask;

public class TaskRunner {
  /**
   * Runs the task in parallel, as {@link AsyncTaskUtil#executeParallel} does.
   */
  public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
      AsyncTaskUtil.executeParallel(task, params);
  }
}
