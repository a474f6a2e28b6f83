/*
 * Compresses a delta index tree into archives, driven by command-line arguments. main reads
 * --indexPath, --region and --layer into an instance, then sends CN regions to fixed CN subpaths
 * and all other regions to a walk over the layer's folder. Each chosen folder goes through
 * zipDirectory, which archives it if it has entries and then deletes it, so afterwards the tree
 * holds archives in place of those folders. IOExceptions from zipping or deleting are printed, and
 * the walk goes on.
 */
package com.fenvovel.onboard.index.incremental;

import com.fenvovel.onboard.incremental.IncrementalService;
import com.fenvovel.onboard.incremental.IncrementalService.LayerType;
import com.fenvovel.onboard.incremental.util.PathUtil;
import com.fenvovel.onboard.incremental.util.ZipFileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Zips the directories of a delta index, one archive per directory.
 */
public class CompressIncrementalIndex {
 
	private String indexPath;
	
	/**
	 * The constructor always overwrites this default; only main reads it, to choose the CN branch
	 * in any letter case.
	 */
	private  String  region = "NA";

	/**
	 * Selects which folder layout the compress methods walk; a layer matching none of their
	 * branches leaves the tree untouched.
	 */
	IncrementalService.LayerType layer = null;
	
	public CompressIncrementalIndex(String indexPath,IncrementalService.LayerType layer,String region){
		this.indexPath = indexPath;
		this.region = region;
		this.layer = layer;
	}
	
	/*
	  program  --indexPath=<local index path>  --region=<NA|EU|CN> --layer=<POI|ADDRESS|KNOWLEDGE> 
	 * */
	public static void main (String args[] ) throws  Exception {
	    // printHelp exits the process with status 1 on malformed or missing arguments, so all
	    // three fields are set when this returns.
	    CompressIncrementalIndex index  = readCmdLineArgs(args);
		
	    if("CN".equalsIgnoreCase(index.region)) {
		  index.compressCNDelta();
	    }else {
		  index.compressDeltaIndex();
	    }
	}

	
	private static CompressIncrementalIndex readCmdLineArgs(String args[]) throws Exception {
		String indexPath = null;
		String  region = null;
		LayerType layer = null;
		
		for (int i = 0; i < args.length; i++) {
		   int idxOfEqual =   args[i].indexOf('=');
		   int  dashidx =args[i].indexOf("--");
		   // Each argument must start with -- and have its = at index 3 or later, so the key has
		   // at least one character; --=x fails with index 2. printHelp ends the process, so a bad
		   // argument never reaches the substring calls.
		   if ( idxOfEqual < 0 ||  dashidx != 0 || idxOfEqual < 3) { 
			  printHelp();
		   }
		   
		    // For --region=CN the = is at index 8, giving key region and value CN. Unknown keys
		    // are ignored, and a repeated key keeps its last value.
		    String key = args[i].substring(2, idxOfEqual);
		    String value  = args[i].substring(idxOfEqual + 1);
		    if("indexPath".equals(key)) { 
		    	indexPath = value;
		    }else if("layer".equals(key) ) {
		    	// The command-line name knowledge stands for ENTITY_INSIGHTS; other values are
		    	// upper-cased and looked up by enum name, so an unknown name makes valueOf throw
		    	// IllegalArgumentException out of main.
		    	if("knowledge".equalsIgnoreCase(value)) {
		    		layer = LayerType.ENTITY_INSIGHTS;
		    	}else {
		    		layer = LayerType.valueOf(StringUtils.upperCase(value));
		    	}
		    }else if ("region".equals(key)) {
		    	region = value;
		    }
		}
		    
		if( indexPath ==null || region ==null || layer ==null  ){
				printHelp();
		}
		return new CompressIncrementalIndex(indexPath,layer,region);
	   
	}
		    
	private static void printHelp() {
	    System.out.println( " For compressed delta  index publish....");
		System.out.println("program  --indexPath=<local index path>  --region=<NA|EU|CN> --layer=<POI|ADDRESS|KNOWLEDGE>");
		// Stopping the JVM here is what keeps the callers from going on with bad arguments.
		System.exit(1);
		    
	}
     
	 private void compressDeltaIndex() {
		 if(LayerType.POI.equals(layer) ) {
			 compressByLayer(indexPath,"poi");
	     }else if(LayerType.ADDRESS.equals(layer)) {
	    	 compressByLayer(indexPath,"address");
	     }else if (LayerType.ENTITY_INSIGHTS.equals(layer)) {
				// The knowledge layer is one level deep: each direct subfolder becomes its own
				// archive.
				File indexFolder = new File(indexPath,"knowledge");
				File incrementalFolderList[] =  indexFolder.listFiles(PathUtil.dirFilter);
				for(File f : incrementalFolderList ){
					zipDirectory(f);
				}
			} 
	 }
	 
	 
	 // Zips the directories three levels below <indexPath>/<layerName>, or the two-level folder
	 // when it holds the files itself, removing empty parents
	 private void compressByLayer(String indexPath,String layerName) {
			

		    
		 File indexFolder  = new File(indexPath,layerName);	    
		 File subfolderList[] = indexFolder.listFiles(PathUtil.dirFilter);
		 for (File f : subfolderList) {
		  File sList[] =f.listFiles(PathUtil.dirFilter);
		   
		    // A second-level folder with no subfolders is deleted along with any files in it;
		    // otherwise each of its subfolders is checked one level further down.
		    if( sList.length > 0 ){
			
			 for(File s : f.listFiles(PathUtil.dirFilter) ) {
				File zipFileList[] = s.listFiles(PathUtil.dirFilter);
			    if( zipFileList.length > 0){
			
		            for(File zipFolder : zipFileList ) {
		    	        zipDirectory(zipFolder);
		
			        }
			
			     }else {
				        // A state folder that holds the index files itself (the POI delta of
				        // CreateIncrementalIndex, <indexPath>/poi/<CC>/<STATE>) becomes <STATE>.zip;
				        // an empty one is removed without an archive.
				        zipDirectory(s);
		          }
			 }
		   }else {
			 System.out.println("Empty directory found ["+f.getAbsolutePath()+"]");
		        try {
		            FileUtils.deleteDirectory(f);
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		   }
		 }
		
	}
	 public void compressCNDelta() {
		 // CN folders sit at fixed paths: address/admin is archived whole, while street, POI and
		 // knowledge archives are made per direct subfolder.
		 if (LayerType.ADDRESS.equals(layer) ) {
			 	
				//for address/admin
				zipDirectory(new File(indexPath, "address/admin"));
				
				//for address/cn/street
				File indexFolder = new File(indexPath, "address/cn/street");
				File incrementalFolderList[] =  indexFolder.listFiles(PathUtil.dirFilter);
				for(File f : incrementalFolderList) {
					zipDirectory(f);
				}
	      } else if(LayerType.POI.equals(layer) ) {
	  		
	      		File indexFolder = new File(indexPath, "poi/CN");
				File incrementalFolderList[] =  indexFolder.listFiles(PathUtil.dirFilter);
				for(File f : incrementalFolderList) {
					zipDirectory(f);
				}
	      } else if(LayerType.ENTITY_INSIGHTS.equals(layer) ) {
		  		
			  File indexFolder = new File(indexPath, "knowledge");
			  File incrementalFolderList[] =  indexFolder.listFiles(PathUtil.dirFilter);
			  for(File f : incrementalFolderList ){
					zipDirectory(f);
			  }
	     }
	}
	 
	/**
	 * Archives a folder only when it has entries, then deletes it either way; a path that is not a
	 * directory gets only the log line. IOExceptions are printed rather than thrown, so one failed
	 * folder does not stop the caller's loop.
	 */
	private void zipDirectory(File zippedFolder){
		System.out.println("zipping folder ["+ zippedFolder.getAbsolutePath() + "]");
         try{
         if( zippedFolder.isDirectory() ){
         if(zippedFolder.list().length > 0){

        	ZipFileUtil.zipDir(zippedFolder);
         }else {
                System.out.println("Empty directory found ["+zippedFolder.getAbsolutePath()+"]");
        		
         }
        
        
         // Deletion comes after zipDir returns, so the folder is removed only once the archive
         // call has finished without an exception.
         FileUtils.deleteDirectory(zippedFolder);
        }
		         
    }catch(IOException e) {
 	    e.printStackTrace();
    } 
	}
}
