// Stand-in for LitePal's DataSupport (org.litepal.crud), the base class of LitePal models; callers use none of its
// save/find members, so it holds none.
package org.litepal.crud;

public class DataSupport {
}
