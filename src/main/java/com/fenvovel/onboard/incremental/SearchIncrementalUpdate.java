package com.fenvovel.onboard.incremental;

import java.util.Map;

/**
 * <Pre>
 * The Incremental Update Interface
 * Define the services to execute incremental update for a certain layer(POI/ADDRESS/FEATURE)
 * Provide the 3 steps of incremental update procedure.
 *
 */
public interface SearchIncrementalUpdate {

    /**
     * Initialize the incremental update launch flag and cache data context.
     *
     * @param rootPath           the root path of data folder
     * @param workPath           the path used as working directory.
     * @param dataContextContent the list of data for index, including boundary file name and index space code.
     * @return a table with code, message key paris
     * code -> [INIT_SUCCEEDED(0),INIT_FAILED(1),INIT_TEMP_FOLDER_FAILED(2)]
     * if the code is one of [INIT_SUCCEEDED(0)], the message will be null
     * if the code is one of [INIT_FAILED(1),INIT_TEMP_FOLDER_FAILED(2)], the message will tell more about the error.
     */
    Map<String, String> initialise(String rootPath, String workPath, String dataContextContent);

    /**
     * Same contract as the three-argument form with an extra isWeb value passed as a string. How
     * it is read depends on the implementation.
     */
    Map<String, String> initialise(String rootPath, String workPath, String isWeb, String dataContextContent);

    /**
     * Get index spaces information.
     *
     * @param workPath the path used as working directory
     * @return the list of spaces available for index
     */
    SpaceInfo[] getSpaceInfo(String workPath);

    /**
     * Prepare change set from the list of update packages, such as delta file location.
     *
     * @param changeSetInfos the change set information including space code and change files.
     * @param workPath       the path used as working directory.
     * @return a table with code, message paris
     * code -> [JOB_SUCCEEDED(0),JOB_FAILED(1),JOB_INTERRUPT(2),DATA_NOT_AVAILABLE(3)]
     * if the code is one of [JOB_SUCCEEDED(0)], the message will be binary string for previous job abort call recovery.
     * if the code is one of [JOB_FAILED(1),JOB_INTERRUPT(2)], the message will tell more about the error.
     * if the code is one of [DATA_NOT_AVAILABLE(3)], the message will be the space codes that the delta package is not available.
     */
    PrepareResponse prepare(ChangeSetInfo[] changeSetInfos, String workPath);

    /**
     * Clean up current change set directory for building or abort preparing.
     *
     * @param workPath the path used as working directory.
     * @return a status with code and message
     * code -> [CLEAN_SUCCEEDED(0),CLEAN_FAILED(1)]
     */
    Status cleanup(String workPath);

    /**
     * Set or Clear abort flag while preparing for incremental update.
     *
     * @param isAborted the abort flag, TRUE means aborted, FALSE means restore
     */
    void setAbortFlag(boolean isAborted);
    
    /**
     * Get the total size of flat data files for specified index spaces and the path of current folder.
     *
     * @param spaceCodes the list of index spaces
     * @return the size
     */
    long getTotalSpaceSize(String[] spaceCodes, long currentIncrementalLuceneSize, String workPath);
    
    /**
     * The layer this updater serves. In IncrementalUpdate it is fixed by the constructor and
     * chooses the root path, the path layout and the Lucene ID field.
     */
    IncrementalService.LayerType getLayer();

}
