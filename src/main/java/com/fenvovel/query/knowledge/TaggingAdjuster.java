/*
 * Runs a configurable chain of tuning policies over the tagging candidates of one query. If any
 * policy reports a change, or the context already holds a weak candidate, it marks every
 * candidate's tagging status as weak. getPolicies uses KnowledgeConfig switches, KnowledgeHelper
 * and the request language to decide which policies join the chain and in what order.
 * adjustCandidate then hands the same candidate list to each policy in turn, so any change one
 * policy makes is what later policies see.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.tunningpolicy.AdminAliasPenalizePolicy;
import com.fenvovel.query.knowledge.tunningpolicy.AdminIsExactPOIPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.AdminIsLandMarkPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.AdminWithDOSPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.AmbiguousAdminPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.AmbiguousUnknownPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.BoostAdminWithDelimiterPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.BreakTokenPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.FilterNotExactPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.ITunePolicy;
import com.fenvovel.query.knowledge.tunningpolicy.LegalDonePolicy;
import com.fenvovel.query.knowledge.tunningpolicy.MergeCityLocalityPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.MergeCityStatePolicy;
import com.fenvovel.query.knowledge.tunningpolicy.PenalizeIncorrectAdminSuffixPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.SpecialLocalityPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.StrictSpacePolicy;
import com.fenvovel.query.knowledge.tunningpolicy.UnknowIsCategoryPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.UnknownIsSingleWordPolicy;
import com.fenvovel.query.knowledge.tunningpolicy.UnknownIsStreetTypePolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaggingAdjuster {
    public static void adjustCandidate(List<TaggingCandidate> candidates, QueryIdentifierContext context) throws IOException {

        List<ITunePolicy> policies = getPolicies(context);
        boolean tuned = false;
        for (ITunePolicy policy : policies) {
            // The non-short-circuit | makes every policy run even after one has returned true;
            // tuned ends true if any policy returned true.
            tuned = tuned | policy.tune(candidates, context);
        }

        if (tuned | context.existWeakCandidate()) {
            for (TaggingCandidate tc : candidates) {
                // The four-argument TaggingCandidate constructor can store a null status, so such
                // candidates are skipped here.
                if (null != tc.getTaggingStatus()) {
                    tc.getTaggingStatus().setWeakCandidate(true);
                }
            }
        }
    }
    
    /**
     * Builds a new list of new policy instances on each call and reads the switches every time, so
     * configuration changes take effect on the next query. BreakTokenPolicy is added for Thai
     * requests even when general candidate adjustment is off. The last two policies are always
     * added, so the list is never empty.
     */
    private static List<ITunePolicy> getPolicies(QueryIdentifierContext context) {
        List<ITunePolicy> policies = new ArrayList<ITunePolicy>();
        if(KnowledgeConfig.enableFilterOutNotExactCandidate()){
            policies.add(new FilterNotExactPolicy());
        }
        if (KnowledgeConfig.isStrictSpaceBtwAdminUnknown()) {       
            policies.add(new StrictSpacePolicy());
        }   
        if (KnowledgeConfig.checkLegalDone()) {
            policies.add(new LegalDonePolicy());
        }
        if (KnowledgeConfig.needRemoveSingleRoleMunicipality()) {
            policies.add(new MergeCityStatePolicy());
        }
        
        if(KnowledgeConfig.needTaggingCandidatesAdjust() 
                || "th".equalsIgnoreCase(context.getRequestLanguage())) {
            policies.add(new BreakTokenPolicy());
        }
        
        if (KnowledgeConfig.needTaggingCandidatesAdjust()){

            policies.add(new UnknowIsCategoryPolicy());
            policies.add(new UnknownIsSingleWordPolicy());
            policies.add(new UnknownIsStreetTypePolicy());         
            policies.add(new AdminIsLandMarkPolicy());
            policies.add(new AdminIsExactPOIPolicy());
            policies.add(new AdminWithDOSPolicy());
            // MergeCityLocalityPolicy runs only when both the adjustment switch and this helper
            // check are on, and it runs between the admin-related policies above and the suffix
            // penalty below.
            if(KnowledgeHelper.needMergeCityLocality()) {
                policies.add(new MergeCityLocalityPolicy());
            }
            policies.add(new PenalizeIncorrectAdminSuffixPolicy());
            policies.add(new SpecialLocalityPolicy());
            policies.add(new AmbiguousAdminPolicy());
        }

        if(KnowledgeConfig.enablePenalizeAdminAlias()){
            policies.add(new AdminAliasPenalizePolicy());
        }
        
        policies.add(new BoostAdminWithDelimiterPolicy());
        policies.add(new AmbiguousUnknownPolicy());

        return policies;
    }
}
