/*
 * Lets the user rename a Marker passed in through the "marker" extra and hands it back as the
 * activity result. onCreate reads the marker, fills the name field and wires three ways to finish.
 * The Enter key and the save button both call saveMarker, which writes the edited name into the
 * marker and returns RESULT_OK, while the Up button just closes the screen. The context is wrapped
 * with the saved language before creation, and the action bar is styled with the title color.
 */
package com.beldario.appid903.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.MyContextWrapper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.j.ColorsManager;
import com.beldario.appid903.objects.Marker;

public class EditPointActivity extends AppCompatActivity {

    private EditText nameEdit;
    /**
     * Title color from ColorsManager, read at the start of onCreate so styleActionBar can use it.
     */
    private int themeColor;
    /**
     * Stays null when the launching intent has no marker extra; saveMarker then returns a null
     * marker with RESULT_OK.
     */
    private Marker marker = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // A non-empty user_lang_pref value replaces the system locale for this activity; an empty
        // one keeps newBase as is.
        String lang = new MyPreferencesManager(newBase).loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);
        themeColor = new ColorsManager(this).getTitleColor();

        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_point_toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent != null){
            marker = (Marker) intent.getSerializableExtra("marker");

        }
        nameEdit = (EditText) findViewById(R.id.edit_point_name);
        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key-down half of Enter saves, so one press calls saveMarker once;
                // returning true consumes it, while other keys return false and reach the field
                // normally.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)){
                    saveMarker();
                    return true;
                }
                return false;
            }
        });
        if (marker != null){
            nameEdit.setText(marker.getName());
            nameEdit.setSelection(nameEdit.getText().length());
        }

        ImageView close = (ImageView) findViewById(R.id.edit_point_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the text only; the screen stays open.
                nameEdit.setText("");
            }
        });

        Button save = (Button) findViewById(R.id.edit_point_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMarker();
            }
        });

        configureBackButton();
        styleActionBar();
    }

    private void saveMarker() {
        Intent result = new Intent();
        if (marker != null){
            // The marker is edited in place and sent back under the same "marker" key it arrived
            // with, so the caller reads the result from that extra.
            marker.setName(nameEdit.getText().toString());
        }
        result.putExtra("marker", marker);
        setResult(RESULT_OK, result);
        finish();
    }

    private void configureBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && (actionBar.getThemedContext() != null)) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    private void styleActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
            actionBar.setTitle("");
            actionBar.setElevation(0.0F);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        if (item_id == android.R.id.home){
            this.finish();
            // Up finishes without setting a result, so the caller sees the default canceled
            // result.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
