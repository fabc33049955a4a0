/* Stand-in for the WebLogic server class of this name, which only a WebLogic installation holds: compile and test classpath only, never packaged. */
package weblogic.jndi;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Environment
{
	public Context getInitialContext() throws NamingException
	{
		// A plain InitialContext from system settings; WebLogic's is built from the environment
		// set on the object.
		return new InitialContext();
	}
}
