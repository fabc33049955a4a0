/* Stand-in for the WebLogic server class of this name, which only a WebLogic installation holds: compile and test classpath only, never packaged. */
package weblogic.common.internal;

/**
 * Reports the WebLogic version this stand-in plays: 10.3, or another that a run sets
 * with the system properties weblogic.major and weblogic.minor.
 */
public class VersionInfo
{
	public static VersionInfo theOne()
	{
		return new VersionInfo();
	}

	public int getMajor()
	{
		// Read from system properties on every call; WebLogic reports its installed release.
		return Integer.getInteger("weblogic.major", 10).intValue();
	}

	public int getMinor()
	{
		return Integer.getInteger("weblogic.minor", 3).intValue();
	}
}
