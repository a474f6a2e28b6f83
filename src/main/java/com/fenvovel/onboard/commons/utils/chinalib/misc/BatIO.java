/*
 * Stores a list of strings as a UTF-8 text file and reads it back. write emits a "head" line and
 * then one line per item, and the readers discard the first line and every blank line. Items
 * therefore come back in order, minus empty ones, provided none contains a line break. I/O errors
 * are printed and swallowed, so a failed read gives the caller an empty list.
 */
package com.fenvovel.onboard.commons.utils.chinalib.misc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class BatIO {

	/*
	打开文件并读取全部文件返回List<>
	*/
	public static List<String> read(String _filepath) {
		List<String> liall = new ArrayList<String>();
		try {
			File file = new File(_filepath);
			InputStreamReader read = new InputStreamReader(new FileInputStream(file),"utf-8");
			// If opening the file throws, the still-empty list is returned.
			liall = read(read);
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return liall;
		
	}
	
	/*
	读取熟悉的InputStreamReader得到List<String>这样的Array
	*/
	public static List<String> read(InputStreamReader _read) {
		List<String> liall = new ArrayList<String>();
		String line;
		try {
			BufferedReader br = new BufferedReader(_read);
			// first line is the header written by write()
			line = br.readLine();
			while (true) {
				line = br.readLine();
				if ((line != null) && (!line.equals(""))) {
					liall.add(line);
				}
				if (line == null) {
					break;
				}
			}
			br.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			// Lines read before the failure are dropped, so a caller never gets part of a file.
			liall.clear();
		}
		finally {
			IOUtils.closeQuietly(_read);
		}
		return liall;
	}
	/**
	写入List<String>类型的数据到文件
	*/
	public static void write(String _filepath, List<String> _li_item) {
		BufferedWriter bf = null;
		try {
			bf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(_filepath)), "utf-8"));
			bf.write("head" + "\n");
			for (String item : _li_item) {
				bf.write(item + "\n");
			}
			bf.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(bf);
		}
	}


}
