/*
 * Downloads a gzip-compressed tar archive over HTTP, extracts it under
 * <indexfolder>/uncompressedZip, then walks the extracted layer/region/edition folders to build
 * one SpaceData per edition and hands them all to PublishData in a single call. main fixes the
 * order: parse arguments, downloadAndUnzip, publish, and, only when publishing succeeded and env
 * is not DEV, store the tempo path against the publish ID. createSpaceData fills the shared state
 * the later steps read: datalayer, which publish needs to build its publisher, and publishID and
 * schema, taken from the first publishMetaInfo.txt that carries a PUBLISH_ID.
 */
package com.fenvovel.onboard.index.incremental;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.database.sql.publishmeta.DBPublishMeta;
import com.fenvovel.datapublisher.datatype.DataFile;
import com.fenvovel.datapublisher.datatype.DataLayer;
import com.fenvovel.datapublisher.datatype.SpaceData;
import com.fenvovel.onboard.incremental.util.PathUtil;
import com.fenvovel.onboard.index.utils.PublishData;
import com.fenvovel.spaceid.SpaceIdCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Publishes the index found at the tempo path.
 * 1) Downloads the tar.gz file from tempoPath and un-zips it into <indexfolder>/uncompressedZip
 * 2) Publishes the extracted indexes, using uploadServer if given
 */
public class PublishIncrementalIndexTempo {

	private String tempoPath;
    private String uploadServer;
    /**
     * Default extraction root, replaced only when the constructor receives a non-null folder.
     */
    private String indexfolder = "/home/poiuser/onboard/denali/14q3/onboard";
    private SpaceIdCreator spaceIdCreator = SpaceIdCreator.getInstance();
    
    /**
     * Both dates are parsed as yyyy-MM-dd into epoch milliseconds and become the same time range
     * on every SpaceData built.
     */
    private String start = "2014-10-01";
    private String end = "2014-12-31";
    
    /**
     * Set by createSpaceData from the top-level folder name; publish reads it after that call, so
     * the two must run in that order.
     */
    DataLayer datalayer = null;
    private int publishID;
    /**
     * Stays true until a meta file actually holds PUBLISH_ID; until then publishID keeps its int
     * default of 0.
     */
    private boolean notFoundPublishId = true;
    private String env=  "DEV";
    /**
     * Sent as the version part of each tag; stays "UNKNOWN" unless a meta file sets
     * CURRENT_DB_SCHEMA.
     */
    private String schema="UNKNOWN";
    
    public PublishIncrementalIndexTempo(String tempoPath, String uploadServer, String env, String indexfolder) {
        this.tempoPath = tempoPath;
        this.uploadServer = uploadServer;
        this.env = env;
        if(indexfolder != null) {
        	this.indexfolder = indexfolder; 
        }
    }
    
    
    /**
     * Downloads the content that is there in the tempo path 
     * @throws Exception
     */
    public void downloadAndUnzip() throws Exception {
    	if(tempoPath == null) {
    		throw new Exception("TempoPath not specified");
    	}
        CloseableHttpClient client = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(tempoPath);

        TarArchiveEntry tarballEntry = null;
        TarArchiveInputStream tarInputStream = null; 
        GzipCompressorInputStream gzip = null;
        try {
        int BUFFER_SIZE = 8192;
		File uncompressedZipFloder = new File(indexfolder, "uncompressedZip");
		
		// Removing earlier output matters because createSpaceData rejects an extraction folder
		// holding more than one top-level entry.
		FileUtils.deleteQuietly(uncompressedZipFloder);
		FileUtils.forceMkdir(uncompressedZipFloder);
		
		InputStream is = null;
		HttpResponse response = client.execute(request);
		is =  response.getEntity().getContent();
		
		// The stream chain is HTTP body, then gunzip, then tar; entries are read in archive order
		// as they arrive.
		gzip = new GzipCompressorInputStream(is);
        tarInputStream = new TarArchiveInputStream(gzip);
        
        // Now lets extract everything from this tempo path into the Uncompressed folder
        while (null != (tarballEntry = tarInputStream.getNextTarEntry())) {
            if (tarballEntry.isDirectory()) {
                // Every entry name goes through resolveEntry, so a directory or file can only be
                // created inside the extraction folder.
                resolveEntry(uncompressedZipFloder, tarballEntry.getName()).mkdir();
            } else {
                byte[] readContent = new byte[BUFFER_SIZE];
                // The parent folder must already exist, which holds when the archive lists
                // directory entries before their files; otherwise FileOutputStream throws and the
                // whole download fails.
                FileOutputStream fos = new FileOutputStream(resolveEntry(uncompressedZipFloder, tarballEntry.getName()));

                try {
                int readLen = 0;
                // read returns -1 at the end of the current entry, not the whole archive, so this
                // loop copies exactly one file.
                while ((readLen = tarInputStream.read(readContent, 0, BUFFER_SIZE)) > -1) {
                    fos.write(readContent, 0, readLen);
                }
                } finally {
                    fos.close();
                }
                
            }
        }
        tarInputStream.close();
        } finally {
            client.close();
            // Runs even when extraction throws before tarInputStream.close is reached, so the gzip
            // layer is still closed.
            IOUtils.closeQuietly(gzip);
        }
    }
    
    /**
     * Resolves an archive entry name against the extraction folder, making sure it stays inside it
     */
    private static File resolveEntry(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        // Canonical paths resolve ".." and symbolic links before the check: the entry "../x" under
        // /idx/uncompressedZip becomes /idx/x and is rejected.
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator keeps a sibling such as /idx/uncompressedZipOther from passing a
        // plain prefix test; the base folder itself is allowed.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Archive entry is outside of the extraction folder: " + entryName);
        }
        return target;
    }
    
    
    /**
     * Find the Publish ID
     * @param metaInfoFile
     * @throws IOException 
     */
    private void findPublishId(File metaInfoFile) throws IOException {
    	FileInputStream propInput = new FileInputStream(metaInfoFile);
    	Properties prop= new Properties();
    	try {
    		prop.load(propInput);
    	} finally {
    		propInput.close();
    	}
    	if(prop.getProperty("PUBLISH_ID") != null) {
    		// A PUBLISH_ID value that is not an integer throws NumberFormatException and stops
    		// createSpaceData.
    		publishID = Integer.parseInt(prop.getProperty("PUBLISH_ID"));
    		notFoundPublishId = false;
    	}
    	// Each meta file read replaces schema, so the value used in a tag is whatever was last
    	// read before that edition's tag is built.
    	if(prop.getProperty("CURRENT_DB_SCHEMA") != null) {
    		schema = prop.getProperty("CURRENT_DB_SCHEMA");
    	}
    	
    }
    
    
    public static void main(String[] args) throws Exception {
    	
        PublishIncrementalIndexTempo publishTempoIndex = readCmdLineArgs(args);
        publishTempoIndex.downloadAndUnzip();
        boolean publishSuccess = publishTempoIndex.publish();
        
        // env is never null here, because readCmdLineArgs exits when it is missing.
        if(publishSuccess && !publishTempoIndex.env.equalsIgnoreCase("DEV")) {
	        publishTempoIndex.updatePublishMeta();
        }
        
    }
    
    /**
     * Update the meta table
     */
    private void updatePublishMeta() {
    	DBPublishMeta.updateTempoPath(publishID, tempoPath);
    }

    
    /**
     * Creates spacedata to publish indexes
     */
    private SpaceData[] createSpaceData() throws Exception {
        String unzipFolder = indexfolder + File.separator + "uncompressedZip";
    	File fileUnzip = new File(unzipFolder);
    	File [] getLayer = fileUnzip.listFiles();
    	// More than one entry is rejected; an empty folder gets past this check and then fails at
    	// getLayer[0] with an index exception.
    	if(getLayer.length > 1) {
    		throw new Exception("We do not process multiple layers at once!");
    	} 
    	
    	File interestLayerFile = getLayer[0];
    	// A top folder named poi in any letter case selects POI; any other name is treated as
    	// ADDRESS.
    	if (interestLayerFile.getName().equalsIgnoreCase("poi")) {
    		datalayer = DataLayer.POI;
    	} else {
			datalayer = DataLayer.ADDRESS;
		}
    	String layerPath = unzipFolder + File.separator + interestLayerFile.getName(); 
        File[] getRegions = interestLayerFile.listFiles();
        List<SpaceData> spacedataList = new ArrayList<SpaceData>();
        String indexWhiteName = "";
        
        DataFile tmpDataFile;
        SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd");
        long recentStartms = simpDate.parse(start).getTime();
		long recentEndms = simpDate.parse(end).getTime();
		
        // The white-list name grows one dot-separated, lower-cased level per folder: poi/US/CA
        // becomes "poi." then "poi.us." and finally "poi.us.ca".
        indexWhiteName = getLayer[0].getName() + ".";
		for(File eachRegion : getRegions) {
			String eachRegionIndexWhiteName = "";
			String regionRegionPath = "";
			File indexFileParent;
			
			eachRegionIndexWhiteName += indexWhiteName  + eachRegion.getName().toLowerCase() + ".";
			regionRegionPath = layerPath + File.separator + eachRegion.getName();
			// A region with a single child folder that holds no files itself (address/us/street)
			// keeps its editions one level deeper; a single state folder (poi/US/CA) is an edition.
			if (eachRegion.listFiles().length == 1 && eachRegion.listFiles()[0].listFiles(PathUtil.fileFilter).length == 0) {
				File subregionFile = eachRegion.listFiles()[0];
				// In the deeper layout address/us/street/<edition> the name becomes
				// "address.us.street.<edition>".
				eachRegionIndexWhiteName += subregionFile.getName().toLowerCase() + ".";
				regionRegionPath += File.separator + subregionFile.getName();
				indexFileParent = subregionFile;
			} else {
				indexFileParent = eachRegion;
			}
			
			File[] toPublishIndex = indexFileParent.listFiles();
			
			for (File eachEdition : toPublishIndex) {
				String indexWhiteListFinal = eachRegionIndexWhiteName;
				String editionPath = regionRegionPath;
				editionPath += File.separator + eachEdition.getName();
				indexWhiteListFinal += eachEdition.getName().toLowerCase();
				File[] indexFileList = eachEdition.listFiles();	
				// Built from the region and edition names, a country region by its ISO3 code as
				// CreateIncrementalIndex names the space (poi/US/CA gives USA_CA); a subregion is
				// not part of the space code.
				ACCountry country = ACCountry.parseBasicCountry(eachRegion.getName());
				// When the region name is not a recognised country, the raw folder name is passed
				// to getSpaceCode instead of an ISO3 code.
				String space = spaceIdCreator.getSpaceCode(country == null ? eachRegion.getName() : country.getIso3Name(), eachEdition.getName());
				List<DataFile> datafileList = new ArrayList<DataFile>();
				for(File indexFile : indexFileList) {
					
					// Read the PublishID from the metaFile
					if(indexFile.getName().equalsIgnoreCase("publishMetaInfo.txt") && notFoundPublishId) {
						File tmpMetaFile = new File(editionPath + File.separator + indexFile.getName());
						findPublishId(tmpMetaFile);
					}
		        	System.out.println("For "+ eachRegion.getName() + " " + eachEdition.getName() + "  IndexFile is :" + indexFile.getName());
		        	// Every file in the edition, the meta file included, is published under that
		        	// edition's white-list name.
		        	tmpDataFile = new DataFile (new File(editionPath + File.separator + indexFile.getName()),indexWhiteListFinal);
		        	datafileList.add(tmpDataFile);
		        }
				
				// The meta file of this same edition is read in the loop above before the tag is
				// built, so its schema already shows here.
				String tagStr = "{region:" + space + ", version:" + schema 
			    		+ ", date:" + new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date(System.currentTimeMillis()))
			    		+ "}";
				
				SpaceData tmpSpaceData = new SpaceData(datalayer, space, recentStartms, recentEndms, 
						datafileList.toArray(new DataFile[datafileList.size()]), -1, tagStr);
				spacedataList.add(tmpSpaceData);
			}
			
		}
        SpaceData [] spacedataArr = new SpaceData[spacedataList.size()];
        spacedataList.toArray(spacedataArr);
        return spacedataArr;
    }

    /**
     * Publish each of the index
     * @throws Exception 
     */
    private boolean publish() throws Exception {
        
    	SpaceData[] datas = createSpaceData();
        long responseCode = -1;
        PublishData publisher = null;
        
        // With no editions found, nothing is published and the meta table is left alone.
        if(datas.length == 0) {
        	return false;
        }
        
        // An empty uploadServer string is treated the same as an absent one.
        if (uploadServer != null && !uploadServer.isEmpty()) {
            publisher = new PublishData(datalayer, uploadServer);
        } else {
            publisher = new PublishData(datalayer);
        }
        responseCode = publisher.publish(datas);

        // Only a response code of exactly 200 counts as success; any other value returns false.
        if (responseCode == 200) {
            return true;
        }
        return false;
    }

    /**
     * Reads command line arguments
     */
    private static PublishIncrementalIndexTempo readCmdLineArgs(String[] args) throws Exception {
        String tempPath = null;
        String uploadServer = null;
        String env = null;
        String indexFolder = null;
        
        for (int i = 0; i < args.length; i++) {
            int index1 = args[i].indexOf('=');
            int index2 = args[i].indexOf("--");
            // printHelp exits the process, so the substring calls below only run on "--name=value"
            // input; index1 < 4 rejects names shorter than two characters such as "--x=1".
            if (index1 < 0 || index2 != 0 || index1 < 4) {
                printHelp();
            }
            // Unknown names are ignored, and a repeated name keeps its last value.
            String argName = args[i].substring(2, index1);
            String argValue = args[i].substring(index1 + 1);

            if ("tempoPath".equals(argName)) {
                tempPath = argValue;
            } else if ("uploadServer".equals(argName)) {
                uploadServer = argValue;
            } else if ("env".equals(argName)) {
                env = argValue;
            } else if ("indexFolder".equals(argName)) {
                indexFolder = argValue;
            }
        }
        // uploadServer is the only optional argument; the other three must all be given.
        if (tempPath == null || indexFolder == null || env == null) {
            printHelp();
        }

        return new PublishIncrementalIndexTempo(tempPath, uploadServer, env, indexFolder);
    }

    private static void printHelp() {
        System.out.println(" For delta index publish....");
        System.out.println("program --tempoPath=<path to the tar.gz file>  --uploadServer=<optional> --env=<DEV|RC>");
        // Exits with status 1, so the caller never receives a partly built instance.
        System.exit(1);
    }

}
