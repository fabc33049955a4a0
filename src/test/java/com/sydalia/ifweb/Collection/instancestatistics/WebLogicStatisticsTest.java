package com.sydalia.ifweb.Collection.instancestatistics;

import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sydalia.ifweb.WebAppServer;

import weblogic.management.runtime.ServerChannelRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.ThreadPoolRuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

/**
 * The statistics page on a WebLogic 10 stand-in: a context that reports WebLogic and holds the web app's runtime MBean,
 * whose parent is the server runtime.
 */
public class WebLogicStatisticsTest {

	private static WebAppServer app;

	/** An object of the stub interface that answers its getters from the given name-value pairs. */
	static Object mbean(Class type, final Object[] values) {
		// Looks the method name up in the flat name/value array; an unlisted method returns null,
		// which the proxy turns into a NullPointerException when the declared return type is
		// primitive.
		return Proxy.newProxyInstance(WebLogicStatisticsTest.class.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			for (int i = 0; i < values.length; i += 2) {
				if (method.getName().equals(values[i])) {
					return values[i + 1];
				}
			}
			return null;
		});
	}

	@BeforeClass
	public static void start() throws Exception {
		// Two channels: the page shows 2 pending and 12 serviced, the http channel's values, not
		// the t3 channel's 50 and 100.
		ServerChannelRuntimeMBean http = (ServerChannelRuntimeMBean) mbean(ServerChannelRuntimeMBean.class,
				new Object[] {"getChannelName", "Default[http]", "getAcceptCount", Long.valueOf(12), "getConnectionsCount", Long.valueOf(2)});
		ServerChannelRuntimeMBean t3 = (ServerChannelRuntimeMBean) mbean(ServerChannelRuntimeMBean.class,
				new Object[] {"getChannelName", "Default[t3]", "getAcceptCount", Long.valueOf(100), "getConnectionsCount", Long.valueOf(50)});
		ThreadPoolRuntimeMBean threads = (ThreadPoolRuntimeMBean) mbean(ThreadPoolRuntimeMBean.class,
				new Object[] {"getExecuteThreadIdleCount", Integer.valueOf(5)});
		// Supplies the channel list, the thread pool and the open socket count that the page
		// reports.
		ServerRuntimeMBean server = (ServerRuntimeMBean) mbean(ServerRuntimeMBean.class, new Object[] {"getType", "ServerRuntime",
				"getName", "AdminServer", "getServerChannelRuntimes", new ServerChannelRuntimeMBean[] {http, t3},
				"getThreadPoolRuntime", threads, "getOpenSocketsCurrentCount", Integer.valueOf(3)});
		HashMap attributes = new HashMap();
		// The context attribute under which the web app runtime MBean is held; its getParent leads
		// to the server runtime.
		attributes.put("weblogic.servlet.WebAppComponentRuntimeMBean", mbean(WebAppComponentRuntimeMBean.class,
				new Object[] {"getType", "WebAppComponentRuntime", "getParent", server}));
		app = new WebAppServer();
		// The server string makes the context report a WebLogic server.
		app.start("WebLogic Server 10.3.6.0", attributes);
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void listsTheHttpChannelsThreadsAndSockets() throws Exception {
		String page = app.get("/i4web_statistics");
		// Pending requests come from the http channel's connection count and serviced ones from
		// its accept count.
		assertTrue(page, page.indexOf("getPendingRequestCurrentCount: 2 <br>") != -1);
		assertTrue(page, page.indexOf("getServicedRequestTotalCount: 12 <br>") != -1);
		assertTrue(page, page.indexOf("getExecuteThreadCurrentIdleCount: 5 <br>") != -1);
		assertTrue(page, page.indexOf("getOpenSocketsCurrentCount: 3 <br>") != -1);
		// The process id is the part of the runtime name before '@'.
		assertTrue(page, page.indexOf("weblogic process id: " + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]) != -1);
	}
}
