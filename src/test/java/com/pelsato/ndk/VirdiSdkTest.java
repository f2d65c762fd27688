/*
 * Unit tests for VirdiSdk that build synthetic banded finger images, enrol them with
 * getFeature2Finger and check the codes, scores and buffers that the other calls return. The
 * helpers bands, enrol and verify feed the sdk field, and the static getErrorCode is read right
 * after the call whose code it should repeat.
 */
package com.pelsato.ndk;

import static com.pelsato.ndk.VirdiSdk.TMPLType.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class VirdiSdkTest {
	VirdiSdk sdk = new VirdiSdk();
	/**
	 * 64 zero bytes, used as a blank 8 x 8 image and as an empty template.
	 */
	byte[] flat = new byte[64];

	/** w x w pixels in bands 4 wide, dark (20) and light (220), across or down. */
	static byte[] bands(int w, boolean across) {
		byte[] p = new byte[w * w];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte)((across ? i / w : i % w) / 4 % 2 * 200 + 20);
		return p;
	}

	byte[] enrol(boolean across) {
		var f = sdk.new FeatureVo();
		f.pImg = bands(240, across);
		// Fails the test unless extraction returns 0, so callers only get a template from a
		// successful call.
		assertEquals(0, sdk.getFeature2Finger(f));
		return f.pTmplOut;
	}

	VirdiSdk.MatchVo verify(byte[] a, byte[] b, int answer) {
		var m = sdk.new MatchVo();
		m.tmplINf = a;
		m.tmplINs = b;
		assertEquals(answer, sdk.getMatch2Finger(m));
		return m;
	}

	@Test
	public void enrolAndVerify() {
		byte[] a = enrol(true);
		assertEquals(100, verify(a, enrol(true), 0).iMatchScore);
		// Across against down bands must fail with code 2 and fewer than 100 hits; the static
		// error code then reports the same 2.
		assertTrue(verify(a, enrol(false), 2).nHitNumber < 100);
		assertEquals(2, VirdiSdk.getErrorCode());
		// A threshold of 101 is above the score of 100 seen above, so even a template against
		// itself gives 2.
		sdk.setMatchScore(101);
		verify(a, a, 2);
		sdk.setMatchScore(50);
	}

	@Test
	public void ansiAndMatchType() {
		sdk.setIsAnsi(true);
		assertTrue(sdk.getIsAnsi());
		byte[] a = enrol(true);
		// With ANSI on, the first template byte holds the ANSI type constant.
		assertEquals(TMPLType_ANSI, a[0]);
		sdk.setMatchType((byte)TMPLType_ISO);
		verify(a, a, 1);
		sdk.setMatchType((byte)0);
		sdk.setIsAnsi(false);
	}

	@Test
	public void identify() {
		var m = sdk.new MatchFinalVo();
		m.INTMP = m.templ3 = enrol(true);
		m.templ1 = enrol(false);
		// templ3 is the same array as INTMP and the call answers 3; with templ3 cleared it answers
		// 0.
		assertEquals(3, sdk.getMatchFinal(m));
		m.templ3 = null;
		assertEquals(0, sdk.getMatchFinal(m));
	}

	@Test
	public void templates() {
		byte[] t = {7, 10, 20, 30};
		var m = sdk.new MergingVo();
		m.templ2 = t;
		m.templ4 = new byte[] {7, 30, 40};
		assertEquals(2, sdk.getTmp_Merging(m));
		assertArrayEquals(new byte[] {7, 20, 30}, m.outtmp);
		var r = sdk.new RotateVo();
		r.src1 = t;
		r.Fnum = 1;
		sdk.getRotate_tepl(r);
		// Expected: first byte kept, the rest reversed.
		assertArrayEquals(new byte[] {7, 30, 20, 10}, r.teml1);
		var s = sdk.new ConvertDataSizeVo();
		s.in_buff = t;
		s.out_size = 2;
		assertEquals(0, sdk.getUNION_ConvertDataSize(s));
		assertArrayEquals(new byte[] {7, 20}, s.out_buff);
		var f = sdk.new ConvertDataFormatVo();
		f.in_buff = t;
		f.tempLen = 2;
		f.inType = TMPLType_v59_v5a;
		f.outType = TMPLType_ISO;
		assertEquals(0, sdk.getUNION_ConvertDataFormat(f));
		assertArrayEquals(new byte[] {2, 10}, f.out_buff);
		f.inType = TMPLType_ISO;
		// The same input labelled ISO, not v59_v5a, is refused with 1.
		assertEquals(1, sdk.getUNION_ConvertDataFormat(f));
	}

	@Test
	public void imageChecks() {
		byte[] b = bands(8, true);
		assertEquals(78, sdk.getQuality_check(b));
		assertEquals(33, sdk.getChk_Overlap(b, bands(8, false)));
		var c = sdk.new CheckImgVo();
		c.src = b;
		c.width = c.height = 8;
		c.sx = 6;
		c.sy = 2;
		c.thread = 128;
		assertEquals(4, sdk.getChk_img(c));
		var f = sdk.new FakeCheckVo();
		f.src = b;
		f.width = f.height = 8;
		assertEquals(1, sdk.getFakeCheck(f));
		f.src = flat;
		assertEquals(0, sdk.getFakeCheck(f));
		var s = sdk.new FocusVo();
		s.src = b;
		s.cx = s.cy = s.crop = 4;
		assertEquals(66, sdk.getFocus_search(s));
	}

	@Test
	public void imageProcessing() {
		var p = sdk.new PreProcessingVo();
		p.src = new byte[] {50, 100, (byte)150};
		sdk.getPre_proccesing(p);
		// Expected mapping is 50 to 0, 100 to 127 and 150 to 255, stored as -1.
		assertArrayEquals(new byte[] {0, 127, -1}, p.dst);
		var n = sdk.new NcropVo();
		n.src = new byte[] {1, 2, 3, 4};
		n.width = n.height = n.size = 2;
		n.sx = 1;
		sdk.getNcrop(n);
		// Cropping 2 x 2 from column 1 is expected to give {2, -1, 4, -1}.
		assertArrayEquals(new byte[] {2, -1, 4, -1}, n.dst);
	}

	@Test
	public void imageSearch() {
		var d = sdk.new DirectionSearchVo();
		d.NWidth = d.NHeight = 8;
		d.src = bands(8, false);
		assertEquals(2, sdk.getDirection_search(d));
		d.src = flat;
		assertEquals(0, sdk.getDirection_search(d));
		var c = sdk.new CenterSearchVo();
		c.NWidth = c.NHeight = 8;
		c.src = bands(8, true);
		assertEquals(11, sdk.getCenter_search(c));
		enrol(true);
		assertEquals(1, sdk.getFinger_classification());
		// After releaseMemories the same call answers 0 instead of 1.
		sdk.releaseMemories();
		assertEquals(0, sdk.getFinger_classification());
	}

	@Test
	public void device() {
		assertEquals(1, sdk.getDeviceinfo(0x1234));
		assertEquals(-1, sdk.getDeviceinfo(0));
	}

	@Test
	public void missingInput() {
		assertEquals(1, sdk.getFeature2Finger(sdk.new FeatureVo()));
		assertEquals(1, VirdiSdk.getErrorCode());
		// A null first template gives code 1 rather than an exception.
		verify(null, flat, 1);
		assertEquals(-1, sdk.getQuality_check(null));
	}
}
