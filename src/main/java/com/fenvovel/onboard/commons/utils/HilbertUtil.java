package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.shape.impl.PointImpl;

import java.util.Locale;

import org.apache.lucene.spatial.prefix.tree.QuadPrefixTree;

/** Hash calculation according to Hilbert Curve */
public class HilbertUtil
{
	/**
	 * Cells go at most 20 levels deep, so calcQuadLength stays within that only for times up to 8
	 * (8 gives 20, 9 gives 25).
	 */
	public static final QuadPrefixTree quadGrid = new QuadPrefixTree(GeohashHelper.spatialContext, 20);

	static final int[][] hilbertIndexTable =
	{
			{ 0, 3, 1, 2 },
			{ 2, 1, 3, 0 },
			{ 0, 1, 3, 2 },
			{ 2, 3, 1, 0 } };

	static final int[][] hilbertRotationTable =
	{
			{ 2, 0, 0, 3 },
			{ 3, 1, 1, 2 },
			{ 0, 2, 2, 1 },
			{ 1, 3, 3, 0 } };

	/**
	 * get the hash value according to the latitude, longitude and iterations
	 * 
	 * @param lat the latitude
	 * 
	 * @param lon the longitude
	 * 
	 * @param times the iterations
	 * 
	 * @return the hash long value
	 */
	public static long getHilbertKey(double lat, double lon, int times)
	{
		// Spatial4j points take x before y, so lon is passed ahead of lat.
		return getHilbertKey(quadGrid.getCell(new PointImpl(lon, lat, GeohashHelper.spatialContext), calcQuadLength(times)).getTokenString());
	}

	/**
	 * Each token letter adds two bits, so a 20-letter token yields a 40-bit key. An empty token
	 * fails at charAt(-1).
	 */
	private static long getHilbertKey(String hilbertToken)
	{
		int n = hilbertToken.length();

		long h = 0;
		int iRef = 0;

		// Upper-casing lets lower-case letters map to 0..3 as well.
		hilbertToken = hilbertToken.toUpperCase(Locale.ROOT);

		// Every letter but the last also moves the rotation state; the last one only adds its
		// digit.
		for (int i = 0; i < n - 1; i++)
		{
			// in quad grid tree,
			// A means West Low(x;y)
			// B means West Up(x;b+y)
			// C means East Up(b+x;b+y)
			// D means East Down(b+x;y)

			int quad = hilbertToken.charAt(i) - 'A';

			h = h * 4 + hilbertIndexTable[iRef][quad];
			iRef = hilbertRotationTable[iRef][hilbertIndexTable[iRef][quad]];

		}

		int quad = hilbertToken.charAt(hilbertToken.length() - 1) - 'A';

		h = h * 4 + hilbertIndexTable[iRef][quad];

		return h;
	}

	/**
	 * Odd times are rounded up to the next even number, and each pair becomes five levels: 3 and 4
	 * both give 10, 5 gives 15.
	 */
	private static int calcQuadLength(int times)
	{
		/**
		 * a quad tree line will be align 2^n-1 cells, so for dividing n, we need ceil it
		 */
		if(0 == times % 2)
			return (times / 2) * 5;
		else
			return ((times + 1) / 2) * 5;
	}
}
