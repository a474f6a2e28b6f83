package org.apache.lucene.codecs.unified;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * meta information about current build, including region, program, version, phase, build time, quarter
 * It will be loaded from metainfo.properties
 */
public class MetaInfo
{
	/**
	 * metainfo properties keys, all of which must be present
	 */
	enum MetaKey
	{
		/**
		 * All six names must appear as keys exactly as written here.
		 */
		REGION, PROGRAM, VERSION, PHASE, BUILD_TIME, QUARTER
	}

	public static final String METAINFO_FILE = "metainfo.properties";

	private Properties configuration;

	/**
	 * load meta information
	 * 
	 * @param file metainfo.properties path
	 * @throws Exception
	 *             when the file cannot be found or invalid parameters
	 */
	public MetaInfo(File file) throws Exception 
	{
		// With a null file, configuration stays null, so every getter throws NullPointerException.
		if (file != null)
		{
			try
			{
				configuration = new Properties();
				FileInputStream in = new FileInputStream(file);
				try
				{
					// Properties.load(InputStream) reads the file as ISO 8859-1.
					configuration.load(in);
				}
				finally
				{
					// The stream is closed before the check, so it is released even when a key is
					// missing.
					try { in.close(); } catch (IOException ignored) {}
				}
				// A missing key raises IllegalArgumentException, which is rethrown below as
				// Exception with it as the cause.
				checkParamenters();
			} 
			catch (IOException ioe)
			{
				throw new Exception("Can't load " + file.getAbsolutePath(), ioe);
			}
			catch (IllegalArgumentException e)
			{
				throw new Exception("metainfo.properties contains error", e);
			}
		}
	}

	/**
	 * check that the parameters are properly set
	 * 
	 * @throws IllegalArgumentException when a key is missing
	 */
	private void checkParamenters() throws IllegalArgumentException
	{
		// check all the parameters are initialized
		for (MetaKey key : MetaKey.values())
		{
			// Only an absent key fails; a key present with an empty value passes.
			if (configuration.getProperty(key.name()) == null)
				throw new   IllegalArgumentException(key.name() + " is empty");
		}
	}

	/**
	 * @return region
	 */
	public String getRegion()
	{
		return configuration.getProperty(MetaKey.REGION.name());
	}

	/**
	 * @return program (index type)
	 */
	public String getProgram()
	{
		return configuration.getProperty(MetaKey.PROGRAM.name());
	}

	/**
	 * @return version
	 */
	public String getVersion()
	{
		return configuration.getProperty(MetaKey.VERSION.name());	
	}

	/**
	 * @return phase
	 */
	public String getPhase()
	{
		return configuration.getProperty(MetaKey.PHASE.name());
	}
	
	public String getQuarter(){
		return configuration.getProperty(MetaKey.QUARTER.name());
	}

    /**
     * @return build time
     */
    public String getBuildTime()
    {
        return configuration.getProperty(MetaKey.BUILD_TIME.name());
    }
}
