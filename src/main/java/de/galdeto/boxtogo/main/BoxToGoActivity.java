package de.galdeto.boxtogo.main;

import android.app.Activity;

/**
 * The base of every screen of the app.
 */
public class BoxToGoActivity extends Activity
{
}
