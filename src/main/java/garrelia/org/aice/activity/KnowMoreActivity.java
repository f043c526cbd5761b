/*
 * Shows the about-us text: on creation it puts the str_about_us string into the tv_incrate
 * TextView.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class KnowMoreActivity extends AppCompatActivity {

    /**
     * Held only to set its text once in onCreate.
     */
    private TextView knowMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_know_more);
        knowMore = findViewById(R.id.tv_incrate);
        knowMore.setText(getResources().getString(R.string.str_about_us));
    }
}
