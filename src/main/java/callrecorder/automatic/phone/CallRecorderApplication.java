/*
 * Starts the FlurryAgent analytics library, with its logging turned off, as the application
 * process starts.
 */
package callrecorder.automatic.phone;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class CallRecorderApplication extends Application {
    @Override
    public void onCreate() {
        new FlurryAgent.Builder().withLogEnabled(false).build(this, "YOUR_FLURRY_API_KEY");

        super.onCreate();
    }
}
