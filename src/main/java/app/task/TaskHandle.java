package app.task;

/**
 * The task whose completion TaskQueue hands to each listener.
 */
public interface TaskHandle<TResult> {
}
