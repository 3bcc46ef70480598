// Stand-in for SDL's Java half (org.libsdl.app.SDLActivity), which no registry serves: an Activity
// that loads the native libraries that getLibraries() names. No surface and no game loop.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity
{
    protected String[] getLibraries()
    {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries())
            System.loadLibrary(library);
    }
}
