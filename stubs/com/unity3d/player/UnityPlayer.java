// Stand-in for com.unity3d.player.UnityPlayer of the Unity Android player: only UnitySendMessage,
// which here prints each message and records it, as there are no game scripts to receive it.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    private static final List<String[]> sMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
        sMessages.add(new String[]{gameObject, methodName, message});
    }

    /**
     * The messages sent so far, oldest first, each as {gameObject, methodName, message}. A run or
     * a test reads it and may clear it.
     */
    public static List<String[]> messages() {
        return sMessages;
    }
}
