/*
 * An Android activity that lets the user enter, check, save, reload and clear a static IP setup
 * (IP, gateway, netmask and two DNS servers) through the WimaxManager system service. onCreate
 * routes all three buttons to the one onClick handler, which looks up the five text fields on each
 * click and branches on the button id. onStart switches the WiMAX modem on if it is off, and
 * onDestroy switches it off only if a save succeeded earlier, as recorded in the saved flag. Every
 * address check goes through validateAddress.
 */
package com.samsung.wimax.staticip;

import android.app.Activity;
import android.net.wimax.WimaxManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class staticip extends Activity implements View.OnClickListener{

	private static final String TAG = "Static IP MSG";
	private WimaxManager mWimaxManager;
	/**
	 * Set to true only when saveStaticIP returns 1 and never reset, so a later failed save or a
	 * clear does not stop onDestroy from turning WiMAX off.
	 */
	private boolean saved = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mWimaxManager = (WimaxManager) getSystemService("WiMax");
        
        Button save = (Button)findViewById(R.id.BT_Save);
        save.setOnClickListener(this);
        
        Button clear = (Button)findViewById(R.id.BT_Clear);
        clear.setOnClickListener(this);
        
        Button load = (Button)findViewById(R.id.BT_Load);
        load.setOnClickListener(this);               
    }

	/**
	 * Button Action
	 */
	@Override
	public void onClick(View v) {
		
		// The same five fields serve all three branches: save reads them, load fills them and
		// clear empties them.
		EditText et_ip = (EditText) findViewById(R.id.ET_IP);
		EditText et_gateway = (EditText) findViewById(R.id.ET_GATEWAY);
		EditText et_netmask = (EditText) findViewById(R.id.ET_NETMASK);
		EditText et_dns1 = (EditText) findViewById(R.id.ET_DNS1);
		EditText et_dns2 = (EditText) findViewById(R.id.ET_DNS2);
		String str;
		
		switch(v.getId())
		{
			case R.id.BT_Save:
				{
					String str_ip = et_ip.getText().toString();
					String str_gateway = et_gateway.getText().toString();
					String str_netmask = et_netmask.getText().toString();
					String str_dns1 = et_dns1.getText().toString();
					String str_dns2 = et_dns2.getText().toString();
					
					// Fields are checked in the order IP, gateway, netmask, DNS1. The first field
					// that is empty or malformed shows a toast and breaks out of the switch, so
					// nothing is saved. An empty field gets a long toast and a malformed one a
					// short toast.
					if(str_ip == null || str_ip.equals(""))
					{
						Toast.makeText(staticip.this, "Please enter IP address !!!", Toast.LENGTH_LONG).show();
						break;
					}
					else	if(!validateAddress(str_ip)){
						Toast.makeText(staticip.this, "Wrong IP address", Toast.LENGTH_SHORT).show();
						break;
					}
					Log.d(TAG, "m.matches() IP address true !");

					if (str_gateway == null || str_gateway.equals(""))
					{
						Toast.makeText(staticip.this, "Please enter Gateway address !!!", Toast.LENGTH_LONG).show();
						break;
					}
					else	if (!validateAddress(str_gateway)) {
						Toast.makeText(staticip.this, "Wrong Gateway address", Toast.LENGTH_SHORT).show();
						break;
					}
					Log.d(TAG, "m.matches() Gateway address true !");

					if (str_netmask == null || str_netmask.equals(""))
					{
						Toast.makeText(staticip.this, "Please enter Netmask address !!!", Toast.LENGTH_LONG).show();
						break;
					}
					else if (!validateAddress(str_netmask)) {
						Toast.makeText(staticip.this, "Wrong Netmask address", Toast.LENGTH_SHORT).show();
						break;
					}
	                Log.d(TAG, "m.matches() Netmask address true !");

					if (str_dns1 == null || str_dns1.equals(""))
					{
						Toast.makeText(staticip.this, "Please enter DNS1 address !!!", Toast.LENGTH_LONG).show();
						break;
					}
					else if (!validateAddress(str_dns1)) {
						Toast.makeText(staticip.this, "Wrong DNS1 address", Toast.LENGTH_SHORT).show();
						break;
					}
					Log.d(TAG, "m.matches() DNS1 address true !");

					// DNS2 is optional. An empty string skips validation and is still passed to
					// saveStaticIP as "".
					if(!str_dns2.equals(""))
					{
						if (!validateAddress(str_dns2)) {
							Toast.makeText(staticip.this, "Wrong DNS2 address", Toast.LENGTH_SHORT).show();
							break;
						}
						Log.d(TAG, "m.matches() DNS2 address true !");
					}					
					int check = mWimaxManager.saveStaticIP(str_ip, str_gateway, str_netmask, str_dns1, str_dns2);
					
					// A return of 1 means saved and sets the flag. -1 and -2 report file errors,
					// and any other value is shown as unknown.
					switch(check)
					{
						case -2:
							Toast.makeText(staticip.this, "File write error !!!", Toast.LENGTH_LONG).show();
							break;
						case -1:
							Toast.makeText(staticip.this, "FileNotFoundException error !!!", Toast.LENGTH_LONG).show();
							break;
						case 1:
							Toast.makeText(staticip.this, "Saved !!!", Toast.LENGTH_LONG).show();
							saved = true;
							break;
						default:
							Toast.makeText(staticip.this, "Unknown error !!!", Toast.LENGTH_LONG).show();
					}									
					// Ends the save case. Without it, control would fall into the load case and
					// overwrite the fields just saved.
					break;
				}
				
			case R.id.BT_Load:
				{
					// The index 0 to 4 follows the argument order of saveStaticIP. The IP text is
					// shown before it is checked. If it is empty or "no file error", the other
					// four fields are not read and keep their old text.
					str = mWimaxManager.readStaticIP(0);	// IP address
					et_ip.setText(str);
					if (str == null || str.equals(""))
					{
						Toast.makeText(staticip.this, "File is empty !!!", Toast.LENGTH_LONG).show();
						break;
					}
					else	if(str.equals("no file error")){
						Toast.makeText(staticip.this, "File not created !!!", Toast.LENGTH_LONG).show();
						break;
					}
					str = mWimaxManager.readStaticIP(1);	// Gateway address
					et_gateway.setText(str);
					
					str = mWimaxManager.readStaticIP(2);	// Netmask address
					et_netmask.setText(str);
					
					str = mWimaxManager.readStaticIP(3);	// DNS1 address
					et_dns1.setText(str);
					
					str = mWimaxManager.readStaticIP(4);	// DNS2 address
					et_dns2.setText(str);
										
					break;
				}			
			case R.id.BT_Clear:
				{
					// The fields are emptied whatever deleteStaticIP returns, but the toast
					// appears only when it returns 1.
					int deletevalue = mWimaxManager.deleteStaticIP();

					et_ip.setText("");
					et_gateway.setText("");
					et_netmask.setText("");
					et_dns1.setText("");
					et_dns2.setText("");
					
					if(deletevalue == 1)	// 1 means file delete success
						Toast.makeText(staticip.this, "Cleared !!!", Toast.LENGTH_LONG).show();
					
	                Log.d(TAG, "cleared wimax_ip.txt file");
					break;
				}				
		}

	}
	
	/**
     * Check WiMax ON
     */
	@Override
	protected void onStart() {
		
		// The modem is checked and enabled before super.onStart runs. The toast appears only if
		// setWimaxEnabled reports success.
		if (!mWimaxManager.isWimaxEnabled()) {
            Log.d(TAG, "WiMAX modem is OFF, need to turn on");
            if (mWimaxManager.setWimaxEnabled(true)) {
            	Toast.makeText(staticip.this, "WiMAX is now ON", Toast.LENGTH_LONG).show();
            }
        }
		super.onStart();
	}
	
	/**
     * Turn WiMax OFF when editor is saved
     */
	@Override
	protected void onDestroy() {
		
		// Without a successful save, the modem is left as it is, even if onStart turned it on.
		if(saved)
		{
			if (mWimaxManager.isWimaxEnabled()) 
			{
	        	mWimaxManager.setWimaxEnabled(false);
	        	Toast.makeText(staticip.this, "WiMAX is now OFF", Toast.LENGTH_LONG).show();
	        } 
			else 
	        {
	            Log.d(TAG, "WiMAX is not yet off");
	        }
		}
		
		super.onDestroy();
	}
	
	/**
     * IP address regex
     * @param address
     * @return true or false
     */
	private boolean validateAddress(String address) {
		String _255 = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
		Pattern p = Pattern.compile("^(?:" + _255 + "\\.){3}" + _255 + "$");
		Matcher m = p.matcher(address);
		return m.matches();
	}
}
