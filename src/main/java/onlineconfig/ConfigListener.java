/*
 * Declares no methods, so implementing it adds no obligations.
 */
package onlineconfig;

public interface ConfigListener {
}
