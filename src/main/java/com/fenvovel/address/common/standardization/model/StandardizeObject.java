/*
 * Carries one standardization request and its working state: the original text, the string being
 * standardized, the country, language and locale, behavior flags, and slots for a knowledge
 * repository, normalized names, a matched door number and the CountryStandardizeDef in effect. The
 * createInstance overloads fill the request part, and the remaining slots start as null or false
 * until setters fill them. Setters and getters pass references through without copying, so a list
 * handed in stays shared with the caller.
 */
package com.fenvovel.address.common.standardization.model;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.List;
import java.util.Locale;

public class StandardizeObject {

    /**
     * Holds the text as first supplied. Every factory writes the same string here and into
     * standardizeString, so replacing standardizeString later still leaves this original
     * available.
     */
    private String input;

    /**
     * Starts equal to input; setStandardizeString replaces it without touching input.
     */
    private String standardizeString;

    private ACCountry country;

    private ACLanguage language;

    private Locale locale;

    private boolean cleanup;

    private boolean routeNumber;

    /**
     * Written through setNormalizedListNameFlag and read through getNormalizedNameListFlag. The
     * two names differ in word order but both address this one field, and only the seven-argument
     * factory sets it.
     */
    private boolean normalizedNameListFlag;

    /**
     * Defaults to false, and no factory sets it; only setAllBodyStreetFlag changes it, and its
     * accessor names drop the leading b.
     */
    private boolean bAllBodyStreetFlag = false;

    private List<NormalizeName> normalizedNameList;

    private KnowledgeRepository knowledgeRepository;

    private NormalizeName normalizeName;

    private MatchedDoorNumber matchedDoorNumber;

    private CountryStandardizeDef standardizeDef;

    public boolean isAllBodyStreetFlag() {
        return bAllBodyStreetFlag;
    }

    public void setAllBodyStreetFlag(boolean bAllBodyStreetFlag) {
        this.bAllBodyStreetFlag = bAllBodyStreetFlag;
    }

    /**
     * Minimal request: language stays null, and cleanup, routeNumber and normalizedNameListFlag
     * stay false. A null language makes StandardizerUtils.getCountryStandardizeDef skip the
     * country-plus-language key and use the country-only entry.
     */
    public static StandardizeObject createInstance(ACCountry country, String standardizeString, Locale locale ){
        StandardizeObject standardizeObject = new StandardizeObject();
        standardizeObject.setInput(standardizeString);
        standardizeObject.setStandardizeString(standardizeString);
        standardizeObject.setCountry(country);
        standardizeObject.setLocale(locale);
        return standardizeObject;
    }

    /**
     * Same as the three-argument form plus the cleanup flag; language still remains null.
     */
    public static StandardizeObject createInstance(ACCountry country, String standardizeString, Locale locale, boolean cleanup){
        StandardizeObject standardizeObject = new StandardizeObject();
        standardizeObject.setInput(standardizeString);
        standardizeObject.setStandardizeString(standardizeString);
        standardizeObject.setCountry(country);
        standardizeObject.setLocale(locale);
        standardizeObject.setCleanup(cleanup);
        return standardizeObject;
    }

    /**
     * Adds routeNumber on top of cleanup; language is still left null.
     */
    public static StandardizeObject createInstance(ACCountry country,
                                                          String standardizeString,
                                                          Locale locale,
                                                          boolean cleanup,
                                                          boolean routeNumber){
        StandardizeObject standardizeObject = new StandardizeObject();
        standardizeObject.setInput(standardizeString);
        standardizeObject.setStandardizeString(standardizeString);
        standardizeObject.setCountry(country);
        standardizeObject.setLocale(locale);
        standardizeObject.setCleanup(cleanup);
        standardizeObject.setRouteNumber(routeNumber);
        return standardizeObject;
    }


    /**
     * First overload that sets language, so a country-plus-language definition can be looked up
     * for this request.
     */
    public static StandardizeObject createInstance(ACCountry country,
                                                          String standardizeString,
                                                          Locale locale,
                                                          boolean cleanup,
                                                          boolean routeNumber,
                                                          ACLanguage language){
        StandardizeObject standardizeObject = new StandardizeObject();
        standardizeObject.setInput(standardizeString);
        standardizeObject.setStandardizeString(standardizeString);
        standardizeObject.setCountry(country);
        standardizeObject.setLanguage(language);
        standardizeObject.setLocale(locale);
        standardizeObject.setCleanup(cleanup);
        standardizeObject.setRouteNumber(routeNumber);
        return standardizeObject;
    }

    /**
     * The fullest form. It leaves only knowledgeRepository, normalizeName, normalizedNameList,
     * matchedDoorNumber, standardizeDef and bAllBodyStreetFlag at their defaults.
     */
    public static StandardizeObject createInstance(ACCountry country,
                                                          String standardizeString,
                                                          Locale locale,
                                                          boolean cleanup,
                                                          boolean routeNumber,
                                                          ACLanguage language,
                                                          boolean normalizedNameListFlag){
        StandardizeObject standardizeObject = new StandardizeObject();
        standardizeObject.setInput(standardizeString);
        standardizeObject.setStandardizeString(standardizeString);
        standardizeObject.setCountry(country);
        standardizeObject.setLanguage(language);
        standardizeObject.setLocale(locale);
        standardizeObject.setCleanup(cleanup);
        standardizeObject.setRouteNumber(routeNumber);
        standardizeObject.setNormalizedListNameFlag(normalizedNameListFlag);
        return standardizeObject;
    }

    public KnowledgeRepository getKnowledgeRepository() {
        return knowledgeRepository;
    }

    public void setKnowledgeRepository(KnowledgeRepository knowledgeRepository) {
        this.knowledgeRepository = knowledgeRepository;
    }

    public NormalizeName getNormalizeName() {
        return normalizeName;
    }

    public void setNormalizeName(NormalizeName normalizeName) {
        this.normalizeName = normalizeName;
    }

    public CountryStandardizeDef getStandardizeDef() {
        return standardizeDef;
    }

    public void setStandardizeDef(CountryStandardizeDef standardizeDef) {
        this.standardizeDef = standardizeDef;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getStandardizeString() {
        return standardizeString;
    }

    public void setStandardizeString(String standardizeString) {
        this.standardizeString = standardizeString;
    }

    public ACCountry getCountry() {
        return country;
    }

    public void setCountry(ACCountry country) {
        this.country = country;
    }

    public ACLanguage getLanguage() {
        return language;
    }

    public void setLanguage(ACLanguage language) {
        this.language = language;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isCleanup() {
        return cleanup;
    }

    public void setCleanup(boolean cleanup) {
        this.cleanup = cleanup;
    }

    public boolean isRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(boolean routeNumber) {
        this.routeNumber = routeNumber;
    }

    public boolean getNormalizedNameListFlag() {
        return normalizedNameListFlag;
    }

    /**
     * The parameter is named normalizeName, but it is the boolean flag, not the normalizeName
     * field.
     */
    public void setNormalizedListNameFlag(boolean normalizeName) {
        this.normalizedNameListFlag = normalizeName;
    }

    public List<NormalizeName> getNormalizedNameList() {
        return normalizedNameList;
    }

    /**
     * Stores the caller's list reference as it is, so later edits to that list show through this
     * object.
     */
    public void setNormalizedNameList(List<NormalizeName> normalizedNameList) {
        this.normalizedNameList = normalizedNameList;
    }

    public MatchedDoorNumber getMatchedDoorNumber() {
        return matchedDoorNumber;
    }

    public void setMatchedDoorNumber(MatchedDoorNumber matchedDoorNumber) {
        this.matchedDoorNumber = matchedDoorNumber;
    }
}
