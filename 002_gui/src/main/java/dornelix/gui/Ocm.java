/*
 * Runs a command as a separate process and hands its output stream, with dest, and its error
 * stream to two StreamGobbler threads, optionally polling until both end.
 */
package dornelix.gui;

import java.io.OutputStream;

public class Ocm
{
    public Ocm()
    {
    }

    public synchronized void run(String cmd, OutputStream dest, boolean wait) throws Exception
    {
        Runtime rt = Runtime.getRuntime();
        Process proc = rt.exec(cmd);
        // any output? It goes to dest as well.
        StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUT", dest);
        // any error message?
        StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERR", null);
        // kick them off
        outputGobbler.start();
        errorGobbler.start();

        if (wait) {
            while (outputGobbler.isAlive() || errorGobbler.isAlive()) {
                // wait needs this object's monitor, which the synchronized method holds, and it
                // releases the monitor for up to 1 ms on each poll.
                wait(1);
            }
        }
    }
}
