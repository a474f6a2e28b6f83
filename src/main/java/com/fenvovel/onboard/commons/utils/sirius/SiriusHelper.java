/*
 * Maps a POI category and the current band type to the Sirius enum that tags POIs, returning null
 * where no pair is defined. Fuel and Movie have separate low-band and high-band values. Charge
 * returns the same value for both bands, and Parking is mapped only for HIGH_BAND. Callers
 * substitute a default on null, except for parking.
 */
package com.fenvovel.onboard.commons.utils.sirius;

import com.fenvovel.entity.service.model.v4.SiriusType;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

public class SiriusHelper {
    public enum SiriusCategory {
        Fuel, Movie, Charge, Parking
    }

    public static SiriusSearcher.Sirius getSirius(SiriusCategory category, SiriusType indexType) {
        switch (category) {
            case Fuel: {
                switch (indexType) {
                    case LOW_BAND:
                        return SiriusSearcher.Sirius.SIFB;
                    case HIGH_BAND:
                        return SiriusSearcher.Sirius.SHFB;
                    default:
                        return null;
                }
            }
            case Movie: {
                switch (indexType) {
                    case LOW_BAND:
                        return SiriusSearcher.Sirius.SITB;
                    case HIGH_BAND:
                        return SiriusSearcher.Sirius.SHTB;
                    default:
                        return null;
                }
            }
            case Charge: {
                switch (indexType) {
                    case LOW_BAND:
                        return SiriusSearcher.Sirius.SIEV;
                    case HIGH_BAND:
                        return SiriusSearcher.Sirius.SIEV;
                    default:
                        return null;
                }
            }
            case Parking: {
                switch (indexType) {
                    case HIGH_BAND:
                        return SiriusSearcher.Sirius.SIPK;
                    default:
                        return null;
                }
            }
        }

        // Reached only for a category without a case; each current category returns inside its own
        // switch.
        return null;
    }
}
