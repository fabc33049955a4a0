/*
 * Maps IPv4 addresses to numeric location IDs using a list of address ranges loaded from a CSV
 * file. The constructor fills the list through loadFromCSV, and writeToCSV writes it back in the
 * same format. Lookups turn a dotted address into a long with convertIpToLong, then binary-search
 * the list with StartIpAdressComparator. The search relies on the list being in ascending,
 * non-overlapping range order as the file supplies it, since nothing here sorts it.
 */
package com.sydalia.end2end.ConfigurationManager.location;

import com.sydalia.end2end.shared.SimpleLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class LocationManagerNoInfra  
{
	/**
	 * Range entries in file order, replaced on load only when the file's count is nonzero.
	 */
	protected List					locationsList = new ArrayList();
	protected File					fCSVFileName;
	protected transient SimpleLogger logger;
	
	/**
	 * Treats overlapping ranges as equal, so a one-address probe matches the range containing it.
	 */
	protected StartIpAdressComparator startIpAdressComparator = new StartIpAdressComparator();
		
	public LocationManagerNoInfra()
	{
	}
	
	public LocationManagerNoInfra(String sCSVFileName, SimpleLogger logger)
	{
	    this(new File(sCSVFileName), logger);
	}
	
	public LocationManagerNoInfra(File sCSVFileName, SimpleLogger logger)
	{
		this.fCSVFileName = sCSVFileName;
		this.logger = logger;

		// Load failures are logged, not thrown, so a bad file leaves an empty list or the entries
		// read before the failing line.
		try
		{
			loadFromCSV();
		}
		catch (Exception ex)
		{
			logger.severe(ex);
			logger.severe("9550600",
						new StringBuffer().append("Failed loading locations from file '").append(sCSVFileName).append("'").toString(),
						new Object[] {sCSVFileName});
		}
	}

	
	private void loadFromCSV() throws Exception
	{
		File f = fCSVFileName;
		BufferedReader br= new BufferedReader(new FileReader(f));
		
		int numOfLocations=0;
		try
		{
			String line = br.readLine();
			// The first line holds the entry count, which only sizes the list; when it is 0 the
			// remaining lines are not read.
			numOfLocations=Integer.parseInt(line);	
			if (numOfLocations!=0)
			{
				locationsList = new ArrayList(numOfLocations);				
												
				while ((line = br.readLine()) != null)
				{
					// Each further line is "start,end,id" with addresses as unsigned 32-bit longs,
					// e.g. "167772160,167772415,7"; a line lacking two commas throws and ends the
					// load.
					int ix1 = line.indexOf(',');
					int ix2 = line.indexOf(',', ix1+1);

					String ipFromStr = line.substring(0, ix1);
					String ipToStr   = line.substring(ix1+1, ix2);
					String idStr     = line.substring(ix2+1);
					
					IpAddr ipFrom 	 = new IpAddr(Long.parseLong(ipFromStr));
					IpAddr ipTo 	 = new IpAddr(Long.parseLong(ipToStr));
					int id			 = Integer.parseInt(idStr);
					
					locationsList.add(new Location(ipFrom, ipTo, id));
				}
				logger.config(new StringBuffer().append("read '").append(locationsList.size()).append("' locations from ").
							append("'").append(fCSVFileName).append("'").toString());
			}
			else
			{
				logger.config(new StringBuffer().append("There are no locations in '").append(fCSVFileName).append("'").toString());
			}
		}	
		finally
		{					
			// Runs even when parsing throws.
			br.close();
		}
					
	}
	
	public void writeToCSV() throws Exception
	{
		PrintWriter pw= null;
		
		if(fCSVFileName == null)
		{
			logger.fine("file name for locations csv backup was not supplied. file is not written");
			return;
		}
		
		try
		{
			File f  = fCSVFileName;
			pw= new PrintWriter(new FileWriter(f));
			
			// An empty list still yields a file whose only line is "0"; the finally block flushes
			// and closes it despite the early return.
			if(locationsList == null || locationsList.size() == 0)
			{
				pw.println("0");
				logger.config("there are no locations defined in the system");
				return;
			} 
			
			pw.println(locationsList.size());
									
			for (Iterator iterator = locationsList.iterator(); iterator.hasNext();)
			{
				Location loc = (Location) iterator.next();					
				pw.println(new StringBuffer().append(loc.startAddr.getAddr()). append(",").
							append(loc.endAddr.getAddr()).append(",").append(loc.id).toString());																
			}
			logger.config(new StringBuffer().append("wrote '").append(locationsList.size()).append("' locations to ").
						append("'").append(fCSVFileName).append("'").toString());
		}	
		finally
		{					
			if (pw != null)
			{
				pw.flush();
				pw.close();
			}
		}
					
	}

		
	public int getLocationId(IpAddr addr)
	{
		int defsID = 0;
		
		if (null != locationsList && locationsList.size() > 0)
		{
			// Probe whose start and end are both addr: against range 3-7, probe 5 is neither above
			// 7 nor below 3, so the comparator returns 0 and the search hits.
			Location loc = new Location(addr, addr, 0);
			int index = Collections.binarySearch(locationsList, loc, startIpAdressComparator);
			
			// A negative index means no range holds the address, and 0 is returned.
			if (index >=0)
			{
				defsID = ((Location) locationsList.get(index)).id;
				logger.finest(new StringBuffer().append("LocationStep::Location Defs ID found is").append(defsID).toString());
				return defsID;
			}
			else
			{
				//DefsID remains 0
				logger.finest("LocationStep::Location Defs ID NOT found");
			}
		}
		else
		{
			return 0;
		}

		return defsID;
	}
	
	public String getLocationId(String strAddr)
	{		
		try {
			int locationId = getLocationId(new IpAddr(convertIpToLong(strAddr)));
			// IDs of 0 or less, including the not-found 0, become null, as do unparsable
			// addresses.
			if (locationId<=0) {
				return null;
			}
			String locationIdStr = String.valueOf(locationId);
			return locationIdStr;
		} catch (ParseException e) {
			logger.fine(new StringBuffer().append("Error parsing client ip: ").append(strAddr).toString());
			return null;
		}
	}
	
	public int getIntLocationId(String strAddr) throws ParseException
	{		
		int locationId = getLocationId(new IpAddr(convertIpToLong(strAddr)));
		return locationId;
	}
	

	public static long convertIpToLong(String s) throws ParseException
	{
		long num = 0;
		StringTokenizer st = new StringTokenizer(s, ".");
		int shift = 24; // 3*8
		
		while(shift >= 0) {
			long octet = 0;
			try{
				octet = Long.valueOf(st.nextToken());
			} catch (Exception e) {
				throw new ParseException(s, 0);
			}
			
			if(octet < 0 || octet > 255) {
				throw new ParseException(s, 0);
			}
			
			num = (num|(octet<<shift));
			shift-=8;
		}
		
		// More than four parts, e.g. "1.2.3.4.5", are rejected.
		if(st.hasMoreTokens())
			throw new ParseException(s, 0);
		
		return num;
	}
	
	public static String convertLongToIP(long nIP)
	{
		long l1,l2,l3,l4;
		
		l1 = nIP & 0xff;
		l2 = ((nIP >> 8) & 0xff);
		l3 = ((nIP >> 16) & 0xff);
		l4 = ((nIP >> 24) & 0xff);
		String str = new StringBuffer().append(l4).append(".").append(l3).append(".").
					append(l2).append(".").append(l1).toString();
		return str;
	}
	
	class StartIpAdressComparator implements Comparator
	{
		public int compare(Object arg0, Object arg1) 
		{
			Location loc1 = (Location) arg0;
			Location loc2 = (Location) arg1;
			
			// Returns 0 whenever the two ranges overlap, so the ordering is consistent only among
			// non-overlapping ranges.
			if (loc1.startAddr.greaterThan(loc2.endAddr))
			{
				return 1;
			}
			else if (loc1.endAddr.lessThan(loc2.startAddr))
			{
				return -1;
			}
			
			return 0;
		}
	}
	
	/**
	 * Addresses appear as raw longs, one line per entry in list order.
	 */
	public String getLocationListAsString()
	{
		StringBuffer strBld = new StringBuffer();
		Location location;
		
		for(int i = 0;i < locationsList.size(); i++)
		{
			location = (Location) locationsList.get(i);
			
			strBld.append(new StringBuffer().append("Start IP:").append(location.startAddr.getAddr()).append(" End IP:").
                    append(location.endAddr.getAddr()).append(" ID:").append(location.id).append("\n")
                    .toString());
		}
		return strBld.toString();
	}

	
}
