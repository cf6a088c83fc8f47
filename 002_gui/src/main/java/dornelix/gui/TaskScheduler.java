package dornelix.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs AppTasks once, after a delay, on the event dispatch thread, since the tasks work on Swing
 * components.
 */
public class TaskScheduler {

	/**
	 * Delay in milliseconds used by scheduleTask(AppTask).
	 */
	public static final long DEFAULT_CALL_DELAY = 500;

	/**
	 * Set by a shutdown hook when the program exits; read by AppTask.isShuttingDown.
	 */
	volatile boolean shuttingDown = false;

	public TaskScheduler() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				shuttingDown = true;
			}
		});
	}

	public void scheduleTask(AppTask task) {
		scheduleTask(task, DEFAULT_CALL_DELAY);
	}

	public void scheduleTask(final AppTask task, long delayMillis) {
		task.scheduler = this;
		Timer timer = new Timer((int) delayMillis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failing task is only printed, so the others still run.
				try {
					task.doTask();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}
