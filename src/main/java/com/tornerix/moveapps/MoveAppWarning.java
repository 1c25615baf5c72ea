/*
 * Shows a borderless, transparent-window warning built from intent extras: the app's name and, per
 * two boolean flags, widget and on-boot notes. One button opens the system details screen for the
 * package passed in and closes; the other just closes.
 */
package com.tornerix.moveapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MoveAppWarning extends Activity implements View.OnClickListener {
    public String packageName = "";

    Button yes, no;

    TextView warningInfo;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title removal must come before setContentView, or the window rejects it.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.warning);

        // Missing extras leave appname and packageName null and both flags false.
        Intent tempIntent = getIntent();
        String appname = tempIntent.getStringExtra("appname");
        packageName = tempIntent.getStringExtra("pname");
        boolean widget = tempIntent.getBooleanExtra("widget", false);
        boolean onboot = tempIntent.getBooleanExtra("onboot", false);

        // From API 14 on, the two buttons swap places
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            yes = (Button) findViewById(R.id.no);
            no = (Button) findViewById(R.id.yes);
        } else {
            yes = (Button) findViewById(R.id.yes);
            no = (Button) findViewById(R.id.no);
        }

        yes.setText(R.string.yes);
        no.setText(R.string.no);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        warningInfo = (TextView) findViewById(R.id.warningInfo);
        // warning_final is a format string with the app name filled in.
        String warning_final = String.format(getResources().getString(R.string.warning_final), appname);
        // With both flags, the notes become a dashed two-line list. With neither, warningInfo
        // keeps whatever text the layout gives it.
        if (widget && onboot) {
            warningInfo.setText("- " + getResources().getString(R.string.warning_widget) + "\n- " + getResources().getString(R.string.warning_onboot) + "\n\n" + warning_final);
        } else if (widget) {
            warningInfo.setText(getResources().getString(R.string.warning_widget) + "\n\n" + warning_final);
        } else if (onboot) {
            warningInfo.setText(getResources().getString(R.string.warning_onboot) + "\n\n" + warning_final);
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onClick(View v) {
        // Buttons are matched by reference, so the swap above carries through: whichever view was
        // assigned to yes opens the details screen.
        if (v == yes) {
            startActivity(HomeActivity.openDetailsIntent(packageName));
            finish();
        } else if (v == no) {
            finish();
        }
    }

}
