/*
 * Base class for ranker sub-commands, sharing score constants and a region/program check. The
 * shown subclasses add some constants to scores, such as PENALTY_FOR_UNKNOWN and
 * PENALTY_POI_WITH_OR_WO_ADMIN, and multiply by others, such as PENALTY_STREET_IS_STREETTYPE.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onebox.parser.commands.AbstractParserCommand;

public abstract class RankerSubCommand extends AbstractParserCommand {
    protected static final double PENALTY_FOR_UNKNOWN = 5;
    /**
     * Added on top of a threshold score, so a raised path lands just above it.
     */
    protected static final double PENALTY_POI_WITH_MULTI_TOKENS_FROM_MODEL = 0.1;
    protected static final double PENALTY_POI_WITH_OR_WO_ADMIN = 1;
    protected static final double HIGH_CONFIDENCE = 0.19;     //acceptable threshold
    protected static final double HIGH_CONFIDENCE_ADMIN = 0.12;
    /**
     * Equals -ln(0.3), about 1.204.
     */
    protected static final double MEDIUM_CONFIDENCE_ADMIN = -Math.log(0.3);     //acceptable threshold for admin
    protected static final double LOW_CONFIDENCE = 5;
    
    protected static final double SEQUENCE_PENALIZE = 0.83;

    protected static final double WRONG_STREET_TYPE_POS_PENALIZE = 1.5;
    /**
     * Used as a multiplier, so a score of 2.0 becomes 3.0.
     */
    protected static final double PENALTY_STREET_IS_STREETTYPE = 1.5;

    protected static final double TOP_CITY_SCORE = 0.15;
    protected static final double GOOD_MATCH_CITY_SCORE = 2.3;

    //boost for paths whose tokens all match admins
    protected static final double ALL_ADMIN_BOOST = 0.1;
    //boost for paths matching multiple admins
    protected static final double MULTIPLE_ADMINS_BOOST = 0.1;
    protected static final double GOOD_MATCH_CITY_BOOST = 0.13;

    private static final String PROGRAM_DENALI = "DENALI";
    private static final String PROGRAM_YANGZI = "YANGZI";
    
    /**
     * Returns true for the TW region whatever the program. For CN it returns true only when the
     * index program name equals DENALI or YANGZI, ignoring case. Every other case gives false.
     */
    protected static boolean isChineseOnebox() {
        if (Region.getCurrentRegion() == Region.CN) {
            if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase(PROGRAM_DENALI) ||
                    ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase(PROGRAM_YANGZI)) {
                return  true;
            }
        }
        if (Region.getCurrentRegion() == Region.TW) {
            return true;
        }

        return false;
    }
}
