/*
 * Picks and defines how instance statistics are written to an HTTP response. getStatisticsSender
 * chooses a sender from the container's server info string. It returns a WebSphere or WebLogic
 * sender once the native pid helper is available, and otherwise an ErrorSender that writes the
 * reason as an HTML page. Subclasses implement sendStatistics and share the HTML content type and
 * the timestamped console log helpers.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

import com.sydalia.ifweb.Shared.PidJNI;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class StatisticsSender {
        
    /**
     * These level strings appear only as text inside log lines.
     */
    protected final static String LEVEL_INFO = "info";
    protected final static String LEVEL_ERROR = "error";
        
    protected final static String CONTENT_TYPE = "text/html";
        
        
    protected StatisticsSender() {}
        

    public abstract void sendStatistics(HttpServletRequest request,HttpServletResponse response);
        
    /**
     * The checks run in order: a missing root or instance folder, then whether the pid helper is
     * available, then the server name. Names are matched case insensitively with WebSphere tested
     * first, so server info that contains both words gets the WebSphere sender. filterConfig is
     * used only after the pid helper is found.
     */
    public static StatisticsSender getStatisticsSender(FilterConfig filterConfig,String i3Root,String instanceFolder) {
                
        if(i3Root == null || instanceFolder == null) {
            String message = "could not find I3 Root and instance id in URL params or JAR path";
            log(LEVEL_ERROR, message);
            return new ErrorSender(message);
        }
                
        PidJNI pidJNI = PidJNI.getInstance(i3Root, instanceFolder);
        String pid = "";
        // A null helper skips server detection and falls through to the ErrorSender about the
        // missing JNI DLL.
        if (null != pidJNI) {
            pid = pidJNI.getPid();
                        
            String serverInfo = filterConfig.getServletContext().getServerInfo();
            // An exception from either constructor becomes an ErrorSender that carries the
            // exception message, which may be null.
            try {
                if(serverInfo.toLowerCase().indexOf("websphere") != -1) {
                    return new WebsphereStatisticsSender(pid);
                }
                else if(serverInfo.toLowerCase().indexOf("weblogic") != -1) {
                    return new WebLogicStatisticsSender(pid,filterConfig);
                }
            } catch (Exception e) {
                log(LEVEL_ERROR, "Exception loading statistics:", e);
                return new ErrorSender(e.getMessage());
            }
            // This is reached when the server info names neither product.
            return new ErrorSender("Statistics is unsupported for web server: " + serverInfo);
        }
        String message = "No JNI DLL. Can't start statistics servlet.";
        log(LEVEL_INFO,message);
        return new ErrorSender(message);
    }
        
        
    /**
     * Builds a bracketed local timestamp with no zero padding. Calendar months start at 0, hence
     * the +1. The date and time are joined by a colon, and minute 7 shows as 7, not 07.
     */
    protected static String getFormatedTime() {
        final String DATE_DELIMITER = "/";
        final String TIME_DELIMITER = ":";
        Calendar time = new GregorianCalendar();
                
        return "["
                + time.get(Calendar.DAY_OF_MONTH)
                + DATE_DELIMITER
                + (time.get(Calendar.MONTH) + 1)
                + DATE_DELIMITER
                + time.get(Calendar.YEAR)
                + TIME_DELIMITER
                + time.get(Calendar.HOUR_OF_DAY)
                + TIME_DELIMITER
                + time.get(Calendar.MINUTE)
                + TIME_DELIMITER
                + time.get(Calendar.SECOND)
                + TIME_DELIMITER
                + time.get(Calendar.MILLISECOND)
                + "]";
    }
        
    protected static void log(String level,String message) {
        try {
            // The current thread's hash code lets lines from concurrent requests be told apart.
            // Any exception is swallowed, so logging never disturbs the caller.
            String logMessage=getFormatedTime()+" "+level+" (Thread hash:"+Thread.currentThread().hashCode()+") pssWSStat: "+message;
            System.out.println(logMessage);
        }
        catch(Exception e) {}
    }
        
    /**
     * Uses the same timestamp with a shorter thread label and its own tag, then prints the stack
     * trace to standard error. A null exception makes the NullPointerException that follows get
     * printed instead.
     */
    protected static void log(String level,String message, Exception ex) {
        try {
            String  logMessage = getFormatedTime() + " " + level + " (TH:" + Thread.currentThread().hashCode() + ")" +
                            " pssFilter: " + message;
            System.out.println(logMessage);
            ex.printStackTrace();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
        
    /**
     * A fallback sender that always answers with an HTML page whose heading is the stored message.
     */
    protected static class ErrorSender extends StatisticsSender {
        String message;
        ErrorSender(String msg) {
            message = msg;
        }
        public void sendStatistics(HttpServletRequest request,HttpServletResponse response) {
            try {
                response.setContentType(CONTENT_TYPE);
                PrintWriter out = response.getWriter();
                out.println("<html>");
                out.println("<head><title>I4Web Statistic Error</title></head>");
                out.println("<body><h1>");
                out.println(message);
                out.println("</h1></body></html>");
            }
            catch(IOException e) {
                // A write failure is only logged, and the response is left as far as it got.
                log(LEVEL_ERROR,"error sending statistics: " +e.getMessage());
            }
        }
                
    }
}
