/*
 * Loads a Properties set from a classpath resource and writes one back to a plain file path on
 * disk. loadProperties resolves the name through this class's own class loader via
 * getInputStreamFrom and closes the stream it opened on every path. updateProperties writes to a
 * filesystem path, not the classpath, and reports success as a boolean instead of throwing.
 */
package com.fenvovel.onboard.commons.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader {

	public static Properties loadProperties(String fullFileName)
			throws Exception {
		Properties properties = null;
		InputStream is = null;
		try {
			is = getInputStreamFrom(PropertiesLoader.class.getClassLoader(),
					fullFileName);
			// A null stream covers a null name, a name with no matching resource, and an I/O error
			// while opening the resource.
			if (is == null) {
				System.out.println("failed to load " + fullFileName);
				throw new FileNotFoundException();
			}
			properties = new Properties(); // key value store
			properties.load(is);// load from the input stream
		} catch (Exception exception) {
			String message = "make sure the properties file " + fullFileName
					+ " is under classs path";
			System.out.println(message);
			throw new Exception(message);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return properties;
	}
	
	public static boolean updateProperties(String path, Properties properties){

        // Stays false unless store completes; an error while closing is printed but does not
        // change the result.
        boolean stored = false;
		FileOutputStream oFile = null;
        try {
            oFile = new FileOutputStream(path);
            properties.store(oFile, "");
            stored = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
      
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(oFile != null){
                try {
                    oFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stored;
    }

	/**
	 * make sure the file is under classpath
	 */
	public static InputStream getInputStreamFrom(ClassLoader classLoader,
			String resourceName) {
		if (classLoader == null || resourceName == null) {
			return null;
		}
		InputStream is = null;

		try {
			is = classLoader.getResource(resourceName) == null ? null
					: classLoader.getResource(resourceName).openStream();
		} catch (IOException e) {
			System.out.println("Exception occur when reading " + resourceName);
			e.printStackTrace();
		}
		return is;
	}
}
