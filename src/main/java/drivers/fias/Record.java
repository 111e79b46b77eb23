/*
 * Parses a pipe-separated record into a JSON object keyed by two-character field codes, keeping
 * the first part as the record type.
 */
package drivers.fias;

import org.json.JSONException;
import org.json.JSONObject;

public class Record extends JSONObject {
	final String type;

	public static Record parse(String val) {
		String[] ps = val.split("\\|");
		Record r = new Record(ps[0]);

		for (int i = 1; i < ps.length; i++) {
			String field = ps[i];

			// Shorter fields are dropped and a bare two-character code stores "", so
			// "AB|RN12|X|GS" gives type "AB", RN "12" and GS "".
			if (field.length() < 2) {
				continue;
			}

			String fType = field.substring(0, 2);
			String fVal = "";

			if (field.length() >= 3) {
				fVal = field.substring(2);
			}

			try {
				r.put(fType, fVal);
			} catch (JSONException e) {
				// should not happen
			}
		}

		return r;
	}

	private Record(String type) {
		super();
		this.type = type;
	}

	public Record renameField(String oldF, String newF) {
		Object val = remove(oldF);
		if (val != null) {
			try {
				put(newF, val);
			} catch (JSONException e) {
				// should not happen
			}
		}
		return this;
	}
}
