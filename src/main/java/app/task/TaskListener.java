/*
 * Single-method callback that a TaskQueue drain calls with the completed task.
 */
package app.task;

public interface TaskListener<TResult> {
    void onComplete(TaskHandle<TResult> task);
}
