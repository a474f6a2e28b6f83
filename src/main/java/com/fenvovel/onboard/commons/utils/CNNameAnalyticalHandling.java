/*
 * Pairs each unit of an original name with a same-length piece of a translational name. splitName
 * checks that both names are non-empty and have equal length. It then lets the subclass cut the
 * original into units through splitOriginalWord, and cuts the translational name at the same
 * running character offsets. combineNameUnit feeds those pairs into the subclass's
 * combineNameObjectList, which can use combineNameObject to merge a run of pairs into one. No
 * state is kept between calls.
 */
package com.fenvovel.onboard.commons.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Splits an original name into units and splits the translational name along
 * the same unit lengths, so both names share one structure.
 */
abstract public class CNNameAnalyticalHandling
{

    /**
     * A standard way to split name.
     */
    public List<NameStructObject> splitName(String originalName, String translationalName)
    {
        //1.check parameter
        if (!isRightfulParameter(originalName, translationalName))
        {
            // Invalid input gives null here, but an empty list when the splits cannot be matched,
            // so callers must handle both.
            return null;
        }

        List<NameStructObject> result = new ArrayList<NameStructObject>();
        //2.get original name split result
        List<String> originalSplitResult = splitOriginalWord(originalName);

        //3.split translational name with original split result
        if (CollectionUtils.isNotEmpty(originalSplitResult))
        {
            // Called only with a non-empty unit list; it gives null whenever the units run past
            // the end of the translational name.
            List<String> translationalSplitResult = splitTranslationalWord(originalSplitResult, translationalName);
            if (CollectionUtils.isNotEmpty(translationalSplitResult))
            {
                for (int i = 0; i < originalSplitResult.size(); i++)
                {
                    // Index i is valid for both lists because splitTranslationalWord only returns
                    // a list whose size equals the unit count.
                    result.add(new NameStructObject(originalSplitResult.get(i), translationalSplitResult.get(i)));
                }
            }
        }
        return result;
    }

    /**
     * Provide unit combine method for combine the same split unit
     */
    public List<NameStructObject> combineNameUnit(String originalName, String translationalName)
    {
        List<NameStructObject> result = new ArrayList<NameStructObject>();
        // Null or empty from splitName skips the subclass combine step, so this method returns an
        // empty list rather than null.
        List<NameStructObject> nameStructObjects = splitName(originalName, translationalName);
        if (CollectionUtils.isNotEmpty(nameStructObjects))
        {
            result = combineNameObjectList(nameStructObjects);
        }
        return result;
    }

    /**
     * The method used to split original word which is the key to match translational name split result.
     * Every sub class must concrete this function according to their structure.
     */
    abstract protected List<String> splitOriginalWord(String originalName);

    abstract protected List<NameStructObject> combineNameObjectList(List<NameStructObject> nameStructObjects);

    /**
     * Concatenates the pairs in list order, skipping null entries; for example ("ab","xy") and
     * ("c","z") give ("abc","xyz"). Returns null for a null or empty list, and an object with two
     * empty strings if every entry is null.
     */
    protected NameStructObject combineNameObject(List<NameStructObject> nameStructObjectList)
    {
        if (CollectionUtils.isNotEmpty(nameStructObjectList))
        {
            StringBuffer originalNameBF = new StringBuffer();
            StringBuffer translationalNameBF = new StringBuffer();
            for (NameStructObject nameStruct : nameStructObjectList)
            {
                if (null == nameStruct)
                {
                    continue;
                }
                originalNameBF.append(nameStruct.getOriginalName());
                translationalNameBF.append(nameStruct.getTranslationalName());
            }
            return new NameStructObject(originalNameBF.toString(), translationalNameBF.toString());
        }
        return null;
    }

    /**
     * Turns unit lengths into consecutive cut points. Units "AB","C" (lengths 2 and 1) cut "xyz"
     * into "xy" and "z". If a unit would end past the string, the loop stops early and the size
     * check returns null. Characters beyond the summed unit lengths are left out.
     */
    private List<String> splitTranslationalWord(List<String> originalSplitResult, String translationalName)
    {
        List<String> translationalResult = new ArrayList<String>();

        List<Integer> splitIndex = new ArrayList<Integer>();
        for (String s : originalSplitResult)
        {
            splitIndex.add(s.length());
        }

        int start = 0;
        int translationalLength = translationalName.length();
        for (Integer index : splitIndex)
        {
            int end = start + index;
            if (end > translationalLength) {
                break;
            }
            String splitWord = translationalName.substring(start, end);
            translationalResult.add(splitWord);
            start = end;
        }
        if (translationalResult.size() == originalSplitResult.size())
        {
            return translationalResult;
        }
        else
        {
            return null;
        }
    }

    /**
     * Lengths are compared as String.length, which counts UTF-16 code units, not visible
     * characters.
     */
    private boolean isRightfulParameter(String originalName, String translationalName)
    {
        if (StringUtils.isNotEmpty(originalName) && StringUtils.isNotEmpty(translationalName)
            && originalName.length() == translationalName.length())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Non-static inner class with a private constructor, so only the enclosing class creates
     * instances, each tied to a handler object. The constructor's englishName argument is stored
     * as translationalName.
     */
    public class NameStructObject
    {
        private String originalName;
        private String translationalName;

        private NameStructObject(String originalName, String englishName)
        {
            this.originalName = originalName;
            this.translationalName = englishName;
        }

        public String getOriginalName()
        {
            return originalName;
        }

        public void setOriginalName(String originalName)
        {
            this.originalName = originalName;
        }

        public String getTranslationalName()
        {
            return translationalName;
        }

        public void setTranslationalName(String translationalName)
        {
            this.translationalName = translationalName;
        }
    }
}
