/*
 * Single-method callback interface whose afterPermission() implementers define and callers invoke.
 */
package jxd.eim.callback;

public interface AfterPermissiom {
    void afterPermission();
}
