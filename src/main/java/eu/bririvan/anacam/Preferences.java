package eu.bririvan.anacam;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen.  It shows res/xml/preferences.xml and stores into the
 * default shared preferences that the other classes read.
 */
public class Preferences extends PreferenceActivity
{

/* See super.  Show the preferences from XML.  */
public void
onCreate (Bundle state)
{
  super.onCreate (state);
  addPreferencesFromResource (R.xml.preferences);
}

} /* class Preferences */
