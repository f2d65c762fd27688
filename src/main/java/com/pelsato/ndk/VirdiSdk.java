/*
 * Exposes fingerprint-related routines from the native virdiSdk library to Java, loading that
 * library once when the class is initialized. Each public instance method forwards to a private
 * static native method, usually passing one of the inner value objects whose public fields carry
 * the arguments and buffers for that call. Because the native methods are static, every VirdiSdk
 * instance reaches the same native entry points. The only Java-side state is the static errorCode,
 * which the feature and match wrappers overwrite with their native result so it can be read back
 * later through getErrorCode.
 */
package com.pelsato.ndk;

public class VirdiSdk {
	private static final String TAG = "VirdiSdk";
	static final String version = "1.0";
	/**
	 * Shared by all instances and not synchronized; it holds 0 until getFeature2Finger or
	 * getMatch2Finger stores a result, and no other wrapper changes it.
	 */
	static int errorCode = 0;

	static {
		// Runs once at class initialization; if the library cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("virdiSdk");
	}

	/**
	 * As a non-static inner class it can only be created through an existing VirdiSdk instance,
	 * for example sdk.new FeatureVo(); the same holds for every value class below.
	 */
	public class FeatureVo {
		public int width;
		public int height;
		public int outType;
		public byte[] pImg;
		public int tmplLen;
		public byte[] pTmplOut;
		public byte enDsc;

		/**
		 * Defaults to a 240 by 240 image, a template length of 400, output type TMPLType_v59_v5a
		 * (7) and enDsc 1, while pImg and pTmplOut stay null until the caller assigns buffers.
		 */
		public FeatureVo(){
			width = 240;
			height = 240;
			outType = TMPLType.TMPLType_v59_v5a;
			tmplLen = 400;
			enDsc = 1;
		}
	}

	/**
	 * Integer codes 0 to 10 naming template formats; FeatureVo takes its default outType from
	 * here.
	 */
	public class TMPLType {
		public static final int TMPLType_Unknown		= 0;
		public static final int TMPLType_Union			= 1;
		public static final int TMPLType_ISO			= 2;
		public static final int TMPLType_ANSI			= 3;
		public static final int TMPLType_v3x			= 4;
		public static final int TMPLType_v55			= 5;
		public static final int TMPLType_v40_v58		= 6;
		public static final int TMPLType_v59_v5a		= 7;
		public static final int TMPLType_v59_v5a_800	= 8;
		public static final int TMPLType_v59_v5a_1024	= 9;
		public static final int TMPLType_v5b			= 10;
	}

	public class MatchVo {
		public byte[] tmplINf;
		public byte[] tmplINs;
		public int latent_flag;
		public int RefLevel;
		public int iMatchScore;
		public int nHitNumber;

		/**
		 * Only latent_flag and RefLevel get a value (1); the two template arrays start null and
		 * the score and hit fields start at 0.
		 */
		public MatchVo(){
			latent_flag = 1;
			RefLevel = 1;
		}
	}

	public class CenterSearchVo {
		public int NWidth;
		public int NHeight;
		public int FLAG;
		public byte[] src;
		public byte[] dst;
		public int dir;
	}

	public class PreProcessingVo {
		public int sx;
		public int sy;
		public int ex;
		public int ey;
		public byte[] src;
		public byte[] dst;
	}

	public class MergingVo {
		public byte[] templ1;
		public byte[] templ2;
		public byte[] templ3;
		public byte[] templ4;
		public byte[] templ5;
		public byte[] outtmp;
	}

	public class RotateVo {
		public byte[] src1;
		public byte[] src2;
		public byte[] src3;
		public byte[] src4;
		public byte[] src5;
		public byte[] teml1;
		public byte[] teml2;
		public byte[] teml3;
		public byte[] teml4;
		public byte[] teml5;
		public int Fnum;
	}

	public class MatchFinalVo {
		public byte[] INTMP;
		public byte[] templ1;
		public byte[] templ2;
		public byte[] templ3;
		public byte[] templ4;
		public byte[] templ5;
		public byte[] templ6;
		public byte[] templ7;
		public byte[] templ8;
		public byte[] templ9;
		public byte[] templ10;
		public byte[] templ11;
	}

	public class ConvertDataSizeVo {
		public byte[] in_buff;
		public int out_size;
		public byte[] out_buff;
	}

	public class ConvertDataFormatVo {
		public byte[] out_buff;
		public byte[] in_buff;
		public int tempLen;
		public int inType;
		public int outType;
	}

	public class FocusVo {
		public byte[] src;
		public int cx;
		public int cy;
		public int crop;
	}

	public class NcropVo {
		public byte[] src;
		public int sx;
		public int sy;
		public int width;
		public int height;
		public int size;
		public byte[] dst;
	}

	public class FakeCheckVo {
		public int width;
		public int height;
		public byte[] src;
	}

	public class CheckImgVo {
		public int sx;
		public int sy;
		public int width;
		public int height;
		public int thread;
		public byte[] src;
	}

	public class DirectionSearchVo {
		public int NWidth;
		public int NHeight;
		public byte[] src;
		public int Flag;
	}
	public static String getVersion(){
		return version;
	}
	public static int getErrorCode(){
		return errorCode;
	}

	public int getCenter_search(CenterSearchVo centerSearchVo) {
		return Center_search(centerSearchVo);
	}

	public int getChk_img(CheckImgVo checkImgVo) {
		return Chk_img(checkImgVo);
	}

	public void getPre_proccesing(PreProcessingVo preProcessingVo){
		pre_proccesing(preProcessingVo);
	}

	public int getTmp_Merging(MergingVo mergingVo){
		return Tmp_Merging(mergingVo);
	}

	public void getRotate_tepl(RotateVo rotateVo){
		Rotate_tepl(rotateVo);
	}

	public int getMatchFinal(MatchFinalVo matchFinalVo){
		return MatchFinal(matchFinalVo);
	}

	/**
	 * Unlike most wrappers, it stores the native result in the shared errorCode before returning
	 * it, so getErrorCode reports this value until the next feature or match call.
	 */
	public int getFeature2Finger(FeatureVo featureVo){
		errorCode = UNION_Feature2Finger(featureVo);
		return errorCode;
	}

	/**
	 * Follows the same pattern as getFeature2Finger, so calls from different threads can overwrite
	 * each other's stored code.
	 */
	public int getMatch2Finger(MatchVo matchVo){
		errorCode = UNION_Match2Finger(matchVo);
		return errorCode;
	}

	/**
	 * Encodes the flag for the native side as byte 1 for true and 0 for false.
	 */
	public void setIsAnsi(boolean isAnsi){
		if(isAnsi)
			setAnsi((byte)1);
		else
			setAnsi((byte)0);
	}

	public boolean getIsAnsi(){
		// Any nonzero byte reads as true, not only 1; a native value of 2 also yields true.
		if(isAnsi() == 0){
			return false;
		}else{
			return true;
		}
	}
	public int getUNION_ConvertDataSize(ConvertDataSizeVo convertDataSizeVo){
		return UNION_ConvertDataSize(convertDataSizeVo);
	}
	public void setMatchType(byte sdkType){
		MatchType(sdkType);
	}
	public int getUNION_ConvertDataFormat(ConvertDataFormatVo convertDataFormatVo){
		return UNION_ConvertDataFormat(convertDataFormatVo);
	}

	public int getChk_Overlap(byte[] str,byte[] temp){
		return Chk_Overlap(str,temp);
	}

	public int getQuality_check(byte[] image){
		return Quality_check(image);
	}

	public int getFinger_classification(){
		return finger_classification();
	}

	public int getFocus_search(FocusVo focusVo){
		return Focus_search(focusVo);
	}
	public void getNcrop(NcropVo ncropVo){
		Ncrop(ncropVo);
	}

	public int getDeviceinfo(int vid){
		return Getdeviceinfo(vid);
	}

	public int getFakeCheck(FakeCheckVo fakeCheckVo){
		return fakecheck(fakeCheckVo);
	}

	public void setMatchScore(int matchScore){
		MatchScore(matchScore);
	}

	public int getDirection_search(DirectionSearchVo directionSearchVo){
		return Direction_search(directionSearchVo);
	}
	public void releaseMemories(){
		ReleaseMemories();
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * These private static natives sit behind the public wrappers, and each Java signature must
	 * match a symbol exported by virdiSdk, or the first call throws UnsatisfiedLinkError.
	 */
	private static native int UNION_Feature2Finger(FeatureVo enroll);

	private static native int UNION_Match2Finger(MatchVo verify);

	private static native void ReleaseMemories();

	private static native int Center_search(CenterSearchVo searchVo);

	private static native int Chk_img(CheckImgVo imageVo);

	private static native void pre_proccesing(PreProcessingVo processingVo);

	private static native int Tmp_Merging(MergingVo mergingVo);

	private static native void Rotate_tepl(RotateVo rotateVo);

	private static native int MatchFinal(MatchFinalVo template);

	private static native void setAnsi(byte isAnsi);

	private static native byte isAnsi();

	private static native int UNION_ConvertDataSize(ConvertDataSizeVo sizeVo);

	private static native int UNION_ConvertDataFormat(ConvertDataFormatVo vo);

	private static native void MatchType(byte type);

	private static native int Chk_Overlap(byte[] str,byte[] temp);

	private static native int Quality_check(byte[] image);

	private static native int finger_classification();

	private static native int Focus_search(FocusVo focusVo);

	private static native void Ncrop(NcropVo ncropVo);

	private static native int Getdeviceinfo(int vid);

	private static native int fakecheck(FakeCheckVo fakeCheckVo);

	private static native void MatchScore(int matchScore);

	private static native int Direction_search(DirectionSearchVo directionSearchVo);
}
