/*
 * Parses the comparison tool's command-line arguments into settings. The constructor only stores
 * the arguments; invoke must be called before the getters, since it sets the defaults and then
 * reads each --key=value argument. A malformed argument or an unknown key prints usage and ends
 * the JVM with status 1. A missing region throws IllegalArgumentException.
 */
package com.fenvovel.onboard.db.tools.model;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class DbComparationToolParams {
    private String[] args;
    private String oldSchema;//schema name
    private String newSchema;
    private List<ACCountry> countryList;
    private String state;
    private Region region;

    private String reportFolder;
    private String product;
    private String quarter;
    private String environment;

    private TnGeoAddressTableMode tableMode;
    private boolean incremental;
    private boolean createStreet;
    private boolean createAdmin;
    private boolean createPoint;

    public TnGeoAddressTableMode getTableMode() {
        return tableMode;
    }

    public DbComparationToolParams(String... args) {
        this.args = args;
    }

    /**
     * Defaults are street, admin and point enabled, COMPACT table mode, and not incremental. Empty
     * arguments are skipped. For a repeated key the last value wins, except country, which
     * appends.
     */
    public DbComparationToolParams invoke() {
        reportFolder = "/home/poiuser/onboard/";

        product = "denali";
        environment = "DEV";
        createStreet = true;
        createAdmin = true;
        createPoint = true;
        incremental = false;
        tableMode = TnGeoAddressTableMode.COMPACT;
        for (String arg : args) {
            if (StringUtils.isEmpty(arg)) {
                continue;
            }
            // arguments have the form --key=value
            int p = arg.indexOf('=');
            int tmp = arg.indexOf("--");
            // Requires the argument to start with "--" and to have "=" at index 4 or later, so the
            // key has at least two characters; "--a=1" has "=" at 3 and is rejected. printHelp
            // exits, so the substring calls below never see a bad argument.
            if (p < 0 || tmp != 0 || p < 4) {
                printHelp();
            }
            String key = arg.substring(2, p);
            String value = arg.substring(p + 1);

            if ("country".equals(key)) {
                // The value is lower-cased and split on commas, e.g. "US,CA" gives "us" and "ca",
                // and each part is parsed by KnowledgeUtil. The list stays null when no country
                // argument is given.
                String[] countryStrArr = value.toLowerCase(Locale.ROOT).split(",");
                for (String countryStr : countryStrArr) {
                    if (countryList == null) {
                        countryList = new ArrayList<>();
                    }
                    countryList.add(KnowledgeUtil.getInstance().parseACCountry(countryStr));
                }
            } else if ("state".equals(key)) {
                state = value;
            } else if ("oldSchema".equals(key)) {
                oldSchema = value;
            } else if ("newSchema".equals(key)) {
                newSchema = value;
            } else if ("region".equals(key)) {
                // The lower-cased value sets this field, and the upper-cased value is also passed
                // to Region.updateRegion.
                region = Region.parse(value.toLowerCase(Locale.ROOT));
                Region.updateRegion(value.toUpperCase(Locale.ROOT));
            } else if ("product".equals(key)) {
                product = value;
            } else if ("quarter".equals(key)) {
                quarter = value;
            } else if ("out".equals(key)) {
                reportFolder = value;
            } else if ("env".equals(key)) {
                environment = value;
            } else if ("model".equalsIgnoreCase(key)) {
                if (value.toLowerCase(Locale.ROOT).startsWith("incre")) {
                    tableMode = TnGeoAddressTableMode.INCREMENTAL;
                    incremental = true;
                }
            } else if ("type".equals(key)) {
                // Each kind stays on only when its word appears anywhere in the value, so
                // "--type=street,point" turns admin off, and "streets" still counts as street.
                if (!value.contains("street")) {
                    createStreet = false;
                }
                if (!value.contains("admin")) {
                    createAdmin = false;
                }
                if (!value.contains("point")) {
                    createPoint = false;
                }
            } else {
                printHelp();
            }
        }

        // Region is the only required key.
        if (region == null) {
            throw new IllegalArgumentException("Region argument is invalid" + region);
        }
        return this;
    }

    private static void printHelp() {
        System.out.println("For full index ....");
        System.out.println("program  --country=countryList --state=state --oldSchema=schemaName --newSchema=schemaName --region=region --out=outfolder --type=admin,street,point");
        System.exit(1);
    }

    public String[] getArgs() {
        return args;
    }

    public String getOldSchema() {
        return oldSchema;
    }

    public String getNewSchema() {
        return newSchema;
    }

    public List<ACCountry> getCountryList() {
        return countryList;
    }

    public String getState() {
        return state;
    }

    public Region getRegion() {
        return region;
    }

    public String getReportFolder() {
        return reportFolder;
    }

    public String getProduct() {
        return product;
    }

    public String getQuarter() {
        return quarter;
    }

    public String getEnvironment() {
        return environment;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public boolean isCreateStreet() {
        return createStreet;
    }

    public boolean isCreateAdmin() {
        return createAdmin;
    }

    public boolean isCreatePoint() {
        return createPoint;
    }
}
