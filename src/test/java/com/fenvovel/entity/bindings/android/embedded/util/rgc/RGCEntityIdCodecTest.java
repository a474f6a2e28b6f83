package com.fenvovel.entity.bindings.android.embedded.util.rgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

import com.fenvovel.entity.commons.util.Base64;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.RgcIntent;

/**
 * The RGC entity id carries the location an RGC answer was made for: the id a result hands out must
 * decode back to that point, whatever the device locale, and a foreign id must give no point. The
 * intent a caller asks for must reach the RGC search as its request type.
 */
public class RGCEntityIdCodecTest {

	@Test
	public void encodedIdDecodesToTheSamePointRoundedToSixDecimals() {
		String id = RGCEntityIdCodec.encode(new GeoPoint(37.1234567, -122.25));
		assertEquals("37.123457,-122.25", Base64.decode(id));
		GeoPoint point = RGCEntityIdCodec.decode(id);
		assertEquals(37.123457, point.getLatitude(), 1e-9);
		assertEquals(-122.25, point.getLongitude(), 1e-9);
	}

	@Test
	public void idMadeUnderACommaDecimalLocaleStillDecodes() {
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			GeoPoint point = RGCEntityIdCodec.decode(RGCEntityIdCodec.encode(new GeoPoint(48.5, 11.25)));
			assertNotNull(point);
			assertEquals(48.5, point.getLatitude(), 1e-9);
			assertEquals(11.25, point.getLongitude(), 1e-9);
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void idsThatAreNotALatLonPairDecodeToNull() {
		assertNull(RGCEntityIdCodec.decode(Base64.encode("37.5")));
		assertNull(RGCEntityIdCodec.decode(Base64.encode("37.5,abc")));
		assertNull(RGCEntityIdCodec.decode(Base64.encode("1,2,3")));
	}

	@Test
	public void everyRgcIntentReachesTheRgcSearchAsARequestType() {
		for (RgcIntent intent : RgcIntent.values()) {
			assertEquals(intent.name(), RgcUtil.convert(intent).name());
		}
		assertNull(RgcUtil.convert(null));
	}
}
