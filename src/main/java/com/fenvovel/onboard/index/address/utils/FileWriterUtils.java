/*
 * Keeps one UTF-8 PrintWriter per file path, shared by all callers. The writer is created on first
 * request, together with any missing parent directories. close and closeAll only close writers:
 * entries stay in the map, so a later request for a closed path returns the same closed writer.
 */
package com.fenvovel.onboard.index.address.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class FileWriterUtils
{
	private static final Logger logger = Logger.getLogger(FileWriterUtils.class);
	private static ConcurrentMap<String, PrintWriter> writerMap = new ConcurrentHashMap<String, PrintWriter>();

	/**
	 * Locking on the map makes the lookup and the creation one step, so two threads never open the
	 * same path twice. FileOutputStream truncates an existing file. If creation fails, the error
	 * is logged and the whole process exits.
	 */
	public static PrintWriter getPrintWriter(String path)
	{
		synchronized (writerMap)
		{
			PrintWriter writer = writerMap.get(path);
			if (writer == null)
			{
				try
				{
					File file = new File(path);
					if (!file.getParentFile().exists())
					{
						file.getParentFile().mkdirs();
					}

					File file2 = new File(path);
					if (!file2.exists())
					{
						file2.createNewFile();
					}
					writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
					writerMap.put(path, writer);
				}
				catch (Exception e)
				{
					logger.error("Could not wirte delete file for incremental", e);
					System.exit(-1);
				}
			}

			return writer;
		}
	}

	public static void close(String path)
	{
		PrintWriter writer = writerMap.get(path);
		if (writer != null)
		{
			writer.close();
		}
	}

	public static void closeAll()
	{
		for (PrintWriter writer : writerMap.values())
		{
			if (writer != null)
			{
				writer.close();
			}
		}
	}
}
