/* Stand-in for the WebLogic server class of this name, which only a WebLogic installation holds: compile and test classpath only, never packaged. */
package weblogic.management;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.runtime.RuntimeMBean;

public interface MBeanHome
{
	String getDomainName();

	DomainMBean getActiveDomain();

	RuntimeMBean getRuntimeMBean(String name, String type) throws Exception;
}
