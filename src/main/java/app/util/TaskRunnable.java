/*
 * Wraps one BackgroundTask as a Runnable; run hands the current thread to BackgroundTask.setThread
 * and only then calls execute, so that call always comes first.
 */
package app.util;

/**
 * Runs a BackgroundTask: records the thread it runs on, then executes the task.
 */
final class TaskRunnable implements Runnable {
    private final BackgroundTask task;

    TaskRunnable(BackgroundTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        BackgroundTask.setThread(task, Thread.currentThread());
        task.execute();
    }
}
