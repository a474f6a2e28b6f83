/*
 * Decodes the byte layouts stored in address index documents: cross-street point sets, a default
 * coordinate, polygon vertices and, above all, door ranges and address points grouped by parity
 * and door-number pattern. Most coordinates and door numbers are stored as deltas read through
 * ByteArray and added to running totals, so each value depends on the ones read before it and
 * fields must be read in exactly the stored order. A static flag, set once from the index
 * meta-info service, chooses how cross-street ids are read. Optional parts of the door stream are
 * switched on by a version string at its head.
 */
package com.fenvovel.onboard.commons.utils.unpacker.impl;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.commons.utils.unpacker.UnPacker;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.street.door.AddressPoint;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.utils.ByteArray;
import com.fenvovel.onboard.index.address.utils.DoorRangeCollections;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.metainfo.IndexMetaInfoService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

public class UnPackerV1
    implements UnPacker
{
    /**
     * When true, unpackXStreet reads each id with readLong instead of readInt; the choice must
     * match how the ids were written or every later field is misaligned, and being static it
     * applies to every instance.
     */
    protected static boolean longId = false;
    /**
     * Runs once at class load: longId becomes true only when the meta-info service exists and its
     * program name equals a particular GlobalNaming product key, ignoring case; otherwise it stays
     * false.
     */
    static
    {
        IndexMetaInfoService service = ServiceFactory.getIndexMetaInfoService();
        if ( null != service )
        {
            String product = service.getProgram();
            if ( StringUtils.isNotEmpty( product ) && product.equalsIgnoreCase( GlobalNaming.ProductKey.FACTUAL.name() ) )
            {
                longId = true;
            }
        }
    }

    /**
     * Overrides the flag for all instances, also after the static initializer has run.
     */
    public static void setLongId( boolean longId )
    {
        UnPackerV1.longId = longId;
    }

    @Override
    public XStreet unpackXStreet( Document document )
    {
        // A document without the field yields null rather than an empty XStreet.
        BytesRef ref = document.getBinaryValue( AddressSchema.STR_STORED_XSTREET.getField() );
        if ( ref == null )
        {
            return null;
        }
        ByteArray bytes;
        try
        {
            // Unlike the door-number field, this value must be compressed: a decompression failure
            // is printed and null is returned.
            bytes = new ByteArray( CompressionTools.decompress( ref.bytes ) );
        }
        catch ( DataFormatException e )
        {
           e.printStackTrace();
           return null;
        }
        // Layout: an entry count, then per entry an id, a point count and that many delta-encoded
        // coordinate pairs.
        int size = bytes.readVInt();

        XStreet xStreet = new XStreet();

        // x and y are running totals kept across all entries, not reset per id: deltas (5,5) then
        // (2,-1) give points (5,5) and (7,4) even when the two points belong to different ids.
        int x = 0;
        int y = 0;

        for ( int i = 0; i < size; i++ )
        {
            long id;
            if ( longId )
            {
                id = bytes.readLong();
            }
            else
            {
                id = bytes.readInt();
            }
            int nSize = bytes.readVInt();
            // A set, so repeated coordinates within one id collapse to one element; the rejected
            // sentinel pair is added as a null element.
            Set<GeoCode> points = new HashSet<GeoCode>();
            for ( int j = 0; j < nSize; j++ )
            {
                x += bytes.readNVInt();
                y += bytes.readNVInt();
                GeoCode p = isValidPoint( x, y ) ? new GeoCode( x, y ) : null;
                points.add( p );
            }
            xStreet.getXpoints().put( id, points );
        }

        return xStreet;
    }

    @Override
    public GeoCode unpackDefaultLatLon( Document doc )
    {
        // Returns null when the field is absent or its bytes are empty; otherwise the first two
        // ints read become the GeoCode's two arguments in that order.
        if ( doc.getField( AddressSchema.STR_STORED_LATLON.getField() ) != null )
        {
            byte[] byteValue = doc.getBinaryValue( AddressSchema.STR_STORED_LATLON.getField() ).bytes;
            if ( byteValue != null && byteValue.length > 0 )
            {
                ByteArray b = new ByteArray( byteValue );
                return new GeoCode( b.readInt(), b.readInt() );
            }
        }
        return null;
    }

    @Override
    public List<DoorCollection> unpackAddressPointsAndDoorRange( Document doc, RegionStdCache regionStdCache )
    {
        // A document without the door-number field yields null, not an empty list.
        BytesRef ref = doc.getBinaryValue( AddressSchema.STR_STORED_DOORNUM.getField() );
        if ( ref == null )
        {
            return null;
        }
        byte[] bytes = ref.bytes;
        try
        {
            // Decompression is tried first; if the bytes are not in the compressed format the
            // DataFormatException is swallowed and the raw bytes are parsed instead.
            bytes = CompressionTools.decompress( ref.bytes );
        }
        catch ( DataFormatException e )
        {
            // not compressed, the raw bytes are used
        }
        ByteArray bytesr = new ByteArray( bytes );

        // ------------------- Create Door Collection Maps -------------------//
        // 0: door ranges without parity and side, 1/2: odd/even address points,
        // 3/4/5/6: odd/even/mixed/other door ranges
        Map<String, List<DoorRange>> doorRanges_non = new HashMap<String, List<DoorRange>>();
        Map<String, List<AddressPoint>> addressPoints_o = new HashMap<String, List<AddressPoint>>();
        Map<String, List<AddressPoint>> addressPoints_e = new HashMap<String, List<AddressPoint>>();
        Map<String, List<DoorRange>> doorRanges_o = new HashMap<String, List<DoorRange>>();
        Map<String, List<DoorRange>> doorRanges_e = new HashMap<String, List<DoorRange>>();
        Map<String, List<DoorRange>> doorRanges_m = new HashMap<String, List<DoorRange>>();
        Map<String, List<DoorRange>> doorRanges_other = new HashMap<String, List<DoorRange>>();

        // The order of these adds fixes each map's index inside DoorRangeCollections, so it must
        // stay in step with the index meanings listed above.
        List doorCollectionMaps = new ArrayList();
        doorCollectionMaps.add( doorRanges_non );
        doorCollectionMaps.add( addressPoints_o );
        doorCollectionMaps.add( addressPoints_e );
        doorCollectionMaps.add( doorRanges_o );
        doorCollectionMaps.add( doorRanges_e );
        doorCollectionMaps.add( doorRanges_m );
        doorCollectionMaps.add( doorRanges_other );

        /**
         * <li>NON Parity and NON Side DoorRange info: <br>
         * </li>
         */
        DoorRangeVersion version = null;
        try
        {
            // The stream may start with a version string; if reading it or
            // DoorRangeVersion.valueOf fails, version stays null.
            version = DoorRangeVersion.valueOf( bytesr.readString() );
        }
        catch ( Exception e )
        {
        }
        // A failed attempt may already have consumed bytes, so the reader is recreated to parse
        // the stream from its start as the unversioned layout, which has no side names and no back
        // locations.
        if ( version == null )
        {
            // no version header: read again from the start
            bytesr = new ByteArray( bytes );
        }

        // Five sections follow in fixed order: unsided ranges, numeric points, alpha points,
        // numeric ranges and alpha ranges; each is a count read from the outer stream followed by
        // a byte block parsed by its own reader.
        int xRange = 0, yRange = 0;
        int nonSideAndNonParity_DoorRanges_Size = bytesr.readVInt();
        ByteArray nonSideAndNonParityDoorRanges = new ByteArray( bytesr.readBytes() );
        List<DoorRange> doorRanges = new ArrayList<DoorRange>();
        for ( int i = 0; i < nonSideAndNonParity_DoorRanges_Size; i++ )
        {
            // Each from point is a delta from the previous range's to point and each to point a
            // delta from its own from point: deltas (10,20,5,5) then (1,1,2,2) give
            // (10,20)-(15,25) then (16,26)-(18,28).
            int fromX = nonSideAndNonParityDoorRanges.readNVInt() + xRange;
            int fromY = nonSideAndNonParityDoorRanges.readNVInt() + yRange;
            int toX = nonSideAndNonParityDoorRanges.readNVInt() + fromX;
            int toY = nonSideAndNonParityDoorRanges.readNVInt() + fromY;
            // set the last point's from point
            xRange = toX;
            yRange = toY;

            GeoCode from = isValidPoint( fromX, fromY ) ? new GeoCode( fromX, fromY ) : null;
            GeoCode to = isValidPoint( toX, toY ) ? new GeoCode( toX, toY ) : null;
            String side = null;
            // Side names are present only for versions whose value is at least V1_0's; reading
            // them for older data would misalign the block.
            if ( version != null )
            {
                if ( version.getValue() >= DoorRangeVersion.V1_0.getValue() )
                {
                    side = nonSideAndNonParityDoorRanges.readString();
                }
            }
            // These ranges carry door numbers 0 to 0, parity U and the default side; only their
            // shape and side name come from the stream.
            DoorRange range = new DoorRange( 0, 0, Parity.U, Side.Default, new ShapePoints( from, to ), false, side );
            doorRanges.add( range );
        }
        // All unsided ranges go under the single key UN.
        doorRanges_non.put( "UN", doorRanges );

        // Numeric Address Points
        xRange = 0;
        yRange = 0;
        // Coordinates and door values are reset per section but carried across pattern groups
        // within it, so the first point of a group is a delta from the last point of the previous
        // group.
        int preAddrValue = 0;
        int nonAlpha_AddressPoint_Size = bytesr.readVInt();
        ByteArray nonAlphaAddressPoints = new ByteArray( bytesr.readBytes() );
        List<AddressPoint> addrPoints = null;
        for ( int t = 0; t < nonAlpha_AddressPoint_Size; t++ )
        {
            String pattern = nonAlphaAddressPoints.readString();
            int addrPointSize = nonAlphaAddressPoints.readVInt();
            ByteArray bytes_AddrPoint = new ByteArray( nonAlphaAddressPoints.readBytes() );
            for ( int i = 0; i < addrPointSize; i++ )
            {
                // Door values are deltas from the previous point's value: deltas 3 then 2 give
                // doors 3 and 5.
                int value = bytes_AddrPoint.readNVInt() + preAddrValue;

                preAddrValue = value;

                int decodedX, decodedY;
                GeoCode location = null, backlocation = null;
                // The front location is a delta from the last coordinate decoded, which is the
                // previous point's back location when one was read.
                decodedX = xRange + bytes_AddrPoint.readNVInt();
                decodedY = yRange + bytes_AddrPoint.readNVInt();
                xRange = decodedX;
                yRange = decodedY;
                location = isValidPoint( decodedX, decodedY ) ? new GeoCode( decodedX, decodedY ) : null;

                // From V1_1 on, each point also carries a back location stored as a delta from the
                // front location just decoded.
                if ( version != null && version.getValue() >= DoorRangeVersion.V1_1.getValue() )
                {
                    decodedX = xRange + bytes_AddrPoint.readNVInt();
                    decodedY = yRange + bytes_AddrPoint.readNVInt();
                    xRange = decodedX;
                    yRange = decodedY;
                    backlocation = isValidPoint( decodedX, decodedY ) ? new GeoCode( decodedX, decodedY ) : null;
                }
                String suffix = null;

                AddressPoint addrPoint;
                // With the leading-zero pattern the number is stored without its zero and rebuilt
                // as a string, so value 5 becomes door 05.
                if ( DoorNumberPattern.LeadingZero.getCode().equals( pattern ) )
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append( '0' ).append( value );
                    addrPoint = new AddressPoint( sb.toString(), Side.Default, location, backlocation, suffix );
                }
                else
                {
                    addrPoint = new AddressPoint( value, Side.Default, location, backlocation, suffix );
                }

                addrPoints = null;
                // Parity comes from the decoded value: 5 goes to the odd map and 4 to the even
                // map, each keyed by pattern.
                if ( value % 2 == 1 )
                {
                    addrPoints = addressPoints_o.get( pattern );
                    if ( addrPoints == null )
                    {
                        addrPoints = new ArrayList<AddressPoint>();
                        addressPoints_o.put( pattern, addrPoints );
                    }
                }
                else
                {
                    addrPoints = addressPoints_e.get( pattern );
                    if ( addrPoints == null )
                    {
                        addrPoints = new ArrayList<AddressPoint>();
                        addressPoints_e.put( pattern, addrPoints );
                    }
                }
                addrPoints.add( addrPoint );
            }
        }
        // Alpha Address Points
        xRange = 0;
        yRange = 0;
        int alpha_AddressPoint_Size = bytesr.readVInt();
        ByteArray alphaAddressPoints = new ByteArray( bytesr.readBytes() );
        for ( int t = 0; t < alpha_AddressPoint_Size; t++ )
        {
            String pattern = alphaAddressPoints.readString();
            int addrPointSize = alphaAddressPoints.readVInt();
            ByteArray bytes_AddrPoint = new ByteArray( alphaAddressPoints.readBytes() );
            for ( int i = 0; i < addrPointSize; i++ )
            {
                // Alpha door numbers are stored whole as strings; only their coordinates are
                // delta-encoded.
                String doorNumber = bytes_AddrPoint.readString();

                int decodedX, decodedY;
                GeoCode location = null, backlocation = null;
                decodedX = xRange + bytes_AddrPoint.readNVInt();
                decodedY = yRange + bytes_AddrPoint.readNVInt();
                xRange = decodedX;
                yRange = decodedY;
                location = isValidPoint( decodedX, decodedY ) ? new GeoCode( decodedX, decodedY ) : null;

                if ( version != null && version.getValue() >= DoorRangeVersion.V1_1.getValue() )
                {
                    decodedX = xRange + bytes_AddrPoint.readNVInt();
                    decodedY = yRange + bytes_AddrPoint.readNVInt();
                    xRange = decodedX;
                    yRange = decodedY;
                    backlocation = isValidPoint( decodedX, decodedY ) ? new GeoCode( decodedX, decodedY ) : null;
                }

                AddressPoint addrPoint = new AddressPoint( doorNumber, Side.Default, location, backlocation, null );
                // Alpha door numbers are standardized against the region cache to decide their
                // parity. When standardization gives null, only that point is skipped.
                Door stdDoor = regionStdCache.getStdDoorNumber( doorNumber, DoorNumberPattern.parseFromCode( pattern ) );
                // The coordinates were already read before this check, so skipping the point still
                // keeps the running totals and the stream in step.
                if ( null == stdDoor )
                {
                    continue;
                }

                // numeric bodies are split by parity, all others go to the odd map
                Map<String, List<AddressPoint>> pointMap;
                // Example: a standardized body of 12 sends the point to the even map, 7 to the odd
                // map, and a blank or non-numeric body to the odd map.
                if ( StringUtils.isNotBlank( stdDoor.getBody() ) && StringUtils.isNumeric( stdDoor.getBody() ) )
                {
                    if ( Integer.parseInt( stdDoor.getBody() ) % 2 == 1 )
                    {
                        pointMap = addressPoints_o;
                    }
                    else
                    {
                        pointMap = addressPoints_e;
                    }
                }
                else
                {
                    pointMap = addressPoints_o;
                }
                addrPoints = pointMap.get( pattern );
                if ( addrPoints == null )
                {
                    addrPoints = new ArrayList<AddressPoint>();
                    pointMap.put( pattern, addrPoints );
                }
                addrPoints.add( addrPoint );
            }
        }

        // Numeric Door Ranges
        xRange = 0;
        yRange = 0;
        // Range numbers chain too: from is a delta from the previous range's to and to is a delta
        // from from, so deltas (1,8) then (2,6) give 1-9 then 11-17.
        int preRangeValue = 0;
        int nonAlpha_DoorRange_Size = bytesr.readVInt();
        ByteArray nonAlphaDoorRanges = new ByteArray( bytesr.readBytes() );
        List<DoorRange> ranges = null;
        for ( int i = 0; i < nonAlpha_DoorRange_Size; i++ )
        {
            String pattern = nonAlphaDoorRanges.readString();
            int doorRangeListsize = nonAlphaDoorRanges.readVInt();
            ByteArray doorRange_bytes = new ByteArray( nonAlphaDoorRanges.readBytes() );
            for ( int j = 0; j < doorRangeListsize; j++ )
            {
                int from = doorRange_bytes.readNVInt() + preRangeValue;
                int to = doorRange_bytes.readNVInt() + from;
                preRangeValue = to;

                int fromX, fromY;
                // Coordinates chain as in the unsided ranges: from is relative to the previous
                // range's to point, and to is relative to from.
                fromX = xRange + doorRange_bytes.readNVInt();
                fromY = yRange + doorRange_bytes.readNVInt();
                int toX = fromX + doorRange_bytes.readNVInt();
                int toY = fromY + doorRange_bytes.readNVInt();
                xRange = toX;
                yRange = toY;
                // Parity and side are stored as ordinals into Parity.values() and Side.values(),
                // so the enum constant order must match the writer's; an out-of-range index throws
                // ArrayIndexOutOfBoundsException.
                int parityIndex = doorRange_bytes.readVInt();
                Parity p = Parity.values()[parityIndex];
                int sideIndex = doorRange_bytes.readVInt();
                Side s = Side.values()[sideIndex];
                GeoCode fromPoint = isValidPoint( fromX, fromY ) ? new GeoCode( fromX, fromY ) : null;
                GeoCode toPoint = isValidPoint( toX, toY ) ? new GeoCode( toX, toY ) : null;
                String sideName = null;
                if ( version != null )
                {
                    if ( version.getValue() >= DoorRangeVersion.V1_0.getValue() )
                    {
                        sideName = doorRange_bytes.readString();
                    }
                }
                DoorRange range;
                // As with address points, the leading-zero pattern rebuilds both ends as strings
                // with a 0 prefix, so 1-9 becomes 01-09.
                if ( DoorNumberPattern.LeadingZero.getCode().equals( pattern ) )
                {
                    range = new DoorRange( "0" + from, "0" + to, p, s, new ShapePoints( fromPoint, toPoint ), false,
                            sideName );
                }
                else
                {
                    range = new DoorRange( from, to, p, s, new ShapePoints( fromPoint, toPoint ), false, sideName );
                }
                ranges = null;
                // Parities O, E and M each have their own map keyed by pattern; every other parity
                // goes to the remaining map.
                if ( p == Parity.O )
                {
                    ranges = doorRanges_o.get( pattern );
                    if ( ranges == null )
                    {
                        ranges = new ArrayList<DoorRange>();
                        doorRanges_o.put( pattern, ranges );
                    }
                }
                else if ( p == Parity.E )
                {
                    ranges = doorRanges_e.get( pattern );
                    if ( ranges == null )
                    {
                        ranges = new ArrayList<DoorRange>();
                        doorRanges_e.put( pattern, ranges );
                    }
                }
                else if ( p == Parity.M )
                {
                    ranges = doorRanges_m.get( pattern );
                    if ( ranges == null )
                    {
                        ranges = new ArrayList<DoorRange>();
                        doorRanges_m.put( pattern, ranges );
                    }
                }
                else
                {
                    ranges = doorRanges_other.get( pattern );
                    if ( ranges == null )
                    {
                        ranges = new ArrayList<DoorRange>();
                        doorRanges_other.put( pattern, ranges );
                    }
                }
                ranges.add( range );
            }
        }
        xRange = 0;
        yRange = 0;
        int alphaDoorRanges_Size = bytesr.readVInt();
        ByteArray alphaDoorRanges_bytes = new ByteArray( bytesr.readBytes() );
        // In this section each group is keyed by its body string rather than a pattern, and from
        // and to are stored whole as strings, while coordinates still chain across groups.
        for ( int i = 0; i < alphaDoorRanges_Size; i++ )
        {
            // Body
            String body = alphaDoorRanges_bytes.readString();
            int doorRangeSize = alphaDoorRanges_bytes.readVInt();
            ByteArray doorRange_bytes = new ByteArray( alphaDoorRanges_bytes.readBytes() );
            for ( int k = 0; k < doorRangeSize; k++ )
            {
                String from = doorRange_bytes.readString();
                String to = doorRange_bytes.readString();

                int fromX, fromY;
                fromX = xRange + doorRange_bytes.readNVInt();
                fromY = yRange + doorRange_bytes.readNVInt();
                int toX = fromX + doorRange_bytes.readNVInt();
                int toY = fromY + doorRange_bytes.readNVInt();
                // set the last point's from point
                xRange = toX;
                yRange = toY;
                int parityIndex = doorRange_bytes.readVInt();
                Parity parity = Parity.values()[parityIndex];
                int sideIndex = doorRange_bytes.readVInt();
                Side side = Side.values()[sideIndex];

                GeoCode fromPoint = isValidPoint( fromX, fromY ) ? new GeoCode( fromX, fromY ) : null;
                GeoCode toPoint = isValidPoint( toX, toY ) ? new GeoCode( toX, toY ) : null;
                String sideName = null;
                if ( version != null )
                {
                    if ( version.getValue() >= DoorRangeVersion.V1_0.getValue() )
                    {
                        sideName = doorRange_bytes.readString();
                    }
                }
                DoorRange range = new DoorRange( from, to, parity, side, new ShapePoints( fromPoint, toPoint ), false,
                        sideName );

                Map<String, List<DoorRange>> rangeMap;
                if ( parity == Parity.O )
                {
                    rangeMap = doorRanges_o;
                }
                else if ( parity == Parity.E )
                {
                    rangeMap = doorRanges_e;
                }
                else if ( parity == Parity.M )
                {
                    rangeMap = doorRanges_m;
                }
                else
                {
                    rangeMap = doorRanges_other;
                }
                ranges = rangeMap.get( body );
                if ( ranges == null )
                {
                    ranges = new ArrayList<DoorRange>();
                    rangeMap.put( body, ranges );
                }
                ranges.add( range );
            }
        }

        // Everything is returned as a single-element list holding one DoorCollection built from
        // the seven maps in their fixed order.
        return Arrays.asList( new DoorCollection[] { new DoorCollection( new DoorRangeCollections( doorCollectionMaps ) ) } );
    }

    @Override
    public GeoPolygon unpackGeoPolygon( byte[] objectValues )
    {
        // Vertices are int pairs read until the buffer is exhausted; the first int of each pair is
        // passed as latitude and the second as longitude.
        ByteArray array = new ByteArray( objectValues );
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        while ( array.hasRemaining() )
        {
            int lat = array.readInt();
            int lon = array.readInt();
            points.add( new GeoPoint( lat, lon ) );
        }
        return new GeoPolygon( points );
    }

    /**
     * Only the exact pair (9000000, 18000000) is rejected, and callers then store null instead of
     * a GeoCode; every other pair, including (0, 0), counts as valid.
     */
    protected boolean isValidPoint( int lat, int lon )
    {
        return !( lat == 9000000 && lon == 18000000 );
    }
}
