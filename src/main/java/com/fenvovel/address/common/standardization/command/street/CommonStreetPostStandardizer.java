/*
 * Fills in a missing prefix or suffix street type on a Street that an earlier step has already
 * standardized. When the street has exactly one of the two types and a multi-word body, the body
 * alone is run through an internal CommonStreetStandardizer. If that run finds the opposite type,
 * the street is rebuilt with constructStreet, keeping the original directions and original name.
 * Otherwise the input street is kept. This class has no patterns of its own; initialize only
 * prepares the inner standardizer, and standardize relies on it having been initialized.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class re-standardizes the body of an already standardized street to pick up a missing prefix or suffix street type.
 */
public class CommonStreetPostStandardizer extends AbstractStreetStandardizer
{
	public static final StandardizerName		STANDARDIZER_NAME	= StandardizerName.COMMON_STREET_POST;

	/**
	 * Created once per instance and reused for every body re-standardization, so it must be
	 * initialized through initialize before standardize is called.
	 */
	private CommonStreetStandardizer			commonStreetStandardizer;

	public CommonStreetPostStandardizer()
	{
		this.commonStreetStandardizer = new CommonStreetStandardizer();
	}

	// Do nothing in generatePatterns
	@Override
	public void generatePatterns(String country, boolean reloadFlag)
	{

	}
	@Override
	public Map< String , Pattern > getPatterns(boolean reloadFlag)
	{
		return new HashMap< String , Pattern >();
	}
	/**
	 * Synchronized together with the init flag so concurrent callers initialize the inner
	 * standardizer at most once. A failed inner initialization leaves init false, so a later call
	 * retries.
	 */
	@Override
	public synchronized boolean initialize(KnowledgeRepository repository,
			String country)
	{
		// avoid multiple load the pattern
		if (init)
		{
			return true;
		}

		if (!commonStreetStandardizer.initialize(repository, country))
		{
			return false;
		}
		init = true;
		return true;
	}

	@Override
	public void standardize(StandardizeObject standObj)
	{
		// Inputs already treated as all-body are left untouched.
		if (standObj.isAllBodyStreetFlag())
		{
			return;
		}
		if (standObj.getNormalizeName() != null
			&& standObj.getNormalizeName() instanceof Street)
		{
			Street street = (Street) standObj.getNormalizeName();

			// route numbers and single-word bodies are kept as they are
			if (street.isRouteNumber() || street.getBody().indexOf(" ") < 0)
			{
				standObj.setNormalizeName(street);
				return;
			}

			// The prefix case is checked first. A street with both types, or a prefix case whose
			// body yields no suffix, skips the suffix branch and reaches the final assignment
			// unchanged.
			if (!street.getPrefixStreetType().isEmpty())
			{
				// process NE 43RD as body.
				StandardizeObject tmpStandObj = StandardizeObject.createInstance(standObj.getCountry(), street.getBody(),
						standObj.getLocale(), false, false, standObj.getLanguage());
				commonStreetStandardizer.standardize(tmpStandObj);
				Street tmpStreet = (Street) tmpStandObj.getNormalizeName();

				// Only the suffix type is taken from the re-run; the new body replaces the old
				// one, while the prefix type and both directions come from the original street.
				if (!tmpStreet.getSuffixStreetType().isEmpty())
				{
					standObj.setNormalizeName(commonStreetStandardizer.constructStreet(tmpStandObj.getCountry(),
							tmpStandObj.getLanguage(), street.getOriginalName(), tmpStreet.getBody(),
							street.getPrefixDirection(), street.getPrefixStreetType(),
							street.getSuffixDirection(), tmpStreet.getSuffixStreetType()));
					return;
				}
			}
			else if (!street.getSuffixStreetType().isEmpty())
			{
				// process 43RD NE as body.
				StandardizeObject tmpStandObj = StandardizeObject.createInstance(standObj.getCountry(), street.getBody(),
						standObj.getLocale(), false);
				commonStreetStandardizer.standardize(tmpStandObj);
				Street tmpStreet = (Street) tmpStandObj.getNormalizeName();

				// Mirror of the prefix case: the re-run contributes the prefix type and the new
				// body, and the original suffix type and directions are kept.
				if (!tmpStreet.getPrefixStreetType().isEmpty())
				{
					standObj.setNormalizeName(commonStreetStandardizer.constructStreet(tmpStandObj.getCountry(),
							tmpStandObj.getLanguage(), street.getOriginalName(), tmpStreet.getBody(),
							street.getPrefixDirection(), tmpStreet.getPrefixStreetType(),
							street.getSuffixDirection(), street.getSuffixStreetType()));
					return;
				}
			}

			// No missing type was found, so the original street stays as the result.
			standObj.setNormalizeName(street);
		}
	}

}
