package com.sydalia.ifweb.Shared;

import java.io.File;
import java.lang.reflect.Method;

public class PidJNI {
	/**
	 * A JVM-wide system property. Once any path sets it, later instances skip all loading.
	 */
	private static String  PID_KEY		= "precise.PID";
	private static PidJNI me = null;

	private boolean 	   bDLLLoaded	= false;
	private Throwable	   excep		= null;

	public String getPid() {
		return System.getProperty(PID_KEY);
	}

	private native int getPID();

	private boolean tryLoad(String sFileName) {
		boolean bDllLoadSuccessful = false;

		if ((sFileName != null) && (new File(sFileName).exists())) {
			// Object.class is shared by every class loader, so the check and the load are
			// serialized even across separately loaded copies of this class.
			synchronized(Object.class) {
				// Another thread or copy may have set the pid while this one waited for the lock.
				if ( null != System.getProperty(PID_KEY) ) {
					bDLLLoaded = true;
					return true;
				}

				try {
					System.load(sFileName);
					//JNI call to the getPID() function
					int pid = getPID();

					//also set the PID as a system property so we only have to perform
					//this operation once
					System.setProperty(PID_KEY,String.valueOf(pid));

				}
				catch(Throwable e)  {
					excep = e;
					return false;
				}
			}

			StdOutLogger.printOut("Precise PidJNI ", "loaded: " + sFileName);
			bDLLLoaded = true;
			bDllLoadSuccessful = true;
		}
		return bDllLoadSuccessful;
	}

	private boolean tryJmxMethod() {

		try {
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();

			Class loadClass = classLoader.loadClass("java.lang.management.ManagementFactory");
			Method getRuntimeMXBean = loadClass.getDeclaredMethod("getRuntimeMXBean", null);

			Object mxBean = getRuntimeMXBean.invoke(null, null);

			Method getName = classLoader.loadClass("java.lang.management.RuntimeMXBean").getMethod("getName", null);

			String pidStr = (String) getName.invoke(mxBean, null);

			// The runtime name is commonly "pid@host", e.g. "1234@host" gives "1234". Any failure
			// returns false and falls through to the native library.
			pidStr = pidStr.split("@")[0];

			System.setProperty(PID_KEY, pidStr);

			bDLLLoaded = true;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private PidJNI(String sI3Root,String sInstanceFolder) {

		//first test to see if we have already set the PID system property
		//if we have then it is not necessary to actually attempt to load the library
		if ( null != System.getProperty(PID_KEY) ) {
			bDLLLoaded = true;
			return;
		}

		if (tryJmxMethod()) return;

		if ((null == sI3Root) || (sI3Root.equals("")))
			return;

		if ((null == sInstanceFolder) || (sInstanceFolder.equals("")))
			return;

		//we need to set the value of sI3Root to include the file seperate
		//character
		if (!sI3Root.endsWith(File.separator)) sI3Root = sI3Root + File.separator;

		String path = sI3Root + BaseConstants.instanceBinDir(sInstanceFolder);
		String sFileName = null;
		String sFileName64 = null;
		String sFileName32Itan = null;
		String sFileName64Itan = null;

		// Usually "32" or "64". Null means unknown, and both library sets are tried.
		String jvmBits = System.getProperty("sun.arch.data.model");

		if (BaseConstants.IS_OS_WINDOWS) {
			sFileName = path + "pssSysInfo.dll";
			sFileName64 = path + "pssSysInfo_64.dll";
		} else {
			sFileName = path + "pssSysInfo.so";
			sFileName64 = path + "pssSysInfo_64.so";
			sFileName32Itan = path + "pssSysInfo_32_Itanium.so";
			sFileName64Itan = path + "pssSysInfo_64_Itanium.so";
		}

		// 32-bit or unknown JVM
		if (jvmBits == null || jvmBits.equals("32")) {
			// On Windows the Itanium names stay null, and tryLoad(null) returns false.
			if (tryLoad(sFileName32Itan) == true)
				return;

			if (tryLoad(sFileName) == true)
				return;
		}

		// 64-bit or unknown JVM
		if (jvmBits == null || jvmBits.equals("64")) {
			if (tryLoad(sFileName64Itan) == true)
				return;

			if (tryLoad(sFileName64) == true)
				return;
		}

		// unsuccessful
		if (excep != null)
			System.err.println("Precise PidJNI: could not JNI library: " + excep.getMessage());
		else
			System.err.println("Precise PidJNI: could not JNI library: file not found");
	}

	public static synchronized PidJNI getInstance(String sI3Root, String sInstanceFolder) {
		if (null == me) {
			PidJNI pidJNI;

			pidJNI = new PidJNI(sI3Root,sInstanceFolder);

			// Only a successful instance is cached. Otherwise null is returned and the next call
			// tries again, and LogUtils then uses its "NA_" fallback.
			if (pidJNI.bDLLLoaded)
				me = pidJNI;
		}
		return me;
	}
}
