/*
 * Argument-free callback that runs deferred work, such as a permitted action.
 */
package function;

public interface Action {
    void invoke();
}
