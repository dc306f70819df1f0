/*
 * Fixed negative error codes, each with a display message, that the payment networking layer
 * reports to its callbacks.
 */
package app.pay2;

public enum ErrorCode {
    SERVER_ERR("-101", "服务器错误"),
    NET_ERR("-102", "网络错误");

    public String code;
    public String message;

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
