package dornelix.gui;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import javazoom.jl.player.Player;

/**
 * class to play MP3 files using jlayer library
 */
public class MP3 {

    private String filename;
    Player player; 
    private Thread t = null;

    public MP3(String filename) {
        this.filename = filename;
    }

    /**
     * Stops playback by closing the player; it does nothing before play().
     */
    public synchronized void close() { 
    	if (player != null) 
    		player.close(); 
    }

    // play the MP3 file to the sound card
    public synchronized void play() {
        try {
            FileInputStream fis     = new FileInputStream(filename);
            BufferedInputStream bis = new BufferedInputStream(fis);
            player = new Player(bis);
        }
        catch (Exception e) {
            System.out.println("Problem playing file " + filename);
            System.out.println(e);
            return;
        }

        // run in new thread to play in background; the thread keeps its own player, since a
        // later play() replaces the field
        final Player p = player;
        t = new Thread() {
            public void run() {
                try {
                	p.play(); 
                }
                catch (Exception e) { 
                	System.out.println(e); 
                }
            }
        };
        t.start();
    }

    // return true while the playing thread is alive
    public synchronized boolean isRunning() {
    	// Returns false until play() has been called.
    	if (t==null) return false;
    	return t.isAlive();
    }

}  // MP3
