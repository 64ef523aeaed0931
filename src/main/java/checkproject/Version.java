/*
 * Holds the version string that Main prints in its startup banner.
 */
package checkproject;

public final class Version {

	private static final String MODE  = "";
	public final static String CURRENT = "2.7.0" + MODE;
	
}
