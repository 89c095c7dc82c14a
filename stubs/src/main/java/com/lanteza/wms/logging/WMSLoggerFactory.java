package com.lanteza.wms.logging;

/**
 * Stands in for the media server's logging API: hands on to java.util.logging.
 */
public class WMSLoggerFactory
{
	public static Logger getLogger(Class<?> cls)
	{
		return new Logger(java.util.logging.Logger.getLogger(cls.getName()));
	}

	public static class Logger
	{
		private java.util.logging.Logger logger;

		Logger(java.util.logging.Logger logger)
		{
			this.logger = logger;
		}

		public void info(String message)
		{
			logger.info(message);
		}

		public void warn(String message)
		{
			logger.warning(message);
		}

		public void error(String message)
		{
			logger.severe(message);
		}
	}
}
