// Stand-in for RePlugin's PluginInfo (com.qihoo360.replugin.model): an installed plug-in; the
// stand-in host never installs one.
package com.qihoo360.replugin.model;

public class PluginInfo {
}
