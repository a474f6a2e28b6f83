package com.fenvovel.address.common.datatype;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * @desc: the object for retaining partial normalization result. The partial normalization process
 *        means some of words in a phrase or term can match the standard dictionary. After match the
 *        predefined dictionary, the term was partially changed. The result which has been changed
 *        can be retained in the this object. This is a very important concept to retain the input
 *        query otherwise retaining target query from failing.
 */
public class NormalizeName implements Cloneable, Serializable {
    
    /**
     * Fields start as empty strings rather than null.
     */
    private String originalName = "";
    private String body = "";
    private List<String> translateName = new ArrayList<String>();
    /** body with bracketed aliases and types stripped, set by the standardizers that find one */
    private String minimizeBody = "";
    /** a minor part of the original name, e.g. the direction of a route number */
    private String minorOriginalName = "";
    /** set when the body is already the raw body and needs no more cleaning */
    private boolean rawBody = false;
    /** the words of the name as written, one per common word replaced */
    private List<String> originalTokenList = new ArrayList<String>();
    /** the roots that replaced the words of originalTokenList, position by position */
    private List<String> convertedTokenList = new ArrayList<String>();
    
    protected NormalizeName() {
    }
    
    public NormalizeName(String originalName, String body) {
        this.originalName = originalName;
        this.body = body;
    }
    
    /**
     * Copies the list contents, so the new object's translateName list is independent of org's.
     */
    public NormalizeName(NormalizeName org) {
        this.originalName = org.originalName;
        this.body = org.body;
        this.translateName.clear();
        this.translateName.addAll(org.translateName);
        this.minimizeBody = org.minimizeBody;
        this.minorOriginalName = org.minorOriginalName;
        this.rawBody = org.rawBody;
        this.originalTokenList = new ArrayList<String>(org.originalTokenList);
        this.convertedTokenList = new ArrayList<String>(org.convertedTokenList);
    }
    
    public void clean() {
        originalName = "";
        body = "";
        translateName.clear();
        minimizeBody = "";
        minorOriginalName = "";
        rawBody = false;
        originalTokenList = new ArrayList<String>();
        convertedTokenList = new ArrayList<String>();
    }

    public List<String> getOriginalTokenList() {
        return originalTokenList;
    }

    public void setOriginalTokenList(List<String> originalTokenList) {
        this.originalTokenList = originalTokenList;
    }

    public List<String> getConvertedTokenList() {
        return convertedTokenList;
    }

    public void setConvertedTokenList(List<String> convertedTokenList) {
        this.convertedTokenList = convertedTokenList;
    }

    public String getMinimizeBody() {
        return minimizeBody;
    }

    public void setMinimizeBody(String minimizeBody) {
        this.minimizeBody = minimizeBody;
    }

    public String getMinorOriginalName() {
        return minorOriginalName;
    }

    public void setMinorOriginalName(String minorOriginalName) {
        this.minorOriginalName = minorOriginalName;
    }

    public boolean isRawBody() {
        return rawBody;
    }

    public void setRawBody(boolean rawBody) {
        this.rawBody = rawBody;
    }

    /**
     * The body as it is used to build full names.
     */
    public String takeRawBody() {
        return body;
    }
    
    public String getOriginalName() {
        return originalName;
    }
    
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }
    
    public String getBody() {
        return body;
    }
    
    public void setBody(String body) {
        this.body = body;
    }
    
    public List<String> getTranslateName() {
        return translateName;
    }
    
    public void setTranslateName(List<String> translateName) {
        this.translateName = translateName;
    }
    
    /**
     * Only originalName is checked; body is ignored.
     */
    public boolean isBlank() {
        return StringUtils.isBlank(originalName);
    }
    
    public boolean isNotBlank() {
        return !isBlank();
    }
    
    /**
     * Builds the copy through a declared constructor so a subclass gets an instance of its own
     * class. The loop picks the first one-argument constructor, or else the last one declared.
     */
    public Object clone() {
        NormalizeName normalizeName = null;
        Constructor<?>[] constructors = this.getClass().getDeclaredConstructors();
        Constructor<?> templateConstructor = null;
        // use the first one-argument (copy) constructor, otherwise the last one declared
        for (int i = 0; i < constructors.length; i++) {
            templateConstructor = constructors[i];
            if (templateConstructor.getGenericParameterTypes().length == 1) {
                break;
            }
        }
        
        templateConstructor.setAccessible(true);
        
        try {
            normalizeName = (NormalizeName)templateConstructor.newInstance(this);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        
        // These setters overwrite what the constructor copied. setTranslateName passes the same
        // list instance, so the clone and this object share translateName.
        normalizeName.setBody(this.getBody());
        normalizeName.setOriginalName(this.getOriginalName());
        normalizeName.setTranslateName(this.getTranslateName());
        
        return normalizeName;
    }
    
    /**
     * toString returns body, so the result has both body and originalName set to newSentence. The
     * translateName list is shared with this object.
     */
    public NormalizeName rebuild(String newSentence) {
        NormalizeName basis = (NormalizeName)this.clone();
        basis.setBody(newSentence);
        basis.setOriginalName(basis.toString());
        return basis;
    }
    
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        
        NormalizeName that = (NormalizeName)o;
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        
        return true;
    }
    
    public int hashCode() {
        return (body != null ? body.hashCode() : 0);
    }
    
    public String toString() {
        return body;
    }
}
