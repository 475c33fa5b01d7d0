/*
 * Static bridge between the native WiMAX layer and Java. classInitNative runs when the class
 * loads. The native methods issue commands, while the private synchronized Notify and list methods
 * are the entry points for events, turning them into Messages on the handler given to SetHandler,
 * which WimaxMonitor supplies. Some events carry their data in the message; others leave it in
 * static fields (mMruListRsp, radioInfo, mAvailableList) for other code to read. The handler must
 * be set before any event arrives, since each Notify method dereferences it. All event methods
 * share the class lock, so parsing and list updates run one at a time.
 */
package android.net.wimax;

import android.net.DhcpInfo;
import android.net.wimax.structs.NspInfo;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class WimaxNative
{

	/**
	 * These what codes must match the ones WimaxMonitor switches on.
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
    static final int EVENT_AUTH_REJECTION_CODE = 10;

    private static Handler mHandler;
    private static List<NspInfo> mAvailableList;
    
    /**
     * Filled by NotifyMruListMsg, which appends entries and sends this same list object as the
     * message payload each time.
     */
    public static List<MruList> mMruListRsp = new ArrayList<MruList>();
    public static byte[] mOdbReadRsp ;

    /**
     * Overwritten by NotifyRadioInfoResponse; the matching event message carries no data.
     */
    public static RadioInfo radioInfo = new RadioInfo();
    static {
        // Runs once when the class loads, before SetHandler can be called.
        classInitNative();
    }
	
	/**
	 * Replaces any earlier handler, so only one receiver exists at a time.
	 */
	public static void SetHandler(Handler handler) 
	{
		mHandler = handler;
	}
    
    native public static boolean loadDriver(byte type);
    native static public int connectmWimax(String ssid, String deviceName,
                                               String nsp, int power,
                                               String option);
    native public static boolean startWimax();
    native public static boolean stopWimax();
    native public static boolean disconnectWimax();
    
    native static public String getLinkInfo();
	native static public String getConnectionTime();
    native static public void setEnableLog(boolean bEnable);
    native static public boolean getDeviceInformation(DeviceInfo deviceInfo);

    native public static boolean getNeighborList();
    native public static boolean getAvailableNetworks(NspInfo nspInfo);
    native static public int getConnectedNSP(NspInfo nspInfo);

    private static native void classInitNative();
    public static native boolean doDhcpRequest(DhcpInfo dhcpResults);

    public static native int OdbReadReq(byte[] nspName);
    public static native int OdbAddReq(byte[] addListData);
    public static native int OdbDeleteReq(byte[] delListData);
    public static native int OdbWriteReq(byte[] addListData);
    public static native int OdbUpdateReq();
    public static native boolean OdbDefaultReq();

    public static native int[] getOdbConfigData();
    
	public static native boolean IdleReq();
	public static native boolean VirtualIdleReq(int bIdleMode, byte bMacAddr);

    native public static boolean IpObtained();
    
    native public static void SendUTCTime(String UTCTime) ;
    
    native public static void setRctMode(boolean rctMode);
    native public static void setBackhaulMode(boolean bModeFlag);
    
	native public static int [] getNetworkEntryCompleteTimes();

	native public static boolean getMruList();
    native public static boolean getMruUpdate(int[] arg ,byte[] arg2, byte[] arg3, int nSelectedUmbrella);
    
   native public static void setDeviceStateToStandby();
   native public static void setDeviceStateToInitComplete();
   native public static void setDeviceStateToVirtualIdle();
   native public static boolean setWimaxTethered(byte bTetherMode);
   native public static String getMacAddressCommand();
   native public static void setLinkInfo(boolean bLinkInfo);
   native public static boolean setVirtualIdleWhileAPsleep(byte bSleep);
   native public static boolean scanCommand();
    
   native public static void setDMMode(boolean bMode);
   
   native public static boolean getLinkState();
   
   native public static boolean getRadioInfo();

   /**
    * Must be called before AddAvailableList, which appends into this list.
    */
   public static void setAvailableList(List<NspInfo> list) 
	{
		mAvailableList = list;
	
	}

   private static synchronized void NotifyDeviceStatusChange(int deviceStatus, int statusReason, int connectionProgressInfo) 
	{		
		// The three raw ints are wrapped so the monitor can read status, reason and progress info
		// through DeviceStatusInfo's getters.
		mHandler.obtainMessage(EVENT_DEVICE_STATUS, new DeviceStatusInfo(deviceStatus, statusReason, connectionProgressInfo)).sendToTarget();
	}
	
	private static synchronized void NotifyDeviceInsertRemove(boolean IsInsert) 
	{
		// The monitor reads the presence flag from arg1
		mHandler.obtainMessage(EVENT_CARD_PRESENCE, IsInsert ? 1 : 0, -1, IsInsert ? 1 : 0).sendToTarget();
	}
	
	private static synchronized void NotifyPowerManagement(int powerState) 
	{
		// powerState goes in arg1; WimaxMonitor treats 1 as software RF off.
		mHandler.obtainMessage(EVENT_POWER_STATE, powerState, -1, 0).sendToTarget();
	}
	
	
	/**
	 * Parses strMruList as up to nSize entries separated by '@', each holding nCF#BW#FFTSize. With
	 * "2400#10#3@2500#5" and nSize 2 it appends (2400,10,3) and (2500,5,0); with nSize 1 only the
	 * first entry is read. If there are fewer tokens than nSize, the remaining loop passes add
	 * nothing. A non-numeric field, or a BW or FFTSize outside -128..127, throws
	 * NumberFormatException and no message is sent. nSize 0 sends the list unchanged.
	 */
	private static synchronized void NotifyMruListMsg(int nSize, String strMruList)
	{
		if(nSize == 0)
		{
			mHandler.obtainMessage(EVENT_MRU_LIST_MSG, 0,-1, mMruListRsp).sendToTarget();
		}
		else 
		{
			StringTokenizer st = new StringTokenizer(strMruList,"@");
			
			String temp;
			
			for( int i = 0; i<nSize; i++)
			{
				if( st.hasMoreTokens())
				{
					temp = st.nextToken();
					// Missing fields of an entry stay 0.
					int nCF = 0;
					byte BW = 0, FFTSize = 0;

					if( temp != null )
					{
						StringTokenizer stList = new StringTokenizer(temp, "#");
						if(stList.hasMoreTokens())
						{
							nCF = Integer.parseInt(stList.nextToken());
							if(stList.hasMoreTokens())
							{
								BW = Byte.parseByte(stList.nextToken());
								if(stList.hasMoreTokens())
								{
									FFTSize = Byte.parseByte(stList.nextToken());
								}
							}
						}
					}
					MruList mruList = new MruList();
					mruList.setValue(nCF, BW, FFTSize);
					mMruListRsp.add(mruList);
				}
			}
			mHandler.obtainMessage(EVENT_MRU_LIST_MSG, 0,-1, mMruListRsp).sendToTarget();
		}
	}
	
	private static synchronized void NotifyMruUpdateMsg(int subType, int ErrorValue)
	{
		// arg1 carries the subtype and arg2 the error value, which WimaxMonitor passes to the
		// tracker unchanged.
		mHandler.obtainMessage(EVENT_MRU_UPDATE_MSG, subType,ErrorValue, 0).sendToTarget();
	}
	
	private static synchronized void NotifyAuthFailMsg(int errorCode, String errorMsg)
	{
		mHandler.obtainMessage(EVENT_AUTH_FAIL_MSG, errorCode, -1, errorMsg).sendToTarget();
	}

    /**
     * Sends a ByteBuffer whose first byte is 1 or 2. nLen 0 sends only [1] with arg1 1 and arg2
     * odbMngState. nLen -1 sends only [2] with arg1 0 and arg2 -1. Any other nLen sends [1]
     * followed by all of respDataArray, so 4 response bytes give a 5-byte buffer. nLen only
     * selects the case and does not size the copy; an empty respDataArray sends nothing. Buffers
     * are not flipped, so each one's position equals its limit when sent.
     */
    private static synchronized void NotifyOdbMngResponse(byte[] respDataArray, int nLen, int odbMngState) 
    {
        ByteBuffer respData;

        if( nLen == 0 ){           
            byte[] bDataArray = new byte[1];
            bDataArray[0] = 1;
            respData = ByteBuffer.allocate(bDataArray.length);
            respData.put(bDataArray, 0, bDataArray.length);

            mHandler.obtainMessage(EVENT_OMADM_RESPONSE, 1, odbMngState, respData).sendToTarget();
        }
        else if (nLen == -1){
            byte[] bDataArray = new byte[1];
            bDataArray[0] = 2;
                     
            respData = ByteBuffer.allocate(bDataArray.length);
            respData.put(bDataArray, 0, bDataArray.length);

            mHandler.obtainMessage(EVENT_OMADM_RESPONSE, 0, -1, respData).sendToTarget();//ERROR
        }
        else {
            if( respDataArray.length > 0 ){
                byte[] bDataArray = new byte[1];                               
                bDataArray[0] = 1;
                respData = ByteBuffer.allocate(respDataArray.length + bDataArray.length);
                respData.put(bDataArray, 0, bDataArray.length);
                respData.put(respDataArray, 0, respDataArray.length);
                
                mHandler.obtainMessage(EVENT_OMADM_RESPONSE, 1, odbMngState, respData).sendToTarget();
            }   
        }
    }
    
    private static synchronized void NotifyRadioInfoResponse(String strRadioInfoList) 
    {
        
        int nTemperature = 0;
        int nbIdleMode = 0;
        int nSleepMode = 0;
        int nIdleModeTimer = 0;
        int nPseudoId = 0;
        
        // First '@' field: temperature#idleMode#sleepMode#idleModeTimer#pseudoId
		StringTokenizer st = new StringTokenizer(strRadioInfoList,"@");
		// Only the first '@' field is used. For example, "45#1#0#300#7@x" stores temperature 45,
		// idle mode 1, sleep mode 0, idle timer 300 and pseudo id 7; any trailing fields that are
		// absent stay 0. An empty string gives no token, so neither radioInfo nor a message is
		// produced, and a non-numeric field throws NumberFormatException before anything is
		// stored.
		if( st.hasMoreTokens())
		{
			String temp = st.nextToken();
			if( temp != null )
			{
				StringTokenizer stList = new StringTokenizer(temp, "#");
				if(stList.hasMoreTokens())
				{
					nTemperature = Integer.parseInt(stList.nextToken());
				    if(stList.hasMoreTokens())
				    {
				        nbIdleMode = Integer.parseInt(stList.nextToken());
				        if(stList.hasMoreTokens())
				        {
				            nSleepMode = Integer.parseInt(stList.nextToken());
				            if(stList.hasMoreTokens())
                            {
				                nIdleModeTimer = Integer.parseInt(stList.nextToken());
                                if(stList.hasMoreTokens())
                                    nPseudoId = Integer.parseInt(stList.nextToken());
                                
					        }
				        }
				    }
				}
			}
			radioInfo.setValue(nTemperature, nbIdleMode, nSleepMode, nIdleModeTimer, nPseudoId);
			mHandler.obtainMessage(EVENT_RADIO_INFO_RESPONSE).sendToTarget();
		}
    }
    
    private static synchronized void NotifyLinkWeakInformation(int subType)
    {
        // subType goes in arg1; WimaxMonitor treats 0 as a weak link.
        mHandler.obtainMessage(EVENT_LINK_WEAK_INFO, subType,-1, 0).sendToTarget();
    }
    

	/**
	 * Copies the listed fields into a new NspInfo before appending, so the list does not hold the
	 * object passed in. mAvailableList must already have been set through setAvailableList.
	 */
	private static synchronized void AddAvailableList(NspInfo info) 
	{	
		NspInfo tmp = new NspInfo();
	
		tmp.setValue(info.getCinr(), info.getCinrInDB(), info.getName(), info.getNspId(), info.getRealm(), info.getRssi(), info.getRssiInDBm(), info.isActivated(), info.getBaseStationId(), info.getNapId());
		mAvailableList.add(tmp);
		
	}
	/**
	 * Posts EVENT_AUTH_UTC_TIME after 10 ms, and WimaxMonitor then formats the current time in UTC
	 * and sends it through SendUTCTime. The string built here uses the default time zone and is
	 * only logged.
	 */
	private static synchronized void getUTCTime()
	{
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		String strUTCtime = formatter.format(now);
		Log.d("UTCTIME","time : "+strUTCtime);
		mHandler.sendEmptyMessageDelayed(EVENT_AUTH_UTC_TIME,10);
	}
	


}
