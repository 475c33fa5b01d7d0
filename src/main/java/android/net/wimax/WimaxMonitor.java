/*
 * Turns messages posted by WimaxNative into calls on a WimaxStateTracker. The constructor
 * registers mEventHandler with WimaxNative, so each native event becomes a Message handled by
 * handleMessage on the thread whose Looper the handler is bound to. Device-status events go
 * through handleDeviceStatus, which checks them against the last status and progress info seen
 * (oldState, oldInfo) before notifying the tracker, so repeated or out-of-order reports can be
 * dropped. Other events are passed on almost directly. oldState and oldInfo are shared by these
 * paths, by EVENT_POWER_STATE and by resetOldState.
 */
package android.net.wimax;

import android.net.NetworkStateTracker;
import android.net.wimax.DeviceStatusInfo.ConnectionProgressInfo;
import android.net.wimax.DeviceStatusInfo.DeviceStatus;
import android.net.wimax.DeviceStatusInfo.StatusReason;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Receives events posted by the native WiMAX layer and passes them on to the WiMAX state tracker.
 */
public class WimaxMonitor implements Handler.Callback
{
    private static final String TAG = "WimaxMonitor";
    
	private static final int CONNECTED = 1;
    private static final int DISCONNECTED = 2;
	private static final int STATE_CHANGE = 3;
	private static final int LINK_SPEED = 5;
	private static final int TERMINATING = 6;
    private static final int UNKNOWN = 8;
    private static final int DRIVER_STATE = 7;


	/**
	 * These values match WimaxNative's constants of the same names, because handleMessage switches
	 * on the msg.what values set there.
	 */
	static final int EVENT_DEVICE_STATUS = 0;
    static final int EVENT_CARD_PRESENCE = 1;
    static final int EVENT_POWER_STATE = 2;
    static final int EVENT_AUTH_FAIL_MSG = 3;
    static final int EVENT_MRU_LIST_MSG = 4;
    static final int EVENT_MRU_UPDATE_MSG = 5;
    static final int EVENT_OMADM_RESPONSE = 6;
    static final int EVENT_RADIO_INFO_RESPONSE = 7;
    static final int EVENT_LINK_WEAK_INFO = 8;
    static final int EVENT_AUTH_UTC_TIME = 9;
    
	private boolean m_bLog = false;
	
    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the monitor must be
     * built on a thread that has a Looper, and all callbacks then run there one at a time.
     */
    protected EventHandler mEventHandler = new EventHandler(this);

    private final WimaxStateTracker mWimaxStateTracker;
    
    /**
     * Last status and progress info applied. handleNormalStatus compares new reports against these
     * values to suppress repeats and skipped steps.
     */
    private DeviceStatusInfo.DeviceStatus oldState = DeviceStatusInfo.DeviceStatus.RF_OFF_HW_SW;
    private ConnectionProgressInfo oldInfo = ConnectionProgressInfo.De_registration;

    public WimaxMonitor(WimaxStateTracker tracker)
    {
    	mWimaxStateTracker = tracker;
        // WimaxNative keeps a single static handler, so the most recently constructed monitor
        // receives all native events.
        WimaxNative.SetHandler(mEventHandler);
    }
    
    public void startMonitoring()
    {
    	new MonitorThread().start();
    }

    public NetworkStateTracker getNetworkStateTracker()
    {
    	return mWimaxStateTracker;
    }
    

    public DeviceStatus getDeviceStatusInfo()
    {
    	return oldState;
    }
    
    public void setEnableLog(boolean blog)
    {
    	m_bLog = blog;
    }
    
    /**
     * Restores the constructor's starting values, so the next status is judged as if none had been
     * seen; for example, an Initialized report is announced again.
     */
    public void resetOldState()
    {
        oldState = DeviceStatusInfo.DeviceStatus.RF_OFF_HW_SW;
        oldInfo = ConnectionProgressInfo.De_registration;
   
    }

    class MonitorThread extends Thread
    {

        public MonitorThread()
        {
            super(TAG);
        }

        /**
         * Only logs, and only when m_bLog is set; events reach mEventHandler whether or not this
         * thread runs.
         */
        public void run()
        {
        	if(m_bLog)
        	{
        		Log.d(TAG, "<----- MonitorThread Start ----->");
        	}
        }
    }
	
	/**
     * Handle broadcasting of new wimax state getting from the device status
     */
    private void handleWimaxStateChange(WimaxState newWimaxState, ConnectionProgressInfo newInfo) 
    {
		mWimaxStateTracker.notifyStateChange(newWimaxState, newInfo);
    }

    private void handleIpRenew()
    {
    	mWimaxStateTracker.notifyIpRenew();
    }
    
    private void handleAuthFail(int nErrorCode, String strError)
    {
    	mWimaxStateTracker.notifyAuthFail(nErrorCode, strError);
    }
    
    private void handleMruListMsg(List<MruList> mruList)
    {
    	mWimaxStateTracker.sendMruListBroadcast(mruList.size());
    }
    
    private void handleMruUpdateMsg(int nSubType ,  int nErrorValue)
    {
    	mWimaxStateTracker.sendMruUpdateBroadcast(nSubType, nErrorValue);
    }
    
	/**
     * Handle broadcasting of driver state(started or stopped) getting from the device status
     */
    private void handleDriverEvent(String state) 
    {
        // A null state is ignored, and so is any string other than STOPPED or STARTED.
        if( state==null )
			return;

        if (state.equals("STOPPED"))
		{
			mWimaxStateTracker.notifyDriverStopped();
        } 
        else if (state.equals("STARTED")) 
        {
			mWimaxStateTracker.notifyDriverStarted();
        }
    }

    /**
     * Sleeps for the given number of seconds, ignoring interruption.
     */
    public static void nap(int secs)
    {
        try
        {
            // Seconds are converted with int arithmetic, so 3 gives 3000 ms; values above 2147483
            // overflow to a negative delay, which Thread.sleep rejects with
            // IllegalArgumentException.
            Thread.sleep(secs * 1000);
        }
        catch (InterruptedException e)
        {
        }
    }

	/**
	 * Maps a status with reason Normal to a tracker state. oldState and oldInfo still hold the
	 * previous report here, because handleDeviceStatus updates them only after this returns.
	 */
	private void handleNormalStatus(DeviceStatus status, ConnectionProgressInfo info)
	{
		switch (status)
		{
		case RF_OFF_SW:
			handleWimaxStateChange(WimaxState.DISCONNECTED, info);
			break;
		// The first UnInitialized only announces INITIALIZING. A second one in a row also reports
		// a driver start, which is the only STARTED path, since EVENT_CARD_PRESENCE acts only on
		// removal.
		case UnInitialized:
			if (oldState != DeviceStatus.UnInitialized)
				handleWimaxStateChange(WimaxState.INITIALIZING, null);
			else
			{
				handleDriverEvent("STARTED");
				handleWimaxStateChange(WimaxState.INITIALIZING, null);
			}
			break;
		case Initialized:
			if (oldState != DeviceStatus.Initialized)
				handleWimaxStateChange(WimaxState.INITIALIZED, null);
			break;
		// Scanning is announced only right after Initialized, and Ready only right after Scanning;
		// for example, Initialized followed by Ready sends nothing.
		case Scanning:
			if(oldState == DeviceStatus.Initialized)
				handleWimaxStateChange(WimaxState.SCANNING, null);
			break;
		case Ready:
			if(oldState == DeviceStatus.Scanning)
				handleWimaxStateChange(WimaxState.READY, null);
			break;
		case Connecting:
			handleWimaxStateChange(WimaxState.CONNECTING, info);
			break;
		// Registered and IP_USB always announce CONNECTED. Idle announces it only on entry, so
		// Idle followed by Idle notifies once. IP_Renew and Ranging make other tracker calls, and
		// any other info is ignored.
		case Data_Connected:
			if (info == ConnectionProgressInfo.Registered)
			{
				handleWimaxStateChange(WimaxState.CONNECTED, info);
			}
			else if (info == ConnectionProgressInfo.Idle)
			{
				if (oldInfo != ConnectionProgressInfo.Idle)
					handleWimaxStateChange(WimaxState.CONNECTED, info);
			}
			else if (info == ConnectionProgressInfo.IP_Renew)
			{
				handleIpRenew();
			}
			else if( info == ConnectionProgressInfo.IP_USB )
			{
				handleWimaxStateChange(WimaxState.CONNECTED, info);
			}
			else if(info == ConnectionProgressInfo.Ranging)
			{
				mWimaxStateTracker.acquire_WakeLock();
			}
			break;
		case Disconnecting:
			handleWimaxStateChange(WimaxState.DISCONNECTING, null);
			break;
		case Disconnected:
			handleWimaxStateChange(WimaxState.DISCONNECTED, info);
			break;
		default:
			break;
		}
	}

	private void handleDeviceStatus(DeviceStatusInfo result)
	{
		Log.d(TAG, "+ Received " + result);

		DeviceStatus status = result.getDeviceStatus();
		StatusReason reason = result.getStatusReason();
		ConnectionProgressInfo info = result.getConnectionProgressInfo();

		// Only the Normal and Fail reasons act; any other reason is logged and leaves oldState and
		// oldInfo as they were.
		switch (reason)
		{
		case Normal:
			handleNormalStatus(status, info);

			oldState = status;
			oldInfo = info;
			break;
		// A failure always reports a state and records it. For UnInitialized and RF_OFF_HW_SW the
		// info is first replaced with DISCONNECTED_USB or Abnormal_State, so later comparisons see
		// the replaced value.
		case Fail:
			if( status == DeviceStatus.UnInitialized )
			{
				info = ConnectionProgressInfo.DISCONNECTED_USB; 
				handleWimaxStateChange(WimaxState.INITIALIZING, info);

	            oldState = status;
	            oldInfo = info;
			}
            else if( status == DeviceStatus.RF_OFF_HW_SW )
            {
                info = ConnectionProgressInfo.Abnormal_State;
                handleWimaxStateChange(WimaxState.DISCONNECTED, info);

                oldState = status;
                oldInfo = info;
            }
			else
			{
				handleWimaxStateChange(WimaxState.DISCONNECTED, info);

                oldState = status;
                oldInfo = info;
			}
			break;
		}
	}

    @Override
    public boolean handleMessage(Message msg)
    {
        Log.d(TAG, "+ Received " + msg);
		switch(msg.what)
		{
		case EVENT_DEVICE_STATUS:
			DeviceStatusInfo result = (DeviceStatusInfo) msg.obj;
			handleDeviceStatus(result);
			break;
        case EVENT_AUTH_FAIL_MSG :
        	handleAuthFail(msg.arg1, (String) msg.obj);
        	break;
        case EVENT_MRU_LIST_MSG :
        	// Only the count reaches the tracker; the list object is WimaxNative.mMruListRsp.
        	handleMruListMsg((List<MruList>)msg.obj);
        	break;
        case EVENT_MRU_UPDATE_MSG :
        	handleMruUpdateMsg(msg.arg1, msg.arg2);
        	break;
        case EVENT_OMADM_RESPONSE :
        	
        	mWimaxStateTracker.notifyOMADMResponse((ByteBuffer)msg.obj, msg.arg1, msg.arg2);
        	break;
        case EVENT_RADIO_INFO_RESPONSE :

            mWimaxStateTracker.notifyRadioInfoResponse();
            break;
        case EVENT_CARD_PRESENCE :
            // Only removal (arg1 0) is acted on here; insertion is ignored.
            if(msg.arg1 == 0)
            	handleDriverEvent("STOPPED");
            break;
        case EVENT_POWER_STATE :
            // Records RF_OFF_SW without notifying the tracker, so the next status report is
            // compared against it.
            if(msg.arg1 == 1)
                oldState = DeviceStatusInfo.DeviceStatus.RF_OFF_SW;
            break;
        case EVENT_AUTH_UTC_TIME:
        	// WimaxNative.getUTCTime posts this event; the formatted time goes back to the native
        	// layer through SendUTCTime.
        	Date now = Calendar.getInstance().getTime();
        	// The time is formatted as two-digit year, month, day, hour, minute and second, e.g.
        	// 240315134502, in UTC.
        	SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
        	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String strUTCtime = formatter.format(now);
			Log.d("UTCTIME","time : "+strUTCtime);
			WimaxNative.SendUTCTime(strUTCtime);
			break;
        case EVENT_LINK_WEAK_INFO:
        	// arg1 is the subtype from NotifyLinkWeakInformation: 0 reports a weak link, and any
        	// other value makes the other notification.
        	if(msg.arg1 == 0)
        		mWimaxStateTracker.notifyLinkWeakInformation();
        	else
        		mWimaxStateTracker.notifyMoCallInformation();
        		
        	break;
		}
		// Returning false lets Handler.handleMessage run as well, but EventHandler does not
		// override it, so nothing further happens.
		return false;
	}

	class EventHandler extends Handler 
    {
        EventHandler(Handler.Callback callback) 
        {
        	super(callback);
        }
    }
    
}
