/*
 * Registers MBeans in the platform MBean server whose stats attribute is a proxy holding one
 * statistic, sets websphere.fullName, writes a fake cluster install script and starts the server
 * with a WebSphere 8.5 server string. The tests check the counters on the statistics page, the
 * DebugOn, DebugOff, Start and Stop commands, and the arguments the script received. All tests
 * share the server, so the test that stops the statistics servlet starts it again in a finally
 * block.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Stats;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sydalia.ifweb.WebAppServer;

/**
 * The statistics page on a WebSphere stand-in: a context that reports WebSphere, and PMI MBeans in the platform MBean server.
 */
public class WebsphereStatisticsTest {

	/** The PMI MBeans' "stats" attribute. */
	public interface StatsHolder {
		/**
		 * Standard MBean naming turns getstats into an attribute called 'stats'.
		 */
		Stats getstats();
	}

	private static WebAppServer app;

	static Object statistic(Class type, final long value) {
		// getCount and getCurrent both return the value, so one helper serves count and range
		// statistics; any other method returns null.
		return Proxy.newProxyInstance(WebsphereStatisticsTest.class.getClassLoader(), new Class[] {type},
				(proxy, method, args) -> method.getName().equals("getCount") || method.getName().equals("getCurrent") ? Long.valueOf(value) : null);
	}

	static void register(String name, final String statName, final Object statistic) throws Exception {
		// getStatisticNames returns the single name, and every other call returns the single
		// statistic.
		final Stats stats = (Stats) Proxy.newProxyInstance(WebsphereStatisticsTest.class.getClassLoader(), new Class[] {Stats.class},
				(proxy, method, args) -> method.getName().equals("getStatisticNames") ? new String[] {statName} : statistic);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// StandardMBean exposes the anonymous holder through StatsHolder, since the class has no
		// interface named after it.
		server.registerMBean(new StandardMBean(new StatsHolder() {
			public Stats getstats() {
				return stats;
			}
		}, StatsHolder.class), new ObjectName(name));
	}

	@BeforeClass
	public static void start() throws Exception {
		// Two thread pools with 3 and 4 active threads; the page shows their sum, 7.
		register("WebSphere:type=ThreadPool,name=WebContainer", "ActiveCount", statistic(CountStatistic.class, 3));
		register("WebSphere:type=ThreadPool,name=Default", "ActiveCount", statistic(CountStatistic.class, 4));
		// A range statistic, read through getCurrent.
		register("WebSphere:type=SessionManager,name=app", "LiveCount", statistic(RangeStatistic.class, 7));
		// Cell, node and server separated by backslashes; the script receives 'Node 01_server1',
		// node and server joined by '_'.
		System.setProperty("websphere.fullName", "Cell01\\Node 01\\server1");
		app = new WebAppServer();
		File script = new File(app.root, "products/www/install/psww_cluster_install.sh");
		script.getParentFile().mkdirs();
		// it writes while it runs, then each argument in brackets
		Files.write(script.toPath(), "#!/bin/sh\nsleep 1\necho updating\nprintf '[%s]' \"$@\" > jvm-name.txt\n".getBytes());
		script.setExecutable(true);
		app.start("IBM WebSphere Application Server/8.5", new HashMap());
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void listsTheCountersOfThePmiMBeans() throws Exception {
		String page = app.get("/i4web_statistics");
		assertTrue(page, page.indexOf("ThreadPool.ActiveCount: 7<br>") != -1);
		assertTrue(page, page.indexOf("SessionManager.LiveCount: 7<br>") != -1);
		assertTrue(page, page.indexOf("ServerPid: " + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]) != -1);
	}

	@Test
	public void commands() throws Exception {
		assertTrue(app.get("/i4web_statistics?cmd=DebugOn").indexOf("debug on") != -1);
		assertTrue(app.get("/i4web_statistics?cmd=DebugOff").indexOf("debug off") != -1);
		String page = app.get("/i4web_statistics?cmd=Start");
		// Start while running answers 'already started', and the page holds a single html
		// document.
		assertTrue(page, page.indexOf("already started") != -1);
		assertEquals(page, page.indexOf("<html>"), page.lastIndexOf("<html>"));
		// The finally starts the servlet again so the shared server keeps serving statistics to
		// the other tests.
		try {
			assertTrue(app.get("/i4web_statistics?cmd=Stop").indexOf("stopped") != -1);
			assertTrue(app.get("/i4web_statistics").indexOf("Statistics servlet is off") != -1);
		} finally {
			assertTrue(app.get("/i4web_statistics?cmd=Start").indexOf("servlet starting") != -1);
		}
		assertTrue(app.get("/i4web_statistics").indexOf("ThreadPool.ActiveCount: 7<br>") != -1);
	}

	@Test
	public void runsTheClusterInstallScriptWithTheJvmName() throws Exception {
		File args = new File(app.root, "jvm-name.txt");
		// The script sleeps a second before writing its arguments, so the test polls until the
		// file has content.
		WebAppServer.await(() -> args.length() > 0);
		// printf wraps each argument in brackets: -jvmName, the node_server name and an empty
		// third argument.
		assertEquals("[-jvmName][Node 01_server1][]", new String(Files.readAllBytes(args.toPath())));
	}
}
