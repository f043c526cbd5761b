/*
 * Shows a fixed fare table: the base fare and per-kilometre rate are set as literal text when the
 * screen is created, and all four labels use one font from assets.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class RateViewActivity extends AppCompatActivity {
    private TextView baseRateTxt,stepRateTxt,baseRateValueTxt,stepRateValueTxt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_view);
        baseRateTxt=findViewById(R.id.tv_baserate);
        stepRateTxt=findViewById(R.id.tv_incrate);
        baseRateValueTxt=findViewById(R.id.tv_baseratevalue);
        stepRateValueTxt=findViewById(R.id.tv_incratevalue);
        // The font is loaded once here and shared by the two captions and their two values.
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/Dosis-Regular.ttf");
        baseRateTxt.setTypeface(custom_font);
        stepRateTxt.setTypeface(custom_font);
        baseRateValueTxt.setTypeface(custom_font);
        stepRateValueTxt.setTypeface(custom_font);

        baseRateTxt.setText("Base Fare (for first 15 Kms) :");
        stepRateTxt.setText("Compound Fare (after first 15 Kms):");
        stepRateValueTxt.setText("Rs.20/KM");
        baseRateValueTxt.setText("Rs.1500/ trip");
    }
}
