// Stand-in for the Unity engine's player class, which Unity brings at run time: it only prints
// each message (game object, method, message) to standard output so that a reader or a test sees
// what Unity would receive. Compiled with the plug-in, kept out of its jar.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
