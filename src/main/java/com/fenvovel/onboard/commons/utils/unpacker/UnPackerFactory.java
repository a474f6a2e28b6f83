/*
 * Reads the door-range data version from a properties file under a base directory and maps it to
 * one of three shared unpacker instances. init stores the version in a static field that
 * getUnPacker reads on every call, so init or setVersionForDebug must run first for anything but
 * the V1 fallback. The version and the unpackers are static and shared by all callers.
 */
package com.fenvovel.onboard.commons.utils.unpacker;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.commons.utils.unpacker.impl.UnPackerV1;
import com.fenvovel.onboard.commons.utils.unpacker.impl.UnPackerV2;
import com.fenvovel.onboard.commons.utils.unpacker.impl.UnPackerV3;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

public class UnPackerFactory
{
    private static String config = "/address/publishMetaInfo.txt";

    public static DoorRangeVersion version = null;

    private static UnPacker V1 = new UnPackerV1();

    private static UnPacker V2 = new UnPackerV2();

    private static UnPacker V3 = new UnPackerV3();

    /**
     * Any failure, such as a missing file or a name DoorRangeVersion.valueOf rejects, is printed
     * and leaves version as it was, and so does a file without the key.
     */
    public static void init( String baseDir )
    {
        STimer.push( "loading publish metainfo:" + baseDir + config );
        try ( InputStreamReader reader = new InputStreamReader( new FileInputStream( baseDir + config ),
                        Charset.forName( "UTF-8" ) ) )
        {
            Properties properities = new Properties();
            properities.load( reader );
            String versionStr = properities.getProperty( "DOOR_RANGE_DATA_VERSION" );
            if ( versionStr != null )
            {
                version = DoorRangeVersion.valueOf( versionStr );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            STimer.pop();
        }
    }

    public static void setVersionForDebug( DoorRangeVersion v )
    {
        version = v;
    }

    public static DoorRangeVersion getVersion()
    {
        return version;
    }

    public static UnPacker getUnPacker()
    {
        int major = 0;
        if ( version != null )
        {
            double dblVer = version.getValue();
            // Only the integer part selects the unpacker: 2.5 gives 2 and V2, and 3.0 gives V3,
            // while a null version, 0, 1.x or any other major such as 4 falls back to V1.
            major = dblVer == 0 ? 0 : (int) Math.floor( dblVer );
        }
        switch ( major )
        {
        case 0:
        case 1:
            return V1;
        case 2:
            return V2;
        case 3:
            return V3;
        default:
            return V1;
        }
    }
}
