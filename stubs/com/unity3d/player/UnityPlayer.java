// Stand-in for Unity's UnityPlayer, which the game supplies at run time: it prints each message
// sent to a GameObject and keeps it for the example and the tests to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message as {object, method, argument}, oldest first. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Unity's version hands the message to the named GameObject's method in the running game; this
     * stub delivers nothing, so no such object needs to exist.
     */
    public static void UnitySendMessage(String object, String method, String argument) {
        System.out.println("Unity " + object + "." + method + "(" + argument + ")");
        messages.add(new String[] {object, method, argument});
    }
}
