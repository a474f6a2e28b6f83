/*
 * Removes the locality candidate from a list of two or more when every candidate has at most one
 * tag other than UNKNOWN, IMPLICIT_COUNTRY and COUNTRY, a city candidate and a far-away locality
 * candidate both exist, and the admin index finds documents matching them together with the
 * locality's states. The first loop records the last city and locality indexes and returns early
 * on a near locality or a multi-tag candidate. The second phase grows one BooleanQuery of MUST
 * clauses, adding the state clauses of each detail document of the locality candidate and
 * searching the admin searcher after each addition. The list is changed in place and false is
 * returned.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.MultifieldQueryHelper;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * When a far-away locality candidate and a city candidate are found together in the locality's state,
 * drop the locality candidate.
 */
public class MergeCityLocalityPolicy extends AbstractTunePolicy {

    public MergeCityLocalityPolicy() {
    }

    @Override
    public boolean tune(List<TaggingCandidate> candidates, QueryIdentifierContext context) throws IOException {
        // A null, empty or single-candidate list is left alone.
        if (CollectionUtils.isNotEmpty(candidates) && candidates.size()>=2) {
            int cityindex = -1, localityindex = -1;
            BooleanQuery stateQuery = new BooleanQuery();
            for (int i = 0; i < candidates.size(); i++) {
                // Collects the tags that count as real admin parts, excluding UNKNOWN and both
                // country types.
                List<Tag> pureTagList=new ArrayList<Tag>();
                List<Tag> tagList = candidates.get(i).getTagList();
                if(CollectionUtils.isNotEmpty(tagList)) {
                    for (Tag t : tagList) {
                        if (t.getType() != Tag.TagType.UNKNOWN && t.getType() != Tag.TagType.IMPLICIT_COUNTRY && t.getType() != Tag.TagType.COUNTRY) {
                            pureTagList.add(t);
                            // When several candidates carry a city tag the last one's index wins;
                            // the same holds for locality.
                            if(t.getType() == Tag.TagType.CITY || t.getType() == Tag.TagType.TOPCITY) {
                                cityindex=i;
                            }
                            if(t.getType() == Tag.TagType.LOCALITY) {
                                localityindex=i;
                                // Any locality that is not far away ends the policy with no
                                // change.
                                if(!t.isFarAway()) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // A candidate with two real tags, e.g. CITY and LOCALITY, is not a single-admin
                // reading, so nothing is merged.
                if(pureTagList.size()>1){
                    return false;
                }
            }

            if(cityindex>=0 && localityindex>=0) {
                SearchTerm cityTerm=getSearchTerm(cityindex, candidates, Tag.TagType.CITY);
                SearchTerm localityTerm=getSearchTerm(localityindex, candidates, Tag.TagType.LOCALITY);
                // With a missing term the query gets no city or locality clause and only the state
                // clauses added below constrain the search.
                if(cityTerm==null||localityTerm==null) {
                    //do nothing
                }else{
                    Query cityquery=MultifieldQueryHelper.genCityQuery(cityTerm);
                    Query localityquery=MultifieldQueryHelper.genLocalityQuery(localityTerm);
                    stateQuery.add(cityquery,BooleanClause.Occur.MUST);
                    stateQuery.add(localityquery,BooleanClause.Occur.MUST);
                }
                // flag stays true unless a search finds nothing or throws, so a locality candidate
                // with no tagging status or no detail documents is removed once both indexes were
                // found.
                boolean flag=true;
                if(candidates.get(localityindex)!=null&&candidates.get(localityindex).getTaggingStatus()!=null){
                    for(Document doc:candidates.get(localityindex).getTaggingStatus().getDetailInfoMap().values()){
                        BooleanQuery temp=getStateQuery(doc, context);
                        // A document with no official state names gives an empty query, which ends
                        // the policy without removing anything.
                        if(temp.getClauses().length==0){
                            return false;
                        }
                        // Clauses accumulate, so the search after the second document must match
                        // the city, the locality and the states of both documents.
                        stateQuery.add(temp,BooleanClause.Occur.MUST);
                        try{
                            DocIdsCollector docsCollector = new DocIdsCollector();
                            SearcherFactory.getAdminSearcher().getIndexSearcher().search(stateQuery, docsCollector);
                            // The first search with no hits keeps the locality candidate.
                            if(docsCollector.getIds().size()==0){
                                flag=false;
                                break;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            flag=false;
                            break;
                        }
                    }
                }
                if(flag){
                    // Removing by index shifts later candidates down by one; no index is used
                    // after this.
                    candidates.remove(localityindex);
                }
            }

        }
        return false;
    }
    /**
     * Returns the first search term of the chosen candidate flagged as city (for CITY) or locality
     * (for LOCALITY); any other type, an empty list or no flagged term gives null.
     */
    private static SearchTerm getSearchTerm(int candidatIndex,List<TaggingCandidate> cadidates,Tag.TagType type){
        List<SearchTerm> searchTerms=null;
        if(CollectionUtils.isNotEmpty(cadidates)){
            searchTerms=cadidates.get(candidatIndex).getSearchTermList();
            if(CollectionUtils.isNotEmpty(searchTerms)){
                for(SearchTerm term:searchTerms){
                    if((type==Tag.TagType.CITY&&term.isCity())||(type==Tag.TagType.LOCALITY&&term.isLocality())){
                        return term;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Builds a query of SHOULD clauses only, so a document matches it through any one of the state
     * names; the query is empty when the state has no official names.
     */
    private static BooleanQuery getStateQuery(Document locDoc, QueryIdentifierContext context) {
        BooleanQuery lq = new BooleanQuery();
        // match any of the document's official state names
        List<RichName> officalNames = Doc2RichAddressHelper.getState(locDoc).getOfficialNames();
        if (CollectionUtils.isNotEmpty(officalNames)) {
            for (RichName richName : officalNames) {
                // TermQuery matches the stored token exactly, so the name is compared as given,
                // without analysis.
                Term t = new Term(AddressSchema.getFieldName_Exact(AddressSchema.STR_INDEXED_STATE), richName.getName());
                lq.add(new TermQuery(t), BooleanClause.Occur.SHOULD);
            }
        }
        return lq;
    }
}
