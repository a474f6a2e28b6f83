/*
 * Static wrapper over SLog.logger that prefixes messages with LOG_PREFIX and lets the public
 * EnableLogger flag silence every method at once. Long info messages are cut to LOG_REQUEST_LEN
 * characters unless debug logging is on, and error with a Throwable also writes its stack frames.
 */
package com.fenvovel.commons;

import com.fenvovel.search.commons.logging.SLog;

import java.util.List;

public class SearchLogger
{
	public static boolean EnableLogger = true;
	/**
	 * Limit in characters: 1,048,576.
	 */
	public static int LOG_REQUEST_LEN = 1024*1024;
	public static String LOG_PREFIX = "[Search]";
	
	
	public static boolean isDebugEnabled(){
		return SLog.logger.isDebugEnabled(); 
	}
	
	public static void info(String value) {
		if(!EnableLogger)
		{
			return;
		}
		if( value.length() > LOG_REQUEST_LEN )
		{
			// With debug on, the full oversized text is logged, with a leading space instead of
			// the prefix.
			if(SLog.logger.isDebugEnabled()){
				SLog.logger.info(" "+ value);
			}else{
				SLog.logger.info( LOG_PREFIX + ":" 
						+ value.substring(0, LOG_REQUEST_LEN) + "...." );	// limit length 
			}
		}else{
			SLog.logger.info( LOG_PREFIX + ":" + value );
		}
	}
	
	public static void debug(String value)
	{
		if(!EnableLogger)
		{
			return;
		}

		if ( isDebugEnabled()){
			SLog.logger.debug( LOG_PREFIX + ":" + value );
		}
	}
	
	public static void debug( final List list )
	{
		if(!EnableLogger)
		{
			return;
		}
		if ( isDebugEnabled()){
			// Logs the size first, then one line per element tagged with its index.
			SLog.logger.debug( LOG_PREFIX + ":the list size=" + list.size() );
			int size = list.size();
			for ( int i = 0 ; i < size; i++ ){
				SLog.logger.debug( LOG_PREFIX + ":[" + i + "]" +list.get( i ) );
			}
		}
	}
	
	public static void warn(String value)
	{
		if(!EnableLogger)
		{
			return;
		}
		
		SLog.logger.warn( LOG_PREFIX + ":" + value );
	}
	
	public static void error(String value)
	{
		if(!EnableLogger)
		{
			return;
		}
		
		SLog.logger.error( LOG_PREFIX + "[Error]:" + value );
	}
	
	public static void error(Throwable t, String toPrint)
	{
		if(!EnableLogger)
		{
			return;
		}
		SLog.logger.error( LOG_PREFIX + "[Error]:" + toPrint + " "+t.getMessage() );
		
		// Frames go out one per line at error level, but only when info level is enabled.
		if( SLog.logger.isInfoEnabled() ){
	    	StackTraceElement[] es = t.getStackTrace();
	    	for(StackTraceElement e : es){
	    		SLog.logger.error( LOG_PREFIX + "[Error]:" + e.toString());
	    	}
		}
	}
	
}
