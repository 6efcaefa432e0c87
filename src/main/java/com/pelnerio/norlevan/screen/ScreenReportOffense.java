/*
 * Opens as a plain BaseScreen with no content of its own, and ignores every activity result
 * without calling the base handler.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.Bundle;

public class ScreenReportOffense extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
