/*
 * Loads module classes from one jar named after the module, under modules in the working
 * directory. Each class is defined from its bytes and cached by class name.
 */
package taldatix.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// Simple class loader for use in loading modules at runtime
public class PlModuleLoader extends ClassLoader {
    public PlModuleLoader(String shortName) throws Exception { 
    	// Replaces the field's initial value with the full jar path, so shortName Foo gives the
    	// working directory plus /modules/Foo.jar.
    	myJarFile = System.getProperty("user.dir"); 
    	myJarFile += "/modules/";
    	myJarFile += shortName;
    	myJarFile += ".jar";
    }
	
	protected Class findClass(String name) throws ClassNotFoundException {
		// First check cache
		Class c = (Class)myLoaded.get(name);
		if (c == null) {
		    // Load class bytes from jar file
			byte[] b = loadBytes(name.replace('.', '/')+".class");
			c = defineClass(name, b, 0, b.length);
			if (c == null)
			    throw new ClassNotFoundException(name);
			myLoaded.put(name, c);
		}
		return c;
	}

	protected URL findResource(String name) {
		URL result = null;
		// Only forms the jar URL without checking that the entry exists, and returns null when the
		// URL cannot be formed.
		String jarName = "jar:file:"+myJarFile+"!/"+name;
		try {
			result = new URL(jarName);
		} catch (Exception e) {
			// Ignore the exception for the mo
		}
		return result;
	}

	private byte[] loadBytes(String name) throws ClassNotFoundException {
		byte[] result = null;
		String jarName = "jar:file:"+myJarFile+"!/"+name;
		try {
			URL url = new URL(jarName);
			InputStream stream = url.openStream();
			JarURLConnection conn = (JarURLConnection)url.openConnection();
			// The entry's recorded size sets the buffer length, and the bytes are then read one at
			// a time from the separately opened stream; any I/O failure becomes
			// ClassNotFoundException.
			int size = (int)conn.getJarEntry().getSize();
			result = new byte[size];
			for (int i = 0; i < size; i++)
				result[i] = (byte)stream.read();
			stream.close();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
		return result;
	}

	private Map myLoaded = new HashMap();
	private String myJarFile = System.getProperty("user.dir");
}
