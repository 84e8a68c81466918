package eu.dorvafen.blulib.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

public class NfcForegroundHelper {

	public static void enableNfcDispatch(Activity activity) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // getDefaultAdapter returns null on devices without NFC: there is nothing to dispatch.
        if (nfc == null)
        	return;
        
        // SINGLE_TOP delivers the tag intent to the running activity's onNewIntent instead of
        // starting a new instance. The intent is mutable from Android 12 on, as the NFC service
        // adds the tag to it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
        		activity, 
        		0, 
        		new Intent(
        				activity, 
        				activity.getClass()) 
        		  .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 
        		  PendingIntent.FLAG_UPDATE_CURRENT
        		  | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        
        IntentFilter[] filters = new IntentFilter[1];
        // Only ACTION_TAG_DISCOVERED is filtered, and no tech lists are passed.
        filters[0] = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        
        // Android allows this call only while the activity is in the foreground.
        nfc.enableForegroundDispatch(activity, 
        		pendingIntent, 
        		filters, 
        		null);
 	}

	public static void disableNfcDispatch(Activity activity) {
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
		if (nfc != null)
			nfc.disableForegroundDispatch(activity);
	}
	
}
