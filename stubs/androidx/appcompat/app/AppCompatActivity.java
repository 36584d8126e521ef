// Stand-in for AndroidX AppCompat's AppCompatActivity, the activity that Cordova's CordovaInterfaceImpl takes.
// AppCompat needs resources compiled by the Android build; here it is a plain Activity that Robolectric builds,
// so that permission checks and requests go through that activity.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
