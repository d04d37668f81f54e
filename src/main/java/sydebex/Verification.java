/*
 * Verifies update data: checkSignature rebuilds a fixed text from an update element and its
 * descendants through signedText and checks its SHA256withRSA signature against the embedded
 * public key, while hash digests a whole stream into lowercase hex. Both methods are static and
 * keep no state.
 */
package sydebex;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/** 更新情報の署名とダウンロードしたファイルのハッシュを確かめるクラスです。 */
class Verification {
	/** 署名を確かめる公開鍵 (X.509, Base64) */
	private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzJbK8EILnXWLh4Z1iJH+J035ESoUjkvMuqgRugfb4ToNi1fHL83Hc9g0Zzapj5x9r5tNA27D6/CC60Hep6ica96HPiHQGZWjbfaWzOwQD5nG/3SWd/ShQV7NMYQGtvQi6+2LXf9E+SbluFtB/WpAbVcBb/lMeLvsg3awoN4IfahStGumCgUNFVfKtoFi0r75Jb9x4xwWED6TBY8ZEiL70E3jc7CGbo90wfPC5rcQFO7oNk+X7mV7Rh3nTxUbs9BWbu1C2hpzNFS6McFx8ieZD+XiTPPOwAW9hTszN0M3Bzk0KoH7/Q/NSLpkykOHFNWQhsgaD/MRen4s8tgK7xtMoQIDAQAB";

	/**
	 * update 要素の signature 属性が、この要素と子孫要素の内容に対する正しい署名かどうかを返します。
	 * @return 署名が正しい場合 true、署名が無い・読めない・一致しない場合 false
	 */
	static boolean checkSignature(Element update) {
		// Every exception below, from the key, the Base64 decoding or the verifier, makes the
		// result false instead of propagating.
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
			// The signed bytes are the UTF-8 of exactly this text, so any change to signedText's
			// order or format breaks existing signatures.
			verifier.update(signedText(update).getBytes("UTF-8"));
			return verifier.verify(Base64.getDecoder().decode(update.getAttribute("signature")));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 署名の対象となる文字列です。要素ごとに文書順で、タグ名の行と、signature 以外の属性を名前順に並べた
	 * 「名前=値」の行を "\n" でつなぎます。
	 */
	private static String signedText(Element update) {
		ArrayList<String> lines = new ArrayList<String>();
		NodeList descendants = update.getElementsByTagName("*");
		// Index -1 stands for the update element itself, so it comes first, followed by its
		// descendants in document order.
		for (int i = -1; i < descendants.getLength(); i++) {
			Element element = (i < 0) ? update : (Element) descendants.item(i);
			lines.add(element.getTagName());
			NamedNodeMap attributes = element.getAttributes();
			TreeMap<String, String> sorted = new TreeMap<String, String>();
			for (int j = 0; j < attributes.getLength(); j++) {
				sorted.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
			}
			// Dropped because a signature cannot cover itself; every other attribute is signed.
			sorted.remove("signature");
			for (String name : sorted.keySet()) {
				lines.add(name + "=" + sorted.get(name));
			}
		}
		return String.join("\n", lines);
	}

	/** ストリームの内容全体のハッシュ値を小文字の16進数で返します。 */
	static String hash(InputStream in, String algorithm) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		byte[] buff = new byte[4096];
		int len;
		while ((len = in.read(buff)) != -1) {
			digest.update(buff, 0, len);
		}
		StringBuilder sb = new StringBuilder();
		// %02x pads each byte to two digits and prints negative bytes unsigned, e.g. 10 gives "0a"
		// and -1 gives "ff".
		for (byte b : digest.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
