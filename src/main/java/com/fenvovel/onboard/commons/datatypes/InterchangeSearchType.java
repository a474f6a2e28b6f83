package com.fenvovel.onboard.commons.datatypes;

/**
 * Selects how the body of an interchange query is matched.
 */
public enum InterchangeSearchType {
    EXACT_SEARCH,
    BODY_EXACT_SEARCH, //查询body是一个完整的词或者词组  比如：: "kawajer"  or "川嘉耳"
    BODY_FUZZY_SEARCH, //查询body是一串随机字母或数字 比如："k" or "123"
    INTENT_EXACT_SEARCH; // 查询用户输入了interchange
}
