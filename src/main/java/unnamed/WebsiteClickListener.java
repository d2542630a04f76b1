/*
 * Click listener that builds a view intent from the website_url string resource and starts it, so
 * the system picks the app that opens the address.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanredex.container.MainActivity;
import com.rocket.jackal.squad.m1.R;

/** Opens the website in a browser. */
public final class WebsiteClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public WebsiteClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))));
    }
}
