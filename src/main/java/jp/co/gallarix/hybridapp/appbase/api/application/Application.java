/*
 * Registers two no-argument commands, "terminate" and "openApplicationSettings", both served by
 * ApplicationCommandHandler and told apart by the index 0 or 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;


import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Application extends ApiExecutor {
	public Application(final Context context) {
		super(context);
		registerNoArgMethod("terminate", new ApplicationCommandHandler(this, 0));
		registerNoArgMethod("openApplicationSettings", new ApplicationCommandHandler(this, 1));
	}
}
