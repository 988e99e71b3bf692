/*
 * Base submission callback whose handler does nothing; subclasses override submited to react.
 */
package norsania.mid.apps;

import java.util.Hashtable;

public class MidScapeListener {
	
	public MidScapeListener() {
	}
	
	public void submited(String action, Hashtable fields, String baseURL) {
	}
}
