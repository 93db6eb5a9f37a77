/*
 * Checks that a drain calls every queued listener once, in the order added, with the drained task,
 * and that a listener added while a drain runs is called by that same drain.
 */
package app.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The task listener queue. */
public class TaskQueueTest {

  @Test
  public void drainRunsEachListenerOnceInOrderIncludingOnesAddedMeanwhile() {
    final TaskQueue<String> queue = new TaskQueue<>();
    final TaskHandle<String> task = new TaskHandle<String>() { };
    final List<String> log = new ArrayList<>();
    // Draining an empty queue first must not make later enqueues run their listeners at once: the
    // log stays empty until the next drain.
    queue.drain(task);
    queue.enqueue(new TaskListener<String>() {
      @Override
      public void onComplete(TaskHandle<String> handle) {
        log.add("first");
        queue.enqueue(new TaskListener<String>() {
          @Override
          public void onComplete(TaskHandle<String> later) {
            log.add(later == task ? "added" : "wrong task");
          }
        });
        // A drain during a drain returns at once; the running one goes on.
        queue.drain(handle);
        log.add("first done");
      }
    });
    queue.enqueue(new TaskListener<String>() {
      @Override
      public void onComplete(TaskHandle<String> handle) {
        log.add("second");
      }
    });

    queue.drain(task);
    // A second drain finds nothing left, so no listener runs twice.
    queue.drain(task);
    assertEquals(Arrays.asList("first", "first done", "second", "added"), log);
  }
}
