/*
 * Adds nothing to LireAnalyticsActivity; all of its behavior is inherited.
 */
package hu.dalvotra.android.lire.ui.core;

public class LireAITIAActivity extends LireAnalyticsActivity {
}
