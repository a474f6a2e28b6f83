package com.fenvovel.onboard.commons.analyzers.preprocess;

import com.fenvovel.onboard.commons.datatypes.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Gives the forms of a text with its special characters ('s, &amp;, ', -, ., ", _) replaced, as
 * {@link CosePreprocessorBasic} spells them out. The first form is the one with every replacement
 * applied; then come the forms with one kind of character replaced, then the English
 * preprocessed form. Each form is lower case, its spaces collapsed; blank forms are left out.
 */
public class SpecialCharactersPreprocessor implements Preprocessor
{
    private final CosePreprocessorBasic basic = new CosePreprocessorBasic();

    @Override
    public Collection<String> preprocess(String s)
    {
        List<String> result = new ArrayList<String>();
        if (StringUtils.isBlank(s))
        {
            return result;
        }

        Set<String> forms = new LinkedHashSet<String>();
        addForm(forms, basic.replaceAllSpecialCharAtOnce(s));
        for (String form : basic.removeSpecialChars(s))
        {
            addForm(forms, form);
        }
        addForm(forms, basic.preprocess(s, Language.ENGLISH));
        result.addAll(forms);
        return result;
    }

    private static void addForm(Set<String> forms, String form)
    {
        if (form == null)
        {
            return;
        }
        String normalized = StringUtils.join(StringUtils.split(form.toLowerCase()), ' ');
        if (!normalized.isEmpty())
        {
            forms.add(normalized);
        }
    }
}
