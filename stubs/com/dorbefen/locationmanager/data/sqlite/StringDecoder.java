// Stand-in for the project's own string decoder: the code hides its strings behind decode(""), and
// none of them is decoded here. decode hands its argument back unchanged.
package com.dorbefen.locationmanager.data.sqlite;

public final class StringDecoder {
    public static String decode(String encoded) {
        return encoded;
    }
}
