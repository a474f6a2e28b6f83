/*
 * Reads the zip pattern XML with SAX into a map from each Country element's name attribute to its
 * list of pattern beans. Each Info element starts a bean holding its name and regex value, and
 * nested Field elements fill in the bean's settings. Closing tags reset the current bean and list,
 * so the next Info and Country start fresh. Element names are compared case-sensitively, and other
 * elements are ignored.
 */
package com.fenvovel.address.common.zip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ZipCodePatternBeanHandler extends DefaultHandler{
    private String country;
    /**
     * Created at the first Country element; it stays null, and is returned as null, if the
     * document has none. A repeated country name replaces the earlier list.
     */
    private Map<String,List<ZipCodePatternBean>> zipCodePatternMap;
    private ZipCodePatternBean zipCodePatternBean;
    private List<ZipCodePatternBean> zipCodePatternBeanList;
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if(qName.equals("Country")){
            startProcessCountry(attributes);
        }else if(qName.equals("Info")){
            startProcessInfo(attributes);
        }else if(qName.equals("Field")){
            startProcessField(attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(qName.equals("Info")){
            endProcessInfo();
        }else if(qName.equals("Country")){
            endProcessCountry();
        }
    }

    private void startProcessCountry(Attributes attributes){
        if(null == zipCodePatternMap){
            zipCodePatternMap = new HashMap<>();
        }
        country = attributes.getValue("name");
    }
    
    /**
     * The bean is added to the list before its name and value are set; it is the same object, so
     * the list sees them. A new list is made when the current one is null or empty, as it is right
     * after a Country closes.
     */
    private void startProcessInfo(Attributes attributes){
        if(zipCodePatternBean == null){
            zipCodePatternBean = new ZipCodePatternBean();
        }
        if(CollectionUtils.isEmpty(zipCodePatternBeanList)){
            zipCodePatternBeanList = new ArrayList<>();
        }
        zipCodePatternBeanList.add( zipCodePatternBean);
        
        String name = attributes.getValue("name");
        String value = attributes.getValue("value");
        
        zipCodePatternBean.setPatternName(name);
        zipCodePatternBean.setPatternValue(value);
    }
    
    private void startProcessField(Attributes attributes){
        String name = attributes.getValue("name");
        String value = attributes.getValue("value");
        
        ZipCodeFieldType zipCodeFieldType = ZipCodeFieldType.getFieldTypeFromSource(name);
        // A Field must sit inside an Info element, or the bean is null. A name that matches no
        // alias gives a null type, and switching on null throws NullPointerException.
        switch (zipCodeFieldType){
            case SPACE_INDEX:
                zipCodePatternBean.setSpaceIndex(value);
                break;
            case LENGTH:
                zipCodePatternBean.setLength(value);
                break;
            case BODY:
                zipCodePatternBean.setBodyIndexes(value);
                break;
            case OTHER_BODY:
                zipCodePatternBean.setOtherBodyIndexes(value);
                break;
            case SUB:
                zipCodePatternBean.setSubIndexes(value);
                break;
            case PREFIX_STRING:
                zipCodePatternBean.setPrefixIndexes(value);
                break;
            default:
                break;
        }
    }
    private void endProcessInfo(){
        zipCodePatternBean = null;
    }
    
    private void endProcessCountry(){
        // A Country with no Info elements stores null as its list.
        zipCodePatternMap.put(country, zipCodePatternBeanList);
        zipCodePatternBeanList = null;
    }
    
    public Map<String,List<ZipCodePatternBean>> getZipCodePatternMap(){
        return zipCodePatternMap;
    }
}
