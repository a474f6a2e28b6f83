/*
 * Exports POI rows from a PostgreSQL schema into a text file by running COPY statements read line
 * by line from a region-specific SQL resource. exportDbToFile picks that resource from the POI id,
 * target index, OTA feature flag and delta flag, fills placeholders in each line, and streams
 * every statement's output, in order, into one UTF-8 file opened for appending. main resolves the
 * schema from the arguments or the product meta, then for each static index area recreates the
 * area folder and runs one export per admin id of every state and country, or a single export for
 * a POI id, all into the same file.
 */
package com.fenvovel.onboard.index.copy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.FakeIndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtils;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexState;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.types.Program;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class CopyPoiToFile {
	/**
	 * Replaced by the schema name in every line, whatever the mode.
	 */
	public static final String DEFAULT_SCHEMA = "${schema}";

	/**
	 * Replaced by the bare country value, or by an empty string when country is null.
	 */
	public static final String COUNTRY_PLACEHOLDER = "COUNTRY_PLACEHOLDER";

	/**
	 * Replaced by a " country='X' " predicate only in a full export with a non-null country;
	 * otherwise it stays in the line.
	 */
	public static final String COUNTRY_SQL = "${country}";

	/**
	 * Replaced by the space code wrapped in single quotes, in full and delta exports.
	 */
	public static final String SPACE_CODE_PLACEHOLDER = "SPACE_CODE_PLACEHOLDER";

	/**
	 * Replaced only when a non-blank POI id is given.
	 */
	public static final String POI_ID_PLACEHOLDER = "POI_ID_PLACEHOLDER";

	/**
	 * This file defines the select sql which export all data from the database.
	 */
	public static final String ONBOARD_FULLINDEX_SQL = "postgresql_copy.sql";

	/**
	 * Cloud export used when OTA is off.
	 */
	public static final String CLOUD_FULLINDEX_SQL = "postgresql_cloud_copy.sql";

	/**
	 * This file defines the select sql which export all data in space from the database.
	 */
	public static final String ONBOARD_SPACE_INDEX_SQL = "postgresql_space_copy.sql";

	/**
	 * Cloud export used when OTA is on.
	 */
	public static final String CLOUD_SPACE_INDEX_SQL = "postgresql_cloud_space_copy.sql";

	/**
	 * This file defines the select sql which export changed data in space from the database.
	 */
	public static final String DELTAINDEX_SQL = "postgresql_delta_copy.sql";
	
	/**
	 * This file defines the sql which export changed data when the schema has volatile data.
	 */
	public static final String TRUEDELTAINDEX_SQL = "postgresql_true_delta_copy.sql";

	/**
	 * This file defines the select sql which export special data by poiid
	 */
	public static final String POIID_INDEX_SQL = "postgresql_poiid_copy.sql";

	/**
	 * Defaults the target to onboard; note that this overload takes the schema before the product,
	 * while the others take the product first.
	 */
	public void exportDbToFile(String schemaValue, String product, String exportDir, String outputFileName, String country,
			String spaceCode, boolean delta) throws ClassNotFoundException, SQLException, IOException {
		exportDbToFile(IndexBuilderParam.TargetIndex.onboard, product, schemaValue, exportDir, outputFileName, country, spaceCode, delta);
	}

	public void exportDbToFile(IndexBuilderParam.TargetIndex index, String product, String schemaValue, String exportDir, String outputFileName, String country,
			String spaceCode, boolean delta) throws ClassNotFoundException, SQLException, IOException {
		exportDbToFile(index, product, schemaValue, exportDir, outputFileName, country, spaceCode, delta, null);
	}

	/**
	 * Needs the process-wide environment and region set first, as IndexBuilderParam.parse does,
	 * since both the connection and the SQL resource path are chosen from them.
	 */
	public void exportDbToFile(IndexBuilderParam.TargetIndex index, String product, String schemaValue, String exportDir, String outputFileName, String country,
			String spaceCode, boolean delta, String poiId) throws ClassNotFoundException, SQLException, IOException {
		Class.forName("org.postgresql.Driver");

		Connection conn = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI, Product.parse(product), Region.getCurrentRegion());
		Statement st = conn.createStatement();
		try {
			// Makes unqualified table names in the SQL resource resolve in this schema; on failure
			// the connection is closed before rethrowing, and the statement is closed either way.
			st.execute("set search_path to '" + schemaValue + "'");
		} catch (SQLException e) {
			conn.close();
			throw e;
		} finally {
			st.close();
		}

		// CopyManager needs the driver's own connection, so the pooled one is unwrapped.
		CopyManager cp = new CopyManager(conn.unwrap(BaseConnection.class));
		BufferedWriter buffWriter = null;

		File exportFile = new File(exportDir, outputFileName);

		try {
			// Opened with append set to true, so repeated calls with the same file add to it
			// rather than replace it.
			buffWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportFile, true), "UTF-8"));
		} catch (IOException e) {
			conn.close();
			throw e;
		}

		String exeSql;
		LineIterator iter = null;
		InputStreamReader sqlReader = null;
		InputStream sqlStream = null;

		// Resource choice: a POI id beats the target, and delta overrides everything. For example,
		// cloud with OTA off gives CLOUD_FULLINDEX_SQL, while delta with volatile data gives
		// TRUEDELTAINDEX_SQL even when a POI id is set.
		String defaultSql = ONBOARD_FULLINDEX_SQL;
		if (StringUtils.isNotBlank(poiId)) {
			defaultSql = POIID_INDEX_SQL;
		} else if (IndexBuilderParam.TargetIndex.onboard == index) {
			if (FeatureManager.needOTA())
				defaultSql = ONBOARD_SPACE_INDEX_SQL;
		} else if (IndexBuilderParam.TargetIndex.cloud == index) {
			if (FeatureManager.needOTA())
				defaultSql = CLOUD_SPACE_INDEX_SQL;
			else
				defaultSql = CLOUD_FULLINDEX_SQL;
		}
		if (delta){
			if(PoiIndexSchema.hasVolatile()){
				defaultSql=TRUEDELTAINDEX_SQL;
			}else{
				defaultSql=DELTAINDEX_SQL;
			}
		}
		try {
			sqlStream = SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion() + "/" + defaultSql);
			sqlReader = new InputStreamReader(sqlStream);
			iter = new LineIterator(sqlReader);
			// Each non-empty line is run as its own COPY statement, so a statement must fit on one
			// line.
			while (iter.hasNext()) {
				String line = iter.nextLine();
				if (line.isEmpty())
					continue;
				line = line.replace(DEFAULT_SCHEMA, schemaValue);

				// Substitution precedence: POI id, then full export, then delta.
				if (StringUtils.isNotBlank(poiId)) {
					exeSql = line.replace(POI_ID_PLACEHOLDER, poiId);
				} else if (!delta) {
					// With country "USA" and space code "840", COUNTRY_PLACEHOLDER becomes USA,
					// ${country} becomes " country='USA' " and SPACE_CODE_PLACEHOLDER becomes
					// '840'.
					if (country != null) {
						exeSql = line.replace(COUNTRY_PLACEHOLDER, country)
								.replace(COUNTRY_SQL, " country='" + country + "' ")
								.replace(SPACE_CODE_PLACEHOLDER, "'" + spaceCode + "'");
					} else {
						exeSql = line.replace(COUNTRY_PLACEHOLDER, "").replace(SPACE_CODE_PLACEHOLDER, "'" + spaceCode + "'");
					}
				} else {
					// Delta leaves the country tokens as they are and fills only the space code.
					String typeDSql = line.replace(SPACE_CODE_PLACEHOLDER, "'" + spaceCode + "'");
					exeSql = typeDSql;
				}
				System.out.println(exeSql);
				// The output of each statement is written after that of the previous one in the
				// same file.
				cp.copyOut(exeSql, buffWriter);
			}

		} finally {
			// Closing the iterator also closes the reader and the resource stream beneath it.
			LineIterator.closeQuietly(iter);
			if (conn != null)
				conn.close();
			buffWriter.close();
		}
	}

	public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException, SearchFlowException {
		// parse updates the global region and environment before the runtime is initialized.
		IndexBuilderParam param = IndexBuilderParam.parse(args);
		SearchRuntime.initialize(Program.parse(param.getProduct().name()), param.getRegion(), param.getQuarter(),
				param.getTarget().getSearchMode());

		ProductMeta meta = IndexPublishHelper.getProductMeta(param.getProduct().name(), param.getRegion().toString(), "POI", param.getQuarter(), param.getSchema());
		// A missing product meta is an error only when no schema was given; an explicit schema
		// always wins.
		if(meta==null&&StringUtils.isBlank(param.getSchema())){
			throw new SearchFlowException("Product meta is null...Index cannot be build!","PRODUCT_INFO_ERROR");
		}
		String schema = param.getSchema();
		if(StringUtils.isBlank(schema)){
			schema = meta.getCurSchema();
		}
		CopyPoiToFile exp = new CopyPoiToFile();
		IndexAreaUtils indexAreaUtils = IndexAreaUtil.getInstance();
		// Without OTA the areas come from the fake utility seeded with the parsed --country
		// values.
		if (!FeatureManager.needOTA()){
			FakeIndexAreaUtil.updateCountries(param.getCountries());
			indexAreaUtils = FakeIndexAreaUtil.getInstance();
		}
		for (IndexArea indexArea : indexAreaUtils.generateStaticIndexAreas(param.getCsvDir(), Product.getProduct(SearchRuntime.getProgram()), Region.parse(SearchRuntime.getRegion().name()), null)) {
			File folder = new File(indexArea.getIndexPath());
			// Each area folder is emptied and recreated, so appended exports start from an empty
			// folder on each run.
			if (folder.isDirectory()) {
				FileUtils.deleteDirectory(folder);
			}
			folder.mkdirs();

			if (StringUtils.isNotBlank(param.getPoiid())) {
				// A POI-id export runs once per area, with no country or space code.
				exp.exportDbToFile(param.getTarget(), param.getProduct().name(), schema, indexArea.getIndexPath(),
						param.getFilename(), null, null, false, param.getPoiid());
			} else {
				for (IndexCountry country : indexArea.getIndexCountryList()) {
					for (Object indexState : country.getIndexStateList()) {
						// One export per admin id, all appended to the same file; the state list
						// holds Object, hence the cast.
						for (String spaceCode : ((IndexState) indexState).getAdminIdList()) {
							exp.exportDbToFile(param.getTarget(), param.getProduct().name(), schema, indexArea.getIndexPath(),
									param.getFilename(), country.getCountry().getIso3Name(), spaceCode, false,
									param.getPoiid());
						}
					}

				}
			}
		}
		System.out.println("Copy data finished.");
	}
}
