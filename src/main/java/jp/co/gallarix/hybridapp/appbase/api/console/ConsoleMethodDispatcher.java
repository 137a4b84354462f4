/*
 * Routes one registered console call to Console.logMessage by the fixed index given at
 * registration. The indexes 0 to 4 stand for verbose, debug, info, warn and error, in the order
 * Console registers them. The call's callback id and JSON arguments are passed through unchanged.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

/**
 * Console API のメイン処理の呼び出し.
 */
public final class ConsoleMethodDispatcher implements ApiExecutor.ObjectArgsMethod {
    public final int index;
    public final Console console;

    public ConsoleMethodDispatcher(final Console console, final int index) {
        this.index = index;
        this.console = console;
    }

    @Override
    public void invoke(final String callbackId, final JSONObject arguments) {
        switch (this.index) {
            case 0:
                this.console.logMessage(Console.MethodName.VERBOSE, callbackId, arguments);
                break;
            case 1:
                this.console.logMessage(Console.MethodName.DEBUG, callbackId, arguments);
                break;
            case 2:
                this.console.logMessage(Console.MethodName.INFO, callbackId, arguments);
                break;
            case 3:
                this.console.logMessage(Console.MethodName.WARN, callbackId, arguments);
                break;
            case 4:
                this.console.logMessage(Console.MethodName.ERROR, callbackId, arguments);
                break;
            // Index 5, and any unexpected index, logs as LOG.
            default:
                this.console.logMessage(Console.MethodName.LOG, callbackId, arguments);
                break;
        }
    }
}
