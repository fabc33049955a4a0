package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;

import javax.servlet.FilterConfig;

/**
 * The infrastructure that checks the values of the initial params and the logic used to get them.
 */
public class InitParams 
{
	private String m_i3Root = null;
	private String m_instanceName = null;
	private String m_instanceIdStr = null;
	private String m_filterName = null;
	private String m_instanceFolder = null;
	
	public InitParams(final FilterConfig filterConfig)
	{
		m_filterName = filterConfig.getFilterName(); // may be null
		if ( m_filterName == null )
			m_filterName = "";
		
		//
		// get parameters values according to which is available first out of jvm parameters, filter parameters.
		//
		String sysProperty = null;
		String initParam = null;
		// The order of these names fixes the indexes read back into the fields below.
		final String[] parameterNames = 
		{ 
			Constants.PSS_I3_ROOT_TXT, Constants.PSS_INSTANCE_NAME_TXT, Constants.PSS_INSTANCE_ID_TXT
		};
		final String[] values = new String[parameterNames.length];
				
		for ( int i=0; i < parameterNames.length; i++ )
		{
			final String paramName = parameterNames[i]; 
			try 
			{
				// first check existence of sys property, second check filter parameter.
				sysProperty = System.getProperty(paramName);
				// An empty system property counts as absent and falls through to the init
				// parameter.
				if ( sysProperty != null && sysProperty.length() > 0 )
				{
					FilterLogger.printOut( new StringBuffer(m_filterName).append(": got sysProperty ").append( paramName ).append("=").append( sysProperty ).toString() );
					values[i] = sysProperty;
				}
				else
				{
					initParam = filterConfig.getInitParameter(paramName);
	
					if ( initParam != null && initParam.length() > 0 )
					{
						FilterLogger.printOut( new StringBuffer(m_filterName).append(": got parameter ").append(paramName).append("=").append( initParam).toString() );
						values[i] = initParam;
					}
				}
			} catch (Exception e) {
				FilterLogger.printOut( new StringBuffer().append(m_filterName).append(": Unable to get Property ").append(paramName ).toString(), e );
			}
		}

		m_i3Root = values[0];
		m_instanceName = values[1];
		m_instanceIdStr = values[2];

		// A missing instance id falls back to the instance name, and then to the jar path.
		if ( m_instanceIdStr == null && m_instanceName != null )
			m_instanceIdStr = m_instanceName;
		
		//
		// try extracting values from jar path
		//
		if ( m_i3Root == null )
			m_i3Root = Utils.getI3RootFromFilterPath(InstanceContext.jarPath);
				
		if ( m_instanceIdStr == null )
			m_instanceIdStr = Utils.getInstanceIdFromFilterPath(InstanceContext.jarPath); 
		
		boolean remoteMode = getRemoteMode(filterConfig);

		// in remote mode the name is the instance folder: a missing one is left for validate() to reject
		if ( m_instanceName == null && !remoteMode )
			m_instanceName = "N/A";

		// The instance folder is taken from values not yet validated. Validate() does not update
		// it later.
		if(remoteMode)
		{
			m_instanceFolder = m_instanceName;
		} else
		{
			m_instanceFolder = m_instanceIdStr;
		}

		FilterLogger.printOut(new StringBuffer().append(m_filterName).append(" m_instanceFolder is:").append(m_instanceFolder).toString());
	}
	
	private boolean getRemoteMode( final FilterConfig filterConfig )
	{ 
		boolean ret = false;
		
		// A missing remote-mode parameter means false.
		String mode = filterConfig.getInitParameter(Constants.PSS_REMOTE_MODE_TXT);
		if(mode != null)
		{
			ret = Utils.getBoolean(mode);
		}
		
		FilterLogger.printOut(new StringBuffer(m_filterName).append(": got parameter ").append(Constants.PSS_REMOTE_MODE_TXT).append("=").append(ret).toString() );

		return ret;
	}
	
	/**
	 * Checks run in this order and stop at the first failure, leaving the later fields as they
	 * were. The "N/A" name set in the constructor passes the name check.
	 */
	public void validate() throws InitWarningException, IllegalArgumentException
	{
		m_instanceName = getValidInstanceName( m_instanceName );
		m_instanceIdStr = getValidInstanceId( m_instanceIdStr );
		m_i3Root = getValidI3Dir( m_i3Root );
	}
	
	/**
	 * @param instanceIdStr id string of the instance we are running in.
	 * @return valid instance id string.
	 */
	private static String getValidInstanceId(final String instanceIdStr) throws IllegalArgumentException 
	{
		if ( instanceIdStr == null || "".equals(instanceIdStr.trim()) )
			throw new IllegalArgumentException("Failed to retrieve '" + Constants.PSS_INSTANCE_ID_TXT +
											   ". Must specify a valid '" + Constants.PSS_INSTANCE_ID_TXT + 
											   "' init-param in the application web.xml file.");

		return instanceIdStr;
	}
	
	/**
	 * @param instanceName non-numeric string name of the instance we are running in.
	 * @return valid instance name string.
	 */
	private static String getValidInstanceName(final String instanceName) throws IllegalArgumentException 
	{
		if ( instanceName == null || "".equals(instanceName.trim()) )
			throw new IllegalArgumentException("Failed to retrieve '" + Constants.PSS_INSTANCE_NAME_TXT +
											   ". Must specify a valid '" + Constants.PSS_INSTANCE_NAME_TXT + 
											   "' init-param in the application web.xml file.");

		return instanceName;
	}
	
	/**
	 * @param i3Root the supposedly i3 installatino folder.
	 * @return the absolute path of i3 installation folder.
	 * @throws IllegalArgumentException error encountered in arguments. 
	 * @throws InitWarningException error encountered when working with the file system.
	 */
	private static String getValidI3Dir(final String i3Root) throws IllegalArgumentException, InitWarningException 
	{
		if ( i3Root == null )
			throw new IllegalArgumentException("Failed to retrieve '" + Constants.PSS_I3_ROOT_TXT +
											   ". Must specify an '" + Constants.PSS_I3_ROOT_TXT + 
											   "' init-param in the application web.xml file.");
		
		// A root made only of whitespace trims to an empty path, which is not an existing
		// directory, so it is rejected.
		final File f = new File( i3Root.trim() );
		
		if ( !f.exists() || !f.isDirectory() )
			throw new IllegalArgumentException("The directory '" + i3Root.trim() + "' specified as '" + 
											   Constants.PSS_I3_ROOT_TXT +
											   "' does not exist or is not a directory.");
		else
		{
			// An unreadable directory raises only a warning exception, not an argument error.
			if ( !f.canRead() )
				throw new InitWarningException("The directory '" + i3Root.trim() + "' specified as '" +
											   Constants.PSS_I3_ROOT_TXT +
											   "' does not have read permission to read." );
		}	
		
		// The trailing separator lets callers append file names directly.
		return f.getAbsolutePath() + File.separator;
	}
	
	
	public String toString() 
	{
		return Constants.PSS_I3_ROOT_TXT + "=" + m_i3Root + ", " + 
			   Constants.PSS_INSTANCE_NAME_TXT + "=" + m_instanceName + ", " +
			   Constants.PSS_INSTANCE_ID_TXT + "=" + m_instanceIdStr;
	}

	public String getFilterName()
	{ return m_filterName; }
	
	public String getI3Root()
	{ return m_i3Root; }
	
	public String getInstanceName()
	{ return m_instanceName; }
	
	public String getInstanceIdStr()
	{ return m_instanceIdStr; }
	
	public String getInstanceFolder() {
		return m_instanceFolder;
	}
	
}
