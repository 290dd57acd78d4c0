package com.lorvibex.videoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before subclasses call setContentView, as window features must precede
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
