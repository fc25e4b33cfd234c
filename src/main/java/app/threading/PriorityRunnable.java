package app.threading;

import android.os.Process;

/**
 * Runs the wrapped task after resetting the running thread to the platform default priority.
 */
final class PriorityRunnable implements Runnable {

  /**
   * The delegate
   */
  private final Runnable runnable;

  public PriorityRunnable(Runnable runnable, int priority) {
    this.runnable = runnable;
  }

  @Override
  public final void run() {
    // The priority passed to the constructor is ignored; the default is always used.
    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    runnable.run();
  }
}
