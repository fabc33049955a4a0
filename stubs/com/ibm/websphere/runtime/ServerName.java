/* Stand-in for the WebSphere server class of this name, which only a WebSphere installation holds: compile and test classpath only, never packaged. */
package com.ibm.websphere.runtime;

/**
 * The full name of the WebSphere server, cell\node\server: the system property
 * websphere.fullName, as a run sets it.
 */
public class ServerName
{
	public static String getFullName()
	{
		// Gives null when the property is unset; WebSphere reports the running server's name.
		return System.getProperty("websphere.fullName");
	}
}
