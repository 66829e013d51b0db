// Stand-in for com.commonsware.cwac.anddown.AndDown (com.commonsware.cwac:anddown): not served. The app
// only constructs it and never converts any Markdown, so the constructor is all there is.
package com.commonsware.cwac.anddown;

public class AndDown {
    public AndDown() {
    }
}
