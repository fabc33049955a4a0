/*
 * Builds java.util.logging handlers for the web component: getLogPath works out where the log file
 * goes, getI4WebHandler opens a rotating file handler there (or a console handler if that fails),
 * and I4WebFormatter writes each record as one prefixed line with the process id from PidJNI and a
 * thread id. The static threadClass and classForName support the formatter's reflective lookup of
 * Thread.getId.
 */
package com.sydalia.ifweb.Shared;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogUtils {
	public final static int FILE_SIZE = 10000000;
	public final static String TIME_FORMAT = "yy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * The instance name is the name of the single zero-length regular file in the instance
	 * directory; no such file, more than one, or an unreadable directory all raise an exception.
	 */
	private static String readInstanceName(String i3Root, String instanceIdStr) throws Exception {
		File dir = new File(i3Root,BaseConstants.instanceDir(instanceIdStr));
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return false;
				}
				return pathname.length() == 0;
			}
		});
		if (files != null && files.length == 1) {
			return files[0].getName();
		} else {
			throw new Exception("Instance name file was not found.");
		}
	}
	
	/**
	 * If the instance name can be read the path is logs/web/<instanceName>/<logFileName>,
	 * otherwise it falls back to the instance lib directory; either relative path is resolved
	 * against i3root and returned as absolute.
	 */
	public static String getLogPath(String i3root, String instanceIdStr, String logFileName) {
		String logPath;
		try {
			String instanceName = readInstanceName(i3root, instanceIdStr);
			logPath = "logs/web/" + instanceName + "/" + logFileName;
		} catch (Exception e) {
			logPath = BaseConstants.instanceLibDir(instanceIdStr) + logFileName;
		}
		return new File(i3root, logPath).getAbsolutePath();		
	}
	
	private static String readFileLine(File f) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			return br.readLine();
		} finally {
			br.close();
		}
	}
	
	/**
	 * PidJNI.getInstance returns null when it could not obtain a pid, and then a placeholder such
	 * as NA_42 is used, with a random suffix from 0 to 98.
	 */
	private static String getPid(String i3root, String instanceFolder) {
		PidJNI pidJni = PidJNI.getInstance(i3root, instanceFolder); 
		if (pidJni != null) {
			return pidJni.getPid();			
		} else {
			return new StringBuffer("NA_").append(new Random().nextInt(99)).toString();
		}
	}

	public static Handler getI4WebHandler(String i3root, String instanceFolder, String logFileName) {
		Handler handler;
		try {
			String path = getLogPath(i3root, instanceFolder, logFileName);
			// Rotates over 4 files of up to FILE_SIZE bytes each and appends to existing files
			// instead of truncating them.
			handler = new FileHandler(path, FILE_SIZE,4,true);
			handler.setLevel(Level.ALL);
		} catch (Exception e) {
			e.printStackTrace();
			handler = new ConsoleHandler();
			handler.setLevel(Level.SEVERE);
		}
		handler.setFormatter(new I4WebFormatter(getPid(i3root, instanceFolder)));
		return handler;
	}
	
	private static class I4WebFormatter extends Formatter {
	    Date dat = new Date();
	    final FieldPosition fieldPosition = new FieldPosition(0);
	    final SimpleDateFormat formatter;
	    final String pid;
	    Method getId;
	    
	    public I4WebFormatter(String pid) {
	    	super();
	    	this.pid = pid;
	        formatter = new SimpleDateFormat(TIME_FORMAT);
	        try {
	        	if(threadClass == null)
	        	{
	        		threadClass = classForName("java.lang.Thread");
	        	}
	        	
				getId = threadClass.getDeclaredMethod("getId", null);
			} catch (Throwable e) {
				getId = null;
			}
	    }
	    
	    /**
	     * Synchronized because the shared Date and SimpleDateFormat fields are reused on every
	     * call. A line reads time, (pid:...), (tid:...), level, Class:method, then the message,
	     * followed by the stack trace when the record carries one.
	     */
	    public synchronized String format(LogRecord record) {
	        StringBuffer sb = new StringBuffer(); 
	        dat.setTime(record.getMillis());
	        StringBuffer text = new StringBuffer();
	        formatter.format(dat, text, fieldPosition);
	        sb.append(text);
	        sb.append(" ").append("(pid:" + pid + ")")
	          .append(" ").append("(tid:" + getThreadId() + ")");
	        sb.append(" ").append(record.getLevel().getLocalizedName());
	        sb.append(" ").append(getClassMethod(record.getSourceClassName(), record.getSourceMethodName()));
	        sb.append(": ");
	        String message = formatMessage(record);
	        sb.append(message).append("\n");
	        
	        if (record.getThrown() != null) {
	            try {
	                StringWriter sw = new StringWriter();
	                PrintWriter pw = new PrintWriter(sw);
	                record.getThrown().printStackTrace(pw);
	                pw.close();
	                sb.append(sw.toString());
	            } catch (Exception ex) {
	            }
	        }
	        return sb.toString();
	    }	
	    
	    /**
	     * Fallback thread numbers start at 10, and each thread gets the next one the first time it
	     * logs while Thread.getId is unavailable.
	     */
	    private static int nextId = 10;
	    private static ThreadLocal threadNum = new ThreadLocal () {
	        protected synchronized Object initialValue() {
	            return new Integer(nextId ++);
	        }
	    };
	    
	    private String getThreadId() {
	    	if (getId != null) {
				try {
					Thread thread = Thread.currentThread();
					return getId.invoke(thread, null).toString();
				} catch (Exception e) {
				}
			}
	        return threadNum.get().toString();
	    }		
	
	    /**
	     * Strips the package, so com.x.Foo with method run gives Foo:run; a null part is simply
	     * left out.
	     */
	    private String getClassMethod(String className, String methodName) {
	    	StringBuffer sb = new StringBuffer();
	        if (className != null) {
	        	int k = className.lastIndexOf(".");
	        	if (k != -1) {
	        		className = className.substring(k+1);
	        	}
	            sb.append(className);
	        }
	        if (methodName != null) {
	        	sb.append(":").append(methodName);
	        }
	        return sb.toString();
	    }
	    
	}
	
	
    static Class threadClass;
    
    /**
     * A missing class is rethrown as NoClassDefFoundError with the original exception as its
     * cause.
     */
    static Class classForName(String className){
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch ( Throwable t ) {
            throw rethrow(t);
        }
    }
    
    /**
     * The cast to T is erased at runtime, so t is thrown unchanged, even a checked exception,
     * without callers having to declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }  
}
