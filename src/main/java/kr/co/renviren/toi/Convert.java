package kr.co.renviren.toi;

public class Convert {

	/**
	 * Two lowercase hex digits a byte, as Main.byteToHex gives them. Example: 02 a1 00 ... 03.
	 */
	public static String byteArrayToHex(byte[] ba) {
		StringBuffer sb = new StringBuffer(ba.length * 2);
		for(byte b : ba) {
			sb.append(Main.byteToHex(b));
		}
		return sb.toString();
	}
}
