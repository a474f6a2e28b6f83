/*
 * Builds the per-country street-type and direction resource files from road-name tables in one or
 * more databases. main reads database names from the DB property and, for each name, the
 * comma-separated country codes listed under that name. generate then connects to that database,
 * runs two grouped count queries for the country and hands each result list to writeListToFile.
 * Each country code is printed, followed on the same line by the number of street-type rows kept,
 * and a failure for one country is printed before the loop moves on.
 */
package com.fenvovel.search.knowledge.cleaning;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ExtractGeoCoodingData {
	public static void main(String arg[]) {
		Properties prop = new Properties();
		String[] dbs = null;
		try {
			prop.load(ExtractGeoCoodingData.class.getClassLoader().getResourceAsStream("com/fenvovel/search/knowledge/cleaning/resources/databaseDetails.properties"));
			// For example DB=a,b makes properties a and b each hold a comma-separated country list
			// that the loop below reads.
			dbs = prop.getProperty("DB").split(",");

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < dbs.length; i++) {
			String countries[] = prop.getProperty(dbs[i]).split(",");
			for (int j = 0; j < countries.length; j++) {
				System.out.print(countries[j]);
				generate(dbs[i], countries[j]);
			}
		}
	}

	private static void generate(String db, String country) {
		Connection conn = null;
		try {
			conn = getConnection(db);
			conn.createStatement();
			Statement stmt = conn.createStatement();
			// Unqualified table names in the queries below resolve against the public schema.
			stmt.execute("SET search_path TO public");
			stmt.close();

			// Rows are grouped counts per language, street type, precedes-base flag and attached
			// flag, most frequent first; this column order fixes the tab order of the written
			// file.
			PreparedStatement ps = conn.prepareStatement("select language_code, street_type, precedes_base, attached_to_base, count(*) from RDF_ROAD_NAME road,  RDF_NAV_LINK nav, RDF_ROAD_LINK link where road.ROAD_NAME_ID=link.ROAD_NAME_ID and link.LINK_id=nav.LINK_ID  and nav.iso_country_code=? "
					+ "group by street_type, precedes_base, attached_to_base, language_code order by count(*) desc");
			ps.setString(1, country);
			ps.executeQuery();
			ResultSet rs = ps.executeQuery();
			List<String> streetTypeList = new LinkedList<String>();
			streetTypeList.add("Language\tStreet Alias\tisPrefix\tAttached\tCount");
			int count = 0;
			while (rs.next()) {
				String street_type = rs.getString(2);
				// Blank street types and the literal text "null" are dropped, so only named types
				// are counted and written.
				if (StringUtils.trimToNull(street_type) == null || "null".equalsIgnoreCase(street_type)) {
					continue;
				}
				streetTypeList.add(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3) + "\t" + rs.getString(4) + "\t" + rs.getString(5));
				count++;
			}
			System.out.println("\t" + count);
			// Produces <country>_Street.txt, whose third column (precedes_base) CleanKnowledge
			// reads as the prefix flag.
			writeListToFile(streetTypeList, country + "_Street");

			ps = conn.prepareStatement("select language_code, prefix, suffix, count(*) from RDF_ROAD_NAME road,  RDF_NAV_LINK nav, RDF_ROAD_LINK link where road.ROAD_NAME_ID=link.ROAD_NAME_ID and link.LINK_id=nav.LINK_ID  and nav.iso_country_code=? "
					+ "group by language_code, suffix, prefix order by count(*) desc;");
			ps.setString(1, country);
			ps.executeQuery();
			rs = ps.executeQuery();
			List<String> directionList = new LinkedList<String>();
			directionList.add("Language\tPrefix\tSuffix\tCount");
			while (rs.next()) {
				String prefix = rs.getString(2);
				String suffix = rs.getString(3);
				// A row is kept when at least one of prefix or suffix has a value; e.g. prefix "N"
				// with an empty suffix is written.
				if ((StringUtils.trimToNull(prefix) == null || "null".equalsIgnoreCase(prefix)) && (StringUtils.trimToNull(suffix) == null || "null".equalsIgnoreCase(suffix))) {
					continue;
				}
				directionList.add(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3) + "\t" + rs.getString(4));
			}
			writeListToFile(directionList, country + "_Direction");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void writeListToFile(List<String> list, String fileName) {
		try {
			// The path is relative to the working directory, so the program must run from the
			// directory that contains core; an existing file is overwritten.
			File fout = new File("./core/src/com/fenvovel/search/knowledge/cleaning/resources/country/" + fileName + ".txt");
			FileOutputStream fos = new FileOutputStream(fout);
			// No charset is given, so the platform default encoding is used for the output.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

			for (String line : list) {
				// Blank entries are skipped, so the header always lands on the first line.
				if (StringUtils.trimToNull(line) == null) {
					continue;
				}
				bw.write(line);
				bw.newLine();
			}

			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * On SQLException the trace is printed and null is returned. The server, user and password
	 * come from the system properties geodb.url (the URL the database name is appended to),
	 * geodb.user and geodb.password.
	 */
	private static Connection getConnection(String db) {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(System.getProperty("geodb.url", "jdbc:postgresql://geodb.example:5432/") + db,
					System.getProperty("geodb.user", "postgres"), System.getProperty("geodb.password", "<db-password>"));
			if (connection == null) {
				System.out.println("Connection failed !!");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connection;
	}
}
