package dornelix.gui;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds a jar or a directory to the class path of the running program. A path that does not exist
 * adds nothing that can be loaded. A failure is printed and the call returns.
 */
public class ClassPathHacker {

	public static void addFile(String s) {
		try {
			URL url = new File(s).toURI().toURL();
			Object loader = ClassLoader.getSystemClassLoader();
			if (!(loader instanceof URLClassLoader)) {
				// Java 9 and later: the application class loader keeps its class path in the field
				// ucp of jdk.internal.loader.BuiltinClassLoader; the jar manifest opens that package.
				Field ucp = Class.forName("jdk.internal.loader.BuiltinClassLoader").getDeclaredField("ucp");
				ucp.setAccessible(true);
				loader = ucp.get(loader);
			}
			Method addURL = (loader instanceof URLClassLoader ? URLClassLoader.class : loader.getClass())
					.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			addURL.invoke(loader, url);
		} catch (Exception exc) {
			System.out.println("DorneLix/GUI: Cannot add to classpath: " + s + " (" + exc + ")");
		}
	}
}
