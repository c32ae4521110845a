// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.entity;

/** A multi-language text; the stand-in keeps the text of the current language only. */
public class OrmLocaleValue {
	private final String localeValue;

	public OrmLocaleValue(String localeValue) {
		this.localeValue = localeValue;
	}

	public String getLocaleValue() {
		return localeValue;
	}

	@Override
	public String toString() {
		return localeValue;
	}
}
