/*
 * Entry point that writes the regex patterns of every configured standardizer to a folder. It
 * treats each language-map key as a country, marks all of them for eager loading, builds the
 * caches through StdCacheManager, then asks each distinct standardizer behind those caches to
 * generate its patterns.
 */
package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.factory.Standardizer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PatternGenerator {
	public static void main(String[] args) {
		// Default output folder; the first argument replaces it only if that path exists after the
		// optional mkdir attempt.
		String outputDir="D:\\pattern";
		if (args.length>=1)
		{
			File f=new File(args[0]);
			if (!f.exists()&&!f.isDirectory())
				f.mkdir();
			if (f.exists())
				outputDir=args[0];
		}
		List<ACCountry> countries = new ArrayList<ACCountry>();
		// Holding every country here makes initialize build each cache immediately, so
		// getAllRegionCaches below returns them all.
		Set<ACCountry> loadCountrySet=new HashSet<ACCountry>();
		for (String i : LanguageConfigHelper.getLanguageMap().keySet())
		{
			countries.add(ACCountry.parseBasicCountry(i));
			loadCountrySet.add(ACCountry.parseBasicCountry(i));
		}
		
		StdCacheManager.initialize(countries, loadCountrySet);
		List<RegionStdCache> list =StdCacheManager.getAllRegionCaches();
		Set<Standardizer> stds=new HashSet<Standardizer>();
		for (RegionStdCache cache : list) {
			Standardizer std=cache.getStandardizer();
			// Several cache entries can carry equal standardizers; the set (by equals/hashCode)
			// makes each one generate its patterns once.
			if (stds.contains(std))
				continue;
			stds.add(std);
			std.generatePatterns(outputDir,true);
		}
	}
}
