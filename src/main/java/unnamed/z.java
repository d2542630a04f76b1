package unnamed;

import android.app.Activity;

/** Base class of the installer screen: everything MainActivity uses of it is android.app.Activity's. */
public class z extends Activity {
}
