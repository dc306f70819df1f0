/*
 * Receives the outcome of a pay request: success, or a failure code with a message.
 */
package paycallback;

public interface PayCallback {
    void onSuccess();

    void onFailed(String code, String msg);
}
