/*
 * Starts the mail client GUI: main rejects a Java runtime older than 1.4, finds the installation
 * directory from where its own class file was loaded, stores it in Context.homeDir and passes the
 * conf directory and library jars under it to ClassPathHacker. go then shows a splash window,
 * loads settings through Context, applies any configured look and feel, opens MainFrame and the
 * tray, selects the inbox when storage is connected and finally disposes of the splash.
 */
package dornelix.gui;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.MissingResourceException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Client
{
    public static void main(String args[])
    {
        boolean lowVer = false;
        
        // Major is the text before the first dot and minor the text between the first and second
        // dots, e.g. "1.3.1" gives 1 and 3 and stays too low, while "1.4.2_05" gives 1 and 4 and
        // "17.0.2" gives 17 and both pass; a missing property leaves lowVer false.
        String javaVer = System.getProperty("java.version");
        if (javaVer != null)
        {
            int dotIndex = javaVer.indexOf('.');
            int secondDotIndex = -1;
            String majorVer = javaVer;
            String minorVer = "-1";
            if (dotIndex != -1)
            {
                majorVer = javaVer.substring(0, dotIndex);
                secondDotIndex = javaVer.indexOf('.', dotIndex + 1);
                if (secondDotIndex != -1)
                    minorVer = javaVer.substring(dotIndex + 1, secondDotIndex);
            }
            int majorNum = -1;
            int minorNum = -1;
            lowVer = true;
            try
            {
                majorNum = Integer.parseInt(majorVer);
                minorNum = Integer.parseInt(minorVer);
            }
            catch (Exception exc)
            {
                // An unparsable version is not treated as too low
                lowVer = false;
                exc.printStackTrace();
            }
            
            if (lowVer && (majorNum > 1 || (majorNum == 1 && minorNum >= 4)))
                lowVer = false;
        }

        if (lowVer)
        {
            String verMismatch = "DorneLix/GUI: Java version 1.4 or higher is required. But current is " + System.getProperty("java.version");
            System.out.println(verMismatch);
            try
            {
                // Kept inside try so that a failure to show the dialog, as with no display, still
                // reaches the exit below.
                JOptionPane.showMessageDialog(null, verMismatch, "Error", JOptionPane.ERROR_MESSAGE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            System.exit(1);
        }


        Client client = new Client();

        // Get the URL of the .class file
        URL url = client.getClass().getResource("/dornelix/gui/Client.class");

        if (url == null)
        {
            System.out.println("DorneLix/GUI: Cannot get the URL for the class: /dornelix/gui/Client.class");
            System.exit(1);
        }
        
        // Parse the .class file URL to get the OM home directory
        String homeDir = url.getFile();
        // For a class inside a jar, getFile gives
        // "file:/path/om-gui.jar!/dornelix/gui/Client.class". This strips the "file:" prefix.
        if (homeDir.startsWith("file:"))
            homeDir = homeDir.substring(5);

        // For running from JAR file
        int pos = homeDir.indexOf('!');
        if (pos != -1)
            homeDir = homeDir.substring(0, pos);

        // For a jar, "/opt/dl/lib/om-gui.jar" loses its file name to become "/opt/dl/lib", and the
        // "lib" check below then yields "/opt/dl"; for loose classes only "Client.class" is
        // dropped, leaving ".../dornelix/gui".
        pos = homeDir.lastIndexOf('/');
        if (pos != -1)
            homeDir = homeDir.substring(0, pos);
        pos = homeDir.lastIndexOf('/');
        if (pos != -1)
        {
            // The comparison ignores case, so a directory named "LIB" is stripped too.
            if (homeDir.substring(pos + 1).toLowerCase().equals("lib"))
            {
                homeDir = homeDir.substring(0, pos);
            }
        }
        
        // Only the %20 escape is turned back into a space; other percent escapes in the URL path
        // stay as they are.
        homeDir = homeDir.replaceAll("%20", " ");
        // The trailing slash lets later code append "conf" or "lib/" directly.
        Context.homeDir = homeDir + "/";
        System.out.println("DorneLix/GUI: Assuming DorneLix/GUI home dir is: " + homeDir);

        // Add the determined home dir and some other directories into classpath
        try
        {
            // All additions share one try, so an exception from any addFile skips the remaining
            // entries while startup still goes on to go().
            ClassPathHacker.addFile(Context.homeDir + "conf");

            // Add JavaMail API jars before starting
            File jmDir = new File(Context.homeDir + "lib/javamail/");
            if (jmDir.exists())
            {
                File[] jars = jmDir.listFiles(new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        // Accepts a name only when its first ".jar", in any letter case, is at the
                        // very end, so "mail.JAR" passes and "mail.jar.bak" does not.
                        if (name.toLowerCase().indexOf(".jar") == name.length() - 4)
                            return true;
                        else
                            return false;
                    }
                });
                
                for (int i = 0; i < jars.length; i++)
                    ClassPathHacker.addFile(Context.homeDir + "lib/javamail/" + jars[i].getName());
            }

            // Other libs
            ClassPathHacker.addFile(Context.homeDir + "lib/" + "activation.jar");

            ClassPathHacker.addFile(Context.homeDir + "lib/" + "om-core.jar");
            ClassPathHacker.addFile(Context.homeDir + "lib/" + "servlet.jar");
            ClassPathHacker.addFile(Context.homeDir + "lib/" + "hsqldb.jar");

            ClassPathHacker.addFile(Context.homeDir + "lib/" + "om-gui.jar");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Start gui
        client.go();
    }

    public void go()
    {
        // The splash is shown before the slower setup steps and disposed only at the end of go.
        SplashFrame splash = new SplashFrame();
        splash.setUndecorated(true);
        splash.center();
        splash.setVisible(true);

        // Load necessary settings
        try
        {
            Context.debugStr("Before Context.loadSettings()");

            // A MissingResourceException here ends the program after its dialog; any other
            // exception is only reported and startup continues.
            Context.loadSettings();
            
            Context.debugStr("After Context.loadSettings()");
        }
        catch (MissingResourceException mre)
        {
            mre.printStackTrace();
            AlertDialog.showErrorDialog(Strings.getString("MainFrame.settingsReadingError"));
            System.exit(1);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();            
            AlertDialog.showErrorDialog(exc);
        }

        // Read only after loadSettings has run; the look and feel is set before MainFrame is built
        // so its components are created with it, and a failure keeps the current one.
        if (Context.lookAndFeelClass != null)
        {
            try
            {
                Context.debugStr("Before UIManager.setLookAndFeel");
                
                UIManager.setLookAndFeel(Context.lookAndFeelClass);
                
                Context.debugStr("After UIManager.setLookAndFeel");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Open the client window
        Context.debugStr("Before show MainFrame");

        MainFrame mainFrame = new MainFrame();
        mainFrame.setVisible(true);
        splash.setVisible(true);

        // Initialize system tray
        Context.initTray();

        Context.debugStr("After show MainFrame");

        // Select the inbox if the storage is connected
        try
        {
            // Inbox selection and then the timer update run only with a connected storage; an
            // error in either is reported and the splash is still disposed below.
            if (Context.storage != null && Context.storage.isConnected())
            {
                Context.debugStr("Selecting inbox folder...");
                mainFrame.selectInboxFolder();

                Context.debugStr("Updating timer...");
                mainFrame.updateTimer();
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }

        Context.debugStr("Before SplashFrame dispose()");

        splash.dispose();

        Context.debugStr("After SplashFrame dispose()");
    }
}
