package dalrinia.example.smart_config;

import android.app.Activity;

// SKELETON: to be filled in (issue 7)
public class EsptouchDemoActivity extends Activity {
}
