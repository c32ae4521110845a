// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.algo;

import java.util.Date;

public interface Row {
	Long getLong(String field);

	String getString(String field);

	Date getDate(String field);
}
