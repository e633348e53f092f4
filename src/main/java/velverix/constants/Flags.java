/*
 * Global mutable switches: logging starts enabled and test mode disabled.
 */
package velverix.constants;

public class Flags {
	
	public static boolean loggingEnabled = true;
	
	public static boolean testMode = false;
	
}
