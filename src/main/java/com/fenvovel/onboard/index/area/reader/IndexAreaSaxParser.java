package com.fenvovel.onboard.index.area.reader;

/**
 * The parser of the first index area XML resources (index_area), read by
 * IndexAreaConfigReader_Dep. They have the layout described in IndexAreaSaxParserV2.
 */
public class IndexAreaSaxParser extends IndexAreaSaxParserV2 {
}
