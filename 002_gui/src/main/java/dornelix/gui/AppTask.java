package dornelix.gui;

/**
 * A piece of window work that a TaskScheduler runs later on the event dispatch thread.
 */
public abstract class AppTask {

	/**
	 * Set by TaskScheduler.scheduleTask.
	 */
	TaskScheduler scheduler = null;

	public abstract void doTask();

	/**
	 * True when the thread running the task has been interrupted.
	 */
	public boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	/**
	 * True once the program has begun to exit.
	 */
	public boolean isShuttingDown() {
		return scheduler != null && scheduler.shuttingDown;
	}
}
