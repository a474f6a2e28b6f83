/*
 * Parses a display-template XML with SAX into a map from country code to language code to an
 * ordered list of display beans, each holding a type and its numbered format lines. The expected
 * nesting is Country, Language, Display, Line. Start events open the current accumulator and read
 * its attributes, and end events attach it to the level above and reset it to null. All parse
 * state lives in instance fields, so one handler serves one parse at a time. The result is read
 * with getCountryDisplayBeanMap after parsing and stays null if no Country element was seen.
 */
package com.fenvovel.query.knowledge.address.display.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DisplayTemplateBeanHandler  extends DefaultHandler{

	
	/**
	 * The final result. It is created at the first Country start and never reset, so it
	 * accumulates across every Country element.
	 */
	private Map<String,Map<String,List<DisplayBean>>> countryDisplayBeanMap;
	
	private String country;
	
	private String language;
	
	/**
	 * Languages of the Country being parsed. It is cleared at each Country end so the next Country
	 * starts empty.
	 */
	private Map<String,List<DisplayBean>> languageDisplayBeanMap;
	
	private DisplayBean displayBean;
	
	private List<DisplayLine> displayLineList;
	
	/**
	 * Beans of the Language being parsed. The same list object is stored under every code in a
	 * comma-separated language value.
	 */
	private List<DisplayBean> displayBeanList;
	
	public Map<String, Map<String, List<DisplayBean>>> getCountryDisplayBeanMap() {
		return countryDisplayBeanMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Elements are matched by qName only, and any other element is ignored.
		if("Country".equals(qName)) {
			startProcessCountry(attributes);
		} else if("Language".equals(qName)) {
			startProcessLanguage(attributes);
		} else if ("Display".equals(qName)) {
			startProcessDisplay(attributes);
		} else if ("Line".equals(qName)) {
			startProcessLine(attributes);
		}	
	}
	
	protected void startProcessCountry(Attributes attributes) {
		if (countryDisplayBeanMap == null) {
			countryDisplayBeanMap = new HashMap<String,Map<String,List<DisplayBean>>>();
		}
		country = attributes.getValue("name");
	}
	
	protected void startProcessLanguage(Attributes attributes){
		if (languageDisplayBeanMap == null) {
			languageDisplayBeanMap = new HashMap<String,List<DisplayBean>>();
		}
		language = attributes.getValue("val");
	}
	
	protected void startProcessDisplay(Attributes attributes) {
		if (displayBeanList == null) {
			displayBeanList = new ArrayList<DisplayBean>();
		}
		
		if (displayBean == null) {
			displayBean = new DisplayBean();
		}
		
		String type = attributes.getValue("type");
		displayBean.setType(type);
	}
	
	protected void startProcessLine(Attributes attributes) {
		if (displayLineList == null) {
			displayLineList = new ArrayList<DisplayTemplateBeanHandler.DisplayLine>();
		}
		
		String num = attributes.getValue("num");
		String format = attributes.getValue("format");
		
		DisplayLine line = new DisplayLine();
		line.setNum(num);
		line.setFormat(format);
		displayLineList.add(line);
	}
	
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("Country".equals(qName)) {
			endProcessCountry();
		} else if ("Language".equals(qName)) {
			endProcessLanguage();
		}  else if ("Display".equals(qName)) {
			endProcessDisplay();
		}
	}
	
	/**
	 * Each comma-separated code is stored untrimmed. A code not seen before gets the whole
	 * language map, shared by all codes of this element. A code stored by an earlier Country keeps
	 * its map and only has this element's default list appended to its own: earlier default [A]
	 * plus new default [B] gives [A, B], and this element's other languages are dropped. Copies
	 * are made, so other codes sharing the old map are unaffected.
	 */
	protected void endProcessCountry() {
		if(StringUtils.isNotBlank(country)){
			String[] countryStr = country.split(",");
			for(String countryTmp:countryStr){
				if(languageDisplayBeanMap != null && !languageDisplayBeanMap.isEmpty()){
					//check global default
					Map<String,List<DisplayBean>> temp = countryDisplayBeanMap.get(countryTmp);
					if(temp != null){
						List<DisplayBean> addList = languageDisplayBeanMap.get("default");
						if(addList != null){
							List<DisplayBean> tdList = temp.get("default");
							List<DisplayBean> mergedList = tdList == null ? new ArrayList<DisplayBean>() : new ArrayList<DisplayBean>(tdList);
							mergedList.addAll(addList);
							Map<String,List<DisplayBean>> mergedMap = new HashMap<String,List<DisplayBean>>(temp);
							mergedMap.put("default", mergedList);
							countryDisplayBeanMap.put(countryTmp, mergedMap);
						}
					}else{
						countryDisplayBeanMap.put(countryTmp, languageDisplayBeanMap);
					}
				}
			}
		}
		
		// Reset even when nothing was stored, so a Country without usable content leaves no
		// languages behind.
		country = null;
		languageDisplayBeanMap = null;
	}
	
	protected void endProcessLanguage() {
		// A Language with no Display children is skipped. StringUtils.split drops empty tokens, so
		// "en,,zh" is stored under en and zh. A repeated code overwrites the earlier list.
		if(StringUtils.isNotBlank(language) && CollectionUtils.isNotEmpty(displayBeanList)){
			String[] languageStr = StringUtils.split(language, ",");
			for(String la:languageStr){
				la = la.trim();
				languageDisplayBeanMap.put(la,displayBeanList);
			}
		}
		
		language = null;
		displayBeanList = null;
		displayBean = null;
	}
	
	protected void endProcessDisplay() {
		// A Display with no Line children keeps a null line list rather than an empty one.
		if (CollectionUtils.isNotEmpty(displayLineList)) {
			displayBean.setDisplayLineList(displayLineList);
		}
		
		displayBeanList.add(displayBean);
		
		displayLineList = null;
		displayBean = null;
	}
	
	
	/**
	 * An inner non-static class, so each instance is tied to the handler that created it.
	 */
	public class DisplayBean {
		
		private String type;
		
		private List<DisplayLine> displayLineList;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public List<DisplayLine> getDisplayLineList() {
			return displayLineList;
		}

		public void setDisplayLineList(List<DisplayLine> displayLineList) {
			this.displayLineList = displayLineList;
		}
		
	}
	
	public class DisplayLine {
		
		private String num;
		
		private String format;

		public String getNum() {
			return num;
		}

		public void setNum(String num) {
			this.num = num;
		}

		public String getFormat() {
			return format;
		}

		public void setFormat(String format) {
			this.format = format;
		}
		
	}
	


}
