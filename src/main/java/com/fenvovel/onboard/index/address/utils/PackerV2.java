/*
 * Serializes address index data into compact byte blobs: raw or scaled coordinates, cross-street
 * node lists, and the door ranges and address points of one street. Coordinates are scaled by 1e5,
 * rounded to ints and written through a PointData holder as deltas from the previously written
 * point, so the order of writes is part of the format. The main door-range pack sorts and buckets
 * the ranges into seven groups and records which groups are present in a leading flag byte. It
 * then fills shared point, bit, index and string streams group by group in a fixed order and
 * concatenates them. The comparators give the ordering that the delta encoding relies on.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.LatLon;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexPropertiesUtil;
import com.fenvovel.onboard.commons.utils.DoorRangeVersion;
import com.fenvovel.onboard.index.address.street.door.AddressPoint;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PackerV2 implements Packer {
  /**
   * Door-range format version per product; products not listed fall back to V2_3 in
   * getDoorRangeDataVersion. The version decides whether address points carry a display point
   * besides the navigation point.
   */
  public static Map<GlobalNaming.ProductKey,DoorRangeVersion> VERSION_MAP=new HashMap<>();
  static {
    VERSION_MAP.put(GlobalNaming.ProductKey.DENALI, DoorRangeVersion.V2_3);
    VERSION_MAP.put(GlobalNaming.ProductKey.FORD_GEN3, DoorRangeVersion.V2_2);
    VERSION_MAP.put(GlobalNaming.ProductKey.YANGZI, DoorRangeVersion.V2_3);
  }

  public PackerV2() {
  }

  /**
   * Writes the two int fields as given, with no scaling; a null point writes nothing before trim.
   */
  public static byte[] pack(LatLon latLon) {
    ByteArray buffer=new ByteArray(100);
    if(latLon != null) {
      buffer.writeInt(latLon.getLat());
      buffer.writeInt(latLon.getLon());
    }
    return buffer.trim();
  }

  /**
   * Converts degrees to fixed-point ints at 1e-5 degree, e.g. latitude 37.123456 becomes
   * round(3712345.6) = 3712346.
   */
  public byte[] pack(GeoCode latLon, ACCountry country) {
    ByteArray buffer=new ByteArray(100);
    if(latLon != null) {
      buffer.writeInt((int)Math.round(latLon.getLatitude() * 1.0E5D));
      buffer.writeInt((int)Math.round(latLon.getLongitude() * 1.0E5D));
    }
    return buffer.trim();
  }

  /**
   * Encodes the cross streets as sorted ids delta-coded from startId, each followed by its node
   * count, while the nodes themselves go, sorted, into a separate point stream whose deltas start
   * at intersectionPoint. The result is the id/count bytes followed by the point bytes. For
   * FACTUAL the ids are written as long deltas, otherwise as int deltas.
   */
  public static byte[] pack(XStreet xStreet,long startId,GeoCode intersectionPoint,String product) {
    ByteArray tail=new ByteArray(5120);
    PointData pointData=new PointData();
    pointData.ref=intersectionPoint;
    if(xStreet != null && !xStreet.getXpoints().isEmpty()) {
      List<Long> list=new ArrayList<>(xStreet.getXpoints().keySet());
      // Ascending ids keep every delta after the first non-negative.
      Collections.sort(list);
      long prevOsmId=0L;
      int prevNavId=0;
      if(product.equals(GlobalNaming.ProductKey.FACTUAL.name())) {
        prevOsmId=startId;
      } else {
        prevNavId=(int)startId;
      }
      for(int i=0;i < list.size();i++) {
        List<GeoCode> points;
        if(product.equals(GlobalNaming.ProductKey.FACTUAL.name())) {
          long osmId=list.get(i);
          if(i == 0) {
            tail.writeLong(osmId - prevOsmId);
          } else {
            tail.writeLong(osmId - prevOsmId);
          }
          prevOsmId=osmId;
          tail.writeVInt(xStreet.getXpoints().get(prevOsmId).size());
          points=new ArrayList<>(xStreet.getXpoints().get(prevOsmId));
        } else {
          int navId=Integer.parseInt(String.valueOf(list.get(i)));
          if(i == 0) {
            // The first delta is taken from startId rather than from a smaller sorted id and is
            // written with writeNVInt; later deltas between sorted ids use writeVInt. Example:
            // startId 100 and ids 98, 105 write -2 then 7.
            tail.writeNVInt(navId - prevNavId);
          } else {
            tail.writeVInt(navId - prevNavId);
          }
          prevNavId=navId;
          tail.writeVInt(xStreet.getXpoints().get((long)prevNavId).size());
          points=new ArrayList<>(xStreet.getXpoints().get((long)prevNavId));
        }
        // Orders nodes by rounded latitude, then rounded longitude, so the node order and
        // therefore the written deltas are deterministic.
        Collections.sort(points,new Comparator<GeoCode>() {
          public int compare(GeoCode o1,GeoCode o2) {
            int int1=(int)(Math.round(o1.getLatitude() * 1.0E5D) - Math.round(o2.getLatitude() * 1.0E5D));
            if(int1 == 0) {
              int1=(int)(Math.round(o1.getLongitude() * 1.0E5D) - Math.round(o2.getLongitude() * 1.0E5D));
            }
            return int1;
          }
        });
        Iterator pointIterator=points.iterator();
        while(pointIterator.hasNext()) {
          GeoCode node=(GeoCode)pointIterator.next();
          // pointData.ref carries over between cross streets, so the first node of each street is
          // a delta from the last node of the previous street.
          writePoint(pointData,node);
        }
      }
    }
    ByteArray bytes=new ByteArray(5120);
    bytes.writeBytes(tail.trim());
    bytes.writeBytes(pointData.points.toBytes());
    return bytes.trim();
  }

  // road type in the high nibble, side in bits 2-3, parity in bits 0-1
  private static byte packRoadTypeSideAndParity(int roadType,int side,int parity) {
    // Parity ordinals above 3 are clamped to 3, and only the low four bits of roadType are kept.
    // Example: roadType 5, side 1, parity 2 gives 0x50 | 0x04 | 0x02 = 0x56 (86).
    return (byte)((side & 3) << 2 | (parity > 3?3:parity & 3) & 15 | (roadType & 15) << 4);
  }

  /**
   * Builds one street's door blob. The caller's list is sorted in place, each range is bucketed by
   * kind and pattern, and the non-empty buckets are written in flag-bit order. Ranges whose shape
   * points lack a start or an end are skipped entirely, and kept ranges may have their road type
   * and shape points changed.
   */
  public static byte[] pack(List<DoorRange> doorRanges,RegionStdCache regionStdCache,ProductMeta productMeta,GeoCode ref,IndexingContext indexingContext) {
    DoorRangeVersion doorRangeVersion=getDoorRangeDataVersion(productMeta.getProduct());
    // Sorting before bucketing fixes the order inside each bucket; address point lists are not
    // sorted again later, so their ascending index deltas depend on this sort.
    Collections.sort(doorRanges,new PackerV2.DoorRangeComparator(regionStdCache));
    // TreeMaps keep pattern codes and group keys sorted, so the write order is deterministic.
    TreeMap<String,Map<Parity,List<DoorRange>>> patternAddressMap=new TreeMap<>();
    TreeMap<String,Map<Parity,List<DoorRange>>> hyAddressMap=new TreeMap<>();
    TreeMap<String,Map<Parity,List<DoorRange>>> otherAddressMap=new TreeMap<>();
    TreeMap<String,Map<Byte,List<DoorRange>>> patternRangeMap=new TreeMap<>();
    TreeMap<String,Map<Byte,List<DoorRange>>> hyRangeMap=new TreeMap<>();
    TreeMap<String,Map<Byte,List<DoorRange>>> otherRangeMap=new TreeMap<>();
    TreeMap<String,List<DoorRange>> zeroRangeMap=new TreeMap<>();
    // A null context passes a null area to the tolerance lookup.
    double simplificationTolerance=IndexPropertiesUtil.getShapePointReductionTolerance(indexingContext==null?null:indexingContext.getArea());
    Iterator doorIterator=doorRanges.iterator();
    while(doorIterator.hasNext()) {
      DoorRange door=(DoorRange)doorIterator.next();
      if(door.getShapePoints() != null&&door.getShapePoints().getStart()!=null&&door.getShapePoints().getEnd()!=null) {
        // Address points are bucketed as Numeric pattern, all-digit start, or anything else, and
        // each bucket is split by the parity of the standardized body.
        if(door instanceof AddressPoint) {
          Door sDoorNumber=regionStdCache.getStdDoorNumber(door.getStart());
          MatchedDoorNumber sPattern=sDoorNumber.getMatchedDoorNumber();
          // Door numbers without a matched pattern use the pseudo code "UN".
          String patternCode=sPattern==null?"UN":sPattern.getPattern().getCode();
          // A body that NumberUtils.toInt cannot parse yields 0 and so counts as even.
          Parity p=NumberUtils.toInt(sDoorNumber.getBody()) % 2==0?Parity.E:Parity.O;
          if(DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
            Map<Parity,List<DoorRange>> sliceMap=patternAddressMap.get(patternCode);
            if(sliceMap==null) {
              sliceMap=new TreeMap<>();
              patternAddressMap.put(patternCode,sliceMap);
            }
            addToMap(sliceMap,p,door);
          } else if(StringUtils.isNotBlank(door.getStart())&&StringUtils.isNumeric(door.getStart())) {
            Map<Parity,List<DoorRange>> sliceMap=hyAddressMap.get(patternCode);
            if(sliceMap==null) {
              sliceMap=new TreeMap<>();
              hyAddressMap.put(patternCode,sliceMap);
            }
            addToMap(sliceMap,p,door);
          } else {
            Map<Parity,List<DoorRange>> sliceMap=otherAddressMap.get(patternCode);
            if(sliceMap==null) {
              sliceMap=new TreeMap<>();
              otherAddressMap.put(patternCode,sliceMap);
            }
            addToMap(sliceMap,p,door);
          }
        } else if(door.isZero()) {
          String roadType=door.getRoadType();
          addToMap(zeroRangeMap,roadType,door);
        } else if((!StringUtils.isNumeric(door.getStart()) || Long.parseLong(door.getStart()) <= 2147483647L) && (!StringUtils.isNumeric(door.getEnd()) || Long.parseLong(door.getEnd()) <= 2147483647L)) {
          Door sDoorNumber=regionStdCache.getStdDoorNumber(door.getStart());
          MatchedDoorNumber sPattern=sDoorNumber.getMatchedDoorNumber();
          String patternCode=sPattern==null?"UN":sPattern.getPattern().getCode();
          if(productMeta.getProduct()==GlobalNaming.ProductKey.FACTUAL) {
            if(StringUtils.isEmpty(door.getRoadType())) {
              // FACTUAL ranges without a road type get "20"; this changes the DoorRange itself.
              door.setRoadType("20");
            }
          }
          // Integer.parseInt throws for a blank or non-numeric road type that the FACTUAL default
          // did not replace.
          Byte roadTypeSideAndParity=packRoadTypeSideAndParity(Integer.parseInt(door.getRoadType()),door.getSide().ordinal(),door.getParity().ordinal());
          if(DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
            Map<Byte,List<DoorRange>> sliceMap=patternRangeMap.get(patternCode);
            if(sliceMap==null) {
              sliceMap=new TreeMap<>();
              patternRangeMap.put(patternCode,sliceMap);
            }
            addToMap(sliceMap,roadTypeSideAndParity,door);
          } else if(StringUtils.isNotBlank(door.getStart())&&StringUtils.isNumeric(door.getStart())&&StringUtils.isNotBlank(door.getEnd())&&StringUtils.isNumeric(door.getEnd())) {
            Map<Byte,List<DoorRange>> sliceMap=hyRangeMap.get(patternCode);
            if(sliceMap==null) {
              sliceMap=new TreeMap<>();
              hyRangeMap.put(patternCode,sliceMap);
            }
            addToMap(sliceMap,roadTypeSideAndParity,door);
          } else {
            Map<Byte,List<DoorRange>> sliceMap=otherRangeMap.get(patternCode);
            if(sliceMap==null) {
              sliceMap=new TreeMap<>();
              otherRangeMap.put(patternCode,sliceMap);
            }
            addToMap(sliceMap,roadTypeSideAndParity,door);
          }
        }
      }
    }
    // Every group writer shares these streams and the single PointData, whose running reference
    // makes each point a delta from the last point written by any group.
    PointData points=new PointData();
    points.ref=ref;
    BitArray index=new BitArray(5120,2);
    BitArray bits=new BitArray(5120,2);
    ByteArray stringArray=new ByteArray(5120);
    // one flag bit per non-empty group
    byte type=0;
    if(!zeroRangeMap.isEmpty()) {
      type=(byte)(type | 1);
    }
    if(!patternAddressMap.isEmpty()) {
      type=(byte)(type | 2);
    }
    if(!hyAddressMap.isEmpty()) {
      type=(byte)(type | 4);
    }
    if(!otherAddressMap.isEmpty()) {
      type=(byte)(type | 8);
    }
    if(!patternRangeMap.isEmpty()) {
      type=(byte)(type | 16);
    }
    if(!hyRangeMap.isEmpty()) {
      type=(byte)(type | 32);
    }
    if(!otherRangeMap.isEmpty()) {
      type=(byte)(type | 64);
    }
    // Groups are written in flag order 1 to 64, and because the streams and point reference are
    // shared, they have to be read back in that same order.
    if((type & 1) != 0) {
      packZero(zeroRangeMap,points,bits,regionStdCache,productMeta,simplificationTolerance);
    }
    if((type & 2) != 0) {
      packAddressPoints(patternAddressMap,points,index,bits,stringArray,doorRangeVersion,false,regionStdCache);
    }
    if((type & 4) != 0) {
      packAddressPoints(hyAddressMap,points,index,bits,stringArray,doorRangeVersion,false,regionStdCache);
    }
    if((type & 8) != 0) {
      packAddressPoints(otherAddressMap,points,index,bits,stringArray,doorRangeVersion,true,regionStdCache);
    }
    if((type & 16) != 0) {
      packDoorRanges(patternRangeMap,points,index,bits,stringArray,false,regionStdCache,productMeta,simplificationTolerance);
    }
    if((type & 32) != 0) {
      packDoorRanges(hyRangeMap,points,index,bits,stringArray,false,regionStdCache,productMeta,simplificationTolerance);
    }
    if((type & 64) != 0) {
      packDoorRanges(otherRangeMap,points,index,bits,stringArray,true,regionStdCache,productMeta,simplificationTolerance);
    }
    ByteArray blob=new ByteArray(5120);
    blob.writeByte(type);
    blob.writeBytes(points.points.toBytes());
    blob.writeBytes(bits.toBytes());
    // type & -2 tests every flag except 1, so a blob holding only zero ranges ends after the bits
    // stream; packZero writes nothing to index or strings.
    if((type & -2) != 0) {
      blob.writeBytes(index.toBytes());
      blob.writeBytes(stringArray.trim());
    }
    return blob.trim();
  }

  /**
   * Writes the road-type count, then for each road type, in the TreeMap's string order ("10"
   * before "9"), its number and range count, and for each range the simplified point count
   * followed by its points. Simplification rewrites the DoorRange's shape points in place. The
   * outer loop runs once and returns.
   */
  private static void packZero(Map<String,List<DoorRange>> zeroMap,PointData points,BitArray bits,RegionStdCache regionStdCache,ProductMeta productMeta,double tolerance) {
    bits.writeVInt(zeroMap.keySet().size());
    Iterator roadTypeIterator=zeroMap.keySet().iterator();
    while(true) {
      while(roadTypeIterator.hasNext()) {
        String roadType=(String)roadTypeIterator.next();
        // Empty FACTUAL road types are written as 20; any other key must parse as an int.
        if(productMeta.getProduct()==GlobalNaming.ProductKey.FACTUAL&&StringUtils.isEmpty(roadType)) {
          bits.writeVInt(20);
        } else {
          bits.writeVInt(Integer.parseInt(roadType));
        }
        bits.writeVInt(zeroMap.get(roadType).size());
        Collections.sort(zeroMap.get(roadType),new DoorRangeComparator(regionStdCache));
        Iterator rangeIterator=zeroMap.get(roadType).iterator();
        while(rangeIterator.hasNext()) {
          DoorRange dr=(DoorRange)rangeIterator.next();
          dr.getShapePoints().reduceWithTolerance(tolerance);
          bits.writeVInt(dr.getShapePoints().getPoints().size());
          Iterator pointIterator=dr.getShapePoints().getPoints().iterator();
          while(pointIterator.hasNext()) {
            GeoCode p=(GeoCode)pointIterator.next();
            writePoint(points,p);
          }
        }
      }
      return;
    }
  }

  /**
   * Receives pack's index and bits streams under the same names and passes them to
   * packAddressPointsByParity in swapped positions, so per-parity counts land in pack's bits
   * stream and door-number deltas in pack's index stream.
   */
  private static void packAddressPoints(Map<String,Map<Parity,List<DoorRange>>> addressMap,PointData points,BitArray index,BitArray bits,ByteArray stringArray,DoorRangeVersion doorRangeVersion,boolean isString,RegionStdCache regionStdCache) {
    // The pattern count is left out when the only pattern is Numeric, which is the case for the
    // Numeric bucket.
    if(addressMap.keySet().size()!=1 || !addressMap.keySet().iterator().next().equalsIgnoreCase(DoorNumberPattern.Numeric.getCode())) {
      bits.writeVInt(addressMap.keySet().size());
    }
    Iterator patternIterator=addressMap.keySet().iterator();
    while(true) {
      while(patternIterator.hasNext()) {
        String patternCode=(String)patternIterator.next();
        if(!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
          // Pattern codes are written as 0 for "UN" and as ordinal + 1 otherwise, so 0 never
          // collides with a real pattern.
          if("UN".equals(patternCode)) {
            bits.writeVInt(0);
          } else {
            bits.writeVInt(DoorNumberPattern.parseFromCode(patternCode).ordinal()+1);
          }
        }
        // Odd then even lists are written for each pattern; a parity with no entries still writes
        // a count of 0.
        packAddressPointsByParity(stringArray,addressMap.get(patternCode).get(Parity.O),Parity.O,patternCode,points,index,bits,doorRangeVersion,isString,regionStdCache);
        packAddressPointsByParity(stringArray,addressMap.get(patternCode).get(Parity.E),Parity.E,patternCode,points,index,bits,doorRangeVersion,isString,regionStdCache);
      }
      return;
    }
  }

  /**
   * Writes the list size, then for each entry either its raw start string or its half-number
   * delta, followed by its navigation point and, from V2_3 on, its display point. Halving maps odd
   * or even numbers onto consecutive slots: odd starts 1, 5, 9 become 0, 2, 4 and are written as
   * 0, 2, 2. The delta restarts from 0 for each list.
   */
  private static void packAddressPointsByParity(ByteArray stringArray,List<DoorRange> addressPoints,Parity p,String patternCode,PointData points,BitArray bits,BitArray index,DoorRangeVersion doorRangeVersion,boolean isString,RegionStdCache regionStdCache) {
    int lastIndexPart=0;
    if(CollectionUtils.isEmpty(addressPoints)) {
      index.writeVInt(0);
    } else {
      index.writeVInt(addressPoints.size());
      Iterator addressIterator=addressPoints.iterator();
      while(addressIterator.hasNext()) {
        DoorRange dr=(DoorRange)addressIterator.next();
        if(isString) {
          stringArray.writeString(dr.getStart());
        } else {
          int indexPart=NumberUtils.toInt(dr.getStart()) / 2;
          // Holds when the list keeps the ascending order from pack's initial sort.
          assert indexPart - lastIndexPart >= 0;
          bits.writeVInt(indexPart - lastIndexPart);
          lastIndexPart=indexPart;
        }
        writePoint(points,((AddressPoint)dr).getNavPoint());
        // FORD_GEN3 maps to V2_2 and so gets only the navigation point per address.
        if(doorRangeVersion.getValue() >= DoorRangeVersion.V2_3.getValue()) {
          writePoint(points,((AddressPoint)dr).getDisplayPoint());
        }
      }
    }
  }

  /**
   * Receives pack's index stream as bits and pack's bits stream as index, so pattern, key and
   * count data go to pack's bits while numeric start and length deltas go to pack's index. Each
   * packed key byte is written to the string stream ahead of its ranges.
   */
  private static void packDoorRanges(Map<String,Map<Byte,List<DoorRange>>> rangeMap,PointData points,BitArray bits,BitArray index,ByteArray stringArray,boolean isString,RegionStdCache regionStdCache,ProductMeta productMeta,double simplifyTolerance) {
    if(rangeMap.keySet().size()!=1 || !rangeMap.keySet().iterator().next().equalsIgnoreCase(DoorNumberPattern.Numeric.getCode())) {
      index.writeVInt(rangeMap.keySet().size());
    }
    Iterator patternIterator=rangeMap.keySet().iterator();
    while(true) {
      while(patternIterator.hasNext()) {
        String patternCode=(String)patternIterator.next();
        if("UN".equals(patternCode)) {
          index.writeVInt(0);
        } else if(!DoorNumberPattern.Numeric.getCode().equalsIgnoreCase(patternCode)) {
          index.writeVInt(DoorNumberPattern.parseFromCode(patternCode).ordinal()+1);
        }
        // Number of packed road-type/side/parity keys for this pattern. TreeMap orders Byte keys
        // by signed value, so keys with road type 8 to 15 (negative bytes) come first.
        index.writeVInt(rangeMap.get(patternCode).keySet().size());
        Iterator keyIterator=rangeMap.get(patternCode).keySet().iterator();
        while(keyIterator.hasNext()) {
          Byte roadTypeSideParity=(Byte)keyIterator.next();
          // Deltas restart from 0 for each key.
          int lastIndexPart=0;
          stringArray.writeByte(roadTypeSideParity);
          index.writeVInt(rangeMap.get(patternCode).get(roadTypeSideParity).size());
          Collections.sort(rangeMap.get(patternCode).get(roadTypeSideParity),new DoorRangeComparator(regionStdCache));
          DoorRange last=null;
          Iterator rangeIterator=rangeMap.get(patternCode).get(roadTypeSideParity).iterator();
          while(rangeIterator.hasNext()) {
            DoorRange dr=(DoorRange)rangeIterator.next();
            // Numeric encoding is used outside the string bucket, except that FACTUAL ranges with
            // a non-numeric bound fall back to strings.
            if(!isString && (productMeta.getProduct()!=GlobalNaming.ProductKey.FACTUAL || StringUtils.isNumeric(dr.getStart()) && StringUtils.isNumeric(dr.getEnd()))) {
              // Recovers parity from the key's low two bits, as packed by
              // packRoadTypeSideAndParity.
              Parity p=Parity.values()[roadTypeSideParity & 3];
              int start=Integer.parseInt(dr.getStart());
              int end=Integer.parseInt(dr.getEnd());
              // Odd-only and even-only ranges are halved so consecutive numbers of one parity
              // differ by 1. Example: odd ranges 1-9 and 11-19 become 0-4 and 5-9 and are written
              // as (0, 4) then (1, 4).
              if(p==Parity.O || p==Parity.E) {
                start/=2;
                end/=2;
              }
              assert start - lastIndexPart >= 0;
              assert end - start >= 0;
              // Prints the neighbouring ranges to standard output when a start falls before the
              // previous end, then still writes the delta.
              if(start - lastIndexPart<0) {
                System.out.println("Previous : "+last);
                System.out.println("Current : "+dr);
              }
              bits.writeVInt(start - lastIndexPart);
              bits.writeVInt(end - start);
              // The next start is measured from this range's end, not its start.
              lastIndexPart=end;
            } else {
              stringArray.writeString(dr.getStart());
              stringArray.writeString(dr.getEnd());
            }
            // Reduction rewrites the shape points in place before they are counted and written.
            dr.getShapePoints().reduceWithTolerance(simplifyTolerance);
            index.writeVInt(dr.getShapePoints().getPoints().size());
            Iterator pointIterator=dr.getShapePoints().getPoints().iterator();
            while(pointIterator.hasNext()) {
              GeoCode g=(GeoCode)pointIterator.next();
              writePoint(points,g);
            }
            last=dr;
          }
        }
      }
      return;
    }
  }

  // writes the point as a delta to the previously written point
  private static void writePoint(PointData pd,GeoCode p) {
    // Rounds to 1e-5 degree. With ref 37.00000, -122.00000 and point 37.00012, -121.99990 it
    // writes 12 and 10, and the point becomes the new ref; with a null ref the point is written as
    // absolute values.
    int lat=(int)Math.round(p.getLatitude() * 1.0E5D);
    int lon=(int)Math.round(p.getLongitude() * 1.0E5D);
    int latRef=0;
    int lonRef=0;
    GeoCode ref=pd.ref;
    if(ref != null) {
      latRef=(int)Math.round(ref.getLatitude() * 1.0E5D);
      lonRef=(int)Math.round(ref.getLongitude() * 1.0E5D);
    }
    pd.points.writeNVInt(lat - latRef);
    pd.points.writeNVInt(lon - lonRef);
    pd.ref=p;
  }

  /**
   * Groups ranges under a key, keeping insertion order within each list.
   */
  private static <T> void addToMap(Map<T,List<DoorRange>> map,T key,DoorRange dr) {
    List<DoorRange> l=map.get(key);
    if(l == null) {
      l=new ArrayList();
      map.put(key,l);
    }
    l.add(dr);
  }

  /**
   * Products missing from VERSION_MAP, and a null product, get V2_3.
   */
  public static DoorRangeVersion getDoorRangeDataVersion(GlobalNaming.ProductKey product){
    DoorRangeVersion doorRangeVersion=VERSION_MAP.get(product);
    if(null==doorRangeVersion){
      doorRangeVersion=DoorRangeVersion.V2_3;
    }
    return doorRangeVersion;
  }
  /**
   * Holds a pattern stream and the last pattern ordinal written, for delta-coding a sequence of
   * pattern codes.
   */
  static class PatternData {
    BitArray patterns;
    int ref;
    /**
     * Fixed slots 0 to 3 for four door-number patterns.
     */
    static Map<DoorNumberPattern,Integer> map=new HashMap<>();

    static {
      map.put(DoorNumberPattern.Numeric,0);
      map.put(DoorNumberPattern.Hyphenated,1);
      map.put(DoorNumberPattern.NumericAlpha,2);
      map.put(DoorNumberPattern.Block,3);
    }

    public PatternData() {
      this.patterns=new BitArray(5120,2);
      this.ref=0;
    }

    /**
     * Writes the change in ordinal from the previous pattern, with "UN" standing for -1. Example:
     * after "UN" the ref is -1, so a pattern with ordinal 2 is written as 3.
     */
    public void writePattern(String patternCode) {
      if(patternCode.equals("UN")) {
        this.patterns.writeNVInt(-1 - this.ref);
        this.ref=-1;
      } else {
        DoorNumberPattern p=DoorNumberPattern.parseFromCode(patternCode);
        this.patterns.writeNVInt(p.ordinal() - this.ref);
        this.ref=p.ordinal();
      }

    }
  }

  /**
   * Point stream plus the last point written; writePoint reads and advances ref, so one instance
   * must serve a whole blob in write order.
   */
  static class PointData {
    BitArray points;
    GeoCode ref;

    public PointData() {
      this.points=new BitArray(5120,3);
      this.ref=null;
    }
  }
  /**
   * Orders by standardized start, then standardized end. Only when both are zero ranges do ties
   * fall back to the rounded shape start latitude, start longitude, end latitude and end
   * longitude, so non-zero ranges with equal bounds compare equal.
   */
  public static final class DoorRangeComparator implements Comparator<DoorRange> {
    private final RegionStdCache stdCache;
    public DoorRangeComparator(RegionStdCache stdCache) {
      this.stdCache=stdCache;
    }
    public int compare(DoorRange dr1,DoorRange dr2) {
      Door start1=stdCache.getStdDoorNumber(dr1.getStart());
      Door start2=stdCache.getStdDoorNumber(dr2.getStart());
      int i=DoorComparator.getComparator().compare(start1,start2);
      if(i == 0) {
        Door end1=stdCache.getStdDoorNumber(dr1.getEnd());
        Door end2=stdCache.getStdDoorNumber(dr2.getEnd());
        i=DoorComparator.getComparator().compare(end1,end2);
        if(i == 0 && dr1.isZero() && dr2.isZero()) {
          i=(int)(Math.round(dr1.getShapePoints().getStart().getLatitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getStart().getLatitude() * 1.0E5D));
          if(i == 0) {
            i=(int)(Math.round(dr1.getShapePoints().getStart().getLongitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getStart().getLongitude() * 1.0E5D));
          }

          if(i == 0) {
            i=(int)(Math.round(dr1.getShapePoints().getEnd().getLatitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getEnd().getLatitude() * 1.0E5D));
          }

          if(i == 0) {
            i=(int)(Math.round(dr1.getShapePoints().getEnd().getLongitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getEnd().getLongitude() * 1.0E5D));
          }
        }
      }

      return i;
    }
  }

  /**
   * Same ordering as DoorRangeComparator, applied to the v2 DoorRange type.
   */
  public static final class NewDoorRangeComparator implements Comparator<com.fenvovel.onboard.index.address.v2.DoorRange> {
    private final RegionStdCache stdCache;
    public NewDoorRangeComparator(RegionStdCache stdCache) {
      this.stdCache=stdCache;
    }

    public int compare(com.fenvovel.onboard.index.address.v2.DoorRange dr1,com.fenvovel.onboard.index.address.v2.DoorRange dr2) {
      Door start1=this.stdCache.getStdDoorNumber(dr1.getStart());
      Door start2=this.stdCache.getStdDoorNumber(dr2.getStart());
      int i=DoorComparator.getComparator().compare(start1,start2);
      if(i == 0) {
        Door end1=this.stdCache.getStdDoorNumber(dr1.getEnd());
        Door end2=this.stdCache.getStdDoorNumber(dr2.getEnd());
        i=DoorComparator.getComparator().compare(end1,end2);
        if(i == 0 && dr1.isZero() && dr2.isZero()) {
          i=(int)(Math.round(dr1.getShapePoints().getStart().getLatitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getStart().getLatitude() * 1.0E5D));
          if(i == 0) {
            i=(int)(Math.round(dr1.getShapePoints().getStart().getLongitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getStart().getLongitude() * 1.0E5D));
          }

          if(i == 0) {
            i=(int)(Math.round(dr1.getShapePoints().getEnd().getLatitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getEnd().getLatitude() * 1.0E5D));
          }

          if(i == 0) {
            i=(int)(Math.round(dr1.getShapePoints().getEnd().getLongitude() * 1.0E5D) - Math.round(dr2.getShapePoints().getEnd().getLongitude() * 1.0E5D));
          }
        }
      }

      return i;
    }
  }
}
