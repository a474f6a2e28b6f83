/*
 * Prepares publish metadata for a built index. The layer schema version is read from the first
 * line of the current region's indexVersion.txt. It is then combined with a ProductMeta either
 * into a key=value file in a code directory or into a new PublishMeta record stored through
 * DBPublishMeta. Loose product, space, layer and quarter names are also turned into the canonical
 * keys used to look up a ProductMeta.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.IndexType;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.database.containers.publishmeta.PublishMeta;
import com.fenvovel.database.sql.publishmeta.DBProductMeta;
import com.fenvovel.database.sql.publishmeta.DBPublishMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.index.incremental.CreateIncrementalIndex;
import com.fenvovel.spaceid.SpaceIdCreator;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;

public class IndexPublishHelper {

    private static SpaceIdCreator spaceid_creator = SpaceIdCreator.getInstance();

    /**
     * Writes publishMetaInfo.txt in code_dir in UTF-8, replacing any existing file. SPACE_ID is
     * written empty unless both countryCode and spaceName are given, and the INDEX_TYPE,
     * PUBLISH_ID and LAYER_ID lines are omitted when publish is null.
     */
    public static void createPublishMetaFile(ACCountry countryCode, String spaceName, ProductMeta product, PublishMeta publish, String code_dir)
            throws IOException {

        String index_version = getLayerSchemaVersion();

        String publishSpecFilePath = code_dir + "/publishMetaInfo.txt";

        PrintWriter specWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(publishSpecFilePath), "UTF-8"));

        specWriter.println("APP_ID=" + product.getProduct().toString());
        specWriter.println("BASE_DB_SCHEMA=" + product.getPreSchema());
        specWriter.println("CURRENT_DB_SCHEMA=" + product.getCurSchema());
        specWriter.println("DATA_VENDOR=HERE");
        specWriter.println("LAYER_SCHEMA_VERSION=" + index_version);
        specWriter.println("PRODUCT_ID=" + product.getId());

        String spaceID = "";
        if (countryCode != null && spaceName != null) {
            spaceID = spaceid_creator.getSpaceCode(countryCode.getName(), spaceName);
        }
        specWriter.println("SPACE_ID=" + spaceID);

        if (publish != null) {
            specWriter.println("INDEX_TYPE=" + publish.getIndex_type());
            specWriter.println("PUBLISH_ID=" + publish.getId());
            specWriter.println("LAYER_ID=" + publish.getLayer_id());
        }

        specWriter.close();
    }

    /**
     * Writes the same file with an empty SPACE_ID.
     */
    public static void createPublishMetaFile(ProductMeta product, PublishMeta publish, String code_dir) throws IOException {
        createPublishMetaFile(null, null, product, publish, code_dir);
    }

    /**
     * Stores the record first and then sets the id returned by DBPublishMeta.createPublishMeta, so
     * the returned object carries its database id.
     */
    public static PublishMeta createPublishMetaObject(ProductMeta product, IndexType type) throws IOException {

        String index_version = getLayerSchemaVersion();

        PublishMeta publish = new PublishMeta();
        publish.setApp_id(product.getProduct().toString());
        publish.setBase_db_schema(product.getPreSchema());
        publish.setCurrent_db_schema(product.getCurSchema());
        publish.setData_vendor("HERE");
        publish.setIndex_type(type);
        publish.setLayer_id(product.getLayer().toString());
        publish.setLayer_schema_version(index_version);
        publish.setProduct_id(product.getId());
        String publish_id = DBPublishMeta.createPublishMeta(publish);
        publish.setId(publish_id);
        return publish;
    }

    /**
     * Only the first line is read, so the version must be on line one; an empty resource gives
     * null. The reader decodes with the platform default charset.
     */
    private static String getLayerSchemaVersion() throws IOException {
        BufferedReader versionReader = null;
        String version = null;
        versionReader = new BufferedReader(new InputStreamReader(CreateIncrementalIndex.class.getClassLoader().getResourceAsStream(
                "search/" + Region.getCurrentRegion() + "/indexVersion.txt")));
        try {
            version = versionReader.readLine();
        } finally {
            versionReader.close();
        }
        return version;
    }

    /**
     * Maps the accepted product aliases, ignoring case, to canonical names, e.g. "Ford" to
     * FORD_GEN3. Anything else gives null, and a null argument throws NullPointerException.
     */
    private static String validateProduct(String product) {
        if (product.equalsIgnoreCase("ford")) {
            return "FORD_GEN3";
        } else if (product.equalsIgnoreCase("denali")) {
            return "DENALI";
        } else if (product.equalsIgnoreCase("yangzi")) {
            return "YANGZI";
        } else {
            return null;
        }
    }

    /**
     * Accepts only the five space names listed, ignoring case, and returns them in upper case;
     * anything else gives null.
     */
    private static String validateSpaceID(String space_id) {
        if (space_id.equalsIgnoreCase("NA")) {
            return "NA";
        } else if (space_id.equalsIgnoreCase("EU")) {
            return "EU";
        } else if (space_id.equalsIgnoreCase("CN")) {
            return "CN";
        } else if (space_id.equalsIgnoreCase("SA")) {
            return "SA";
        } else if (space_id.equalsIgnoreCase("ANZ")) {
            return "ANZ";
        } else {
            return null;
        }
    }

    /**
     * Only upper-cases, so "2013q4" becomes "2013Q4"; the format is not checked, and null stays
     * null.
     */
    private static String validateQuarter(String quarter) {
        return StringUtils.upperCase(quarter);
    }

    /**
     * Both "addr" and "address" map to ADDR, the layer name later passed to LayerKey.valueOf.
     */
    private static String validateType(String type) {
        if (type.equalsIgnoreCase("poi")) {
            return "POI";
        } else if (type.equalsIgnoreCase("addr") || type.equalsIgnoreCase("address")) {
            return "ADDR";
        } else {
            return null;
        }
    }

    /**
     * An unrecognised name reaches valueOf as null.
     */
    public static GlobalNaming.SpaceKey getSpaceKey(String spaceName) {
        return GlobalNaming.SpaceKey.valueOf(validateSpaceID(spaceName));
    }

    public static GlobalNaming.ProductKey getProductKey(String productName) {
        return GlobalNaming.ProductKey.valueOf(validateProduct(productName));
    }

    /**
     * Returns the product meta for input parameters
     * 
     * @param product This can be one the following (FORD_GEN3,DENALI,YANGZI)
     * @param space This can be (NA, EU, CN, SA, ANZ)
     * @param type This can be (POI, ADDRESS)
     * @param quarter (2013Q4)
     * @throws SearchFlowException if any parameter is invalid
     */
    public static ProductMeta getProductMeta(String product, String space, String type, String quarter) throws SearchFlowException {
        
        System.out.println("Calling product meta with - "+product+" "+space+" "+type+" "+quarter);
        
        // Product, space and type must be non-null, since their validators call equalsIgnoreCase
        // on them. A null quarter or any unrecognised name reaches the else branch and throws
        // SearchFlowException. For ("ford", "na", "address", "2013q4"), the lookup uses FORD_GEN3,
        // NA, ADDR and 2013Q4.
        String product_id = validateProduct(product);
        String space_id = validateSpaceID(space);
        String quarter_id = validateQuarter(quarter);
        String type_id = validateType(type);

        if (product_id != null && space_id != null && quarter_id != null && type_id != null) {
            GlobalNaming.SpaceKey spaceKey = GlobalNaming.SpaceKey.valueOf(space_id);
            return DBProductMeta.selectProductMeta(GlobalNaming.ProductKey.valueOf(product_id), spaceKey,
                    GlobalNaming.LayerKey.valueOf(type_id), quarter_id);
        } else {
            throw new SearchFlowException("Parameters are invalid !", "INVALID_INPUT");
        }
    }
  
}
