// Stand-in for the Maps SDK's UiSettings, under the short names the app calls: each of a to g
// switches one map control on or off, and the stand-in keeps the switches.
package com.google.android.gms.maps;

public class UiSettings {
    private final boolean[] enabled = new boolean[7];

    public void a(boolean on) { enabled[0] = on; }
    public void b(boolean on) { enabled[1] = on; }
    public void c(boolean on) { enabled[2] = on; }
    public void d(boolean on) { enabled[3] = on; }
    public void e(boolean on) { enabled[4] = on; }
    public void f(boolean on) { enabled[5] = on; }
    public void g(boolean on) { enabled[6] = on; }
}
