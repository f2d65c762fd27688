import com.pelsato.ndk.VirdiSdk;

/** Enrols three synthetic finger images and verifies the first against the others. */
public class Example {
	public static void main(String[] args) {
		var sdk = new VirdiSdk();
		var m = sdk.new MatchVo();
		for (int k = 0; k < 3; k++) {
			var f = sdk.new FeatureVo();
			f.pImg = new byte[240 * 240];
			// bands across, the same a row lower, then bands down
			for (int i = 0; i < f.pImg.length; i++)
				f.pImg[i] = (byte)((k < 2 ? i / 240 + k : i % 240) / 6 % 2 * 160 + 40);
			sdk.getFeature2Finger(f);
			m.tmplINs = f.pTmplOut;
			if (k == 0)
				m.tmplINf = f.pTmplOut;
			else
				System.out.println("1 against " + (k + 1) + ": " + (sdk.getMatch2Finger(m) == 0 ? "match" : "no match")
					+ ", score " + m.iMatchScore + ", hits " + m.nHitNumber);
		}
	}
}
