// Stand-in for RePlugin's host Application (com.qihoo360.replugin): a plain Application, as this
// host loads no plug-ins.
package com.qihoo360.replugin;

import android.app.Application;

public class RePluginApplication extends Application {
}
