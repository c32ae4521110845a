// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.resource;

/** Localised texts: the stand-in has one language, so the text given is the text returned. */
public class ResManager {
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
