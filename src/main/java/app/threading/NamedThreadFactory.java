package app.threading;

import android.os.Process;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread factory that gives every thread the same name and runs its work
 * at the default thread priority.
 */
public class NamedThreadFactory implements ThreadFactory {

  /**
   * the delegate
   */
  private final ThreadFactory delegate;

  /**
   * Name of threads.
   */
  private final String name;

  /**
   * Creates a factory whose threads all get the given name.
   *
   * @param name Name for threads
   */
  public NamedThreadFactory(String name) {
    // Threads come from the platform default factory; only their name is changed below.
    delegate = Executors.defaultThreadFactory();
    Preconditions.checkNotNull(name, "Name must not be null");
    this.name = name;
  }

  @Override
  public final Thread newThread(Runnable r) {
    // The wrapper sets the priority on the new thread itself, just before the task runs.
    Thread result = delegate.newThread(new PriorityRunnable(r, Process.THREAD_PRIORITY_DEFAULT));
    // Every thread from this factory gets the same name, with no number added.
    result.setName(name);
    return result;
  }
}
