/*
 * Holds one shared JMS event processor for the flow and registers it with the EventManager.
 * getInstance creates it on the first call: getJMSProperties layers built-in defaults, then the
 * classpath file pfs_jms.properties, then environment variables, and the constructor builds the
 * processor and tests its connection. registerEventProcessor hands that processor to the
 * EventManager, and its flag stops a second registration. Callers therefore use getInstance first
 * and call registerEventProcessor on the returned object.
 */
package com.ibm.fxr.actions;

import com.ibm.broker.plugin.MbBroker;
import com.ibm.fxh.profiling.Profile;
import com.ibm.paydir.appbridge.AppBridgeException;
import com.ibm.paydir.ima.txacc.event.EventManager;
import com.ibm.paydir.ima.txacc.event.EventManagerException;
import com.ibm.paydir.ima.txacc.event.JMSEventProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FTM_DP_JMSEventProcessor
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM Copyright IBM Corporation 2020. All Rights Reserved. US Government Users Restricted Rights- Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

 
	private static final String  PARM_JMS_QMGR_CHANNEL = "jmsQmgrChannel";
	private static final String  PARM_JMS_QMGR_PORT = "jmsQmgrPort";
	private static final String  PARM_JMS_CLIENT = "jmsClient";	
	private static final String  PARM_JMS_QMGR_NAME = "jmsQmgrName";	
	private static final String  PARM_JMS_SEND_QUEUE = "jmsSendQueue";
	private static final String  PARM_JMS_REPLY_QUEUE = "jmsReplyQueue";
	private static final String  PARM_JMS_REPLY_TIMEOUT = "jmsReplyTimeout";
	private static final String  PARM_JMS_SOURCE_ID ="jmsSourceId";
	private static final String  PARM_JMS_DESTINATION_ID = "jmsDestinationId";
	private static final String  PARM_JMS_QMGR_HOSTNAME = "jmsQmgrHostname";

	private static final String  ENV_VAR_MQ_CHANNEL = "MQ_CHANNEL";
	private static final String  ENV_VAR_QMGR_HOST = "QMGR_HOST";
	private static final String  ENV_VAR_QMGR_PORT = "QMGR_PORT";
	private static final String  ENV_VAR_QMGR_NAME = "QMGR_NAME";
	private static final String  ENV_VAR_CLIENT = "CLIENT";
	
	private static final String  DEFAULT_JMS_QMGR_CHANNEL    = "SYSTEM.DEF.SVRCONN";
	private static final String  DEFAULT_JMS_SEND_QUEUE      = "FXH.TRANSSERVER.INPUT.QUEUE";
	private static final String  DEFAULT_JMS_REPLY_QUEUE     = "FXH.TRANSSERVER.SYNC.REPLY.QUEUE";
	
	private static final int     DEFAULT_JMS_QMGR_PORT       = 1414;
	private static final int     DEFAULT_JMS_REPLY_TIMEOUT   = 2500;
	
	private static final boolean DEFAULT_JMS_CLIENT          = true;
	
	private static final String DEFAULT_SOURCE_ID            = "Default JMS Source";
	private static final String DEFAULT_DESTINATION_ID       = "Default JMS Destination";
	private static final String DEFAULT_QMGR_HOSTNAME        = "localhost";
	/**
	 * This value is read from the running broker once, when the class is initialized, not on each
	 * call to getJMSProperties.
	 */
	private static final String DEFAULT_QMGR_NAME            = MbBroker.getBroker().getQueueManagerName();
	
    private static final String JMS_PROPERTIES_FILENAME = "pfs_jms.properties";

    /**
     * Only registerEventProcessor reads or changes this flag, and it does so while holding the
     * instance lock.
     */
    private boolean bEventProcessorRegistered = false;	
   
	/**
	 * This stays null until a constructor call completes without throwing.
	 */
	private static volatile FTM_DP_JMSEventProcessor instance = null;
	
	private JMSEventProcessor jmsEventProcessor;
	
    private FTM_DP_JMSEventProcessor() throws IOException, AppBridgeException
	{
    	String clientName = "Interac Web Service";
    	String sourceId = "Interac Web Service";
    	String destinationId = "ITS";
    	 	    	
        try {
        	
        	// get the properties from the properties file
        	
			Properties jmsConfig =  getJMSProperties();
			
			Integer replyTimeout = Integer.valueOf(0);
	    	
			// The reply timeout passed here is 0, separate from the jmsReplyTimeout entry that the
			// properties carry.
			jmsEventProcessor = new JMSEventProcessor(clientName, sourceId, destinationId, jmsConfig, replyTimeout);			
	    	    	
	    	// establish connection

	    	jmsEventProcessor.testConnection();
        }
        catch (IOException ioe) {
        	// The exception is traced and then rethrown, so getInstance fails and leaves instance
        	// unset.
        	Profile.trace("FTM_DP_JMSEventProcessor - unable to process JMS Properties file");
        	
        	throw ioe;
        }
        catch (AppBridgeException ae) {
        	Profile.trace("FTM_DP_JMSEventProcessor - error creating JMSConnection");
        	
        	throw ae;
        }
	}
	
	/**************************************
	 * Returns the FTM_DP_JMSEventProcessor instance
	 *************************************/
	
    public static synchronized FTM_DP_JMSEventProcessor getInstance() throws IOException, AppBridgeException 
    {   
      // If the constructor throws, instance stays null and the next call tries to build the
      // processor again.
      if (instance == null)
      {
    	  instance = new FTM_DP_JMSEventProcessor();
      }
      
      return instance; 
    }
    
    /**
     * Registers the JMS EventProcessor once
     * @throws EventManagerException 
     */
    public synchronized void registerEventProcessor() throws EventManagerException {

    	// If EventManager.register throws, the flag stays false, so a later call tries to register
    	// again.
    	if (!bEventProcessorRegistered) {
	        EventManager.register(jmsEventProcessor);
	        
	        bEventProcessorRegistered = true;
    	}
    }

	/**
	 * Builds the configuration in three layers, each able to replace the one below it. For
	 * example, with QMGR_PORT=1415 set in the environment, jmsQmgrPort becomes 1415 whatever the
	 * file says, and if neither the environment nor the file sets it, the default 1414 applies.
	 */
	private Properties getJMSProperties() throws IOException
	{
		   String mqChannel = System.getenv(ENV_VAR_MQ_CHANNEL);
		   String qmgrHost  = System.getenv(ENV_VAR_QMGR_HOST);
		   String qmgrPort  = System.getenv(ENV_VAR_QMGR_PORT);
		   String qmgrName  = System.getenv(ENV_VAR_QMGR_NAME);
		   String jmsClient = System.getenv(ENV_VAR_CLIENT);
		   
		   
		   
		   Properties defaultConfig = new Properties();

		   defaultConfig.setProperty(PARM_JMS_QMGR_CHANNEL, DEFAULT_JMS_QMGR_CHANNEL);
	       defaultConfig.setProperty(PARM_JMS_QMGR_PORT, Integer.toString(DEFAULT_JMS_QMGR_PORT));
	       defaultConfig.setProperty(PARM_JMS_CLIENT, Boolean.toString(DEFAULT_JMS_CLIENT));
		   defaultConfig.setProperty(PARM_JMS_QMGR_NAME, DEFAULT_QMGR_NAME);
		   defaultConfig.setProperty(PARM_JMS_QMGR_HOSTNAME, DEFAULT_QMGR_HOSTNAME);
		   defaultConfig.setProperty(PARM_JMS_SOURCE_ID,DEFAULT_SOURCE_ID);
		   defaultConfig.setProperty(PARM_JMS_DESTINATION_ID, DEFAULT_DESTINATION_ID);
		   defaultConfig.setProperty(PARM_JMS_SEND_QUEUE, DEFAULT_JMS_SEND_QUEUE);
		   defaultConfig.setProperty(PARM_JMS_REPLY_QUEUE, DEFAULT_JMS_REPLY_QUEUE);
		   defaultConfig.setProperty(PARM_JMS_REPLY_TIMEOUT, Integer.toString(DEFAULT_JMS_REPLY_TIMEOUT));
		   		    
		   // The defaults go in as the fallback table, so getProperty returns them only when the
		   // file and the environment leave a key unset, and they do not appear as entries of
		   // props itself.
		   Properties props = new Properties(defaultConfig);

	       try {

	    	   // The leading slash makes the lookup start at the classpath root rather than at
	    	   // this class's package.
	    	   String propertiesFilename =  "/" + JMS_PROPERTIES_FILENAME;
	    	   
	           InputStream fis = this.getClass().getResourceAsStream(propertiesFilename);
	           
	           // A missing resource is turned into an IOException, which the catch below wraps
	           // again, so the caller always gets the same message.
	           if (fis == null){
	        	   
	        	   throw new IOException("Error loading JMS properties file");
	           }
	           
	           props.load(fis);
	           
	           fis.close();
	           
	       } catch (IOException ioe) {
	    	   
	    	   System.out.println(ioe);
	    	   
	    	   // Any failure here ends the whole load, so the environment overrides never run
	    	   // without the file.
	    	   throw new IOException("Error loading JMS properties file",ioe);
	       }
	       
	       // environment variables override the file and default values
	       if ( mqChannel != null)
	    	   props.setProperty(PARM_JMS_QMGR_CHANNEL, mqChannel);
	       
	       if ( qmgrHost != null)
	    	   props.setProperty(PARM_JMS_QMGR_HOSTNAME, qmgrHost);
	
	       // The port is copied as a string, with no check here that it is a number.
	       if ( qmgrPort != null)
	    	   props.setProperty(PARM_JMS_QMGR_PORT, qmgrPort);
	       
	       if ( qmgrName != null)
	    	   props.setProperty(PARM_JMS_QMGR_NAME, qmgrName);
	    	   
	       // Any non-null value, including an empty string, replaces the file or default setting.
	       if ( jmsClient != null)
	    	   props.setProperty(PARM_JMS_CLIENT, jmsClient);
	       	       
	       return props;
	}
}
