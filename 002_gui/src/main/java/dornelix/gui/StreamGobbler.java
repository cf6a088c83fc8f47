package dornelix.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Reads an output stream of a started program to its end, so the program never blocks on a full
 * pipe. Each line is printed as "type> line" and also written to redirect when it is given.
 */
class StreamGobbler extends Thread {

	private InputStream is = null;
	private String type = null;
	private OutputStream redirect = null;

	StreamGobbler(InputStream is, String type, OutputStream redirect) {
		this.is = is;
		this.type = type;
		this.redirect = redirect;
	}

	public void run() {
		try {
			PrintWriter pw = null;
			if (redirect != null) pw = new PrintWriter(redirect, true);

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (pw != null) pw.println(line);
				System.out.println(type + "> " + line);
			}
			if (pw != null) pw.flush();
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}
}
