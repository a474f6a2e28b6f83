/*
 * Builds pooled JDBC data sources from the four configuration maps of the "dataSourceConstantUtil"
 * bean once at class initialization and serves them by environment, module, product and region.
 * Each entry is stored under env_module_key in lower case, and getDataSource tries progressively
 * shorter keys, falling back to a per-module default and ending the process when none matches. A
 * separate path, loadDataSourceFile with getPropertyKey and getFileKey, reads url, driver, user
 * and password from a classpath properties file and only prints them.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.ioc.container.factory.BeanFactory;
import com.fenvovel.onboard.commons.utils.LocalConnection;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.commons.types.Product;

import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class DataSourceConfig {
  private static final Logger logger = Logger.getLogger(DataSourceConfig.class);

  /**
   * Declared before the static block, as dataSourceMap is, so both are set when load() runs during
   * class initialization; moving the block above either would make load() see null.
   */
  private static ConstantsUtils constantsUtils = (ConstantsUtils) BeanFactory.getInstance().getBean("dataSourceConstantUtil");

  //default datasource file type
  private static final String fileType = ".db.properties";
  //default datasource config key
  private static final String URL = "url";
  private static final String DRIVER = "driver";
  private static final String USER = "user";
  private static final String PASSWORD = "password";

  private static final String DELIMITER = ".";
  private static final String UNDERLINE = "_";

  private static final String DEFAULT = "default";

  private static final String FILE_PATH = "misc/appContext/datasource/";

  public static Map<String, DataSource> dataSourceMap = new HashMap<>();
  static {
    load();
  }

  /**
   * Tries product plus region, then region alone, then the default key: with preKey E_M, product
   * name P and region name R, the lookups are e_m_p_r, e_m_r and e_m_default. A null env counts as
   * TEST; mod must not be null because its name is read.
   */
  public static DataSource getDataSource(IndexEnvironment env, IndexModule mod, Product product, Region region) {
    if (env == null) {
      env = IndexEnvironment.TEST;
    }
    String preKey = env.getName() + UNDERLINE + mod.getName();
    DataSource dataSource = getDataSource(preKey, product, region);

    if (dataSource != null) {
      return dataSource;
    }

    dataSource = getDataSource(preKey, null, region);

    if (dataSource != null) {
      return dataSource;
    }

    dataSource = getDataSource(preKey, null, null);

    if (dataSource != null) {
      return dataSource;
    }

    logger.error("Could not get data source for " + env + UNDERLINE + mod + UNDERLINE + product + UNDERLINE + region);

    // Terminates the JVM when nothing matches; the return after it only satisfies the compiler.
    System.exit(-1);
    return null;
  }

  // get datasource by key pair, such as RELEASE_ADDRESS_DENALI_CN
  // [INDEX_ENV]_[MODULE_NAME]_[PRODUCT_NAME]_[REGION_NAME], or [INDEX_ENV]_[MODULE_NAME]_DEFAULT, lower-cased
  private static DataSource getDataSource(String preKey, Product product, Region region) {

    StringBuilder sbKey = new StringBuilder();
    if (product != null) {
      sbKey.append(UNDERLINE).append(product.getName());
    }

    if (region != null) {
      sbKey.append(UNDERLINE).append(region.getRegionName());
    }
    // With both product and region null, the key ends in _default, which is how the third lookup
    // reaches the module default.
    if (sbKey.length() == 0) {
      sbKey.append(UNDERLINE).append(DEFAULT);
    }
    sbKey.insert(0, preKey);
    System.out.println(sbKey.toString());
    return dataSourceMap.get(sbKey.toString().toLowerCase(Locale.ROOT));
  }

  /**
   * Each call builds new BasicDataSource objects and overwrites entries with the same key already
   * in dataSourceMap.
   */
  public static Map<String, DataSource> load() {
    dataSourceMap.putAll(
        load(IndexEnvironment.PROD, IndexModule.ADDRESS, constantsUtils.getAddrProdDataSourceConfig()));

    dataSourceMap.putAll(load(IndexEnvironment.TEST, IndexModule.ADDRESS, constantsUtils.getAddrTestDataSourceConfig()));

    dataSourceMap.putAll(load(IndexEnvironment.PROD, IndexModule.POI, constantsUtils.getPoiProdDataSourceConfig()));

    dataSourceMap.putAll(load(IndexEnvironment.TEST, IndexModule.POI, constantsUtils.getPoiTestDataSourceConfig()));
    return dataSourceMap;
  }

  /**
   * A null or empty configuration map yields an empty result; a non-numeric pool size throws
   * NumberFormatException, which during class initialization surfaces as
   * ExceptionInInitializerError.
   */
  private static Map<String, DataSource> load(IndexEnvironment
      indexEnvironment, IndexModule indexModule, Map<String, List<String>> dataSourceConfigMap) {

    Map<String, DataSource> addrDataSourceMap = new HashMap<>();
    if (dataSourceConfigMap == null || dataSourceConfigMap.isEmpty()) {
      return addrDataSourceMap;
    }
    for (Map.Entry<String, List<String>> entry : dataSourceConfigMap.entrySet()) {
      String dataBaseKey = entry.getKey();
      List<String> dataSourceConfig = entry.getValue();
      // Entries must be url, driver, user and password, optionally followed by pool size; any
      // other size is logged and skipped.
      if (dataSourceConfig.size() != 4 && dataSourceConfig.size() != 5) {
        logger.warn("Data source configuration do not correct for " + dataBaseKey);
        continue;
      }
      BasicDataSource basicDataSource = generateBasicDataSource(dataSourceConfig);
      // Example: under PROD and ADDRESS, config key P_R is stored as the lower-cased join of the
      // environment name, the module name and P_R, which matches getDataSource's first lookup.
      addrDataSourceMap.put(new StringBuilder().append(indexEnvironment.getName())
          .append(UNDERLINE).append(indexModule.getName()).append(UNDERLINE).append(dataBaseKey).toString().toLowerCase(Locale.ROOT),
          basicDataSource);
    }
    return addrDataSourceMap;
  }

  /**
   * List positions are fixed: 0 url, 1 driver class, 2 user, 3 password, 4 optional maximum pool
   * size.
   */
  private static BasicDataSource generateBasicDataSource(List<String> dataSourceConfig) {
    BasicDataSource dataSource = new BasicDataSource();
    dataSource.setUrl(dataSourceConfig.get(0));
    dataSource.setDriverClassName(dataSourceConfig.get(1));
    dataSource.setUsername(dataSourceConfig.get(2));
    dataSource.setPassword(dataSourceConfig.get(3));
    dataSource.setInitialSize(1);
    dataSource.setMinIdle(0);
    // Without a fifth element the pool allows two active and two idle connections; it starts with
    // one connection and keeps no minimum idle.
    int poolSize = 2;
    if (dataSourceConfig.size() == 5) {
      poolSize = Integer.parseInt(dataSourceConfig.get(4));
    }
    dataSource.setMaxIdle(poolSize);
    dataSource.setMaxActive(poolSize);
    // set postgres connect setting
    if (dataSource.getDriverClassName().contains("postgresql")) {
      // Applied only when the driver class name contains "postgresql" (case-sensitive):
      // connections default to read-only and no auto-commit at READ_UNCOMMITTED isolation.
      dataSource.setDefaultAutoCommit(false);
      dataSource.setDefaultReadOnly(true);
      dataSource.setValidationQueryTimeout(0);
      dataSource.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    }
    return dataSource;
  }

  public static void loadDataSourceFile(String fileKey, String propertyKey) {

    org.apache.commons.configuration.Configuration
        dataSourceConfiguration =
        new PropertiesConfiguration();
    try {
      // The file is looked up on the classpath under FILE_PATH, so file key test.geocoder resolves
      // to misc/appContext/datasource/test.geocoder.db.properties; a ConfigurationException
      // becomes an IllegalStateException.
      URL
          resourceUrl =
          LocalConnection.class.getClassLoader()
              .getResource(FILE_PATH + fileKey + fileType);
      ((PropertiesConfiguration) dataSourceConfiguration).load(resourceUrl);
    } catch (ConfigurationException e) {
      throw new IllegalStateException(e);
    }
    // Property names are the prefix plus the bare key, so prefix denali.R. reads denali.R.url,
    // denali.R.driver and so on; the values are printed, with the password masked, and not kept.
    String urlKey = propertyKey + URL;
    String urlValue = dataSourceConfiguration.getString(urlKey);
    String driverKey = propertyKey + DRIVER;
    String driverValue = dataSourceConfiguration.getString(driverKey);
    String userKey = propertyKey + USER;
    String userValue = dataSourceConfiguration.getString(userKey);
    String passwordKey = propertyKey + PASSWORD;
    String passwordValue = dataSourceConfiguration.getString(passwordKey);
    System.out.println("url: " + urlValue + " driver: " + driverValue + " user: " + userValue + " password: "
        + (passwordValue == null ? null : "******"));
  }

  /**
   * The format to get the database properties key
   *
   * @param product, database product name, such as denali, only supports CN
   * @param region, such as CN
   * @param dataBaseId, the database key to fetch data, such as `all`
   * @return property key, such as `denali.CN.ldb.`
   */
  public static String getPropertyKey(GlobalNaming.ProductKey product, Region region, String dataBaseId) {
    String key = StringUtils.EMPTY;
    List<String> keyList = new ArrayList<>();
    // The product name is included only when Region.is(Region.CN) holds, which does not depend on
    // the region argument.
    String productName = Region.is(Region.CN) ? product.name().toLowerCase(Locale.ROOT) : StringUtils.EMPTY;
    String regionName = region != null ? region.getRegionName() : StringUtils.EMPTY;
    String[] elements = new String[]{productName, regionName, dataBaseId};
    // Blank parts are dropped before joining, so DENALI under CN with region name R and database
    // id all gives denali.R.all., while no non-blank part gives an empty string with no trailing
    // dot.
    for (String element : elements) {
      if (StringUtils.isNotBlank(element)) {
        keyList.add(element);
      }
    }
    if (CollectionUtils.isNotEmpty(keyList)) {
      key = StringUtils.join(keyList, DELIMITER);
    }
    if (StringUtils.isNotBlank(key)) {
      key += DELIMITER;
    }
    return key;
  }

  /**
   * The format to get the file key
   *
   * @param env
   * @param domain
   * @return file key, such as `all_alpha.geocoder`
   */
  public static String getFileKey(String env, String domain) {
    return env + DELIMITER + domain;
  }

  /**
   * Runs the properties lookup for the same file key under two regions, switching the static
   * region before each call.
   */
  public static void main(String[] args) {
    Region.updateRegion("CN");
    String propertyKey = getPropertyKey(GlobalNaming.ProductKey.DENALI, Region.CN, StringUtils.EMPTY);
    System.out.println("property key: " + propertyKey);
    loadDataSourceFile(getFileKey("test", "geocoder"), propertyKey);
    Region.updateRegion("NA");
    propertyKey = getPropertyKey(GlobalNaming.ProductKey.DENALI, Region.NA, StringUtils.EMPTY);
    System.out.println("property key: " + propertyKey);
    loadDataSourceFile(getFileKey("test", "geocoder"), propertyKey);
  }
}
