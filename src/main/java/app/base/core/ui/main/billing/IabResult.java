package app.base.core.ui.main.billing;

/**
 * The outcome of an in-app billing operation: a response code (0 is success; the Play Store's
 * codes are positive, the helper's own codes negative) and a message.
 */
public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
