/*
 * Picks one of three shared Packer instances from the prefix of an index area's packer version.
 * "V2" and "V3" prefixes select those packers, while a null area, a blank version, a "V1" prefix
 * or any other value falls back to V1.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.index.address.v2.util.PackerV3;

import org.apache.commons.lang.StringUtils;

public abstract class PackerFactory
{
    private static final Packer V1 = new PackerV1();
    private static final Packer V2 = new PackerV2();
    private static final Packer V3 = new PackerV3();

    public static Packer getPacker(IndexArea indexArea)
    {
        if (indexArea == null)
        {
            return V1;
        }
        String packver = indexArea.getPackerVersion();
        if (StringUtils.isBlank(packver) || packver.startsWith("V1"))
        {
            return V1;
        }
        if (packver.startsWith("V2"))
        {
            return V2;
        }

        if (packver.startsWith("V3"))
        {
            return V3;
        }

        return V1;
    }
}
