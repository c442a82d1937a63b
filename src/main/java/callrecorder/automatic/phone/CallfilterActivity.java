package callrecorder.automatic.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Adds no behaviour beyond BaseActivity, from which it inherits the error dialogs and the store
 * launch.
 */
public class CallfilterActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
