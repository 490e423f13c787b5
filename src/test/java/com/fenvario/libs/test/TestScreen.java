package com.fenvario.libs.test;

import com.fenvario.libs.ui.AfvActivity;

/**
 * A plain screen of the test app, to be in front (AppCore's active context) while dialogs and
 * controls are shown.
 */
public class TestScreen extends AfvActivity {
}
