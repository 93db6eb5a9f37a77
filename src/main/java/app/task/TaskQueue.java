/*
 * Holds listeners waiting on a task and hands the finished task to each of them once. enqueue adds
 * under a lock. drain polls one listener at a time under that lock but calls onComplete outside
 * it, so a listener may enqueue more work without deadlock.
 */
package app.task;

import java.util.ArrayDeque;
import java.util.Queue;

final class TaskQueue<TResult> {

    private Queue<TaskListener<TResult>> listeners;
    private boolean draining;

    TaskQueue() {
    }

    public final void enqueue(TaskListener<TResult> listener) {
        synchronized (this.lock) {
            if (this.listeners == null) {
                this.listeners = new ArrayDeque<>();
            }
            this.listeners.add(listener);
        }
    }

    public final void drain(TaskHandle<TResult> task) {
        synchronized (this.lock) {
            // Returns at once if nothing was ever enqueued or another thread is already draining.
            // That thread keeps polling until the queue is empty, so it also runs listeners added
            // meanwhile.
            if (this.listeners == null || this.draining) {
                return;
            }
            this.draining = true;
        }
        while (true) {
            TaskListener<TResult> listener;
            synchronized (this.lock) {
                listener = this.listeners.poll();
                if (listener == null) {
                    this.draining = false;
                    return;
                }
            }
            listener.onComplete(task);
        }
    }

    private final Object lock = new Object();
}
