package dornelix.gui;

/**
 * Runs construct() on a new background thread once start() is called. Subclasses show their own
 * dialogs and catch their own errors; the value construct() returns is not used.
 */
public abstract class SwingWorker {

	/**
	 * The work, run on the background thread.
	 */
	public abstract Object construct();

	/**
	 * Starts the background thread and returns at once.
	 */
	public void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				construct();
			}
		});
		thread.start();
	}
}
