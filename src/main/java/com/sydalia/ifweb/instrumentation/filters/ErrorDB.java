/*
 * Collects warning and severe messages in memory, in two lists, and renders them as one HTML
 * table. Each warn and error overload builds an entry stamped with the current time and passes it
 * to the private addMsg, which appends it to whichever list currentVec points at.
 * pinFutureMessages and unPinFutureMessages switch that target, and clearUnPinedMessages empties
 * the second list and resets the drop count. Once the active list holds OVERFLOW_LIMIT entries,
 * every further message to either list is dropped and counted until clearUnPinedMessages runs.
 * toHtmlString writes the pinned rows, then the unpinned rows, then the drop count.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.util.Iterator;
import java.util.Vector;

public class ErrorDB
{
	 /**
	  * Fills the context and instance columns when a warn or error overload is called without
	  * them.
	  */
	 private static final String NOT_AVAILABLE = "NA";
	 
	 private static final String TABLE_HEADER = 
		 "<TABLE BORDER=\"2\" CELLPADDING=\"2\" CELLSPACING=\"2\" WIDTH=\"100%\">" + Constants.NEW_LINE_STR +
         "<TR>" + Constants.NEW_LINE_STR +
         "<TH>Time</TH>" + Constants.NEW_LINE_STR +
         "<TH>severity</TH>" + Constants.NEW_LINE_STR +
         "<TH>Message</TH>" + Constants.NEW_LINE_STR +
         "<TH>Instance name</TH>" + Constants.NEW_LINE_STR +
         "<TH>Context</TH>" + Constants.NEW_LINE_STR +
         "</TR>" + Constants.NEW_LINE_STR;

     private static final String TABLE_FOOTER = "</TABLE>";

     /**
      * The cap is checked against whichever list is current, while overFlow and
      * numOfIgnoredMessages are shared by both lists. For example, with 30 pinned entries a 31st
      * message sets overFlow, raises the count to 1 and is discarded. Switching to the unpinned
      * list does not let messages in again.
      */
     private static final int OVERFLOW_LIMIT = 30;
     private static boolean overFlow = false;
     private static int numOfIgnoredMessages = 0;

     private static final String WARNING = "WARNING";
     private static final String SEVERE = "SEVERE";

     private static final Vector m_pinnedErrors = new Vector();
     private static final Vector m_unPinnedErrors = new Vector();
     /**
      * Starts on the pinned list, so messages logged before any pin or unpin call land there.
      */
     private static Vector currentVec = m_pinnedErrors;

     private static void addMsg(ErrorEntry e)
     {
    	 // Takes the same class lock as the pin, unpin and clear methods, so the target switch and
    	 // the check-then-add are atomic with respect to them.
    	 synchronized (ErrorDB.class) 
    	 {
    		 if(overFlow)
    		 {
    			 numOfIgnoredMessages++;
    			 return;
    		 }
    		 // The message that reaches the limit is itself counted as ignored, not stored.
    		 if(currentVec.size() >= OVERFLOW_LIMIT)
    		 {
    			 overFlow = true;
    			 numOfIgnoredMessages++;
    		 }
    		 else
    		 {
    			 currentVec.add(e);
    		 }
    	 }
     }

     /**
      * Starts saving messages in the 'pinned' messages vector.
      * This vector will not be cleared once Initialization is complete.
      */
     public static void pinFutureMessages() 
     {
         synchronized (ErrorDB.class) 
         {
               currentVec = m_pinnedErrors;
         }
     }

     /**
	 * Starts saving messages in the 'unpinned' messages vector.
	 * This vector will be cleared once Initialization is complete.
	 */
	public static void unPinFutureMessages() 
	{
		synchronized (ErrorDB.class) 
		{
			currentVec = m_unPinnedErrors;
		}
	}

	/**
	 * Clears all the messages previously stored in the 'unpinned' messages
	 * vector.
	 */
	public static void clearUnPinedMessages() 
	{
		synchronized (ErrorDB.class) 
		{
			m_unPinnedErrors.clear();
			// Clearing the flag lets adding resume. If the current list is still the full pinned
			// one, the next message sets overFlow again.
			overFlow = false;
			numOfIgnoredMessages = 0;
		}
	}
     
     public static void addMsg(String level,
    							String msg,
    							Throwable th,
    							String context,
    							String instId)
     {
    	// The timestamp is taken here, at the call, not when the row is rendered.
    	ErrorEntry e = new ErrorEntry(System.currentTimeMillis(), msg, th, level, context, instId);
    	addMsg(e);
     }
     
     public static void warn(String msg, String context, String instId)
     {
    	 addMsg(WARNING, msg, null, context, instId);
     }
     
     public static void warn(String msg, Throwable th, String context, String instId)
     {
    	 addMsg(WARNING, msg, th, context, instId);
     }
     
     public static void warn(String msg)
     {
    	 addMsg(WARNING, msg, null, NOT_AVAILABLE, NOT_AVAILABLE);
     }
     
     public static void warn(String msg, Throwable th)
     {
    	 addMsg(WARNING, msg, th, NOT_AVAILABLE, NOT_AVAILABLE);
     }

     public static void error(String msg, String context, String instId)
     {
    	 addMsg(SEVERE, msg, null, context, instId);
     }
     
     public static void error(String msg)
     {
    	 addMsg(SEVERE, msg, null, NOT_AVAILABLE, NOT_AVAILABLE);
     }
     
     public static void error(String msg, Throwable th, String context, String instId)
     {
    	 addMsg(SEVERE, msg, th, context, instId);
     }
     
     public static void error(String msg, Throwable th)
     {
    	 addMsg(SEVERE, msg, th, NOT_AVAILABLE, NOT_AVAILABLE);
     }

     public static String toHtmlString() 
     {
         // With both lists empty, no table markup is produced at all.
         if (m_pinnedErrors.size() == 0 && m_unPinnedErrors.size() == 0) 
         {
             return "";
         }

         StringBuffer sb = new StringBuffer(1024);
         sb.append(Constants.NEW_LINE_STR);
         sb.append(TABLE_HEADER);
         
         if (m_pinnedErrors.size() > 0) 
         {
             // colSpan=5 spans the five columns declared in TABLE_HEADER.
             sb.append("<tr><td colSpan=5><b>Initialization Messages:</b></td></tr>");
             errorVectorToTableRows(m_pinnedErrors, sb);
         }

         if (m_unPinnedErrors.size() > 0) 
         {
             sb.append("<tr><td colSpan=5><b>Post Initialization Messages:</b></td></tr>");
             errorVectorToTableRows(m_unPinnedErrors, sb);
         }

         sb.append(TABLE_FOOTER);

         // The drop note sits after the closing table tag, as plain text.
         if (numOfIgnoredMessages != 0) 
         {
             sb.append("Truncated " + numOfIgnoredMessages + " messages.");
         }

         return sb.toString();
     }

     
     private static void errorVectorToTableRows(Vector vec, StringBuffer sb) 
     {
         // Vector's own methods synchronize on the vector instance, so holding its monitor keeps
         // add and clear calls from changing it during the iteration.
         synchronized (vec) 
         {
             for (Iterator iter = vec.iterator(); iter.hasNext();) 
             {
                 ErrorEntry error = (ErrorEntry)iter.next();
                 String level = error.getLevel();
                 sb.append(Constants.NEW_LINE_STR);

                 // The level is compared case-insensitively. Any other level, reachable only
                 // through the public addMsg, gets an uncoloured row.
                 if (level.equalsIgnoreCase(SEVERE)) 
                 {
                     sb.append("<TR style=\"color:red\">");
                 } 
                 else if (level.equalsIgnoreCase(WARNING) ) 
                 {
                     sb.append("<TR style=\"color:orange\">");
                 } 
                 else 
                 {
                     sb.append("<TR>");
                 }

                 sb.append(Constants.NEW_LINE_STR);
                 sb.append("<TD>");
                 sb.append(FilterLogger.formatTime(error.getTime()));
                 sb.append("</TD>");
                 
                 sb.append(Constants.NEW_LINE_STR);
                 sb.append("<TD>");
                 sb.append(error.getLevel().toString());
                 sb.append("</TD>");
                 
                 sb.append(Constants.NEW_LINE_STR);
                 sb.append("<TD>");
                 sb.append(error.getErrorMsg());
                 
                 Throwable th = error.getException();
                 // The exception text, passed through Utils.newLineToBR, follows the message in
                 // the same cell.
                 if (th != null) 
                 {
                     sb.append(Constants.NEW_LINE_STR);
                     sb.append(Utils.newLineToBR(Utils.exceptionToString(th)));
                 }
                 sb.append("</TD>");
                 
                 sb.append(Constants.NEW_LINE_STR);
                 sb.append("<TD>");
                 sb.append(error.getInstanceId());
                 sb.append("</TD>");
                 
                 sb.append(Constants.NEW_LINE_STR);
                 sb.append("<TD>");
                 sb.append(error.getContextName());
                 sb.append("</TD>");
                 
                 sb.append(Constants.NEW_LINE_STR);
                 sb.append("</TR>");
             }
         }
     }

     /**
      * Removes only from the list that is current at call time; the other list is untouched.
      * servletContextName must not be null, since equals is called on it.
      */
     public static void clear(String servletContextName) 
     {
         synchronized (currentVec) 
         {
             for (Iterator iter = currentVec.iterator(); iter.hasNext();) 
             {
                 ErrorEntry error = (ErrorEntry)iter.next();
                 if (servletContextName.equals(error.getContextName())) 
                 {
                     // Removing through the iterator avoids the ConcurrentModificationException
                     // that a direct remove during iteration would cause.
                     iter.remove();
                 }
             }
         }
     }
}
