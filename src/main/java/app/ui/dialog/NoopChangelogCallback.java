/*
 * A ChangelogCallback whose onDismiss does nothing, for callers that need no notification.
 */
package app.ui.dialog;

public class NoopChangelogCallback implements ChangelogDialog.ChangelogCallback {
    @Override
    public void onDismiss() {
    }
}
