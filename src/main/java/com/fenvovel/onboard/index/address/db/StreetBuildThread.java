/*
 * Runs one index creator's folder-and-schema create on its own thread under the given name, which
 * BucketObjectIOCache uses to name its temporary folder.
 */
package com.fenvovel.onboard.index.address.db;

import java.io.File;

public class StreetBuildThread extends Thread {
	private AbstractIndexCreator obj = null;
	File indexFolderParameter = null;
	String schemaNameParameter = null;
	String threadNameParameter = null;
	public StreetBuildThread(AbstractIndexCreator objParameter, File indexFolderParameter, String schemaNameParameter, String threadNameParameter) {
		this.obj = objParameter;
		this.indexFolderParameter = indexFolderParameter;
		this.schemaNameParameter = schemaNameParameter;
		this.threadNameParameter = threadNameParameter;
	}
	public AbstractIndexCreator getIndexCreator() {
		return obj;
	}
	@Override
	public void run() {
		Thread.currentThread().setName(threadNameParameter);
		try {
			obj.create(indexFolderParameter, schemaNameParameter);
		} catch (Throwable e) {
			e.printStackTrace();
			// Any error or exception prints its trace and ends the JVM with status 1, stopping
			// every other build thread as well.
			System.exit(1);
		}
	}
}
