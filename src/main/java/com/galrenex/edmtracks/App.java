/*
 * Application subclass that adds no behavior to the platform defaults.
 */
package com.galrenex.edmtracks;

import android.app.Application;

public class App extends Application {

}
