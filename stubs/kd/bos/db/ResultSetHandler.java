// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
