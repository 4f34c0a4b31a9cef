/*
 * Starts and stops the app's background services in response to system broadcasts and to direct
 * calls from elsewhere in the app. After boot it starts the main and VoIP services and schedules
 * keep-alive and client-disconnect alarms. After this app's own package is replaced, it starts the
 * services and schedules only the keep-alive alarm. The public startService(Context) requires
 * PermissionUtils.isAppStartGranted. Each helper first asks ServiceTools whether a service is
 * running, so repeated calls neither start a duplicate nor stop a stopped service, and exceptions
 * are logged rather than thrown.
 */
package rs.tp.msharpchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.helper.ServiceTools;
import rs.tp.msharpchat.util.AlarmManagerUtil;

/**
 * This class handles notifications from the system for other operations.
 * BOOT_COMPLETED is used to start mSharp Chat services after the device boots.
 */
public class BootIntentReceiver extends BroadcastReceiver {
	public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";	
	public static final String KEEP_ALIVE_RECEIVE = "android.intent.action.KEEP_ALIVE_RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Wraps all branches so any failure, including a null from getData() on a replaced-package
		// intent, is logged instead of escaping the receiver.
		try
		{
			// After the device boots we start mSharp Chat services...
			if(BOOT_COMPLETED.equals(intent.getAction()))
			{
				startService(context);
				
				// Schedule periodic wake-ups that keep the service alive
				AlarmManagerUtil.createAlarmManagerKeepAliveServiceScheduledTask(context);
				
				// Schedule periodic wake-ups that disconnect the client
				AlarmManagerUtil.createAlarmManagerDisconnectClientScheduledTask(context);
			}
			else if ( PACKAGE_REPLACED.equals(intent.getAction()) )
			{
				Log.i("BIR.PACKAGE_REPLACED", intent.getData().getSchemeSpecificPart() + " - Package name:" + context.getPackageName());
				
	            // PACKAGE_REPLACED also arrives for other packages; only when the data's
	            // scheme-specific part, the package name, equals this app's name are the services
	            // restarted.
	            if (intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) 
	            {
	            	Log.i("BIR.PACKAGE_REPLACED", "Preparing data and starting service...");

	            	startService(context);
					
					// Schedule periodic wake-ups that keep the service alive
					AlarmManagerUtil.createAlarmManagerKeepAliveServiceScheduledTask(context);					
	            }
			}
			else if ( KEEP_ALIVE_RECEIVE.equals(intent.getAction()) )
			{
				// Only logs; no service is started for this action.
				Log.i("BIR.KEEP_ALIVE_RECEIVE", "KEEP ALIVE IS RECEIVED!");				
			}
		}
		catch(Exception ex)
		{
			Log.e("BIR.onReceive", ex.toString());
		}		
	}
	
	public static void startService(Context inContext)
	{
		// If the start permissions are not granted, neither service is started and nothing is
		// logged.
		if ( PermissionUtils.isAppStartGranted(inContext) )
		{
			BootIntentReceiver.startService(inContext, MainIntentService.class);
			BootIntentReceiver.startService(inContext, VoIPService.class);
		}
	}
	
	/**
	 * Stops the main service and the VoIP service.
	 */
	public static void stopService(Context context)
	{
		stopService(context, MainIntentService.class);
		stopService(context, VoIPService.class);
	}
	
	/**
	 * Unlike startService(Context), this skips the permission check and starts the keep-alive
	 * service whenever it is not already running.
	 */
	public static void startKeepAliveService(Context inContext)
	{
		try
		{
			if ( ServiceTools.isServiceRunning(inContext, KeepAliveService.class) == false )
			{
				Log.i("BIR.StartKeepAlive", "Starting service...");
				inContext.startService(new Intent(inContext, KeepAliveService.class));  
				Log.i("BIR.StartKeepAlive", "Service is started!");   
			}
		}
    	catch(Exception ex)
    	{
    		Log.e("BIR.startService", ex.toString());
    	}
	}
	
	@SuppressWarnings("rawtypes")
	private static void startService(Context context, Class serviceClass)
	{
    	String serviceName = serviceClass.getName();
    	
    	try
    	{
    		// The running check keeps a second start from being issued for a service that is
    		// already up; a start that throws is only logged under the service's class name.
    		if ( ServiceTools.isServiceRunning(context, serviceClass) == false )
    		{
    			Log.i("BootIntentReceiver", "Starting service " + serviceName + "...");
        		context.startService(new Intent(context, serviceClass));  
        		Log.i("BootIntentReceiver", "Service " + serviceName + " is started!");        		
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.e("BIR.startService " + serviceName, ex.toString());
    	}
	}
	
	@SuppressWarnings("rawtypes")
	private static void stopService(Context inContext, Class serviceClass)
	{
    	String serviceName = serviceClass.getName();
    	
    	try
    	{
    		if ( ServiceTools.isServiceRunning(inContext, serviceClass) == true )
    		{
    			Log.i("BootIntentReceiver", "Stopping service " + serviceName + "...");
    			inContext.stopService(new Intent(inContext, serviceClass));  
        		Log.i("BootIntentReceiver", "Service " + serviceName + " is stopped!");
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.e("BIR.stopService " + serviceName, ex.toString());
    	}
	}
	
	/**
	 * Starts only the VoIP service and, like startKeepAliveService, skips the permission check
	 * that startService(Context) applies.
	 */
	public static void StartVoIPService(Context inContext)
	{
		BootIntentReceiver.startService(inContext, VoIPService.class);
	}
	
	public static void StopVoIPService(Context inContext)
	{
		BootIntentReceiver.stopService(inContext, VoIPService.class);
	}
}
