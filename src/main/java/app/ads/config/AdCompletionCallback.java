/*
 * One-method callback interface; implementations run the caller's next step.
 */
package app.ads.config;

/**
 * Called when an interstitial is done (closed, failed or not shown), so the caller can go on.
 */
public interface AdCompletionCallback {
    void onComplete();
}
