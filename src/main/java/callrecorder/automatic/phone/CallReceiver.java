/*
 * Turns telephony broadcasts into commands for RecordingService, each sent as a "command" extra
 * plus the call's number. A ringing state or an outgoing-call broadcast sends prepare with an
 * incoming flag, off-hook sends start, and idle sends stop. As the broadcasts for one call arrive,
 * the service therefore sees prepare, then start, then stop.
 */
package callrecorder.automatic.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {
    public CallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("ABCD","call action : " + intent.getAction());
        Log.d("ABCD","phone number : " + intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER));
        Log.d("ABCD","state : " + intent.getExtras().getString(TelephonyManager.EXTRA_STATE));
        Log.d("ABCD","incoming number : " +  intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER)  + "\n\n");

        // This is null for a broadcast that carries no phone state; equals(null) is false, so none
        // of the state branches below match such a broadcast.
        String callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String number = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);

        // Outgoing-call broadcasts carry EXTRA_PHONE_NUMBER. Otherwise the number comes from
        // EXTRA_INCOMING_NUMBER, which may also be null.
        if(TextUtils.isEmpty(number)) // incoming
        {
            number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }

        // This check is separate from the state checks below. An outgoing-call broadcast has no
        // EXTRA_STATE, so it only sends prepare with incoming=false.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            prepareForRecording(context, false,number);
        }
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)) {
            prepareForRecording(context, true,number);
        }
        else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) {
            // Off-hook follows both an answered incoming call and a placed outgoing one. For that
            // reason start carries only the number; the incoming flag is sent only with prepare.
            startRecording(context,number);
        }
        else if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)) {
            stopRecording(context);
        }
    }

    private void prepareForRecording(Context context, boolean incoming,String number) {
        Log.d("ABCD","prepare for recording");
        Intent i = new Intent(context, RecordingService.class);
        i.putExtra("command","prepare");
        i.putExtra("number",number);
        i.putExtra("incoming",incoming);
        context.startService(i);
    }

    private void startRecording(Context context, String number) {
        Log.d("ABCD","start recording");
        Intent i = new Intent(context, RecordingService.class);
        i.putExtra("command","start");
        i.putExtra("number",number);
        context.startService(i);
    }

    /**
     * Stop sends only the command extra, with no number and no incoming flag.
     */
    private void stopRecording(Context context) {
        Intent i = new Intent(context, RecordingService.class);
        i.putExtra("command","stop");
        context.startService(i);
    }
}
