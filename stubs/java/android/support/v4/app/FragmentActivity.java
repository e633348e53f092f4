package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentActivity, on the test and example
 * classpath only. Play services' GoogleApiClient.Builder names this class, so the
 * JVM verifier needs it at run time; the real support-fragment aar needs
 * android.arch.lifecycle:viewmodel, which no registry here serves.
 */
public class FragmentActivity extends android.app.Activity {
}
