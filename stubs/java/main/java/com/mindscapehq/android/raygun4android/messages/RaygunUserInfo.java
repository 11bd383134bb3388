/*
 * Stand-in for Raygun4Android's user record: the public fields the app sets.
 */
package main.java.com.mindscapehq.android.raygun4android.messages;

public class RaygunUserInfo {
    public String FullName;
    public String Email;
    public String Uuid;
    public boolean IsAnonymous;
}
