/*
 * Loads popular streets from the class-path resource search/<current region
 * name>/popular_street.txt, read as UTF-8. Each line not starting with "#" holds a street name, a
 * country and a numeric weight, separated by tabs, and becomes one PopularityEntity in file order.
 */
package com.fenvovel.onboard.index.knowledge;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class PopularStreetRepository {
	
	public static List<PopularityEntity> loadPopularStreet() throws IOException{
		
		List<PopularityEntity> popularStreets = new ArrayList<PopularityEntity>();
		InputStream input = PropertiesLoader.getInputStreamFrom(PopularStreetRepository.class.getClassLoader(), "search/" + Region.getCurrentRegion().name() + KnowledgeConstants.POPULAR_STREET);
		
		try {
			LineIterator lineItr = IOUtils.lineIterator(input, "UTF-8");
			
			while (lineItr.hasNext()) {
				String line = lineItr.nextLine();
				if (!StringUtils.startsWith(line, "#")) {
					// A line such as "Main St<TAB>USA<TAB>0.8" gives ("Main St", "USA", 0.8). A
					// blank line or one with fewer than three fields throws an index exception,
					// and a weight that is not a number throws NumberFormatException.
					String[] st = line.split("\t");
					String popularStreet = st[0];
					String country = st[1];
					double weight = Double.parseDouble(st[2]);
					popularStreets.add(new PopularityEntity(popularStreet, country, weight));	
				}
				
			}
		} catch (IOException e) {
			// Only IOException is logged here before being rethrown; parse errors leave the method
			// without this message, but the stream is still closed.
			System.out.println("failed to read " + Region.getCurrentRegion().name() + KnowledgeConstants.POPULAR_STREET);
			throw e;
		} finally {
			IOUtils.closeQuietly(input);
		}
		System.out.println("Size of popularStreet=" + popularStreets.size());
		return popularStreets;
	}
}
