package callrecorder.automatic.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Shows the call filter settings (RecordFilterFragment) as its content; the error dialogs and the
 * store launch come from BaseActivity.
 */
public class CallfilterActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new RecordFilterFragment()).commit();
    }
}
