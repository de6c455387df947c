/*
 * Shows the saved picture folder in an editable field and asks for permission to read external
 * storage at creation; the start button stores the typed folder as pathPref in the SlideShow
 * preferences and then opens MultiImageActivity.
 */
package com.weldaro.slideshow;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/** The launcher: saves the folder of pictures and starts the slideshow. */
public class MainActivity extends AppCompatActivity {

    EditText pathField;
    SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        settings = getSharedPreferences("SlideShow", Context.MODE_PRIVATE);
        pathField = findViewById(R.id.path);
        // An empty field is shown until a folder has been saved.
        pathField.setText(settings.getString("pathPref", ""));

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
    }

    public void onStartClick(View view) {
        // apply() changes the in-memory preferences at once and writes the file later, so the
        // slideshow started on the next line already reads the new path.
        settings.edit().putString("pathPref", pathField.getText().toString()).apply();
        startActivity(new Intent(this, MultiImageActivity.class));
    }
}
