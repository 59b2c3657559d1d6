/*
 * Stand-in for Tinker's library loader: the served library has no three-argument form, and
 * patching Android's class loader can't run on this host. It logs the ABI and folder it is given.
 */
package com.tencent.tinker.lib.library;

import android.content.Context;
import android.util.Log;

public class TinkerLoadLibrary {
    /**
     * Nothing under path becomes loadable here, whereas Tinker adds the library folder to the
     * class loader's native search path.
     */
    public static void installNavitveLibraryABI(Context context, String abi, String path) {
        Log.i("TinkerLoadLibrary", "installNavitveLibraryABI: abi=" + abi + " path=" + path);
    }
}
