/*
 * Holds an ordered list of distinct predicted strings. addResult skips null and strings already
 * present, and setResultList ignores null, so the list is never null.
 */
package com.fenvovel.query.knowledge.querypredictor;

import java.util.ArrayList;
import java.util.List;

public class WordPredictResult implements PredictResult {
    private List<String> resultList = new ArrayList<String>();

    public List<String> getPredictedQuery(){
        return resultList;
    }

    public void setResultList(List<String> resultList){
        if(null != resultList){
            this.resultList = resultList;
        }
    }

    public void clearList(){
        resultList.clear();
    }

    public void addResult(String result){
        if(null!= result && !resultList.contains(result)){
            resultList.add(result);
        }
    }
}
